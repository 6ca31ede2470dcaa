/*
 * Drives the whole app under Robolectric from one JUnit run. A ScrcpyDeviceStandIn is started on a
 * loopback port, Robolectric's decoders are set to copy input to output, and run() then acts as
 * the Dart side: it opens a float window on that port, feeds its render surface, presses the float
 * controls, touches, goes full screen, closes, sends the open-controller broadcast and makes a
 * virtual display. Each step prints what happened instead of asserting, so only a thrown exception
 * fails the run. Options come from the mirror.args system property, which main sets before JUnit
 * constructs the class.
 */
package com.sollenor.example

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.sollenor.applib_util.utils.VirtualDisplayUtil
import com.sollenor.remote.MainActivity
import com.sollenor.uncon.render_v2.HardDecode
import com.sollenor.uncon.render_v2.activity.UFSActivityV2
import com.sollenor.uncon_harddecode.R
import io.flutter.embedding.android.FlutterView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import scrcpy.device.ScrcpyDeviceStandIn

/**
 * Runs the app in its hosts: Robolectric as Android, this class as the Dart side and the
 * platform's renderer and codecs, and the device stand-in as the mirrored phone. Not a test: the
 * JUnit runner is only how Robolectric starts. Options: see README.
 */
@RunWith(RobolectricTestRunner::class)
class MirrorExample {
    /**
     * Tokens are paired by position, so every --name must be followed by its value: "--size
     * 720x1600 --flags noAudio" gives size=720x1600 and flags=noAudio, a last name with no value
     * maps to "", and a repeated name keeps its last value.
     */
    private val options = System.getProperty("mirror.args", "").split(" ").filter { it.isNotBlank() }
        .chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }

    /**
     * A name given with an empty value returns "", not the default.
     */
    private fun option(name: String, default: String) = options[name] ?: default
    /**
     * Splits on the separator and parses each piece, e.g. "640x480x160" with "x" gives [640, 480,
     * 160]; callers destructure as many numbers as they need, and a piece that is not a number
     * throws NumberFormatException.
     */
    private fun pair(name: String, default: String, separator: String) =
        option(name, default).split(separator).map { it.trim().toInt() }

    private val app = RuntimeEnvironment.getApplication()

    /** Pumps the main looper, as the platform does: for [millis], or until [done] (5 s at most). */
    private fun pump(millis: Long = 0, done: (() -> Boolean)? = null) {
        // With done, the 5 s cap replaces millis; with neither argument, end is already reached
        // and the loop does not run.
        val end = System.currentTimeMillis() + if (done == null) millis else 5_000
        while (System.currentTimeMillis() < end && done?.invoke() != true) {
            // Idling runs what was posted to the main looper, such as the log calls L posts; the
            // sleep gives the IO and Default coroutines that read and decode packets time to run
            // in between.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Describes each view the window manager holds as "<class> <w>x<h>", adding " at x,y" only
     * when its params are WindowManager.LayoutParams.
     */
    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        .views.joinToString { view ->
            val at = (view.layoutParams as? WindowManager.LayoutParams)?.let { " at ${it.x},${it.y}" } ?: ""
            "${view.javaClass.simpleName} ${view.layoutParams.width}x${view.layoutParams.height}$at"
        }

    @Test
    fun run() {
        // Comma-separated, e.g. "noAudio,fullscreen"; the same names become the open_float_window
        // booleans.
        val flags = option("flags", "").split(",").filter { it.isNotBlank() }
        val (width, height) = pair("size", "1080x2400", "x")
        val device = ScrcpyDeviceStandIn(option("name", "Pixel 8"), option("codec", "h264"), width, height)
            .videoInput(options["video"]?.let { File(it).readBytes() })
            .control("noControl" !in flags)
        if ("noAudio" !in flags) {
            device.audio(option("audio-codec", "raw"), options["audio"]?.let { File(it).readBytes() })
        }
        // The port that start returns, not the option, is the one the float window is told to
        // connect to.
        val port = device.start(option("port", "0").toInt())
        println("device '${option("name", "Pixel 8")}' ${option("codec", "h264")} ${width}x$height on 127.0.0.1:$port")
        // the platform's codecs: Robolectric's pass input through, in buffers of this size
        listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_AV1,
            MediaFormat.MIMETYPE_AUDIO_OPUS, MediaFormat.MIMETYPE_AUDIO_AAC).forEach {
            // Buffers of 1_000_000 bytes hold any packet AudioDecoder accepts, since it rejects
            // lengths above 1000000.
            ShadowMediaCodec.addDecoder(it, ShadowMediaCodec.CodecConfig(1_000_000, 1_000_000) { input, output -> output.put(input) })
        }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started, asked for: ${shadowOf(main).nextStartedActivityForResult?.intent?.action}")
        // Granted after MainActivity is set up and before the float window is opened.
        ShadowSettings.setCanDrawOverlays(true)
        val dart = main.flutterEngine.dartExecutor

        // All five booleans are always sent, because open_float_window answers an error when an
        // argument is missing; e.g. flags "noAudio" gives noAudio=true and the other four false.
        val answer = dart.callFromDart("uncon_harddecode", "open_float_window", mapOf("port" to port) +
            listOf("noAudio", "noControl", "fullscreen", "turnScreenOff", "enableDashboard").associateWith { it in flags })
        println("open_float_window $flags -> $answer")
        // The view counts as ready once it holds one child, the TextureView read below.
        pump { HardDecode.get(port)?.childCount == 1 }
        val view = HardDecode.get(port) ?: return println("no view on port $port")
        println("windows: ${windows()}")

        val texture = view.getChildAt(0) as TextureView
        // Nothing draws under Robolectric, so the surface-available callback is invoked by hand
        // with a SurfaceTexture on texture name 0, and the pump after it lets packets be read and
        // decoded.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), texture.width, texture.height)
        pump(1500)
        println("video packets sent: ${device.videoPacketsSent()} (${device.videoBytesSent()} bytes), audio packets sent: ${device.audioPacketsSent()}")
        // The dashboard is the TextView at child 1 of content_container; the as? cast skips this
        // step when that child is absent or not a TextView.
        val content = view.unconFloatViewWrapper.findViewById<FrameLayout>(R.id.content_container)
        (content.getChildAt(1) as? TextView)?.let { dashboard ->
            pump { dashboard.text.isNotEmpty() }
            println("dashboard: ${dashboard.text}")
        }
        println("device received: ${device.received()}")

        // The float window runs its own Flutter engine inside flutter_container; calls on its
        // executor act as the window's Dart controls on the float_view channel.
        val floatDart = (view.unconFloatViewWrapper.findViewById<FrameLayout>(R.id.flutter_container)
            .getChildAt(0) as FlutterView).attachedFlutterEngine.dartExecutor
        // back, home and switch reach the device as key down and up pairs for key codes 4, 3 and
        // 187, as FloatWindowTest checks.
        listOf("back", "home", "switch").forEach {
            println("float_view $it -> ${floatDart.callFromDart("com.sollenor.uncon/float_view", it, null)}")
        }
        // Defaults to the middle of the render view, e.g. 63,141 for 126x282, which the device
        // receives scaled to its own size, 540,1200 for 1080x2400.
        val (x, y) = pair("touch", "${texture.width / 2},${texture.height / 2}", ",")
        val now = SystemClock.uptimeMillis()
        texture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        texture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
        pump(500)
        println("touch at $x,$y of the ${texture.width}x${texture.height} render view; device received: ${device.received()}")

        // With the fullscreen flag, open_float_window has already started the full screen
        // activity.
        if ("fullscreen" !in flags) {
            println("float_view fullscreen -> ${floatDart.callFromDart("com.sollenor.uncon/float_view", "fullscreen", null)}")
        }
        pump(200)
        // nextStartedActivity removes the intent it returns; a missing port extra prints -1.
        val started: Intent? = shadowOf(app).nextStartedActivity
        println("activity started: ${started?.component?.className} port=${started?.getIntExtra("port", -1)}")
        if (started?.component?.className == UFSActivityV2::class.java.name) {
            // Robolectric records started activities without launching them, so the full screen
            // activity is built here from the recorded intent.
            val fullScreen = Robolectric.buildActivity(UFSActivityV2::class.java, started).setup().get()
            pump(500)
            val wrapper = view.unconFloatViewWrapper
            // In full screen the wrapper sits in this activity's content view instead of in its
            // own window.
            println("full screen: ${(wrapper.parent as View).width}x${(wrapper.parent as View).height}, view ${wrapper.width}x${wrapper.height}; windows: ${windows()}")
            // Closing from the float controls also finishes the full screen activity.
            println("float_view close -> ${floatDart.callFromDart("com.sollenor.uncon/float_view", "close", null)}")
            pump(500)
            println("full screen activity finishing: ${fullScreen.isFinishing}")
        } else {
            println("float_view close -> ${floatDart.callFromDart("com.sollenor.uncon/float_view", "close", null)}")
            pump(500)
        }
        println("after close: windows: ${windows()}; view on port $port: ${HardDecode.get(port)}")
        // L sends each log line as a "log" call on uncon_harddecode, so the second count is the
        // number of log lines.
        println("Dart side of the float window was sent: ${floatDart.receivedOnDart("com.sollenor.uncon/float_view").map { it.method }}, " +
            "${floatDart.receivedOnDart("uncon_harddecode").size} log lines")

        // MainActivity forwards these three extras to its Dart side as an open_controller call, as
        // MainActivityTest checks with the same action.
        app.sendBroadcast(Intent("com.sollenor.remote.OPEN_CONTROLLER")
            .putExtra("serial", option("serial", "emulator-5554"))
            .putExtra("display", option("display", "0"))
            .putExtra("task_id", option("task-id", "1")))
        pump(100)
        println("open-controller broadcast -> Dart side got: " +
            dart.receivedOnDart("com.sollenor.remote/main").map { "${it.method} ${it.arguments}" })

        // Three numbers: width, height and density, e.g. 640x480x160.
        val (vdWidth, vdHeight, dpi) = pair("virtual-display", "640x480x160", "x")
        val metrics = DisplayMetrics().also {
            VirtualDisplayUtil().createVirtualDisplay(app, vdWidth, vdHeight, dpi).display.getRealMetrics(it)
        }
        println("virtual display: ${metrics.widthPixels}x${metrics.heightPixels} at ${metrics.densityDpi} dpi")
        device.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // options is read when JUnit constructs the class, so the arguments must be in this
            // property before runClasses.
            System.setProperty("mirror.args", args.joinToString(" "))
            val result = JUnitCore.runClasses(MirrorExample::class.java)
            result.failures.forEach { println(it.trace) }
            // Exit status is 0 only when run() threw nothing.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
