/*
 * Forwards touch input to a remote device over a control socket. onTouch copies each event into an
 * unbounded channel, and a coroutine on the IO dispatcher drains it in arrival order, so socket
 * writes stay off the calling thread. Pointer-down and pointer-up actions are turned into plain
 * down and up. The store map tracks which pointer ids are already marked down, so a repeated down
 * is skipped. Coordinates are scaled from the current view size to the video size, encoded by
 * ScrcpyHelper.getTouchEvent and written with a flush after each message.
 */
package com.sollenor.uncon.render_v2.listener

import android.os.Build
import android.util.Size
import android.view.MotionEvent
import android.view.View
import com.sollenor.uncon.render_v2.helper.ScrcpyHelper
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ScrcpyRenderViewTL(controlSocket: Socket, private val scope: CoroutineScope, private val videoSize: StateFlow<Size>, private val viewSize: StateFlow<Size>) :
    View.OnTouchListener {

    /**
     * Maps pointer id to whether it is marked down: a down is skipped while its id is true, and
     * handleAction sets the id back to false on an up.
     */
    private val store = ConcurrentHashMap<Int, Boolean>()
    private val outputStream: OutputStream = controlSocket.getOutputStream()
    /**
     * Unlimited capacity means trySend in onTouch never fails for lack of space.
     */
    private val channel = Channel<MotionEvent>(Channel.UNLIMITED)

    init {
        scope.launch(Dispatchers.IO) {
            for (motionEvent in channel) {
                handleEvent(motionEvent)
            }
        }
    }

    private fun handleEvent(motionEvent: MotionEvent) {
        // Only the first ten pointer indices are sent; for example, a 12-pointer event sends
        // indices 0 to 9.
        val pCount = 10.coerceAtMost(motionEvent.pointerCount)
        val action = motionEvent.actionMasked
        // Secondary pointer down and up are sent as plain down and up.
        val actionType = when(action) {
            MotionEvent.ACTION_POINTER_DOWN -> MotionEvent.ACTION_DOWN
            MotionEvent.ACTION_POINTER_UP -> MotionEvent.ACTION_UP
            else -> action
        }
        when (action) {
            // For a down or pointer-down, the loop sends a down for each pointer not yet marked,
            // so pointers already down are not sent twice; a move sends every pointer.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN -> {
                for (i in 0 until pCount) {
                    val pointerId = motionEvent.getPointerId(i)
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                        if (store[pointerId] == true) continue else store[pointerId] = true
                    }
                    handleAction(motionEvent, actionType, i)
                }
            }
            // Only the pointer that lifted, at actionIndex, gets an up; the other pointers stay
            // marked down.
            MotionEvent.ACTION_POINTER_UP -> {
                handleAction(motionEvent, actionType, motionEvent.actionIndex)
            }
            MotionEvent.ACTION_CANCEL -> {
                // The gesture ends without an up, so no pointer stays marked down.
                store.clear()
            }
            else -> {

            }
        }
        // The event is the copy made in onTouch and belongs only to this loop, so it is recycled
        // here after use.
        motionEvent.recycle()
    }

    /**
     * Example: with a view width of 540, a video width of 1080 and x = 270, the result is 540.
     */
    private fun transformX(x: Float) = (videoSize.value.width * x / viewSize.value.width)
    private fun transformY(y: Float) = (videoSize.value.height * y / viewSize.value.height)

    private fun handleAction(motionEvent: MotionEvent, actionType: Int, i: Int) {
        try {
            val pointerId = motionEvent.getPointerId(i)
            if (actionType == MotionEvent.ACTION_UP) {
                store[pointerId] = false
            }
            val rawX = motionEvent.getX(i)
            val rawY = motionEvent.getY(i)
            val x = transformX(rawX)
            val y = transformY(rawY)
            // actionButton and buttonState need API 23 (M); older versions send 0 for both.
            val actionButton = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) motionEvent.actionButton else 0
            val buttonState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) motionEvent.buttonState else 0
            sendControlMessage(pointerId, actionType, x, y,
                // Unsigned 16-bit fixed point: pressure 1.0 is 0xffff.
                (motionEvent.getPressure(i) * 0x10000).toInt().coerceAtMost(0xffff).toShort(),
                actionButton, buttonState)
        } catch (e: IllegalArgumentException) {
            // An invalid pointer index throws here; the error is only logged, so the rest of the
            // event is still processed.
            e.printStackTrace()
        }
    }

    private fun sendControlMessage(pointerId: Int, actionType: Int, x: Float, y: Float, pressure: Short, actionButton: Int, buttonState: Int) {
        // Coordinates are truncated to whole pixels, and the video size is passed along with them.
        val data = ScrcpyHelper.getTouchEvent(x.toInt(), y.toInt(), pointerId, actionType, videoSize.value.width, videoSize.value.height, pressure, actionButton, buttonState)
        outputStream.write(data)
        outputStream.flush()
    }


    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // The copy keeps the event valid after onTouch returns. Returning false leaves the event
        // unconsumed, so other handlers still see it.
        val event = MotionEvent.obtain(motionEvent)
        channel.trySend(event)
        return false
    }
}
