/*
 * Handles touches on a floating window wrapper. Depending on where the gesture started, a touch
 * either scales the wrapper or drags the window. Nothing happens in full-screen mode or when the
 * layout params are not WindowManager.LayoutParams. A down below y = 100 in view coordinates
 * starts scale mode: the scale is the current y divided by the down y, limited to 0.3..1, with the
 * pivot at the top-left. On up, endScale chooses the final size. Any other gesture moves the
 * window by the change in raw screen position. The method always returns false.
 */
package com.sollenor.uncon.render_v2.listener

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.sollenor.uncon.render_v2.helper.L
import com.sollenor.uncon.render_v2.view.UnconFloatViewWrapper
import kotlin.math.abs

/**
 * 悬浮窗移动与缩放监听事件
 */
class ViewTouchListener(private val unconFloatView: UnconFloatViewWrapper) : View.OnTouchListener {

    /**
     * This is the last raw screen position, which is needed to work out the drag delta between
     * move events.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0
    private var windowManager: WindowManager = ContextCompat.getSystemService(unconFloatView.context, WindowManager::class.java)!!

    /**
     * This is set once the vertical offset goes above 10, so scaleStart runs once per scaling
     * gesture; it is cleared on up.
     */
    private var startScale: Boolean = false
    /**
     * This is set only on down and keeps its value between events, so the same check chooses scale
     * or drag for the whole gesture.
     */
    private var actionDownY: Float = 0f
    private var scale = 1.0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val eventAction = event.action
        val scrcpyRenderView = unconFloatView.scrcpyRenderView
        if (scrcpyRenderView?.scrcpyConfig?.fullScreen == true) return false
        val params = unconFloatView.layoutParams
        if (params !is WindowManager.LayoutParams) return false
        when (eventAction) {
            MotionEvent.ACTION_DOWN -> {
                actionDownY = event.y
                L.d(TAG, "onTouch: ACTION_DOWN")
            }
            MotionEvent.ACTION_UP -> {
                L.d(TAG, "onTouch: ACTION_UP")
            }
        }
        // Example: down at y = 200 and current y = 120 gives a scale of 0.6; y = 250 gives 1.25,
        // which is limited to 1; y = 40 gives 0.2, which is raised to 0.3.
        if (actionDownY > 100) {
            val y = event.y
            val yOffset = y - actionDownY
            if (!startScale && abs(yOffset) > 10) {
                startScale = true
                // A top-left pivot keeps that corner fixed while the view shrinks.
                unconFloatView.pivotX = 0f
                unconFloatView.pivotY = 0f
                unconFloatView.scaleStart()
            }
            scale = y / actionDownY
            windowManager.updateViewLayout(unconFloatView, params)
            if (scale > 1) {
                scale = 1f
            }
            if (scale < 0.3) {
                scale = 0.3f
            }
            unconFloatView.scaleX = scale
            unconFloatView.scaleY = scale
            // The up event also updates the scale first, so endScale sees the final finger
            // position.
            if (eventAction == MotionEvent.ACTION_UP) {
                endScale()
                startScale = false
                unconFloatView.scaleEnd()
            }
        } else {
            when (eventAction) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                }

                MotionEvent.ACTION_MOVE -> {
                    //将偏移量与当前的视图的位置相加得到新的坐标
                    val nowX = event.rawX.toInt()
                    val nowY = event.rawY.toInt()
                    // Raw coordinates are screen-based, so the delta does not depend on the
                    // window's own movement; for example, lastX 300 and nowX 320 move params.x by
                    // 20.
                    val movedX = nowX - lastX
                    val movedY = nowY - lastY
                    // 更新布局参数中的位置
                    params.x += movedX
                    params.y += movedY
                    // 更新视图
                    windowManager.updateViewLayout(unconFloatView, params)
                    //获取移动后的位置
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                }
            }
        }
        return false
    }

    private fun endScale() {
        // Example: a final scale of 0.6 shrinks the window to the smaller size, while 0.9 returns
        // it to the default.
        if (scale < 0.8) {
            unconFloatView.smallerFloatWindow()
        } else {
            unconFloatView.smallerToDefault()
        }
    }

    companion object {
        private const val TAG = "ViewMoveTouchListener"
    }

}
