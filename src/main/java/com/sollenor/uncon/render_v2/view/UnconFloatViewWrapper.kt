/*
 * Hosts a Flutter UI and a screen-mirroring render view in one FrameLayout that can be embedded
 * full screen or shown as its own overlay window through WindowManager. Construction builds and
 * wires the Flutter engine, a method channel, a texture-backed FlutterView and a touch listener.
 * In float mode the wrapper can shrink to 30% scale and stop taking touches. A separate
 * transparent placeholder window at the wrapper's position then takes drags, taps and
 * edge-snapping. Window position, scale, placeholder and panel are shared state that the layout
 * listener, touch handlers and the common animation routine all read and change.
 */
package com.sollenor.uncon.render_v2.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sollenor.aas_client.AASClient
import com.sollenor.uncon.render_v2.helper.FlutterEngineHelper
import com.sollenor.uncon.render_v2.helper.L
import com.sollenor.uncon.render_v2.helper.dp2px
import com.sollenor.uncon.render_v2.helper.canTouchFlags
import com.sollenor.uncon.render_v2.listener.ViewTouchListener
import com.sollenor.uncon_harddecode.R
import com.sollenor.uncon_harddecode.databinding.FlutterViewWrapperBinding
import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Edge views top, left, right and bottom frame contentContainer and are hidden in full-screen
 * mode; flutterContainer holds the Flutter UI.
 */
class UnconFloatViewWrapper(context: Context) : FrameLayout(context) {

    companion object {
        private var TAG = "UnconFloatViewWrapper"
    }

    /**
     * Throws at construction if the context gives no WindowManager.
     */
    private val windowManager: WindowManager =
        ContextCompat.getSystemService(context, WindowManager::class.java)!!

    private lateinit var engine: FlutterEngine
    private lateinit var methodChannel: MethodChannel
    private lateinit var flutterView: FlutterView

    /**
     * Inflated with attachToParent true, so the layout becomes this view's child at once.
     */
    private val wrapperBinding =
        FlutterViewWrapperBinding.inflate(LayoutInflater.from(context), this, true)

    private var placeholder: LinearLayout? = null // 占位容器，用于展示修改大小后的区域
    private var panel: View? = null               // 抽屉区域

    var scrcpyRenderView: ScrcpyRenderView? = null

    /**
     * Reused for every showFloatWindow and updateFloatWindowParams, so a new size persists across
     * hide/show; the first show is a 200x200 px window at (100, 100).
     */
    private val floatWindowParams =
        WindowManager.LayoutParams().apply {
            this.format = PixelFormat.RGBA_8888
            this.width = 200
            this.height = 200
            // Top-left gravity makes x and y plain pixel offsets from the screen's top-left
            // corner, which the animation and snapping math below rely on.
            this.gravity = Gravity.START or Gravity.TOP
            this.x = 100
            this.y = 100
            // TYPE_APPLICATION_OVERLAY is the overlay type from Android O; older releases use
            // TYPE_PHONE.
            this.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            this.flags = canTouchFlags
        }


    init {
        setBackgroundColor(Color.TRANSPARENT)
        // The lateinit engine, channel and view are all assigned here, so any public method can
        // use them once construction ends.
        engine = FlutterEngineHelper.getFloatEngine(context)

        AASClient.addFlutterEngine(engine)
        GeneratedPluginRegister.registerGeneratedPlugins(engine)

        engine.platformViewsController.attach(
            context,
            engine.renderer,
            engine.dartExecutor
        )
        methodChannel = MethodChannel(
            engine.dartExecutor.binaryMessenger,
            "com.sollenor.uncon/float_view"
        ).apply {
            // The handler gets this wrapper so Dart-side calls on this channel can drive the
            // window methods below.
            this.setMethodCallHandler(FloatFlutterChannelHandler(this@UnconFloatViewWrapper))
        }

        // A texture-backed FlutterView is drawn as part of the view hierarchy, so the
        // scaleX/scaleY set by animation also shrink the Flutter content.
        flutterView = FlutterView(context, FlutterTextureView(context)).apply {
            this.attachToFlutterEngine(engine)
            // Marks the engine's app lifecycle as resumed so Flutter starts producing frames for
            // the new view.
            engine.lifecycleChannel.appIsResumed()
        }

        wrapperBinding.flutterContainer.addView(
            flutterView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        // Touches on the Flutter surface go to ViewTouchListener, which gets this wrapper to act
        // on.
        flutterView.setOnTouchListener(ViewTouchListener(this))

        // Only active while shrunk: it keeps the placeholder window on the wrapper's window x/y
        // and adds or removes the edge panel. This requires both views to be in WindowManager
        // windows, since both layoutParams are cast to WindowManager.LayoutParams.
        addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            placeholder?.let {
                val wmParams = v.layoutParams as WindowManager.LayoutParams
                // Position of the shrunk content's right edge, since the content takes 30% of the
                // window width. Example: width 200, x -60 gives -60 + 60 = 0, below 40, so the
                // panel is added.
                val viewCenterX = wmParams.x + wmParams.width * 0.3
                val wmPlaceholderParams = it.layoutParams as WindowManager.LayoutParams
                wmPlaceholderParams.x = wmParams.x
                wmPlaceholderParams.y = wmParams.y
                windowManager.updateViewLayout(placeholder!!, wmPlaceholderParams)

                // A value of exactly 40 matches neither test, so the panel state is left
                // unchanged.
                if (viewCenterX < 40 && panel == null) addPanel()

                if (viewCenterX > 40 && panel != null) removePanel()
            }
        }
    }

    /**
     * Suspends until the UI thread has read the edge views' sizes; a GONE edge counts as 0. This
     * gives the space the frame takes around the render view in pixels.
     */
    suspend fun getRenderViewMargin(): ViewMargin {
        return suspendCancellableCoroutine<ViewMargin> { cont ->
            this.post {
                // Reading widths inside post runs on the view's own thread; resuming a
                // continuation that was already cancelled has no effect.
                val margin = ViewMargin(
                    left = if (wrapperBinding.left.visibility == GONE) 0 else wrapperBinding.left.width,
                    right = if (wrapperBinding.right.visibility == GONE) 0 else wrapperBinding.right.width,
                    top = if (wrapperBinding.top.visibility == GONE) 0 else wrapperBinding.top.height,
                    bottom = if (wrapperBinding.bottom.visibility == GONE) 0 else wrapperBinding.bottom.height,
                )
                cont.resume(margin)
            }
        }
    }

    /**
     * Detaches the wrapper from wherever it is shown and does nothing if it has no parent. Off the
     * main thread the removal is only queued, so it may not have run when this returns.
     */
    fun removeIfHasParent() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.parent?.let {
                // Inside a layout the parent is a ViewGroup; a window's root view has a parent
                // that is not a ViewGroup, so it must be removed through WindowManager.
                if (it is ViewGroup) {
                    it.removeView(this)
                } else {
                    windowManager.removeView(this)
                }
            }
        } else {
            this.post {
                this.parent?.let {
                    if (it is ViewGroup) {
                        it.removeView(this)
                    } else {
                        windowManager.removeView(this)
                    }
                }
            }
        }
    }

    /**
     * Detaches and hides the frame edges; adding the wrapper to a full-screen parent is left to
     * the caller.
     */
    fun showFullScreenWindow() {
        removeIfHasParent()
        wrapperBinding.top.visibility = GONE
        wrapperBinding.left.visibility = GONE
        wrapperBinding.right.visibility = GONE
        wrapperBinding.bottom.visibility = GONE
    }

    /**
     * Shows the frame edges and adds the wrapper as a new overlay window using the stored params.
     */
    fun showFloatWindow() {
        removeIfHasParent()
        wrapperBinding.top.visibility = VISIBLE
        wrapperBinding.left.visibility = VISIBLE
        wrapperBinding.right.visibility = VISIBLE
        wrapperBinding.bottom.visibility = VISIBLE
        windowManager.addView(this, floatWindowParams)
    }

    /**
     * WindowManager.updateViewLayout throws if the view is not currently added, so this is only
     * valid after showFloatWindow.
     */
    fun updateFloatWindowParams(width: Int, height: Int) {
        floatWindowParams.width = width
        floatWindowParams.height = height
        windowManager.updateViewLayout(this, floatWindowParams)
    }

    /**
     * Keeps a reference to the render view and stacks it in the content area. The optional
     * dashboard text sits above it, top-centred, 24 dp below the top.
     */
    fun setRenderView(view: ScrcpyRenderView, dashboardView: TextView?) {
        scrcpyRenderView = view
        wrapperBinding.contentContainer.addView(view)
        dashboardView?.let {
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            params.setMargins(0, context.dp2px(24), 0, 0)
            wrapperBinding.contentContainer.addView(it, params)
        }
    }

    /**
     * Builds a transparent window sized to 30% of the wrapper window, matching the 0.3 scale of
     * smallerFloatWindow. Its start at (100, 100) is where that animation moves the wrapper. The
     * placeholder takes all gestures while the wrapper ignores touches.
     */
    private fun addPlaceholderView() {
        placeholder = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val viewWidth = (layoutParams.width * 0.3).toInt()
        val viewHeight = (layoutParams.height * 0.3).toInt()
        val targetView = View(context)
        placeholder!!.addView(targetView, LayoutParams(viewWidth, viewHeight))
        targetView.setBackgroundColor(Color.TRANSPARENT)

        val wmParams =
            WindowManager.LayoutParams().apply {
                this.format = PixelFormat.RGBA_8888
                this.width = viewWidth
                this.height = viewHeight
                this.gravity = Gravity.START or Gravity.TOP
                this.x = 100
                this.y = 100
                this.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }
                this.flags = canTouchFlags
            }

        // Per-gesture state captured by the listener closure; it lives as long as this
        // placeholder.
        var moveStartCountMills = 0L
        var lastX = 0
        var lastY = 0
        // Same object as the wrapper's window params, so edits here and the updateViewLayout call
        // move the wrapper itself.
        val viewParams = this.layoutParams as WindowManager.LayoutParams
        placeholder!!.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    moveStartCountMills = System.currentTimeMillis()
                    L.d(TAG, "onTouch: ACTION_DOWN")
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                }

                MotionEvent.ACTION_MOVE -> {
                    // Moves by the change since the last event, not since ACTION_DOWN. Example:
                    // last rawX 300 and now 310 add 10 to x.
                    val moveX = event.rawX.toInt() - lastX
                    val moveY = event.rawY.toInt() - lastY
                    viewParams.x += moveX
                    viewParams.y += moveY
                    windowManager.updateViewLayout(this, viewParams)
                    lastX = event.rawX.toInt()
                    lastY = event.rawY.toInt()
                }

                MotionEvent.ACTION_UP -> {
                    // A press shorter than 100 ms counts as a tap and restores full size.
                    if (System.currentTimeMillis() - moveStartCountMills < 100) {
                        smallerToDefault()
                        removePanel()
                        return@setOnTouchListener true
                    }

                    L.d(TAG, "onTouch: ACTION_UP")

                    // lastX is the last raw screen X of the finger, so releasing within 60 px of
                    // the left edge docks the window at the edge.
                    if (lastX < 60) {
                        smallestFloatWindow()
                        return@setOnTouchListener true
                    }

                    // Snaps to the nearest corner with a 100 px inset, using the placeholder's
                    // centre. Example: screen width 1080, placeholder x 700, width 60: centre 730
                    // > 540, so targetX = 1080 - 100 - 60 = 920.
                    val centerX = wmParams.x + wmParams.width / 2
                    val centerY = wmParams.y + wmParams.height / 2
                    val metric = context.resources.displayMetrics
                    val screenCenterX = metric.widthPixels / 2
                    val screenCenterY = metric.heightPixels / 2

                    val targetX =
                        if (centerX > screenCenterX) metric.widthPixels - 100 - wmParams.width else 100
                    val targetY =
                        if (centerY > screenCenterY) metric.heightPixels - 100 - wmParams.height else 100

                    // Moves the wrapper window; the layout listener then brings the placeholder
                    // along.
                    animation(targetX, targetY)
                }
            }
            true
        }

        windowManager.addView(placeholder, wmParams)
    }

    /**
     * Clearing the field also switches off the layout listener's placeholder and panel logic.
     */
    private fun removePlaceholderView() {
        placeholder?.let {
            L.d(TAG, "removePlaceholderView: ${it.parent?.javaClass}")
            windowManager.removeView(it)
        }
        placeholder = null
    }

    /**
     * Needs a placeholder, whose height is used to centre the panel.
     */
    private fun addPanel() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        val wmParams = placeholder!!.layoutParams as WindowManager.LayoutParams

        panel = ImageView(context).apply {
            setImageResource(R.drawable.uncon)
        }

        val params = LayoutParams(50, 110).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Centres the 110 px tall panel vertically. Example: placeholder height 300 gives a
            // top margin of 150 - 55 = 95.
            val offsetY = (wmParams.height / 2 - 110 / 2)
            setMargins(0, offsetY, 0, 0)
        }
        placeholder?.addView(panel, params)
    }

    /**
     * Does nothing, including no haptic feedback, when there is no panel.
     */
    private fun removePanel() {
        panel?.let {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            placeholder?.removeView(it)
            panel = null
            // Back to the width of the target view alone.
            placeholder?.let { p ->
                val params = p.layoutParams as WindowManager.LayoutParams
                params.width = p.getChildAt(0).layoutParams.width
                windowManager.updateViewLayout(p, params)
            }
        }
    }

    /**
     * Clears FLAG_NOT_TOUCHABLE so the wrapper window gets touches again.
     */
    private fun enableTouch() {
        val wmParams = layoutParams as WindowManager.LayoutParams
        wmParams.flags = wmParams.flags.and(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv())
        windowManager.updateViewLayout(this, wmParams)
    }

    /**
     * Sets FLAG_NOT_TOUCHABLE, which lets touches go to windows below the wrapper while the
     * placeholder handles gestures.
     */
    private fun disableTouch() {
        val wmParams = layoutParams as WindowManager.LayoutParams
        wmParams.flags = wmParams.flags.or(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        windowManager.updateViewLayout(this, wmParams)
    }

    /**
     * Shrinks to 30% while moving to (100, 100), then hands input to a new placeholder window.
     */
    fun smallerFloatWindow() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        animation(100, 100, 0.3f)
        disableTouch()
        addPlaceholderView()
    }

    /**
     * Slides the window left by 30% of its width so the shrunk content sits just past the screen
     * edge. Example: width 200 gives x -60.
     */
    private fun smallestFloatWindow() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        val wmParams = layoutParams as WindowManager.LayoutParams
        val targetX = (-wmParams.width * 0.3).toInt()
        // This callback needs both placeholder and panel to be non-null when the animation ends.
        // The placeholder is then as wide as its target view and the panel, so the panel stays
        // reachable.
        animation(targetX, wmParams.y) {
            val params = placeholder!!.layoutParams as WindowManager.LayoutParams
            val curPanelWidth = (panel!!.layoutParams as LinearLayout.LayoutParams).width
            params.width = placeholder!!.getChildAt(0).layoutParams.width + curPanelWidth
            windowManager.updateViewLayout(placeholder, params)
        }
    }

    /**
     * Grows back to scale 1 and returns touches to the wrapper. The placeholder window is removed
     * at once, without waiting for the animation.
     */
    fun smallerToDefault() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        val wmParams = layoutParams as WindowManager.LayoutParams
        L.d(TAG, "smallerToDefault: ${wmParams.x}, ${wmParams.y}")
        // -1 means no move, so a window that is not off the left edge only rescales where it
        // stands.
        val targetX = if (wmParams.x < 0) 100 else -1
        val targetY = if (wmParams.x < 0) 100 else -1
        animation(targetX, targetY, 1.0f)
        removePlaceholderView()
        enableTouch()
    }

    /**
     * Animates the wrapper over 200 ms. -1 (or -1f) for a target means that property is left
     * alone, so -1 itself can never be a target. The optional callback runs on the final frame.
     */
    private fun animation(targetX: Int = -1, targetY: Int = -1, finalScale: Float = -1f, function: (() -> Unit)? = null) {
        val wmParams = layoutParams as WindowManager.LayoutParams
        val startX = wmParams.x
        val startY = wmParams.y
        val currentScale = this.scaleX

        val valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { animation ->
                val floatValue = animation.animatedValue as Float
                if (finalScale != -1f) {
                    // Linear from the current scale to the final one. Example: from 1.0 to 0.3 at
                    // value 0.5 gives 1.0 - 0.7 * 0.5 = 0.65.
                    val scale = currentScale - ((currentScale - finalScale) * floatValue)
                    this@UnconFloatViewWrapper.scaleX = scale
                    this@UnconFloatViewWrapper.scaleY = scale
                }

                if (targetX != -1 && targetY != -1) {
                    val factorPct = animation.animatedFraction
                    // Example: startX 100, targetX -60 at fraction 0.5 gives 100 - 160 * 0.5 = 20;
                    // the cast to Int drops any fraction.
                    wmParams.x = (startX - ((startX - targetX) * factorPct)).toInt()
                    wmParams.y = (startY - ((startY - targetY) * factorPct)).toInt()
                    windowManager.updateViewLayout(this@UnconFloatViewWrapper, wmParams)
                }

                // The value reaches exactly 1f on the last frame, so the callback runs once at the
                // end.
                if (floatValue == 1f) {
                    function?.invoke()
                }
            }
            duration = 200
        }
        valueAnimator.start()
    }

    /**
     * Tells the Dart side over the channel that a scale gesture started; no arguments.
     */
    fun scaleStart() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        methodChannel.invokeMethod("scale_start", null)
    }

    fun fullscreen() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        methodChannel.invokeMethod("fullscreen", null)
    }

    fun scaleEnd() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        methodChannel.invokeMethod("scale_end", null)
    }

    /**
     * Pixel sizes of the four edge views around the render view, as returned by
     * getRenderViewMargin.
     */
    data class ViewMargin(
        val left: Int,
        val right: Int,
        val top: Int,
        val bottom: Int,
    )
}
