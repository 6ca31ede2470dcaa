/*
 * Checks float windows end to end against a ScrcpyDeviceStandIn: window size, video decoding, the
 * dashboard, screen off, audio playback, float controls and touches, full screen and close. Before
 * each test Robolectric's AVC and opus decoders are set to copy input to output. decodedVideo
 * counts the video bytes fed in, and playedAudio counts the bytes written to any AudioTrack. Every
 * Mirror a test makes is closed after it.
 */
package com.sollenor.uncon.render_v2

import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import com.sollenor.uncon.render_v2.activity.UFSActivityV2
import com.sollenor.uncon_harddecode.R
import java.util.concurrent.atomic.AtomicLong
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import scrcpy.device.ScrcpyDeviceStandIn

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
    private val decodedVideo = AtomicLong()
    private val playedAudio = AtomicLong()
    private val mirrors = mutableListOf<Mirror>()

    @Before
    fun codecs() {
        // remaining() is read before put, because put consumes the input.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            decodedVideo.addAndGet(input.remaining().toLong())
            output.put(input)
        })
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            output.put(input)
        })
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> playedAudio.addAndGet(bytes.size.toLong()) }
    }

    @After
    fun closeMirrors() = mirrors.forEach { it.close() }

    private fun mirror(device: ScrcpyDeviceStandIn) = Mirror(device).also { mirrors += it }

    @Test
    fun openFloatWindowDecodesOntoTheSurfaceWithDashboardAndScreenOff() {
        val m = mirror(ScrcpyDeviceStandIn("phone", "h264", 1080, 2400).audio("raw", null))

        assertEquals("success: success", m.open("turnScreenOff", "enableDashboard").toString())
        m.awaitWindow()
        // 3/5 of the 320x470 screen is 192x282; fitted to 1080x2400 that is 126x282, plus the frame's 16x56
        val params = m.view.unconFloatViewWrapper.layoutParams
        // 126 + 16 across and 282 + 56 down.
        assertEquals(142 to 338, params.width to params.height)

        m.startRendering()
        idleUntil("every video packet in the decoder") {
            // Equal byte counts show that every byte of the 120 packets reached the decoder, not
            // only that it was sent.
            m.device.videoPacketsSent() == 120 && decodedVideo.get() == m.device.videoBytesSent()
        }
        val dashboard = m.view.unconFloatViewWrapper.findViewById<FrameLayout>(R.id.content_container)
            .getChildAt(1) as TextView
        idleUntil("the dashboard") { dashboard.text.startsWith("FPS") }
        // Both values have exactly one decimal place.
        assertTrue(dashboard.text.matches(Regex("FPS: \\d+\\.\\d decode time: \\d+\\.\\d ms")))
        // turnScreenOff makes the window send screen power mode 0, and it must be the only message
        // received.
        idleUntil("screen off") { m.device.received().map { it.toString() } == listOf("screen power mode 0") }
    }

    @Test
    fun audioIsDecodedAndPlayed() {
        val m = mirror(ScrcpyDeviceStandIn("phone", "h264", 1080, 2400).audio("opus", null))

        m.open()
        // 50 × 3840 is 192000 bytes written to the AudioTrack after opus decoding.
        idleUntil("audio played") { playedAudio.get() >= 50 * 3840 }
    }

    @Test
    fun withoutAudioAndControlTheVideoStillPlays() {
        val m = mirror(ScrcpyDeviceStandIn("tv", "h264", 1920, 1080).control(false))

        m.open("noAudio", "noControl")
        // The window size follows from the video: 3/5 of 320 is 192 across, 192 × 1080 / 1920 is
        // 108 down, then 16 and 56 for the frame.
        m.awaitWindow()
        // wide video: 192 across, 108 down, plus the frame
        assertEquals(208 to 164, m.view.unconFloatViewWrapper.layoutParams.let { it.width to it.height })
        m.startRendering()
        idleUntil("video decoded") { decodedVideo.get() > 0 }
        // Even with noControl, back leaves the same view registered for the port.
        m.floatDart.callFromDart("com.sollenor.uncon/float_view", "back", null)
        assertSame(m.view, HardDecode.get(m.port))
    }

    @Test
    fun floatControlsAndTouchesReachTheDeviceAndCloseTearsDown() {
        val m = mirror(ScrcpyDeviceStandIn("phone", "h264", 1080, 2400).audio("raw", null))
        m.open()
        m.awaitWindow()
        val wrapper = m.view.unconFloatViewWrapper

        listOf("back", "home", "switch").forEach { m.floatDart.callFromDart("com.sollenor.uncon/float_view", it, null) }
        // the render view is 126x282 for 1080x2400
        val now = SystemClock.uptimeMillis()
        // 63,141 is the middle of the render view, and it reaches the device as 540,1200, the
        // middle of 1080x2400.
        m.textureView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 63f, 141f, 0))
        // Three keys, each sent as down and up, make six messages, plus the touch down.
        idleUntil("7 messages") { m.device.received().size == 7 }
        val received = m.device.received().map { it.toString() }
        // Back, home and app switch, each as exactly one down followed by one up.
        listOf(4, 3, 187).forEach { key ->
            assertEquals(listOf("key down $key", "key up $key"), received.filter { it.endsWith(" $key") })
        }
        assertTrue(received.contains("touch down id=0 x=540 y=1200 screen=1080x2400 pressure=65535"))

        m.floatDart.callFromDart("com.sollenor.uncon/float_view", "close", null)
        // Close removes the window from the window manager and the view from HardDecode.
        idleUntil("the window gone") { wrapper !in windows() }
        assertNull(HardDecode.get(m.port))
    }

    @Test
    fun fullscreenOpensTheFullScreenActivityWhichDestroysTheViewWhenItFinishes() {
        val m = mirror(ScrcpyDeviceStandIn("phone", "h264", 1080, 2400).audio("raw", null))
        m.open("fullscreen")
        idleUntil("the view") { HardDecode.get(m.port) != null }
        val started = shadowOf(RuntimeEnvironment.getApplication()).let { app ->
            var intent = app.nextStartedActivity
            // nextStartedActivity removes what it returns, so the first non-null intent is kept in
            // intent rather than read again.
            idleUntil("full screen activity") { intent != null || app.nextStartedActivity.also { intent = it } != null }
            intent!!
        }
        assertEquals(UFSActivityV2::class.java.name, started.component!!.className)
        // In full screen the wrapper is not added to the window manager.
        assertTrue(m.view.unconFloatViewWrapper !in windows())

        val controller = Robolectric.buildActivity(UFSActivityV2::class.java, started).setup()
        assertEquals(com.sollenor.remote.R.style.AppTheme, controller.get().themeResId)
        val wrapper = m.view.unconFloatViewWrapper
        assertSame(controller.get().findViewById<FrameLayout>(android.R.id.content), wrapper.parent)
        // 470 is the screen height, and 470 × 1080 / 2400 is 211.5, stored as 211.
        idleUntil("sized to the screen") { wrapper.layoutParams.height == 470 }
        assertEquals(211, wrapper.layoutParams.width)

        // Destroying the finishing activity removes the view for the port.
        controller.get().finish()
        controller.pause().stop().destroy()
        assertNull(HardDecode.get(m.port))
    }

    @Test
    fun fullScreenActivityFinishesWhenItsViewIsDestroyedOrMissing() {
        val m = mirror(ScrcpyDeviceStandIn("phone", "h264", 1080, 2400).audio("raw", null))
        m.open()
        m.awaitWindow()
        m.floatDart.callFromDart("com.sollenor.uncon/float_view", "fullscreen", null)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(UFSActivityV2::class.java, intent).setup().get()

        // close from the controls shown full screen
        m.floatDart.callFromDart("com.sollenor.uncon/float_view", "close", null)
        // Closing from the controls finishes the full screen activity and removes the view.
        idleUntil("finished") { activity.isFinishing }
        assertNull(HardDecode.get(m.port))

        // With no view left for the port, an activity started from the same intent finishes during
        // setup.
        val noView = Robolectric.buildActivity(UFSActivityV2::class.java, intent).setup().get()
        assertTrue(noView.isFinishing)
    }

    @Test
    fun openFloatWindowNeedsEveryArgumentAndOtherMethodsAreNotImplemented() {
        val m = mirror(ScrcpyDeviceStandIn("phone", "h264", 1080, 2400))

        // Only port is sent, so open_float_window answers an error and creates no view.
        val missing = m.dart.callFromDart("uncon_harddecode", "open_float_window", mapOf("port" to m.port))
        assertEquals("error", missing.kind)
        assertNull(HardDecode.get(m.port))
        // Methods the plug-in does not handle answer notImplemented.
        assertEquals("notImplemented", m.dart.callFromDart("uncon_harddecode", "close_float_window", null).kind)
    }
}
