/*
 * Connects to a scrcpy server on the configured port over up to three sockets (video, then
 * optional audio, then optional control), all opened on the IO dispatcher. It reads the video
 * stream header, adds a TextureView and shows it in a float or full-screen window through
 * UnconFloatViewWrapper. Video decoding starts only once that TextureView's surface texture
 * becomes available; audio decoding is started afterwards on the IO context. The render size is
 * derived from the requested size and the video size, and each valid value resizes the wrapper.
 * Any uncaught coroutine exception calls destroy, which runs once and tears everything down step
 * by step before removing the port from HardDecode.
 */
package com.sollenor.uncon.render_v2.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sollenor.uncon.render_v2.HardDecode
import com.sollenor.uncon.render_v2.activity.UFSActivityV2
import com.sollenor.uncon.render_v2.decoder.AudioDecoder
import com.sollenor.uncon.render_v2.decoder.VideoDecoder
import com.sollenor.uncon.render_v2.foundation.ScrcpyConfig
import com.sollenor.uncon.render_v2.helper.L
import com.sollenor.uncon.render_v2.helper.ScrcpyHelper
import com.sollenor.uncon.render_v2.helper.SocketHelper
import com.sollenor.uncon.render_v2.listener.ScrcpyRenderViewTL

import java.io.InputStream
import java.net.Socket

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * @description 用来绘制视频、音频、控制手机
 */
@SuppressLint("ViewConstructor")
class ScrcpyRenderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    /**
     * 配置信息
     */
    val scrcpyConfig: ScrcpyConfig
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in init from the port, so log lines of several views on different ports can be told
     * apart.
     */
    private val tag: String

    private val windowManager = ContextCompat.getSystemService(context, WindowManager::class.java)!!

    /**
     * Only logs and destroys while not yet destroyed; exceptions raised after destroy has started
     * are dropped.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        if (!mDestroyed.value) {
            L.e(tag, "Caught exception: ${Log.getStackTraceString(exception)}")
            destroy()
        }
    }

    /**
     * Runs on Main; the blocking socket reads are moved to IO with withContext, and destroy
     * cancels this scope as its last teardown step.
     */
    private val scope = CoroutineScope(Dispatchers.Main + exceptionHandler)

    /**
     * Single guard that makes destroy run once; exposed read-only as destroyed.
     */
    private val mDestroyed = MutableStateFlow(false)
    val destroyed: StateFlow<Boolean> = mDestroyed

    /**
     * 视频流的 [Socket]
     */
    private lateinit var videoInputStream: InputStream

    /**
     * lateinit, so if destroy runs before the connect assigns it, accessing it throws
     * UninitializedPropertyAccessException, which destroy's per-step try/catch logs.
     */
    private lateinit var videoSocket: Socket

    /**
     * 音频流的 [Socket]
     */
    private lateinit var audioInputStream: InputStream

    /**
     * Stays null when noAudio is set or the connect returns null, and audio decoding is then
     * skipped.
     */
    private var audioSocket: Socket? = null

    /**
     * 控制的 [Socket]
     */
    internal var controllerSocket: Socket? = null

    /**
     * 视频解码器
     */
    private var videoDecoder: VideoDecoder? = null

    /**
     * 音频解码器
     */
    private var audioDecoder: AudioDecoder? = null

    /**
     * Stays -1 until the video header has been read.
     */
    private var videoCodecID: Int = -1

    private var audioCodecID: Int = -1

    /**
     * Size(-1, -1) means unknown; set from the video header and shared with VideoDecoder and the
     * touch listener.
     */
    private val videoSize by lazy {
        MutableStateFlow(Size(-1, -1))
    }

    /**
     * 请求渲染的分辨率
     */
    internal val requestRenderSize by lazy {
        // Set by switchToFloatWindow to 3/5 of the real screen size; -1 means no request yet.
        MutableStateFlow(Size(-1, -1))
    }

    /**
     * 真正渲染的分辨率
     */
    private val renderSize = combine(requestRenderSize, videoSize) { requestSize, videoSize ->
        if (requestSize.width == -1 || requestSize.height == -1 || videoSize.width == -1 || videoSize.height == -1) {
            // Either side still unknown gives the sentinel, which the collector skips;
            // SharingStarted.Lazily starts combining only when the first collector subscribes.
            Size(-1, -1)
        } else {
            L.d(tag, "requestRenderSize: $requestSize, videoSize: $videoSize")
            // Fits the video aspect ratio inside the request: request 648x1440 with video
            // 1080x2340 gives height 648*2340/1080 = 1404, which is under 1440, so the result is
            // 648x1404; otherwise the width is scaled from the full requested height. Integer
            // division truncates.
            val height = requestSize.width * videoSize.height / videoSize.width
            if (requestSize.height > height) {
                Size(requestSize.width, height)
            } else {
                Size(videoSize.width * requestSize.height / videoSize.height, requestSize.height)
            }
        }
    }.stateIn(scope, SharingStarted.Lazily, Size(-1, -1))

    private val renderTextureViewListener by lazy {
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                L.d(tag, "onSurfaceTextureAvailable")
                // When the texture becomes available again, the first saved texture is put back so
                // the decoder keeps drawing to the same Surface; decoding is started only the
                // first time.
                if (savedSurfaceTexture != null) {
                    renderTextureView.surfaceTexture = savedSurfaceTexture!!
                } else {
                    savedSurfaceTexture = surfaceTexture
                    startVideoDecoding(Surface(surfaceTexture))
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                L.d(tag, "onSurfaceTextureSizeChanged")
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                L.d(tag, "onSurfaceTextureDestroyed")
                // Returning false stops TextureView from releasing the texture, which keeps it
                // reusable above; destroy releases it.
                return false
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }
    }

    private val renderTextureView: TextureView by lazy {
        TextureView(context).apply {
            // Surface availability callbacks drive startVideoDecoding.
            surfaceTextureListener = renderTextureViewListener
            isClickable = true
            isFocusable = true
            // First access comes in addView, after the sockets are connected; without a control
            // socket (noControl) touches are not sent.
            controllerSocket?.let {
                setOnTouchListener(ScrcpyRenderViewTL(it, scope, videoSize, renderSize))
            }
        }
    }

    /**
     * Passed to the wrapper and VideoDecoder only when enableDashboard is set.
     */
    private val dashboardView by lazy {
        TextView(context).apply {
            setTextColor(Color.BLACK)
            setTypeface(null, Typeface.BOLD)
            textSize = 12F
        }
    }

    /**
     * First surface texture received; reused across re-attachment and released in destroy.
     */
    private var savedSurfaceTexture: SurfaceTexture? = null

    val unconFloatViewWrapper = UnconFloatViewWrapper(context)

    init {
        tag = "ScrcpyRenderView-${scrcpyConfig.port}"
        setBackgroundColor(Color.RED)
        setBackgroundColor(Color.TRANSPARENT)
        // Connecting starts from the constructor, so work begins as soon as the view is created.
        connectScrcpyServer()
    }

    /**
     * Real metrics give the full physical display size, including system bar areas.
     */
    private fun getScreenSize(): Size {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        return Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /**
     * Reads must follow the stream order: one leading byte, device name, then the video header.
     */
    private fun connectScrcpyServer() {
        L.d(tag, "connectServer")
        scope.launch {
            withContext(Dispatchers.IO) {
                L.d(tag, "scrcpy server port -> ${scrcpyConfig.port}")
                // 连接视频 socket
                videoSocket = SocketHelper.connect(scrcpyConfig.port)!!
                // 连接音频 socket
                if (!scrcpyConfig.noAudio) {
                    // Audio and control connects may give null and the features are skipped; the
                    // video connect uses !!, so a null there throws and the exception handler
                    // destroys the view.
                    audioSocket = SocketHelper.connect(scrcpyConfig.port)
                }
                // 连接控制 socket
                if (!scrcpyConfig.noControl) {
                    controllerSocket = SocketHelper.connect(scrcpyConfig.port)
                }
                // A destroy that ran during the connects could not close these sockets.
                if (mDestroyed.value) {
                    listOf(videoSocket, audioSocket, controllerSocket).forEach { it?.close() }
                    return@withContext
                }

                videoInputStream = videoSocket.getInputStream()
                // 先读取视频流的第一个字节
                val zero: Int = videoInputStream.read()
                L.d(tag, "zero -> $zero")
                val deviceName = ScrcpyHelper.readName(videoInputStream)
                // Pair(codecId, size)
                val videoHeader = ScrcpyHelper.readVideoHeader(videoInputStream)
                videoCodecID = videoHeader.first
                videoSize.update { videoHeader.second }
                // 监听渲染尺寸变化
                scope.launch {
                    renderSize.collect {
                        if (it.width == -1 || it.height == -1) {
                            return@collect
                        }
                        L.d(tag, "设备名称 -> ${deviceName}")
                        L.d(tag, "renderSize: $it")
                        val (marginLeft, marginRight, marginTop, marginBottom) =
                            unconFloatViewWrapper.getRenderViewMargin()
                        // Adds the wrapper's margins so the whole wrapper fits the video area plus
                        // its frame.
                        val viewWidth = it.width + marginLeft + marginRight
                        val viewHeight = it.height + marginTop + marginBottom
                        L.d(tag, "View 宽高:${viewWidth} x ${viewHeight}")
                        val lp = unconFloatViewWrapper.layoutParams
                        // If the wrapper has FrameLayout layout params, it is centered and resized
                        // in place; otherwise its float window parameters are updated.
                        if (lp is LayoutParams) {
                            lp.width = viewWidth
                            lp.height = viewHeight
                            lp.gravity = Gravity.CENTER
                            unconFloatViewWrapper.requestLayout()
                        } else {
                            unconFloatViewWrapper.updateFloatWindowParams(viewWidth, viewHeight)
                        }
                    }
                }
                // 添加到视图里
                withContext(Dispatchers.Main) {
                    @SuppressLint("ClickableViewAccessibility")
                    addView(renderTextureView)
                    unconFloatViewWrapper.setRenderView(
                        this@ScrcpyRenderView,
                        if (scrcpyConfig.enableDashboard) dashboardView else null
                    )
                    if (scrcpyConfig.fullScreen) {
                        switchToFullScreenWindow()
                    } else {
                        switchToFloatWindow()
                    }
                }

                // 开始音频解码，需要注意的是，在 withContext(Dispatchers.IO) 阻塞接收线程内
                if (audioSocket != null) {
                    // Runs after the view is shown and blocks this IO thread while reading the
                    // header; a failure only stops audio and does not destroy the view.
                    try {
                        audioInputStream = audioSocket!!.getInputStream()
                        // Skips the leading byte of the audio stream before its header.
                        audioInputStream.read()
                        audioCodecID = ScrcpyHelper.readAudioHeader(audioInputStream)
                        audioDecoder = AudioDecoder(
                            audioSocket!!,
                            audioInputStream,
                            scope,
                            tag,
                            audioCodecID
                        )
                        audioDecoder!!.startAudioDecoding()
                    } catch (e: Exception) {
                        L.e(tag, "audio Exception: ${Log.getStackTraceString(e)}")
                        audioDecoder?.stopAudioDecoding()
                    }
                }

                // 关闭物理设备屏幕
                if (scrcpyConfig.turnScreenOff) {
                    // Needs the control socket; when noControl is set nothing is sent, and a send
                    // failure is only logged.
                    controllerSocket?.let {
                        try {
                            val outputStream = it.outputStream
                            // 0 表示关闭屏幕
                            ScrcpyHelper.setScreenPowerMode(
                                outputStream,
                                0
                            )
                        } catch (e: Exception) {
                            L.w(tag, "setScreenPowerMode Exception: ${Log.getStackTraceString(e)}")
                        }
                    }
                }
            }
        }
    }

    fun switchToFullScreenWindow() {
        // The flag is set first so that a pending float-window size request posted earlier sees it
        // and does nothing.
        scrcpyConfig.fullScreen = true
        unconFloatViewWrapper.showFullScreenWindow()
        val intent = Intent(context, UFSActivityV2::class.java)
        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context that is
        // not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("port", scrcpyConfig.port)
        context.startActivity(intent)
    }

    fun switchToFloatWindow() {
        scrcpyConfig.fullScreen = false
        unconFloatViewWrapper.showFloatWindow()
        // Deferred to the message queue after showFloatWindow; fullScreen is checked again in case
        // a switch to full screen happened before it ran. A 1080x2400 screen requests 648x1440.
        this.post {
            if (!scrcpyConfig.fullScreen) {
                requestRenderSize.update {
                    val screenSize = getScreenSize()
                    Size(screenSize.width * 3 / 5, screenSize.height * 3 / 5)
                }
            }
        }
    }

    /**
     * Only the first call creates a decoder; later surfaces are ignored while one exists.
     */
    fun startVideoDecoding(surface: Surface) {
        // Start decoding videos
        if (videoDecoder == null) {
            val decoder = VideoDecoder(
                videoSocket, videoInputStream, videoSize,
                scope, tag, context, videoCodecID,
                if (scrcpyConfig.enableDashboard) dashboardView else null
            )
            decoder.startVideoDecoding(surface)
            videoDecoder = decoder
        }
    }

    fun destroy() {
        if (!mDestroyed.value) {
            L.d(tag, "Start destroying")
            mDestroyed.update { true }
            // Each step runs in its own try/catch, so one failure, such as a lateinit stream that
            // was never set, does not skip the rest; decoders stop before their sockets close, and
            // the scope is cancelled last.
            listOf<() -> Unit>(
                { videoDecoder?.stopVideoDecoding() },
                { audioDecoder?.stopAudioDecoding() },
                { savedSurfaceTexture?.release() },
                { unconFloatViewWrapper.removeIfHasParent() },
                { videoInputStream.close() },
                { videoSocket.close() },
                { audioSocket?.close() },
                { controllerSocket?.close() },
                { scope.cancel() }
            ).forEach {
                try {
                    it()
                } catch (e: Exception) {
                    L.w(tag, "scrcpy destroy Exception: ${Log.getStackTraceString(e)}")
                }
            }
            // Runs after every teardown step, whatever they threw.
            HardDecode.remove(scrcpyConfig.port)
            L.d(tag, "End destroying")
        }
    }
}
