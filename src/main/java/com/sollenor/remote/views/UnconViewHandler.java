/*
 * Builds the floating window once the remote size is known. updateSize posts the render view's
 * width and height in arg1 and arg2. The first message wraps the render view and a Flutter view on
 * the cached "float_engine" engine in an UnconViewWrapper and opens it through UnconWindowManager.
 * windowCount counts every message handled, and the fullscreen command later uses it as a cache
 * key.
 */
package com.sollenor.remote.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sollenor.remote.UnconWindowManager;

import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

class UnconViewHandler extends Handler {
    FlutterView flutterView;
    UnconRenderView renderView;
    WindowManager windowManager;
    public UnconViewWrapper unconViewWrapper;
    /**
     * Static, so the count is shared by every handler in the process.
     */
    public static int windowCount=0;
    public UnconViewHandler(UnconRenderView renderView) {
        this.renderView = renderView;
        windowManager = (WindowManager) renderView.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void handleMessage(Message msg) {
        int viewWidth = msg.arg1;
        int viewHeight = msg.arg2;
          // Only the first message builds the Flutter view and opens the window; later ones only
          // increase the count.
          if (unconViewWrapper==null){
            LayoutInflater layoutInflater = (LayoutInflater)
                    renderView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FlutterTextureView flutterTextureView=new FlutterTextureView(layoutInflater.getContext());
            flutterView = new FlutterView(layoutInflater.getContext(),flutterTextureView);
            // The engine must already be cached under "float_engine", because the Flutter view
            // attaches to it here.
            FlutterEngine engine = FlutterEngineCache.getInstance().get("float_engine");
            this.flutterView.attachToFlutterEngine(engine );
            int flutterMarginHorizontal = 16;
            int flutterMarginVertical = 56;
            // The window adds density-scaled margins around the picture. At density 2.75, a
            // 500x1083 view gets a window of (int)(500+44) = 544 by (int)(1083+154) = 1237.
            int windowWidth = (int) (viewWidth+UnconWindowManager.getInstance().currentDeviceDensity*flutterMarginHorizontal);
            int windowHeight = (int) (viewHeight+UnconWindowManager.getInstance().currentDeviceDensity*flutterMarginVertical);
            FrameLayout.LayoutParams renderLayoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);

            renderLayoutParams.gravity=Gravity.CENTER;
            // Set before the wrapper is built, so the wrapper's addView keeps this centered size.
            renderView.setLayoutParams(renderLayoutParams);

            unconViewWrapper =new UnconViewWrapper(renderView.getContext(),renderView,flutterView);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
            layoutParams.leftMargin=100;
            layoutParams.topMargin=100;

            UnconWindowManager.getInstance().openFloatView(renderView.getContext(),unconViewWrapper,layoutParams);
          }

        windowCount++;
    }
}
