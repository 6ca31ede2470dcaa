/*
 * Robolectric tests of how touches move and shrink the float window. Before each test a fresh
 * UnconFloatViewWrapper is shown and the main looper runs for half a second. Gestures then
 * dispatch down, move and up events, with layout and looper passes before and after the up. A drag
 * near the top moves the window, a 20 px upward drag lower down keeps it at scale 1, and an 80 px
 * one shrinks it behind a placeholder window.
 */
package com.sollenor.uncon.render_v2

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.sollenor.uncon.render_v2.view.UnconFloatViewWrapper
import com.sollenor.uncon_harddecode.R
import io.flutter.embedding.android.FlutterView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WindowMoveTest {
    private lateinit var wrapper: UnconFloatViewWrapper
    private lateinit var flutterView: FlutterView
    private val params get() = wrapper.layoutParams as WindowManager.LayoutParams

    @Before
    fun openWindow() {
        wrapper = UnconFloatViewWrapper(RuntimeEnvironment.getApplication())
        wrapper.showFloatWindow()
        flutterView = wrapper.findViewById<FrameLayout>(R.id.flutter_container).getChildAt(0) as FlutterView
        settle()
    }

    /**
     * Advances Robolectric's clock by 500 ms and runs every task that falls due by then.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun gesture(view: View, vararg points: Pair<Float, Float>, pauseMillis: Long = 0) {
        touch(view, MotionEvent.ACTION_DOWN, points.first().first, points.first().second)
        Thread.sleep(pauseMillis)
        points.drop(1).forEach { touch(view, MotionEvent.ACTION_MOVE, it.first, it.second) }
        // the window's layout pass, which moves the placeholder along
        wrapper.requestLayout()
        settle()
        touch(view, MotionEvent.ACTION_UP, points.last().first, points.last().second)
        settle()
    }

    /**
     * The one LinearLayout among the window manager's views, or null when there are none or
     * several.
     */
    private val placeholder get() = windows().filterIsInstance<LinearLayout>().singleOrNull()

    /**
     * The method names the wrapper sent on the float_view channel since the window opened, as
     * DartExecutor.invokeMethod recorded them.
     */
    private fun floatCalls() = flutterView.attachedFlutterEngine.dartExecutor
        .receivedOnDart("com.sollenor.uncon/float_view").map { it.method }

    @Test
    fun dragNearTheTopMovesAndScaleAbovePoint8KeepsTheWindow() {
        gesture(flutterView, 50f to 50f, 80f to 70f)
        // The drag of 30 px right and 20 px down leaves the window at 130,120.
        assertEquals(130 to 120, params.x to params.y)

        gesture(flutterView, 50f to 200f, 50f to 180f)
        // The list holds every call made so far. So the first drag sent none, and this one sent
        // exactly the two scale calls.
        assertEquals(listOf("scale_start", "scale_end"), floatCalls())
        assertNull(placeholder)
        assertEquals(1f, wrapper.scaleX)
        assertEquals(130 to 120, params.x to params.y)
    }

    @Test
    fun scaleBelowPoint8ShrinksToAPlaceholderThatRestoresOnATap() {
        gesture(flutterView, 50f to 200f, 50f to 120f)

        // An 80 px upward drag from y 200 shrinks the window to 0.3 and makes it ignore touches.
        assertEquals(0.3f, wrapper.scaleX)
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val small = placeholder!!
        assertEquals(60 to 60, small.layoutParams.width to small.layoutParams.height)

        // A tap with no move on the placeholder restores scale 1 and touches, and it removes the
        // placeholder.
        gesture(small, 10f to 10f)
        assertNull(placeholder)
        assertEquals(1f, wrapper.scaleX)
        assertEquals(0, params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun placeholderSnapsToACornerAndCollapsesWithAPanelNearTheLeftEdge() {
        gesture(flutterView, 50f to 200f, 50f to 120f)
        val small = placeholder!!

        // a drag toward the bottom right: on the 320x470 screen the corner is 100 px in
        gesture(small, 150f to 150f, 250f to 400f, pauseMillis = 150)
        // The result is 160,310: on each axis, the screen size less the 100 px margin and the 60
        // px placeholder.
        assertEquals(320 - 100 - 60 to 470 - 100 - 60, params.x to params.y)

        gesture(small, 150f to 150f, 30f to 150f, pauseMillis = 150)
        // Let go near the left edge, the placeholder sits at -60, its own width off screen.
        assertEquals(-60, params.x)
        val panel = small.getChildAt(1) as ImageView
        assertNotNull(panel.drawable)
        // widened by the 50 px panel once, however often it collapses, and narrow again without it
        assertEquals(110, small.layoutParams.width)
        gesture(small, 30f to 150f, 150f to 150f, pauseMillis = 150)
        assertEquals(60, small.layoutParams.width)
        gesture(small, 150f to 150f, 30f to 150f, pauseMillis = 150)
        assertEquals(110, small.layoutParams.width)

        // a tap brings a window past the left edge back to 100,100
        gesture(small, 10f to 10f)
        assertEquals(100 to 100, params.x to params.y)
    }
}
