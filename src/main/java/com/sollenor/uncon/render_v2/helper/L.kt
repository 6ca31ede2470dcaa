package com.sollenor.uncon.render_v2.helper

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Logs to logcat and to the Dart side, as a "log" call on the plug-in's channel of the engine
 * that last attached the plug-in.
 */
object L {
    private var channel: MethodChannel? = null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun setBinaryMessenger(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "uncon_harddecode")
    }

    fun d(tag: String, msg: String) = log(Log.DEBUG, "D", tag, msg)

    fun w(tag: String, msg: String) = log(Log.WARN, "W", tag, msg)

    fun e(tag: String, msg: String) = log(Log.ERROR, "E", tag, msg)

    private fun log(priority: Int, level: String, tag: String, msg: String) {
        Log.println(priority, tag, msg)
        val channel = channel ?: return
        // Flutter takes platform messages on the main thread only.
        mainHandler.post { channel.invokeMethod("log", "$level/$tag: $msg") }
    }
}
