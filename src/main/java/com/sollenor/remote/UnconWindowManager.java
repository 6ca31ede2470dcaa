/*
 * Process-wide singleton that keeps one full-screen, transparent, non-touchable overlay holding
 * view wrappers. Each floated wrapper also gets a small touchable overlay window of its own, which
 * forwards touches to it. openViewContainer must run before init and openFloatView, because it
 * sets windowManager and floatContainer. viewMap lets other code fetch a wrapper by int key, and
 * dispatchers pairs each floated wrapper with its touch window so that closeFloatView can remove
 * both. Layout and zoom listeners keep each touch window's position and size matched to its
 * wrapper's scaled bounds.
 */
package com.sollenor.remote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.sollenor.remote.views.UnconViewWrapper;

import java.util.HashMap;

public class UnconWindowManager {
    /**
     * Filled by init from the default display's real metrics; they stay 0 until then.
     */
    public int currentDeviceWidth;
    public int currentDeviceHeight;
    public double currentDeviceDensity;
    public WindowManager windowManager;
    /**
     * Putting under an existing key replaces the earlier wrapper.
     */
    public HashMap<Integer,UnconViewWrapper> viewMap = new HashMap<>();
    FrameLayout floatContainer;
    /**
     * Maps each floated wrapper to the touch window created for it in openFloatView.
     */
    public HashMap<View,View> dispatchers = new HashMap<>();

    /**
     * Example: 1080x2400 gives 0.45. Before init both fields are 0, and 0.0/0.0 gives NaN.
     */
    public double getCurrentRatio(){
        return (double)currentDeviceWidth / (double)currentDeviceHeight;
    }
    private static UnconWindowManager instance;
    /**
     * Created lazily on first call, with no locking.
     */
    public static UnconWindowManager getInstance(){
        if(instance == null){
            instance = new UnconWindowManager();
        }
        return instance;
    }

    /**
     * Reads windowManager, which only openViewContainer sets, so it must be called after that.
     */
    public void init(Context context){
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        currentDeviceWidth = dm.widthPixels;
        currentDeviceHeight = dm.heightPixels;
        currentDeviceDensity = dm.density;
    }

    public void cacheView(int key,UnconViewWrapper view){
        viewMap.put(key,view);
    }

    public UnconViewWrapper getView(int key){
        return viewMap.get(key);
    }

    public void removeView(int key){
        viewMap.remove(key);
    }


    public void openViewContainer(Context context){
        // Repeat calls return here, so only one container is ever added.
        if(floatContainer != null){
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        floatContainer = new FrameLayout(context);
        floatContainer.setBackgroundColor(Color.TRANSPARENT);
        final WindowManager.LayoutParams containerLayoutParams = new WindowManager.LayoutParams();
        containerLayoutParams.format = PixelFormat.RGBA_8888;

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        // Real metrics include the system bars, so the container covers the whole physical screen.
        containerLayoutParams.width = dm.widthPixels;
        containerLayoutParams.height = dm.heightPixels;
        containerLayoutParams.gravity = Gravity.LEFT | Gravity.TOP | Gravity.START;
        containerLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
        containerLayoutParams.x = 0;
        containerLayoutParams.y = 0;

        // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on; TYPE_PHONE serves older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            containerLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            containerLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_TOUCHABLE lets every touch pass through the container to the windows below.
        // That is why each floated wrapper needs its own touchable window.
        containerLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        float maximumObscuringOpacityForTouch = 0;
        // On Android S and later the maximum obscuring opacity is read and only logged.
        if(Build.VERSION_CODES.S <= Build.VERSION.SDK_INT){
            maximumObscuringOpacityForTouch = inputManager.getMaximumObscuringOpacityForTouch();
            Log.d("nightmare","getMaximumObscuringOpacityForTouch:"+maximumObscuringOpacityForTouch);
        }

        windowManager.addView(floatContainer,containerLayoutParams);
    }
    /**
     * Same layout as the container, but touchable. FLAG_NOT_TOUCH_MODAL sends touches outside the
     * window to the windows behind it.
     */
    static int canTouchFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_FULLSCREEN;


    /**
     * Adds the wrapper to floatContainer using lp and opens a touch window of lp's size that
     * forwards events to the wrapper. Requires openViewContainer to have run first.
     */
    public void openFloatView(Context context,UnconViewWrapper unconViewWrapper,FrameLayout.LayoutParams lp){
        //创建一个容器view
        FrameLayout con = new FrameLayout(context);

        con.setBackgroundColor(Color.TRANSPARENT);
        final WindowManager.LayoutParams containerLayoutParams = new WindowManager.LayoutParams();
        containerLayoutParams.format = PixelFormat.RGBA_8888;

        containerLayoutParams.width = lp.width;
        containerLayoutParams.height = lp.height;
        containerLayoutParams.gravity = Gravity.LEFT
                | Gravity.TOP;

        // Starting offset, used until the wrapper's first layout change moves the window to the
        // wrapper's left and top.
        containerLayoutParams.x = 100;
        containerLayoutParams.y = 100;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            containerLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            containerLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        containerLayoutParams.flags = canTouchFlags;
        windowManager.addView(con,containerLayoutParams);

        // A one-element array so the anonymous listener can change the flag.
        final boolean[] isMove = {false};
        con.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    isMove[0] = true;
                }
                // An UP with no MOVE before it while the wrapper is scaled (scaleX not 1) counts
                // as a tap. It enters fullscreen and consumes the event without forwarding it.
                if(!isMove[0] && event.getAction() == MotionEvent.ACTION_UP && unconViewWrapper.getScaleX() !=1){
                    unconViewWrapper.enterFullscreen();
                    return true;
                }else {
                    // Ending a gesture runs the wrapper's layout-listener animation and clears the
                    // move flag, so the next gesture starts fresh. Every non-tap event is
                    // forwarded to the wrapper.
                    if(event.getAction() == MotionEvent.ACTION_UP ){
                        unconViewWrapper.onLayoutChangeListener.animation();
                        isMove[0] = false;
                    }
                    unconViewWrapper.dispatchTouchEvent(event);
                    return false;
                }
            }
        });


        unconViewWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // While the wrapper is fullscreen, its layout changes leave the touch window as it
                // is.
                if(unconViewWrapper.isFullScreen){
                    return;
                }
                containerLayoutParams.x = left;
                containerLayoutParams.y = top;
                // The window takes the wrapper's scaled size. Example: 1000x600 at scale 0.5 gives
                // 500x300.
                containerLayoutParams.width = (int)(v.getWidth() * v.getScaleX());
                containerLayoutParams.height = (int) (v.getHeight() * v.getScaleY());

                // positionFlag 1 centers the window on the wrapper: 1000 - 500 gives 500, half is
                // 250, plus left 0 gives x=250.
                if(unconViewWrapper.positionFlag == 1){
                    containerLayoutParams.x = (int) (unconViewWrapper.getWidth() * 0.5 - containerLayoutParams.width*0.5) + left;
                }
                // positionFlag 2 aligns the window's right edge with the wrapper's right edge: 0 -
                // 500 + 1000 gives x=500.
                if(unconViewWrapper.positionFlag == 2){
                    containerLayoutParams.x = left - (int) (v.getWidth()*v.getScaleX()) + v.getWidth();
                }

                windowManager.updateViewLayout(con,containerLayoutParams);
            }

        });

        unconViewWrapper.setOnZoomListener(new UnconViewWrapper.OnZoomListener() {
            @Override
            public void onZoom(View view, int zoomType) {
                if(unconViewWrapper.isFullScreen){
                    return;
                }

                // The pivot for con is set from the zoom type. zoomType 2 leaves it at half the
                // wrapper's unscaled width.
                if(zoomType == 1){
                    con.setPivotX(unconViewWrapper.getWidth() * unconViewWrapper.getScaleX());
                }
                if(zoomType == 2){
                    con.setPivotX(view.getWidth());
                    con.setPivotX(unconViewWrapper.getWidth()/2);
                }
                con.setPivotY(0);
                // Only the size changes here; the layout listener sets the position.
                containerLayoutParams.width = (int)(view.getWidth() * view.getScaleX());
                containerLayoutParams.height = (int)(view.getHeight() * view.getScaleY());
                windowManager.updateViewLayout(con,containerLayoutParams);
            }
        });

        // Top-left gravity keeps the wrapper at its lp position inside the full-screen container.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        floatContainer.addView(unconViewWrapper,lp);

        // Registered so that closeFloatView can find and remove this touch window.
        dispatchers.put(unconViewWrapper,con);
    }

    /**
     * Ignores null. It removes the view from the container and, if one was registered, its touch
     * window. The viewMap entry is left in place.
     */
    public void closeFloatView(View view){
        if(view == null){
            return;
        }
        floatContainer.removeView(view);
        View touchWindow = dispatchers.remove(view);
        if(touchWindow != null){
            windowManager.removeView(touchWindow);
        }
    }
}
