/*
 * Builds and runs a floating overlay window that shows a video surface on top of an embedded
 * Flutter UI, and lets the user drag it, park it in a top corner, expand it and close it. A
 * Message whose arg1 and arg2 give the video size makes handleMessage attach a FlutterView to the
 * cached "float_engine". It then sizes and places the window, adds it through the WindowManager,
 * and stacks the Flutter view and the surface view inside a wrapper FrameLayout. After that, Dart
 * code drives the window over the "uncon_float" channel with "fullscreen" and "close", and
 * disableFullscreen restores the windowed layout. The static windowCount and views are shared by
 * all instances, and windowCount offsets where parked windows settle.
 */
package com.sollenor.remote;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method edits the one shared surfaceView.layoutParams and pushes it to the window with
 * windowManager.updateViewLayout, so a change to those params has no effect until that call.
 */
class AdbMessageHandler extends Handler {


    /**
     * Holds the Flutter view and the surface view inside the window. It is created on the first
     * message and kept afterwards, so while it is null the window has not been added to the
     * WindowManager yet.
     */
    public FrameLayout unconViewWrapper;
    UnconSurfaceView surfaceView;
    WindowManager windowManager;
    ViewGroup window;
    FrameLayout frameLayout;
    /**
     * Raised once per handled message and lowered on close. The parked position moves 10 px down
     * and right per count.
     */
    public static int windowCount;
    /**
     * Gets the wrapper added in handleMessage and removed again in the "close" call.
     */
    public static List<ViewGroup> views = new ArrayList<>();
    boolean isFullScreen = false;
    /**
     * Transparent button laid over a window shrunk into a corner; clicking it expands the window
     * again.
     */
    Button button;
    FlutterView flutterView;

    public AdbMessageHandler(UnconSurfaceView surfaceView, ViewGroup window) {
        this.surfaceView = surfaceView;
        if (this.window == null) {
            this.window = window;
        }
        // Taken from the surface view's context; every add, update and remove of the window goes
        // through it.
        windowManager = (WindowManager) surfaceView.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns from fullscreen to a window of half the target size plus 16 dp and 56 dp of padding,
     * vertically centred. Example: a 1080x2340 target at density 2.75 gives a 584x1324 window, and
     * on a 2400 px tall device y = (2400 - 1324) / 2 = 538.
     */
    public void disableFullscreen() {
        isFullScreen = false;
        surfaceView.layoutParams.width = (int) ((surfaceView.targetWidth / 2) + 16.0 * surfaceView.currentDeviceDensity);
        surfaceView.layoutParams.height = (int) ((surfaceView.targetHeight / 2) + 56.0 * surfaceView.currentDeviceDensity);
        surfaceView.layoutParams.x = 0;
        surfaceView.layoutParams.x = 0;
        surfaceView.layoutParams.y = (surfaceView.currentDeviceHeight - surfaceView.layoutParams.height) / 2;
        surfaceView.viewWidth = surfaceView.targetWidth / 2;
        surfaceView.viewHeight = surfaceView.targetHeight / 2;
        // The "fullscreen" call removed flutterView, so this re-adds it. Calling this while
        // flutterView still has a parent makes addView throw IllegalStateException.
        unconViewWrapper.addView(flutterView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceView.viewWidth, surfaceView.viewHeight);
        params.gravity = Gravity.CENTER;
        unconViewWrapper.updateViewLayout(surfaceView, params);
        // The re-added flutterView has the higher child index and would draw over the video, so
        // the surface is raised above it.
        surfaceView.bringToFront();
        windowManager.updateViewLayout(window, surfaceView.layoutParams);
    }


    /**
     * Only builds the button. The move handler adds it when the window shrinks into a corner, and
     * the click removes it. It takes the wrapper's context, so unconViewWrapper must exist before
     * this runs.
     */
    public void initSuspendButton() {
        button = new Button(unconViewWrapper.getContext());
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Nightmare", "开始动画");
                // Grows the wrapper from 0.3 back to full scale, pivoting at its horizontal centre
                // and top edge. setFillAfter keeps the final scale after the animation ends.
                Animation scaleAnimation = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.5f,
                        Animation.RELATIVE_TO_PARENT, 0.0f);
                scaleAnimation.setDuration(200);
                scaleAnimation.setFillAfter(true);
                unconViewWrapper.startAnimation(scaleAnimation);
                unconViewWrapper.removeView(button);
                // Clearing both flags lets a later drag into either corner shrink the window
                // again. It also stops ACTION_UP from sending the window back to a corner.
                surfaceView.started = false;
                surfaceView.rightSuspend = false;
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                valueAnimator.setDuration(200);
                int prex = surfaceView.layoutParams.x;
                int prey = surfaceView.layoutParams.y;
                // targetx and targety are offsets from the starting position, scaled by the
                // animated fraction from 0 to 1. Example: with prex = -130, targetx = 130, so at
                // fraction 0.5 the window sits at x = -65 and at 1 it reaches x = 0.
                float targetx = 0 - surfaceView.layoutParams.x;

                float targety = surfaceView.layoutParams.y = (surfaceView.currentDeviceHeight - surfaceView.layoutParams.height) / 2 - surfaceView.layoutParams.y;
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // TOP | START makes x and y measure from the screen's top-left corner,
                        // matching how the targets were computed.
                        surfaceView.layoutParams.gravity = Gravity.TOP | Gravity.START;
                        surfaceView.layoutParams.x = prex + (int) (targetx * (float) valueAnimator.getAnimatedValue());
                        surfaceView.layoutParams.y = prey + (int) (targety * (float) valueAnimator.getAnimatedValue());
                        windowManager.updateViewLayout(window, surfaceView.layoutParams);
                    }
                });
                valueAnimator.start();
            }
        });
    }


    /**
     * Registers the handler for the "uncon_float" channel on this engine's messenger. Method names
     * other than "fullscreen" and "close" match no case and change nothing.
     */
    void initMethodHandler(FlutterEngine flutterEngine) {
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "uncon_float");
        methodChannel.setMethodCallHandler((methodCall, result) -> {

            switch (methodCall.method) {

                case "fullscreen": {
                    isFullScreen = true;
                    // The window takes the whole device at 0,0. Inside it, the surface keeps the
                    // target aspect ratio through the scale computed below.
                    surfaceView.layoutParams.width = surfaceView.currentDeviceWidth;
                    surfaceView.layoutParams.height = surfaceView.currentDeviceHeight;
                    surfaceView.layoutParams.x = 0;
                    surfaceView.layoutParams.y = 0;
                    double targetRatio = ((double) (surfaceView.targetWidth)) / surfaceView.targetHeight;
                    Log.e("Nightmare", "targetRatio:" + targetRatio);
                    double currentRatio = ((double) surfaceView.currentDeviceWidth) / surfaceView.currentDeviceHeight;
                    Log.e("Nightmare", "currentRatio:" + currentRatio);

                    // The scale uses the axis on which the target is relatively larger. Example: a
                    // 1080x2340 target on a 1080x2400 device gives targetRatio 0.4615 > currentRatio
                    // 0.45, so scale = 1080 / 1080 / 2 = 0.5. When viewWidth is targetWidth / 2
                    // (540), as disableFullscreen leaves it, dividing by 0.5 gives 1080, the full
                    // device width.
                    double scale = ((targetRatio > currentRatio) ? (double) surfaceView.targetWidth / (double) surfaceView.currentDeviceWidth
                            : (double) surfaceView.targetHeight / (double) surfaceView.currentDeviceHeight) / 2;
                    // This divides the current view size, not the target size, so the result
                    // depends on what disableFullscreen or handleMessage left in viewWidth and
                    // viewHeight.
                    surfaceView.viewWidth = (int) (surfaceView.viewWidth / scale);
                    surfaceView.viewHeight = (int) (surfaceView.viewHeight / scale);
                    FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(surfaceView.viewWidth, surfaceView.viewHeight);
                    fullscreenParams.gravity = Gravity.CENTER;
                    unconViewWrapper.updateViewLayout(surfaceView, fullscreenParams);
                    // Removing the Flutter view also removes its drag listener, so only the video
                    // remains on screen. disableFullscreen relies on this removal before it
                    // re-adds the view.
                    unconViewWrapper.removeView(flutterView);
                    windowManager.updateViewLayout(window, surfaceView.layoutParams);
                    // Focus moves to the surface so it receives key input while it fills the
                    // screen.
                    surfaceView.requestFocus();
                    break;
                }
                case "close": {
                    // The window leaves the screen first. The decoding thread is interrupted
                    // before the codec is stopped and released.
                    windowManager.removeView(window);
                    surfaceView.thread.interrupt();
                    surfaceView.surface = null;
                    surfaceView.mCodec.stop();
                    surfaceView.mCodec.release();
                    surfaceView.mCodec = null;
                    // Undoes the views.add and windowCount++ made in handleMessage.
                    views.remove(unconViewWrapper);
                    windowCount--;
                    break;
                }
            }
        });

    }

    /**
     * Attaches drag handling to the given view, then adds that view to fill the wrapper. On the
     * first message it is added before the surface view, so the video draws on top of it.
     */
    void initFlutterView(View content) {
        content.setOnTouchListener(new View.OnTouchListener() {
            // Last pointer position in raw screen coordinates. Raw values are used because the
            // window moves under the finger, and view-relative coordinates would shift with it.
            private int x;
            private int y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // On release, a parked window slides to its corner. For the left corner with
                    // windowCount 1 and width 600, x goes to 60 + 10 - 200 = -130 and y to 70.
                    // With the wrapper scaled to 0.3 about its centre, the visible part then spans
                    // screen x 80 to 260.
                    case MotionEvent.ACTION_UP: {
                        if (surfaceView.started) {
                            ValueAnimator xAnimator = ValueAnimator.ofFloat(surfaceView.layoutParams.x, 60 + 10 * windowCount - surfaceView.layoutParams.width / 3);
                            ValueAnimator yAnimator = ValueAnimator.ofFloat(surfaceView.layoutParams.y, 60 + 10 * windowCount);
                            xAnimator.setDuration(200);
                            yAnimator.setDuration(200);
                            xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    surfaceView.layoutParams.x = (int) ((float) valueAnimator.getAnimatedValue());
                                    windowManager.updateViewLayout(window, surfaceView.layoutParams);
                                }
                            });
                            yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    surfaceView.layoutParams.y = (int) ((float) valueAnimator.getAnimatedValue());
                                    windowManager.updateViewLayout(window, surfaceView.layoutParams);
                                }
                            });
                            xAnimator.start();
                            yAnimator.start();
                        }
                        if (surfaceView.rightSuspend) {
                            // Right-corner target. Example: on a 1080 px wide device with width
                            // 600 and windowCount 1, x = 1080 - 400 - 70 = 610, leaving the shrunk
                            // content near the right edge.
                            ValueAnimator xAnimator = ValueAnimator.ofFloat(surfaceView.layoutParams.x, surfaceView.currentDeviceWidth - surfaceView.layoutParams.width * 2 / 3 - (60 + 10 * windowCount));
                            ValueAnimator yAnimator = ValueAnimator.ofFloat(surfaceView.layoutParams.y, 60 + 10 * windowCount);
                            xAnimator.setDuration(200);
                            yAnimator.setDuration(200);
                            xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    surfaceView.layoutParams.x = (int) ((float) valueAnimator.getAnimatedValue());
                                    windowManager.updateViewLayout(window, surfaceView.layoutParams);
                                }
                            });
                            yAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    surfaceView.layoutParams.y = (int) ((float) valueAnimator.getAnimatedValue());
                                    windowManager.updateViewLayout(window, surfaceView.layoutParams);
                                }
                            });
                            xAnimator.start();
                            yAnimator.start();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        // Restores the window flags to UnconSurfaceView.WINDOW_FLAGS at the start
                        // of each drag. It then records the start point for the move deltas.
                        surfaceView.layoutParams.flags = UnconSurfaceView.WINDOW_FLAGS;
                        windowManager.updateViewLayout(window, surfaceView.layoutParams);
                        this.x = (int) event.getRawX();
                        this.y = (int) event.getRawY();
                        Log.d("Nightmare",window.getParent().toString());
                        Log.d("Nightmare",window.getParent().getClass().toString());
                        // 让父容器重新布局并重绘悬浮窗
                        window.getParent().requestLayout();
                        window.setVisibility(View.GONE);
                        window.bringToFront();
                        window.invalidate();
                        // Hiding, raising, invalidating and showing the window again in one pass
                        // forces it to be redrawn above its siblings.
                        window.setVisibility(View.VISIBLE);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();
                        Log.d("Nightmare", "nowX" + nowX);
                        Log.d("Nightmare", "nowY" + nowY);
                        // Moves the window by the change since the previous event, not by the
                        // distance from the start point, so rounding never accumulates.
                        int movedX = nowX - this.x;
                        int movedY = nowY - this.y;
                        this.x = nowX;
                        this.y = nowY;
                        Log.d("Nightmare", "移动movedX" + movedX);
                        Log.d("Nightmare", "移动movedY" + movedY);
                        surfaceView.layoutParams.x = surfaceView.layoutParams.x + movedX;
                        surfaceView.layoutParams.y = surfaceView.layoutParams.y + movedY;
                        // Entering the 300x300 px top-left zone shrinks the wrapper to 0.3 toward
                        // its top centre and overlays the button. The started flag keeps this from
                        // repeating on every move inside the zone.
                        if (!surfaceView.started && nowX < 300 && nowY < 300) {
                            Log.d("Nightmare", "开始动画");
                            Animation scaleAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.ABSOLUTE, 0.0f);
                            scaleAnimation.setDuration(200);
                            scaleAnimation.setFillAfter(true);
                            unconViewWrapper.startAnimation(scaleAnimation);
                            // The button takes a third of the window size, about the 0.3-scaled
                            // area, centred at the top where the shrink pivots.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceView.layoutParams.width / 3, surfaceView.layoutParams.height / 3);
                            params.gravity = Gravity.CENTER | Gravity.TOP;
                            unconViewWrapper.addView(button, params);
                            surfaceView.started = true;
                        }
                        // Same as the left case, mirrored into the 300 px zone at the right end of
                        // the top edge.
                        if (!surfaceView.rightSuspend && nowX > surfaceView.currentDeviceWidth - 300 && nowY < 300) {
                            Log.d("Nightmare", "开始动画");
                            Animation scaleAnimation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.ABSOLUTE, 0.0f);
                            scaleAnimation.setDuration(200);
                            scaleAnimation.setFillAfter(true);
                            unconViewWrapper.startAnimation(scaleAnimation);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceView.layoutParams.width / 3, surfaceView.layoutParams.height / 3);
                            params.gravity = Gravity.CENTER | Gravity.TOP;
                            unconViewWrapper.addView(button, params);
                            surfaceView.rightSuspend = true;
                        }
                        // Leaving the zone undoes the shrink and removes the button. A pointer at
                        // exactly 300 on both axes neither enters nor leaves.
                        if (surfaceView.started) {
                            if (nowX > 300 || nowY > 300) {
                                Log.d("Nightmare", "开始动画");
                                Animation scaleAnimation = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.ABSOLUTE, 0.0f);
                                scaleAnimation.setDuration(200);
                                scaleAnimation.setFillAfter(true);
                                unconViewWrapper.startAnimation(scaleAnimation);
                                unconViewWrapper.removeView(button);
                                surfaceView.started = false;
                            }
                        }
                        if (surfaceView.rightSuspend) {
                            if (nowX < surfaceView.currentDeviceWidth - 300 || nowY > 300) {
                                Log.d("Nightmare", "开始动画");
                                Animation scaleAnimation = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.ABSOLUTE, 0.0f);
                                scaleAnimation.setDuration(200);
                                scaleAnimation.setFillAfter(true);
                                unconViewWrapper.startAnimation(scaleAnimation);
                                unconViewWrapper.removeView(button);
                                surfaceView.rightSuspend = false;
                            }
                        }
                        Log.d("Nightmare", "移动movedX" + surfaceView.layoutParams.x);
                        Log.d("Nightmare", "移动movedY" + surfaceView.layoutParams.y);
                        windowManager.updateViewLayout(window, surfaceView.layoutParams);
                        break;
                    }

                }

                // Returning false leaves the event unconsumed, so the Flutter view still handles
                // every touch itself.
                return false;
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        unconViewWrapper.addView(content, params);
    }

    @Override
    public void handleMessage(Message message) {

            frameLayout = window.findViewById(R.id.floating_window);
            LayoutInflater inflater = (LayoutInflater) surfaceView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            flutterView = new FlutterView(inflater.getContext(), new FlutterTextureView(inflater.getContext()));
            FlutterEngine flutterEngine = FlutterEngineCache.getInstance().get("float_engine");
            flutterView.attachToFlutterEngine(flutterEngine);


            // 确定悬浮窗在屏幕的位置
            surfaceView.layoutParams.gravity = Gravity.START | Gravity.TOP;
            surfaceView.layoutParams.width = (int) (message.arg1 + 16.0 * surfaceView.currentDeviceDensity);
            // Padding around the video: 16 dp across and 56 dp down, left for the Flutter view
            // behind it. Example: arg1 540 at density 3 gives a width of 540 + 48 = 588.
            surfaceView.layoutParams.height = (int) (message.arg2 + 56.0 * surfaceView.currentDeviceDensity);
            surfaceView.layoutParams.x = 0;
            surfaceView.layoutParams.y = (surfaceView.currentDeviceHeight - surfaceView.layoutParams.height) / 2;
            // The window is added to the WindowManager only when the wrapper is first created.
            // Later messages reuse both.
            if (unconViewWrapper == null) {
                unconViewWrapper = new FrameLayout(window.getContext());
                // 把浮动窗口挂载到frameLayout上
                frameLayout.addView(unconViewWrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // 展示窗口
                windowManager.addView(window, surfaceView.layoutParams);
            }
            views.add(unconViewWrapper);

            // Each handled message adds the wrapper to views and counts one more window, whether
            // or not the wrapper is new.
            windowCount++;
            FrameLayout.LayoutParams unconParam = new FrameLayout.LayoutParams(message.arg1, message.arg2);

            unconParam.gravity = Gravity.CENTER;
            // These run after the wrapper exists, since each one uses or adds to it. The Flutter
            // view is added here, before the surface view below.
            initSuspendButton();
            initMethodHandler(flutterEngine);
            initFlutterView(flutterView);
            // The video sits centred at exactly arg1 x arg2 inside the padded window. It is added on
            // the first message; later messages resize it and bring it back above the Flutter view.
            if (surfaceView.getParent() == null) {
                unconViewWrapper.addView(surfaceView, unconParam);
            } else {
                unconViewWrapper.updateViewLayout(surfaceView, unconParam);
                surfaceView.bringToFront();
            }
        }
    }
