/*
 * Lets the user drag the wrapper by touching one of its child views. On touch down it records the
 * raw screen position and brings the wrapper to front. Each move adds the raw delta to the
 * wrapper's FrameLayout margins. Dragging is skipped while the wrapper is full screen.
 */
package com.sollenor.remote.listener;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sollenor.remote.views.UnconViewWrapper;

public class ViewMoveTouchListener implements View.OnTouchListener {

    private int lastX;
    private int lastY;
    private UnconViewWrapper parent;
    private View view;

    public ViewMoveTouchListener(View view) {
        this.view = view;

        this.parent = (UnconViewWrapper) view.getParent();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        // Re-read on every touch, replacing the value from the constructor.
        parent = (UnconViewWrapper) v.getParent();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parent.getLayoutParams();

        if (parent.isFullScreen)
            return false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the touched child moves with the
                // wrapper, so view-relative coordinates would shift under the finger.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                parent.bringToFront();

                break;
            case MotionEvent.ACTION_MOVE:

                // Example: lastX 300 and a raw x of 312 give dx 12, which moves leftMargin right
                // by 12 px.
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;

                layoutParams.leftMargin += dx;
                layoutParams.topMargin += dy;
                parent.setLayoutParams(layoutParams);

                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();

                break;
        }

        // Returning false leaves the event unconsumed for other handlers.
        return false;
    }
}
