/*
 * Shows, full screen, a render view that was built earlier and stored under a port in HardDecode.
 * onCreate hides the system bars, fetches the view for the port in the intent, detaches it from
 * any old parent and sets it as the content view. After layout, the view's size goes into
 * requestRenderSize. The activity finishes when the view reports destroyed, and the view is
 * destroyed through the view model's onCleared hook, so a rotation does not tear it down.
 */
package com.sollenor.uncon.render_v2.activity

import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.sollenor.uncon.render_v2.HardDecode
import com.sollenor.uncon.render_v2.view.ScrcpyRenderView
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UFSActivityV2 : AppCompatActivity() {
    private var scrcpyRenderView: ScrcpyRenderView? = null

    private val viewModel: UFSActivityV2ViewModel by viewModels()

    companion object{
        private const val TAG = "UFSActivityV2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG,"onCreate")
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)
        // 设置沉浸式导航栏和状态栏
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Bars can come back on a swipe, so the listener hides them again whenever either bar is
        // reported visible, then passes the insets on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            if (insets.isVisible(WindowInsetsCompat.Type.navigationBars())
                || insets.isVisible(WindowInsetsCompat.Type.statusBars())
            ) {
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
            ViewCompat.onApplyWindowInsets(v, insets)
        }

        // If the key is missing, getInt returns 0, so port is null only when the intent has no
        // extras.
        val port = intent.extras?.getInt("port")

        // If no view is stored for the port, the activity finishes and returns before any view
        // setup.
        scrcpyRenderView = port?.let { HardDecode.get(it) } ?: run {
            finish()
            return
        }
        // setContentView throws if the view still has a parent.
        scrcpyRenderView!!.unconFloatViewWrapper.removeIfHasParent()

        viewModel.runOnCleared = {
            if(scrcpyRenderView != null){
                Log.d(TAG, "scrcpyRenderView.destroy invoke")
                scrcpyRenderView?.destroy()
            }
        }

        setContentView(
            scrcpyRenderView!!.unconFloatViewWrapper, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // post runs after layout, so width and height are the real size, not zero.
        scrcpyRenderView!!.unconFloatViewWrapper.post {
            scrcpyRenderView!!.requestRenderSize.update {
                Size(
                    scrcpyRenderView!!.unconFloatViewWrapper.width,
                    scrcpyRenderView!!.unconFloatViewWrapper.height
                )
            }
        }

        lifecycleScope.launch {
            scrcpyRenderView!!.destroyed.collect{
                if(it){
                    finish()
                }
            }
        }
    }
}
