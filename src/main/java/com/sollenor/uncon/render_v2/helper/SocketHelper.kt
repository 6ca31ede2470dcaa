package com.sollenor.uncon.render_v2.helper

import android.util.Log
import java.io.IOException
import java.net.Socket

object SocketHelper {
    private const val TAG = "SocketHelper"

    /**
     * A socket to the scrcpy server forwarded to this device's [port], or null when it can't
     * connect.
     */
    fun connect(port: Int): Socket? {
        return try {
            Socket("127.0.0.1", port)
        } catch (e: IOException) {
            L.e(TAG, "connect $port: ${Log.getStackTraceString(e)}")
            null
        }
    }
}
