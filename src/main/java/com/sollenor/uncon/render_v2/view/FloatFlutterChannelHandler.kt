/*
 * Forwards calls from a Flutter method channel to the render view that the wrapper currently
 * holds. The "switch", "home" and "back" calls write a key press through ScrcpyHelper to the
 * output stream of the render view's controller socket. The "close" call detaches the wrapper and
 * destroys the render view, and "fullscreen" moves the render view to a full screen window. Every
 * known method is answered with success(null), even when nothing was done, and unknown methods get
 * notImplemented.
 */
package com.sollenor.uncon.render_v2.view

import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.sollenor.uncon.render_v2.helper.L
import com.sollenor.uncon.render_v2.helper.ScrcpyHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class FloatFlutterChannelHandler(private val unconFloatViewWrapper: UnconFloatViewWrapper) : MethodCallHandler {

    /**
     * Looked up once, at construction; the !! throws if the wrapper's context yields no
     * WindowManager.
     */
    private var windowManager: WindowManager =
        ContextCompat.getSystemService(unconFloatViewWrapper.context, WindowManager::class.java)!!
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        L.d(TAG, "onMethodCall: ${call.method}")
        // Read once per call, so each branch acts on the view held at this moment; when it is null
        // the button calls send nothing but still reply with success.
        val scrcpyRenderView = unconFloatViewWrapper.scrcpyRenderView
        when (call.method) {
            "switch" -> {
                if (scrcpyRenderView != null) {
                    try {
                        // With no controller socket or no output stream the let block is skipped
                        // and no press is sent.
                        scrcpyRenderView.controllerSocket?.outputStream?.let {
                            ScrcpyHelper.pressSwitch(it)
                        }
                    } catch (ex: Exception) {
                        L.e(TAG, "pressSwitch Exception: ${Log.getStackTraceString(ex)}")
                    }
                }
            }

            "home" -> {
                if (scrcpyRenderView != null) {
                    try {
                        scrcpyRenderView.controllerSocket?.outputStream?.let {
                            ScrcpyHelper.pressHome(it)
                        }
                    } catch (ex: Exception) {
                        L.e(TAG, "pressHome Exception: ${Log.getStackTraceString(ex)}")
                    }
                }
            }

            "back" -> {
                if (scrcpyRenderView != null) {
                    try {
                        scrcpyRenderView.controllerSocket?.outputStream?.let {
                            ScrcpyHelper.pressBack(it)
                        }
                    } catch (ex: Exception) {
                        L.e(TAG, "pressBack Exception: ${Log.getStackTraceString(ex)}")
                    }

                }
            }

            "close" -> {
                // The wrapper is taken out of its window, or of the full screen activity, before its
                // render view is destroyed.
                unconFloatViewWrapper.removeIfHasParent()
                // When no render view exists, destroy is skipped but the wrapper has already been
                // removed.
                scrcpyRenderView?.destroy()
            }

            "fullscreen" -> {
                scrcpyRenderView?.switchToFullScreenWindow()
            }

            else -> {
                result.notImplemented()
                // Returning here keeps success from also being sent, because each Result may be
                // answered only once.
                return
            }
        }
        result.success(null)
    }

    companion object {
        private const val TAG = "FloatMCH"
    }
}
