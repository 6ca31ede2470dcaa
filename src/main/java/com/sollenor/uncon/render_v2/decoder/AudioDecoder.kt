/*
 * Plays a scrcpy audio stream read from a socket. startAudioDecoding builds an AudioTrack and, for
 * opus or aac, a started MediaCodec, then launches a reader on Dispatchers.IO that parses each
 * packet and either writes raw PCM straight to the track or queues it into the codec. With a codec
 * it also launches a job on Dispatchers.Default that drains decoded PCM into the track. The codec,
 * track and both jobs live in fields shared with stopAudioDecoding, which start calls first and
 * the reader calls from its own thread when it fails.
 */
package com.sollenor.uncon.render_v2.decoder

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.sollenor.uncon.render_v2.helper.L
import com.sollenor.uncon.render_v2.helper.ScrcpyHelper
import java.io.DataInputStream
import java.io.InputStream
import java.net.Socket
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays the audio stream: packets of opus or aac go through a MediaCodec decoder, raw PCM goes to
 * the AudioTrack as it comes. Failures stop the audio only; they are logged, never rethrown.
 */
class AudioDecoder(
    private val audioSocket: Socket,
    private val audioInputStream: InputStream,
    private val scope: CoroutineScope,
    private val tag: String,
    private val audioCodecID: Int,
) {
    /**
     * Null while stopped, and always null for raw PCM.
     */
    private var mAudioCodec: MediaCodec? = null
    private var audioTrack: AudioTrack? = null

    /**
     * The decode job is only launched when there is a codec.
     */
    private var audioDataReadingJob: Job? = null
    private var audioDecodeJob: Job? = null

    fun startAudioDecoding() {
        // A second call replaces the earlier session instead of leaving its jobs, track and codec
        // running.
        stopAudioDecoding()

        // null for raw PCM, which needs no decoder
        val mimeType = when (audioCodecID) {
            0x6f707573 -> MediaFormat.MIMETYPE_AUDIO_OPUS // "opus"
            0x00616163 -> MediaFormat.MIMETYPE_AUDIO_AAC // "aac"
            0x00726177 -> null // "raw"
            else -> throw IllegalArgumentException("Unsupported audio codec id: 0x${Integer.toHexString(audioCodecID)}")
        }
        // CHANNELS of 2 gives stereo and any other value gives mono, while the codec format below
        // is given CHANNELS as it is.
        val channelMask =
            if (ScrcpyHelper.CHANNELS == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        // The buffer is four times the minimum for this rate, mask and encoding; in stream mode
        // each write copies PCM in as it arrives.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(ScrcpyHelper.SAMPLE_RATE)
                    .setChannelMask(channelMask)
                    .setEncoding(ScrcpyHelper.ENCODING)
                    .build()
            )
            .setBufferSizeInBytes(
                AudioTrack.getMinBufferSize(ScrcpyHelper.SAMPLE_RATE, channelMask, ScrcpyHelper.ENCODING) * 4
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        audioTrack = track
        // Playback starts before any data, so PCM is heard as soon as it is written.
        track.play()

        val codec = mimeType?.let {
            MediaCodec.createDecoderByType(it).apply {
                // Configured with no surface and no crypto, the decoder hands back PCM in byte
                // buffers, which the decode job copies out.
                configure(
                    MediaFormat.createAudioFormat(it, ScrcpyHelper.SAMPLE_RATE, ScrcpyHelper.CHANNELS),
                    null, null, 0
                )
                start()
            }
        }
        mAudioCodec = codec

        audioDataReadingJob = scope.launch(Dispatchers.IO) {
            val dataInputStream = DataInputStream(audioInputStream)
            try {
                while (isActive) {
                    if (!audioSocket.isConnected) throw Exception("audioSocket is not connected")

                    // Packet header: 8-byte pts (its top bit marks a config packet) and 4-byte length
                    val packHeader = ByteArray(ScrcpyHelper.HEADER_LEN)
                    // readFully blocks until the whole header is read and throws EOFException if
                    // the stream ends first, which ends the loop through the catch.
                    dataInputStream.readFully(packHeader, 0, packHeader.size)
                    val byteBuffer = ByteBuffer.wrap(packHeader)
                    // ByteBuffer reads big-endian, so the first 8 bytes are the pts and the next 4
                    // the length.
                    val pts = byteBuffer.getLong()
                    val packLen = byteBuffer.getInt()
                    // The length is checked before allocating, so a corrupt header cannot ask for
                    // more than 1000000 bytes.
                    if (packLen < 0 || packLen > 1000000) throw Exception("packLen < 0 || packLen > 1000000")
                    val packData = ByteArray(packLen)
                    dataInputStream.readFully(packData, 0, packData.size)

                    // Raw PCM needs no decoding; in stream mode write blocks until the track has
                    // room.
                    if (codec == null) {
                        track.write(packData, 0, packLen)
                        continue
                    }
                    // A timeout of -1 waits until an input buffer is free; a negative id drops the
                    // packet.
                    val inputBufferId = codec.dequeueInputBuffer(-1)
                    if (inputBufferId >= 0) {
                        codec.getInputBuffer(inputBufferId)?.apply {
                            clear()
                            put(packData, 0, packLen)
                        } ?: throw Exception("InputBuffer is null")
                        // The top bit only marks config data, so it is masked off before becoming
                        // the presentation time: pts bits 0x8000000000000064 are queued at 100
                        // with BUFFER_FLAG_CODEC_CONFIG.
                        val flags = if (pts < 0) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
                        codec.queueInputBuffer(inputBufferId, 0, packLen, pts and Long.MAX_VALUE, flags)
                    }
                }
            } catch (e: Exception) {
                L.e(tag, "audioDataReadingJob Exception: ${Log.getStackTraceString(e)}")
                // Stops the whole session from the IO thread, not only this job: both jobs are
                // cancelled and the codec and track released.
                stopAudioDecoding()
            }
        }

        if (codec != null) {
            audioDecodeJob = scope.launch(Dispatchers.Default) {
                try {
                    val bufferInfo = MediaCodec.BufferInfo()
                    while (isActive) {
                        // The timeout is 10000 µs, so the loop rechecks isActive about every 10
                        // ms; negative ids such as try-again or format change are skipped.
                        val outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 10000)
                        if (outputBufferId >= 0) {
                            // Copies bufferInfo.size bytes starting at bufferInfo.offset.
                            val pcm = ByteArray(bufferInfo.size)
                            codec.getOutputBuffer(outputBufferId)?.apply {
                                position(bufferInfo.offset)
                                get(pcm)
                            }
                            // The buffer goes back to the codec before the track write, which may
                            // block, since pcm already holds its bytes.
                            codec.releaseOutputBuffer(outputBufferId, false)
                            track.write(pcm, 0, pcm.size)
                        }
                    }
                } catch (e: Exception) {
                    // Failures here are only logged; the reader and the track keep running.
                    L.e(tag, "audioDecodeJob Exception: ${Log.getStackTraceString(e)}")
                }
            }
        }
    }

    fun stopAudioDecoding() {
        // Cancelling only marks the jobs; each loop ends at its next isActive check.
        audioDataReadingJob?.cancel()
        audioDecodeJob?.cancel()

        // Each step runs in its own try, so one that throws does not skip the ones after it.
        listOf<() -> Unit>(
            { mAudioCodec?.stop() },
            { mAudioCodec?.release() },
            { audioTrack?.stop() },
            { audioTrack?.release() },
        ).forEach {
            try {
                it()
            } catch (e: Exception) {
                L.e(tag, "stopAudioDecoding Exception: ${Log.getStackTraceString(e)}")
            }
        }

        // Clearing the fields makes a repeated stop leave the already released codec and track
        // alone.
        mAudioCodec = null
        audioTrack = null
    }
}
