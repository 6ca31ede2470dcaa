/*
 * Reads fixed-size headers from an InputStream and builds big-endian control messages for an
 * OutputStream. Each read blocks the caller and consumes an exact byte count, so calls must follow
 * the order in which the peer sends the fields. Key and power messages are written from a shared
 * IO coroutine scope, while getTouchEvent only returns bytes for the caller to write.
 */
package com.sollenor.uncon.render_v2.helper

import android.media.AudioFormat
import android.util.Log
import android.util.Size
import android.view.KeyEvent
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ScrcpyHelper {

    private const val TAG = "ScrcpyHelper"
    /**
     * Equals the 12 bytes that readVideoHeader consumes.
     */
    const val HEADER_LEN = 12

    const val SAMPLE_RATE = 48000
    const val CHANNELS = 2
    const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

    fun readName(inputStream: InputStream): String {
        val b = ByteArray(64)
        // A read may return fewer bytes than asked for, so the field is read in full.
        DataInputStream(inputStream).readFully(b)
        // All 64 bytes are decoded, so trailing NUL padding is stripped; five name bytes followed
        // by 59 zeros come back as five characters.
        val name = String(b, StandardCharsets.UTF_8).trimEnd { it.code.toChar() == '\u0000' }
        Log.d(TAG, "readName: $name")
        return name
    }

    /*0-4byte: codec id
    4-8byte:  width
    8-12byte: height*/
    fun readVideoHeader(inputStream: InputStream): Pair<Int, Size> {
        val b = ByteArray(12)
        DataInputStream(inputStream).readFully(b)
        // ByteBuffer reads big-endian by default, so width bytes 00 00 07 80 give 1920.
        val bb = ByteBuffer.wrap(b, 0, 12)
        val codecID = bb.int
        L.d(TAG, "Video codecID: ${getIdAsString(codecID)}")
        val width = bb.int
        val height = bb.int
        return Pair(codecID, Size(width, height))
    }

    fun readAudioHeader(inputStream: InputStream): Int {
        val b = ByteArray(4)
        DataInputStream(inputStream).readFully(b)
        val bb = ByteBuffer.wrap(b, 0, 4)
        val codecID = bb.int
        L.d(TAG, "Audio codecID: ${getIdAsString(codecID)}")
        return codecID
    }

    /**
     * Takes the four bytes from most to least significant as chars, so 0x41424344 becomes "ABCD".
     */
    private fun getIdAsString(id: Int): String {
        val array = charArrayOf(
            (id shr 24 and 0xFF).toChar(),
            (id shr 16 and 0xFF).toChar(),
            (id shr 8 and 0xFF).toChar(),
            (id and 0xFF).toChar()
        )
        return String(array)
    }

    fun getTouchEvent(
        x: Int,
        y: Int,
        pointerId: Int,
        action: Int,
        width: Int,
        height: Int,
        pressure: Short,
        actionButton: Int,
        buttons: Int
    ): ByteArray {
        // The fields add up to exactly 32 bytes (1+1+8+4+4+2+2+2+4+4), so the buffer fills
        // completely and flip then get copies all of it in big-endian order.
        val bb = ByteBuffer.allocate(32)
        bb.clear()
        bb.put(0x02.toByte())    // message type: 交互 (1byte)
        bb.put(action.toByte())    // message type:手势动作：按下、松开、滑动（1byte）
        bb.putLong(pointerId.toLong())   // pointerId (8byte)
        bb.putInt(x)   // x (4byte)
        bb.putInt(y)    // y (4byte)
        // Only the low 16 bits of width and height are sent.
        bb.putShort(width.toShort())   // screen width (2byte)
        bb.putShort(height.toShort())   // screen height (2byte)
        bb.putShort(pressure)  // pressure (2byte)
        bb.putInt(actionButton)  // action button (4byte)
        bb.putInt(buttons)  // buttons (4byte)
        bb.flip()
        val b = ByteArray(32)
        bb.get(b)
        return b
    }

    /**
     * type(0x00), action(0x00 按下), keycode(4byte),
     * 0x00000000(repeat),
     * 0x00000000(metaState)
     */
    internal fun actionDown(out: OutputStream, keycode: Int) {
        // One type byte, one action byte and three big-endian ints make 14 bytes; actionUp differs
        // only in the action byte.
        val bb = ByteBuffer.allocate(14)
        bb.clear()
        bb.put(0x00.toByte())    // message type: 交互
        bb.put(0x00.toByte())    // click down
        bb.putInt(keycode)
        bb.putInt(0)   // repeat
        bb.putInt(0)    // metaState
        bb.flip()
        val b = ByteArray(14)
        bb.get(b)
        // Write failures are only printed, so the caller gets no signal that the message was lost.
        try {
            out.write(b)
            out.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * type(0x00), action(0x01 松开), keycode(4byte),
     * 0x00000000(repeat),
     * 0x00000000(metaState)
     */
    internal fun actionUp(out: OutputStream, keycode: Int) {
        val bb = ByteBuffer.allocate(14)
        bb.clear()
        bb.put(0x00.toByte())    // message type: 交互
        bb.put(0x01.toByte())    // click up
        bb.putInt(keycode)
        bb.putInt(0)   // repeat
        bb.putInt(0)    // metaState
        bb.flip()
        val b = ByteArray(14)
        bb.get(b)
        try {
            out.write(b)
            out.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Down and up run in one coroutine, so up always follows down for this press; separate press
     * calls run in separate coroutines with no order between them.
     */
    fun pressBack(outputStream: OutputStream) {
        ioScope.launch {
            actionDown(outputStream, KeyEvent.KEYCODE_BACK)
            actionUp(outputStream, KeyEvent.KEYCODE_BACK)
        }
    }

    fun pressSwitch(outputStream: OutputStream) {
        ioScope.launch {
            actionDown(outputStream, KeyEvent.KEYCODE_APP_SWITCH)
            actionUp(outputStream, KeyEvent.KEYCODE_APP_SWITCH)
        }
    }

    fun pressHome(outputStream: OutputStream) {
        ioScope.launch {
            actionDown(outputStream, KeyEvent.KEYCODE_HOME)
            actionUp(outputStream, KeyEvent.KEYCODE_HOME)
        }
    }

    /**
     * Sends the type byte and then the mode; any exception is caught, so a failed write ends only
     * this coroutine.
     */
    fun setScreenPowerMode(outputStream: OutputStream, mode: Int) {
        ioScope.launch {
            try {
                val b = ByteBuffer.allocate(2)
                b.clear()
                b.put(0xA.toByte()) // type
                // Only the low byte of mode is sent.
                b.put(mode.toByte())
                b.flip()
                val data = ByteArray(2)
                b.get(data)
                outputStream.write(data) // write to outputStream
                outputStream.flush()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * SupervisorJob stops one failed send from cancelling the other launches, and nothing here
     * cancels the scope, so it lasts as long as the object.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

}
