/*
 * Flutter plugin that opens the hard-decoding float window from a "uncon_harddecode" method
 * channel. onAttachedToEngine must run before any call, because it points the L logger at the
 * engine's messenger, stores the application context and registers this object as the channel
 * handler. "open_float_window" reads six arguments, builds a ScrcpyConfig from them, sends the
 * user to the overlay settings if drawing over other apps is not yet allowed, and then starts
 * HardDecode. Detaching clears the handler, so no further calls arrive.
 */
package com.sollenor.uncon_harddecode

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.sollenor.uncon.render_v2.HardDecode
import com.sollenor.uncon.render_v2.foundation.ScrcpyConfig
import com.sollenor.uncon.render_v2.helper.L
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class UnconHardDecodePlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Null until onAttachedToEngine runs; the handler and the permission check rely on it being
     * set.
     */
    private var applicationContext: Context? = null

    /// The MethodChannel for the communication between Flutter and native Android
    ///
    /// Its handler is set when attached to the Flutter Engine and cleared when detached from it
    private lateinit var channel: MethodChannel

    private lateinit var flutterPluginBinding: FlutterPluginBinding

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding
        // The logger gets its messenger before the first L.d call below.
        L.setBinaryMessenger(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger)
        L.d(
            "UnconHardDecodePlugin",
            "flutterPluginBinding.applicationContext type is ${flutterPluginBinding.applicationContext.javaClass}"
        )
        this.applicationContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "uncon_harddecode")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "open_float_window") {
            // Read as Number so that a Dart int works whether it arrives as Integer or Long, for
            // example Long 5555 becomes 5555; a missing argument makes the !! throw.
            val port = call.argument<Number>("port")!!.toInt()
            val noAudio = call.argument<Boolean>("noAudio")!!
            val noControl = call.argument<Boolean>("noControl")!!
            val fullscreen = call.argument<Boolean>("fullscreen")!!
            val turnScreenOff = call.argument<Boolean>("turnScreenOff")!!
            val enableDashboard = call.argument<Boolean>("enableDashboard")!!
            val config = ScrcpyConfig.Builder()
                .setPort(port)
                .setNoAudio(noAudio)
                .setNoControl(noControl)
                .setFullScreen(fullscreen)
                .setTurnScreenOff(turnScreenOff)
                .setEnableDashboard(enableDashboard)
                .build()
            // The check only opens a settings screen and returns at once, so HardDecode.start runs
            // whether or not the permission has been granted yet.
            checkIfCanDrawOverlays()
            HardDecode.start(applicationContext!!, config)
            // Flutter receives the string "success" as soon as start returns.
            result.success("success")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // applicationContext stays set after detaching; only the handler is cleared.
        channel.setMethodCallHandler(null)
    }

    // Opens the overlay permission settings when the app may not draw over other apps
    private fun checkIfCanDrawOverlays() {
        // canDrawOverlays exists only from API 23; below that no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(applicationContext)) {
                val intent =
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${applicationContext?.packageName}")
                    )
                // Needed because the activity is started from the application context rather than
                // from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                applicationContext?.startActivity(intent)
            }
        }
    }
}
