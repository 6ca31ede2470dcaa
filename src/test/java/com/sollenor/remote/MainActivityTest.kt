/*
 * Builds MainActivity under Robolectric and checks what start-up does: the overlay-permission
 * request, the multicast lock and the cached button engine. It also covers the station model,
 * where there is neither request nor lock, the open-controller broadcast reaching the Dart side,
 * and the scrcpy_client MainActivity hosting the plug-in's channel.
 */
package com.sollenor.remote

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startAsksForOverlaysHoldsLockCachesButtonEngineAndReleasesOnDestroy() {
        // setup runs create, start and resume, so everything checked below happened during
        // start-up.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals(1234, request.requestCode)
        assertTrue(activity.multicastLock.isHeld)
        // The engine is cached under float_engine and runs mainvb, the entrypoint
        // FlutterEngineHelper also gives each window's engine.
        val buttonEngine = FlutterEngineCache.getInstance().get("float_engine")
        assertEquals("mainvb", buttonEngine.dartExecutor.dartEntrypoint.dartEntrypointFunctionName)

        // Destroying the activity must release the lock it took.
        controller.pause().stop().destroy()
        assertFalse(activity.multicastLock.isHeld)
    }

    @Test
    fun recreatedActivityKeepsTheCachedButtonEngine() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val buttonEngine = FlutterEngineCache.getInstance().get("float_engine")

        // The cache outlives the activity, so the recreated instance gets the same engine back
        // instead of a new one.
        controller.recreate()

        assertSame(buttonEngine, FlutterEngineCache.getInstance().get("float_engine"))
    }

    @Test
    fun onStationModelNoOverlayScreenAndNoLock() {
        // The model is set before the activity is built, so start-up already sees it.
        ShadowBuild.setModel("RG-station2")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(activity.multicastLock)
    }

    @Test
    fun openControllerBroadcastReachesDartSide() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(MainActivity.ACTION_OPEN_CONTROLLER)
                .putExtra("serial", "emulator-5554")
                .putExtra("display", "7")
                .putExtra("task_id", "42")
        )
        // Idling delivers the broadcast and runs whatever the receiver posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle()

        val calls = activity.flutterEngine.dartExecutor.receivedOnDart("com.sollenor.remote/main")
        assertEquals(1, calls.size)
        assertEquals("open_controller", calls[0].method)
        // The extras reach Dart unchanged, all three as strings.
        assertEquals(mapOf("serial" to "emulator-5554", "display" to "7", "task_id" to "42"), calls[0].arguments)
    }

    @Test
    fun scrcpyClientActivityHostsThePlugIn() {
        val activity = Robolectric.buildActivity(com.sollenor.remote.scrcpy_client.MainActivity::class.java).setup().get()

        // only the plug-in's handler answers a call that lacks arguments with an error
        val reply = activity.flutterEngine.dartExecutor.callFromDart("uncon_harddecode", "open_float_window", null)
        assertEquals("error", reply.kind)
    }
}
