/*
 * Reads length-prefixed video packets from a socket stream, decodes them with a MediaCodec and
 * renders the frames onto a Surface. startVideoDecoding stops any earlier run and builds the
 * codec. It then launches a reading job on IO that queues each packet as codec input, and a decode
 * job on Default that drains the output and updates videoSize when the format changes. Both jobs
 * share mVideoCodec and check startCount, so an old run that ends late cannot stop a newer one. An
 * optional dashboard view receives fps and decode-time readings.
 */
package com.sollenor.uncon.render_v2.decoder

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import android.view.Surface
import android.widget.TextView
import com.sollenor.uncon.render_v2.helper.L
import com.sollenor.uncon.render_v2.helper.MediaHelper
import com.sollenor.uncon.render_v2.helper.ScrcpyHelper
import java.io.DataInputStream
import java.io.InputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * When dashboardView is null, no frames are counted, no timings are taken and no presentation job
 * starts.
 */
class VideoDecoder(
    private val videoSocket: Socket,
    private val videoInputStream: InputStream,
    private val videoSize: MutableStateFlow<Size>,
    private val scope: CoroutineScope,
    private val tag: String,
    private val context: Context,
    private val videoCodecID: Int,
    internal val dashboardView: TextView?,
) {
    init {
        L.d(tag, "videoInputStream -> $videoInputStream")
    }

    /**
     * Shared by both jobs and stopVideoDecoding; it is null between a stop and the next start, and
     * each job throws when it finds it null.
     */
    private var mVideoCodec: MediaCodec? = null

    private var videoDataReadingJob: Job? = null
    private var videoDecodeJob: Job? = null
    private var dashboardPresentationJob: Job? = null

    /**
     * Counts the starts, so that jobs replaced by a later start can tell and leave its codec alone.
     */
    @Volatile
    private var startCount = 0

    /**
     * Written by the reading job and reset to zero by calculateDashboardContent at the end of each
     * window of at least one second.
     */
    private val frameCount by lazy { AtomicInteger(0) }
    /**
     * Lazy, so the first fps window opens on the first dashboard calculation rather than at
     * construction.
     */
    private val startTime by lazy { AtomicLong(System.nanoTime()) }
    private val decodeStartTime by lazy { AtomicLong(System.nanoTime()) }
    private val dashboardContent by lazy { MutableStateFlow<Pair<Double, Double>>(Pair(0.0, 0.0)) }

    fun startVideoDecoding(surface: Surface) {
        // 若已经存在，则停止
        // A cancelled read blocked in readFully goes on until it returns, so the new read job waits
        // for it and one job at a time reads the stream.
        val previousReadingJob = videoDataReadingJob
        // Bumped before stopVideoDecoding cancels the old jobs, so their catch blocks see a newer
        // count and leave the new codec alone.
        val thisStart = ++startCount
        stopVideoDecoding()

        // The codec is sized from the current videoSize, which the decode job later overwrites
        // when the output format changes.
        mVideoCodec = MediaHelper.createVideoCodec(
            context,
            videoCodecID,
            videoSize.value.width,
            videoSize.value.height,
            surface,
            max_bit_rate = 8000000,
            max_fps_to_encoder = 0,
            latency = 100000
        )
        mVideoCodec?.start()
        videoDataReadingJob = scope.launch(Dispatchers.IO) {
            previousReadingJob?.join()
            val dataInputStream = DataInputStream(videoInputStream)
            L.d(tag, "videoDataReadingJob started videoInputStream: $videoInputStream")
            try {
                while (isActive) {
                    if (!videoSocket.isConnected) throw Exception("videoSocket is not connected")

                    // Packet header: 8-byte pts followed by 4-byte payload length
                    val packHeader = ByteArray(ScrcpyHelper.HEADER_LEN)
                    // readFully blocks until the whole header arrives. It throws EOFException on end
                    // of stream, which lands in the catch below.
                    dataInputStream.readFully(packHeader, 0, packHeader.size)

                    // ByteBuffer reads big-endian by default, so the first eight bytes give the
                    // pts and the next four give the payload length.
                    val byteBuffer = ByteBuffer.wrap(packHeader, 0, packHeader.size)
                    val pts = byteBuffer.getLong()
                    val packLen = byteBuffer.getInt()
                    // A length of zero passes and queues an empty buffer; anything above one
                    // million bytes ends the run.
                    if (packLen < 0 || packLen > 1000000) throw Exception("packLen < 0 || packLen > 1000000")

                    val packData = ByteArray(packLen)
                    dataInputStream.readFully(packData, 0, packData.size)

                    val videoCodec = mVideoCodec ?: throw Exception("mVideoCodec is null")

                    // A timeout of -1 waits until the codec frees an input buffer, so the decoder
                    // sets the pace of reading.
                    val inputBufferId = videoCodec.dequeueInputBuffer(-1)

                    if (inputBufferId >= 0) {
                        videoCodec.getInputBuffer(inputBufferId)?.apply {
                            clear()
                            put(packData, 0, packLen)
                        } ?: throw Exception("InputBuffer is null")

                        videoCodec.queueInputBuffer(
                            inputBufferId,
                            0,
                            packLen,
                            System.currentTimeMillis(),
                            0
                        )
                    }

                    // Counts each packet read, whether or not it was queued.
                    if (dashboardView != null)
                        frameCount.incrementAndGet()
                }
            } catch (e: Exception) {
                // Any failure, including end of stream, stops and releases the codec and cancels
                // the decode job, unless a later start has replaced this job.
                if (startCount == thisStart) stopVideoDecoding()
                L.e(tag, "videoDataReadingJob Exception: ${Log.getStackTraceString(e)}")
            }

            // A job replaced by a later start ends quietly; the new jobs go on.
            if (startCount == thisStart) throw Exception("videoDataReadingJob stopped")
        }

        videoDecodeJob = scope.launch(Dispatchers.Default) {
            L.d(tag, "videoDecodeJob started")
            try {
                val bufferInfo = MediaCodec.BufferInfo()

                while (isActive) {
                    val videoCodec = mVideoCodec ?: throw Exception("mVideoCodec is null")

                    // Marks the start of one loop pass; calculateDashboardContent measures from
                    // here to its own call.
                    if (dashboardView != null)
                        decodeStartTime.set(System.nanoTime())

                    // A timeout of zero returns at once, so the loop polls; codes such as
                    // try-again match no branch.
                    val outputBufferId = videoCodec.dequeueOutputBuffer(bufferInfo, 0)

                    when (outputBufferId) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val newFormat = videoCodec.outputFormat
                            val width = newFormat.getInteger(MediaFormat.KEY_WIDTH)
                            val height = newFormat.getInteger(MediaFormat.KEY_HEIGHT)
                            // Publishes the size the decoder reports, so collectors of videoSize
                            // follow resolution changes.
                            videoSize.update { Size(width, height) }
                        }

                        in 0 until Int.MAX_VALUE -> {
                            // Important: You must pass true to render the decoded data into the Surface
                            videoCodec.releaseOutputBuffer(outputBufferId, true)
                        }
                    }

                    calculateDashboardContent()
                }
            } catch (e: Exception) {
                L.e(tag, "videoDecodeJob Exception: ${Log.getStackTraceString(e)}")
            }

            if (startCount == thisStart) throw Exception("videoDecodeJob stopped")
        }
    }

    /**
     * Once at least one second has passed since startTime, fps is frames over elapsed seconds: 45
     * frames over 1.5e9 ns gives 30.0. The reported decode time is only that of the pass that
     * closes the window.
     */
    private fun calculateDashboardContent() {
        if (dashboardView == null) return

        val endTime = System.nanoTime()
        val decodeTime = (endTime - decodeStartTime.get()) / 1e6
        val timeDiff = endTime - startTime.get()
        if (timeDiff >= 1_000_000_000L) {
            val fps = frameCount.getAndSet(0) / (timeDiff / 1e9)
            startTime.set(endTime)

            dashboardContent.update { it.copy(first = fps, second = decodeTime) }

            // Started on the first report and left running; stopVideoDecoding does not cancel it.
            if (dashboardPresentationJob == null) {
                dashboardPresentationJob = scope.launch {
                    dashboardContent.collect(
                        DashboardCollector(this@VideoDecoder)
                    )
                }
            }
        }
    }

    /**
     * Cancels both jobs without waiting; stop and release are tried separately, so release still
     * runs if stop throws.
     */
    fun stopVideoDecoding() {
        videoDataReadingJob?.cancel()
        videoDecodeJob?.cancel()

        listOf<() -> Unit>(
            { mVideoCodec?.stop() },
            { mVideoCodec?.release() },
        ).forEach {
            try {
                it()
            } catch (e: Exception) {
                L.e(tag, "stopVideoDecoding Exception: ${Log.getStackTraceString(e)}")
            }
        }

        mVideoCodec = null
    }
}
