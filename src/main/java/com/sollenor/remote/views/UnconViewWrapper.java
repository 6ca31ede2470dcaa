/*
 * Hosts one floating remote screen: a Flutter view filling the frame, with the render view
 * centered above it. Commands arrive from Dart over the "uncon_float" MethodChannel on the Flutter
 * view's engine. close tears down the codec and sockets, switch, home and back write key packets
 * to the controller socket, and fullscreen moves the picture into a SurfaceView and opens
 * UFSActivity. Layout changes go to UnconLayoutListener, and zoom changes go to an optional
 * OnZoomListener.
 */
package com.sollenor.remote.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sollenor.remote.UFSActivity;
import com.sollenor.remote.UnconWindowManager;
import com.sollenor.remote.listener.UnconLayoutListener;
import com.sollenor.remote.listener.ViewMoveTouchListener;
import com.sollenor.remote.utils.Logger;
import com.sollenor.remote.utils.ScrcpyUtil;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

public class UnconViewWrapper extends FrameLayout {
    public UnconRenderView unconRenderView;
    public FlutterView flutterView;
    /**
     * Passed unchanged to onZoom; nothing in this class changes it from 0.
     */
    public int positionFlag = 0;
    public UnconLayoutListener onLayoutChangeListener=new UnconLayoutListener();
    public OnZoomListener onZoomListener;

    public UnconViewWrapper(Context context, UnconRenderView unconRenderView, FlutterView flutterView) {
        super(context);
        this.unconRenderView = unconRenderView;
        this.flutterView=flutterView;
        init();
    }

    /**
     * The order sets drawing order. The Flutter view is added first and fills the frame; the
     * render view is added second, so it draws on top.
     */
    private void init() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity= Gravity.CENTER;
        addView(this.flutterView,layoutParams);
        initFlutterView(this.flutterView);
        // addView keeps the centered LayoutParams the handler already set on the render view.
        addView(unconRenderView);
        addOnLayoutChangeListener(onLayoutChangeListener);
    }



    /**
     * Never intercepts, so each child's own touch listener receives its events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }


    /**
     * 设置缩放变化监听事件
     */
    public void setOnZoomListener(OnZoomListener onZoomListener) {
        this.onZoomListener = onZoomListener;
    }

    /**
     * Does nothing until a listener has been set.
     */
    public void onZoomChange() {
        if (onZoomListener != null) {
            onZoomListener.onZoom(this, positionFlag);
        }
    }

    /**
     * 缩放回原大小
     */
    public void enterFullscreen() {
        onLayoutChangeListener.changeNormalScale();
    }
    /**
     * Dragging on the Flutter view is handled by ViewMoveTouchListener. getAttachedFlutterEngine
     * must return an engine, so the view has to be attached before this wrapper is built.
     */
    void initFlutterView(View flutterView) {
        ViewMoveTouchListener moveListener = new ViewMoveTouchListener(flutterView);
        flutterView.setOnTouchListener(moveListener);
        initMethodHandler(this.flutterView.getAttachedFlutterEngine());
    }
    /**
     * Set by the first fullscreen command so that repeats are ignored; nothing in this class
     * clears it.
     */
    public boolean isFullScreen=false;
    void initMethodHandler(FlutterEngine flutterEngine) {
        // Method names that match no case fall through the switch and do nothing.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "uncon_float").setMethodCallHandler((call, result) -> {
                    switch (call.method){
                        // Closes the window, then stops and releases the codec and closes both
                        // sockets, which ends the decode thread's read. surface is set to null so
                        // the next onSurfaceTextureAvailable makes a new Surface.
                        case "close":
                            UnconWindowManager.getInstance().closeFloatView(this);
                            //把目前的surface置空
                            this.unconRenderView.surface=null;
                            this.unconRenderView.mCodec.stop();
                            this.unconRenderView.mCodec.release();
                            this.unconRenderView.mCodec=null;
                            try {
                                this.unconRenderView.videoSocket.close();
                                this.unconRenderView.controllerSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case "switch":
                            try {
                                // Key packets are written straight to the socket on this thread,
                                // outside the touch sender's queue. An IOException is rethrown as
                                // a RuntimeException.
                                ScrcpyUtil.pressSwitch(unconRenderView.controllerSocket.getOutputStream());
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            break;
                        case "home":
                            try {
                                ScrcpyUtil.pressHome(unconRenderView.controllerSocket.getOutputStream());
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            break;
                        //back
                        case "back":
                            try {
                                ScrcpyUtil.pressBack(unconRenderView.controllerSocket.getOutputStream());
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            break;
                        case "fullscreen":
                            if (isFullScreen){
                                return;
                            }
                            isFullScreen=true;
                            // The decoder is paused while its output moves, and resumes once the
                            // SurfaceView's surface exists.
                            unconRenderView.thread.pauseThread();
                            setBackgroundColor(Color.BLACK);
                            UnconWindowManager.getInstance().closeFloatView(UnconViewWrapper.this);
                            // Lets the limiting side fill the local screen. For example, a
                            // 2000x1000 remote shown at 1000x500 on a 2000x4000 screen is wider (2
                            // > 0.5), so scale = 1000/2000 = 0.5, and the view becomes 2000x1000.
                            double scale = (double) unconRenderView.targetWidth /unconRenderView.targetHeight>
                                    (double)UnconWindowManager.getInstance().currentDeviceWidth/UnconWindowManager.getInstance().currentDeviceHeight? (double) unconRenderView.viewWidth / UnconWindowManager.getInstance().currentDeviceWidth:(double) unconRenderView.viewHeight / UnconWindowManager.getInstance().currentDeviceHeight;
                            unconRenderView.viewWidth= (int) (unconRenderView.viewWidth/scale);unconRenderView.viewHeight= (int) (unconRenderView.viewHeight/scale);
                            FrameLayout.LayoutParams renderLayoutParams = new FrameLayout.LayoutParams(
                                    unconRenderView.viewWidth, unconRenderView.viewHeight);
                            renderLayoutParams.gravity=Gravity.CENTER;
                            updateViewLayout(unconRenderView, renderLayoutParams);
                            //先把之前的渲染界面移除
                            removeView(unconRenderView);
                            // A SurfaceView replaces the TextureView as the codec output.
                            // setOutputSurface needs API 23, so below that the output is not moved
                            // and the decoder is not resumed.
                            SurfaceView surfaceView=new SurfaceView(getContext());
                            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                @Override
                                public void surfaceCreated(SurfaceHolder holder) {
                                    Logger.d("surfaceCreated");
                                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
                                        unconRenderView.mCodec.setOutputSurface(holder.getSurface());
                                        unconRenderView.thread.resumeThread();
                                    }
                                }

                                @Override
                                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                    Logger.d("surfaceChanged");
                                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
                                        unconRenderView.mCodec.setOutputSurface(holder.getSurface());

                                    }
                                }

                                @Override
                                public void surfaceDestroyed(SurfaceHolder holder) {

                                }
                            });
                            // A new listener with its own two threads scales touches from the
                            // enlarged viewWidth and viewHeight.
                            surfaceView.setOnTouchListener(new RenderTouchListener(unconRenderView));
                            surfaceView.setFocusable(true);
                            surfaceView.setClickable(true);
                            surfaceView.setFocusableInTouchMode(true);
                            FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(
                                    unconRenderView.viewWidth, unconRenderView.viewHeight);
                            surfaceViewParams.gravity=Gravity.CENTER;
                            addView(surfaceView,surfaceViewParams);
                            // The Flutter view is removed and the wrapper takes the SurfaceView's
                            // size, leaving the SurfaceView as its only child.
                            updateViewLayout(flutterView, surfaceViewParams);
                            removeView(flutterView);
                            setLayoutParams(surfaceViewParams);
                            // This wrapper is cached under windowCount, and the same number is
                            // passed to UFSActivity as the "key" extra.
                            int index=UnconViewHandler.windowCount;
                            UnconWindowManager.getInstance().cacheView(index,this);
                            Intent intent = new Intent(unconRenderView.getContext(), UFSActivity.class);
                            intent.putExtra("key",index);
                            // Starting an activity from a context that is not an Activity requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            unconRenderView.getContext().startActivity(intent);
                            break;
                    }
                }
        );
    }

    /**
     * 缩放点击事件接口
     */
    public interface OnZoomListener {
        /**
         * Receives the wrapper and its positionFlag.
         */
        public void onZoom(View v, int positionFlag);
    }

}
