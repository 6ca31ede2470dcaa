/*
 * Robolectric fixtures for the float-window mirror. A Mirror starts ScrcpyDeviceStandIn on a free
 * loopback port and builds MainActivity, whose engine's DartExecutor lets open call the plug-in as
 * Dart would. awaitWindow then pumps the looper until the window shows, and the view getters reach
 * what HardDecode holds for that port. close destroys that entry before it closes the device.
 */
package com.sollenor.uncon.render_v2

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.sollenor.remote.MainActivity
import com.sollenor.uncon_harddecode.R
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.Closeable
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import scrcpy.device.ScrcpyDeviceStandIn

/** Pumps the main looper, as the platform does, until [done] holds. */
fun idleUntil(what: String, done: () -> Boolean) {
    // Gives up after 15 s of wall time, and check then throws IllegalStateException naming what
    // was awaited.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(
    RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
).views

/**
 * The hosts' part of a mirror: the device on a local port, MainActivity's engine as the Dart side
 * that calls the plug-in, and the platform renderer's SurfaceTexture.
 */
class Mirror(val device: ScrcpyDeviceStandIn) : Closeable {
    /**
     * start(0) binds a free port. It runs before init, since initializers and init blocks run in
     * declaration order.
     */
    val port = device.start(0)
    val dart: DartExecutor

    init {
        // From here on Settings.canDrawOverlays reports true, and this is set before the activity
        // and its plug-ins are set up.
        ShadowSettings.setCanDrawOverlays(true)
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
    }

    /**
     * Each of the five flags is sent as true if it is named and false otherwise: open("noAudio")
     * sends the port, noAudio=true and the other four as false.
     */
    fun open(vararg flags: String) = dart.callFromDart(
        "uncon_harddecode", "open_float_window",
        mapOf("port" to port) + listOf("noAudio", "noControl", "fullscreen", "turnScreenOff", "enableDashboard")
            .associateWith { it in flags }
    )

    val view get() = HardDecode.get(port)!!

    fun awaitWindow() = idleUntil("the sized window") {
        // Done once the wrapper is among the window manager's views and its layout width has moved
        // off 200.
        HardDecode.get(port)?.unconFloatViewWrapper?.let { it in windows() && it.layoutParams.width != 200 } == true
    }

    val textureView get() = view.getChildAt(0) as TextureView

    fun startRendering() =
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)

    val floatDart: DartExecutor
        get() = (view.unconFloatViewWrapper.findViewById<FrameLayout>(R.id.flutter_container)
            .getChildAt(0) as FlutterView).attachedFlutterEngine.dartExecutor

    override fun close() {
        HardDecode.get(port)?.destroy()
        device.close()
    }
}
