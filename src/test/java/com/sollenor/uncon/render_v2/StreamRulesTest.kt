/*
 * Robolectric tests of how the app's side reads the scrcpy stream and writes touches, run over a
 * real loopback socket pair where client is the app's end and device is the peer the test writes
 * to and reads from. The header parsers get a stream that yields at most five bytes per read.
 * VideoDecoder must stop on an out-of-range packet length and, when started twice, still hand
 * every packet to the codec whole. ScrcpyRenderViewTL must scale touches and send each pointer's
 * down and up once.
 */
package com.sollenor.uncon.render_v2

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import com.sollenor.uncon.render_v2.decoder.VideoDecoder
import com.sollenor.uncon.render_v2.helper.ScrcpyHelper
import com.sollenor.uncon.render_v2.listener.ScrcpyRenderViewTL
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.FilterInputStream
import java.net.SocketTimeoutException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import scrcpy.device.ScrcpyDeviceStandIn

@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    /**
     * Connecting before accept works because the handshake completes into the backlog of one, and
     * accept then returns the peer.
     */
    private val client = Socket(server.inetAddress, server.localPort)
    /**
     * Reads on this end throw SocketTimeoutException after one second of silence, which is how
     * touchesReceived knows the messages are over.
     */
    private val device = server.accept().apply { soTimeout = 1000 }
    private val scope = CoroutineScope(SupervisorJob())

    @After
    fun close() {
        scope.cancel()
        listOf(device, client, server).forEach { it.close() }
    }

    private fun ints(vararg values: Int) = ByteBuffer.allocate(values.size * 4).apply { values.forEach { putInt(it) } }.array()

    /**
     * A 12-byte header holds a zero timestamp and the declared length, then the payload follows.
     * The length need not match the payload, so packet(1_000_001, ByteArray(0)) is a bare 12-byte
     * header.
     */
    private fun packet(length: Int, payload: ByteArray = ByteArray(length)) =
        ByteBuffer.allocate(12 + payload.size).putLong(0).putInt(length).put(payload).array()

    @Test
    fun headersAreBigEndianAndTheNameLosesItsPadding() {
        // Seven name bytes are padded with 57 zeros to 64, and readName must strip them.
        val name = "Pixel 8".toByteArray().copyOf(64)
        // the socket hands the bytes over a few at a time
        val stream = object : FilterInputStream(ByteArrayInputStream(name + ints(0x68323634, 1080, 2400) + ints(0x006f7075))) {
            // Caps every read at five bytes, so a parser that expects one read to fill its buffer
            // fails here.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 5))
        }

        assertEquals("Pixel 8", ScrcpyHelper.readName(stream))
        assertEquals(0x68323634 to Size(1080, 2400), ScrcpyHelper.readVideoHeader(stream))
        assertEquals(0x006f7075, ScrcpyHelper.readAudioHeader(stream))
    }

    @Test
    fun aPacketLengthOutOfRangeEndsTheVideoReading() {
        val failure = CompletableFuture<Throwable>()
        // The stream holds 22 bytes of a 10-byte packet, then a 12-byte header claiming 1_000_001
        // bytes, then a 32-byte packet.
        val stream = ByteArrayInputStream(packet(10) + packet(1_000_001, ByteArray(0)) + packet(20))
        // The handler completes failure with whatever exception ends the decoding coroutines.
        VideoDecoder(
            client, stream, MutableStateFlow(Size(1080, 2400)),
            CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, e -> failure.complete(e) }),
            "test", RuntimeEnvironment.getApplication(), ScrcpyDeviceStandIn.codecId("h264"), null
        ).startVideoDecoding(Surface(SurfaceTexture(0)))

        assertTrue(failure.get(10, TimeUnit.SECONDS).message!!.endsWith("Job stopped"))
        // the packet after the bad length is never read
        assertEquals(12 + 20, stream.available())
    }

    @Test
    fun aSecondStartWaitsForTheBlockedReadSoEveryPacketReachesTheCodecWhole() {
        val fed = CopyOnWriteArrayList<List<Byte>>()
        // A fake AVC decoder whose callback records the bytes of each input buffer, then copies
        // them to the output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            fed += ByteArray(input.remaining()).also { input.duplicate().get(it) }.toList()
            output.put(input)
        })
        val failure = CompletableFuture<Throwable>()
        val decoder = VideoDecoder(
            client, client.getInputStream(), MutableStateFlow(Size(1080, 2400)),
            CoroutineScope(scope.coroutineContext + CoroutineExceptionHandler { _, e -> failure.complete(e) }),
            "test", RuntimeEnvironment.getApplication(), ScrcpyDeviceStandIn.codecId("h264"), null
        )
        decoder.startVideoDecoding(Surface(SurfaceTexture(0)))
        // the first read job is blocked in readFully by now
        Thread.sleep(300)
        // If two reads ran on the socket at once, one packet's header and body could reach
        // different readers; the exact check below would catch that.
        decoder.startVideoDecoding(Surface(SurfaceTexture(0)))
        val payloads = (1..3).map { n -> ByteArray(n * 10) { n.toByte() } }
        // One write, so all three packets arrive back to back.
        device.getOutputStream().write(payloads.map { packet(it.size, it) }.reduce(ByteArray::plus))

        val end = System.currentTimeMillis() + 10_000
        while (fed.size < 3 && !failure.isDone && System.currentTimeMillis() < end) Thread.sleep(10)
        // Exact equality: the three packets arrive in order, each whole, with nothing split or
        // repeated.
        assertEquals(payloads.map { it.toList() }, fed)
        assertFalse(failure.isDone)
    }

    private fun event(action: Int, vararg pointers: Pair<Float, Float>): MotionEvent {
        val properties = Array(pointers.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(pointers.size) { MotionEvent.PointerCoords().apply { x = pointers[it].first; y = pointers[it].second; pressure = 1f } }
        return MotionEvent.obtain(0, 0, action, pointers.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /** The touch messages that reach the device in the order they arrive, as (action, pointer, x, y), until it hears no more. */
    private fun touchesReceived(): List<List<Long>> {
        val input = DataInputStream(device.getInputStream())
        val messages = mutableListOf<List<Long>>()
        try {
            while (true) {
                // Each touch message is 32 bytes. The trailing pressure and button fields are read
                // but not checked.
                val b = ByteArray(32).also { input.readFully(it) }
                val bb = ByteBuffer.wrap(b)
                // The type byte must be 2, so any message that is not a touch fails the test.
                assertEquals(2, bb.get().toInt())
                messages += listOf(bb.get().toLong(), bb.long, bb.int.toLong(), bb.int.toLong(), bb.short.toLong(), bb.short.toLong())
            }
        } catch (e: SocketTimeoutException) {
            return messages
        }
    }

    @Test
    fun touchesAreMappedToTheVideoAndEachPointerGoesDownAndUpOnce() {
        // With sizes of 1000x2000 and 100x200, every coordinate is multiplied by ten and each
        // message carries 1000x2000.
        val listener = ScrcpyRenderViewTL(client, scope, MutableStateFlow(Size(1000, 2000)), MutableStateFlow(Size(100, 200)))
        val pointerDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        val pointerUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // a second finger taps, then the first swipes down and lifts
        (listOf(
            event(MotionEvent.ACTION_DOWN, 50f to 100f),
            event(pointerDown, 50f to 100f, 10f to 20f),
            event(pointerUp, 50f to 100f, 10f to 20f),
        ) + (1..40).map { event(MotionEvent.ACTION_MOVE, 50f to 100f + it) } + event(MotionEvent.ACTION_UP, 50f to 141f)
            // a gesture that the system cancels leaves no pointer marked down
            + listOf(event(MotionEvent.ACTION_DOWN, 50f to 100f), event(MotionEvent.ACTION_CANCEL, 50f to 100f), event(MotionEvent.ACTION_DOWN, 50f to 100f))
        ).forEach { listener.onTouch(android.view.View(RuntimeEnvironment.getApplication()), it) }

        // Pointer 1 goes down and up only at (100,200). The moves and the final up belong to
        // pointer 0: move 40 at y 140 becomes 1400, and the up at 141 becomes 1410. The cancel
        // sends nothing, and the next down is sent again.
        assertEquals(
            listOf(
                listOf(0L, 0L, 500L, 1000L, 1000L, 2000L), listOf(0L, 1L, 100L, 200L, 1000L, 2000L),
                listOf(1L, 1L, 100L, 200L, 1000L, 2000L),
            ) + (1..40).map { listOf(2L, 0L, 500L, 1000L + 10 * it, 1000L, 2000L) } + listOf(listOf(1L, 0L, 500L, 1410L, 1000L, 2000L))
                + List(2) { listOf(0L, 0L, 500L, 1000L, 1000L, 2000L) },
            touchesReceived()
        )
    }
}
