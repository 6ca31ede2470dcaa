/*
 * Watches a floating wrapper view's layout and shrinks it to 30% scale when its center enters the
 * top-left or top-right 100-pixel corner, recording the corner in positionFlag as 1 or 2. When the
 * view is dragged back into the middle band, it restores full scale and resets the flag to 0.
 * Every scale change posts onZoomChange 200 ms later so it runs once the animation ends.
 * animation() slides an already shrunk view so its visible edge sits 100 px from the screen edges.
 * The wrapper is captured on the first layout callback, so animation() and changeNormalScale()
 * need at least one layout change first.
 */
package com.sollenor.remote.listener;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.sollenor.remote.UnconWindowManager;
import com.sollenor.remote.utils.Logger;
import com.sollenor.remote.views.UnconViewWrapper;

public class UnconLayoutListener implements View.OnLayoutChangeListener {

    /**
     * Set lazily from the first onLayoutChange call and kept afterwards, so later callbacks reuse
     * this view even if a different v is passed.
     */
    private UnconViewWrapper unconViewWrapper;

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // The cast means this listener may only be attached to an UnconViewWrapper.
        if (unconViewWrapper == null)
            unconViewWrapper = (UnconViewWrapper) v;

        if (unconViewWrapper.isFullScreen)
            return;

        // getX includes translation. With x 20 and width 160, centerX is 100, which fails the
        // strict < 100 test, so no shrink happens.
        int centerX = (int) unconViewWrapper.getX() + unconViewWrapper.getWidth() / 2;
        int topY = (int) unconViewWrapper.getY();
        // The flag guard keeps each layout pass in the same corner from restarting the shrink
        // animation.
        if (unconViewWrapper.positionFlag != 1) {
            if (centerX < 100 && topY < 100) {
                unconViewWrapper.positionFlag = 1;
                AnimatorSet set = new AnimatorSet();
                // Pivot at top-center, so the view shrinks toward its top edge and horizontal
                // middle; the right-corner path below pivots on the right edge instead.
                unconViewWrapper.setPivotX(unconViewWrapper.getWidth() / 2);
                unconViewWrapper.setPivotY(0);
                set.playTogether(
                        ObjectAnimator.ofFloat(unconViewWrapper, "scaleX", 1, 0.3f).setDuration(200),
                        ObjectAnimator.ofFloat(unconViewWrapper, "scaleY", 1, 0.3f).setDuration(200)
                );
                set.setDuration(200);
                set.start();
                unconViewWrapper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unconViewWrapper.onZoomChange();
                    }
                }, 200);
            }
        }

        if (unconViewWrapper.positionFlag != 2) {
            // The right corner mirrors the left one. With currentDeviceWidth 1080, centerX must
            // exceed 980.
            if (centerX > UnconWindowManager.getInstance().currentDeviceWidth - 100 && topY < 100) {
                AnimatorSet set = new AnimatorSet();
                unconViewWrapper.setPivotX(unconViewWrapper.getWidth());
                unconViewWrapper.setPivotY(0);
                set.playTogether(
                        ObjectAnimator.ofFloat(unconViewWrapper, "scaleX", 1, 0.3f).setDuration(200),
                        ObjectAnimator.ofFloat(unconViewWrapper, "scaleY", 1, 0.3f).setDuration(200)
                );
                set.setDuration(200);
                set.start();
                unconViewWrapper.positionFlag = 2;
                // As in the top-left path, onZoomChange runs after the 200 ms scale animation.
                unconViewWrapper.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unconViewWrapper.onZoomChange();
                    }
                }, 200);
            }
        }

        // Full scale returns only when the center is strictly inside (100, width-100) and the top
        // is strictly below 100; a value of exactly 100 matches neither shrinking nor restoring.
        if (unconViewWrapper.positionFlag == 1 || unconViewWrapper.positionFlag == 2) {
            if (centerX > 100 && centerX < UnconWindowManager.getInstance().currentDeviceWidth - 100 && topY > 100)
                changeNormalScale();
        }

    }

    /**
     * Unlike onLayoutChange, this tests the left edge for flag 1 and the right edge (x + width)
     * for flag 2, and it does nothing for an unshrunk view.
     */
    public void animation() {

        Logger.d("animation invoked");
        int x = (int) unconViewWrapper.getX();
        int y = (int) unconViewWrapper.getY();

        if (unconViewWrapper.positionFlag == 1 || unconViewWrapper.positionFlag == 2) {
            if (unconViewWrapper.positionFlag == 1 && x < 100 && y < 100) {
                performTranslateAnimationWithMargins();
            }

            if (unconViewWrapper.positionFlag == 2 && (x + unconViewWrapper.getWidth()) > UnconWindowManager.getInstance().currentDeviceWidth - 100 && y < 100) {
                performTranslateAnimationWithMargins();
            }
        }

    }

    // 同时改变左边距和上边距的动画
    private void performTranslateAnimationWithMargins() {

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) unconViewWrapper.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofInt(0, 100); // 动画进度 0~100
        animator.setDuration(200); // 设置动画时长为200毫秒
        animator.setInterpolator(new AccelerateDecelerateInterpolator()); // 设置插值器为加速减速
        final int preLeftMargin = params.leftMargin;
        final int preTopMargin = params.topMargin;
        // Worked for flag 1 with width 400: 60 - 200 = -140, then +100 gives -40. With the
        // centered pivot, the visible left edge is -40 + 0.35*400 = 100. These targets are deltas
        // from the current margins.
        int targetLeftMargin = (int) (unconViewWrapper.getWidth() * 0.3 * 0.5) - (int) (unconViewWrapper.getWidth() * 0.5);
        int targetTopMargin = 0;

        if (unconViewWrapper.positionFlag == 1) {
            targetLeftMargin = targetLeftMargin + 100;
            targetLeftMargin = targetLeftMargin - preLeftMargin;
            targetTopMargin = 100 - preTopMargin;
        }

        if (unconViewWrapper.positionFlag == 2) {
            // Flag 2 overwrites the value above. The pivot is the right edge, so the visible right
            // edge lands at currentDeviceWidth - 100.
            targetLeftMargin = UnconWindowManager.getInstance().currentDeviceWidth - 100 - unconViewWrapper.getWidth() - preLeftMargin;
            // Pivot Y is 0, so the visible top equals topMargin, which ends at 100.
            targetTopMargin = 100 - preTopMargin;
        }

        final int finalTargetLeftMargin = targetLeftMargin;
        final int finalTargetTopMargin = targetTopMargin;

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int) animation.getAnimatedValue();

                // Integer math: a delta of -40 at progress 50 gives -20. The same params object is
                // changed and reapplied on each frame.
                params.leftMargin = preLeftMargin + finalTargetLeftMargin * value / 100;
                params.topMargin = preTopMargin + finalTargetTopMargin * value / 100;
                unconViewWrapper.setLayoutParams(params);

            }
        });

        animator.start(); // 开始动画
    }

    /**
     * Snaps margins to the 100-px inset first, then scales from 0.3 back to 1, growing away from
     * the nearer screen edge. Resetting the flag lets a later corner visit shrink the view again.
     */
    public void changeNormalScale() {

        AnimatorSet set = new AnimatorSet();

        // The cast requires the wrapper's parent to give it FrameLayout.LayoutParams.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) unconViewWrapper.getLayoutParams();


        if (unconViewWrapper.positionFlag == 1) {
            layoutParams.leftMargin = 100;
            layoutParams.topMargin = 100;
            unconViewWrapper.setPivotX(0);
        }

        if (unconViewWrapper.positionFlag == 2) {
            layoutParams.leftMargin = UnconWindowManager.getInstance().currentDeviceWidth - 100 - unconViewWrapper.getWidth();
            layoutParams.topMargin = 100;
            // Pivot on the right edge keeps the right side fixed at currentDeviceWidth - 100 while
            // the view grows leftward.
            unconViewWrapper.setPivotX(unconViewWrapper.getWidth());
        }

        unconViewWrapper.setLayoutParams(layoutParams);
        unconViewWrapper.setPivotY(0);
        set.playTogether(
                ObjectAnimator.ofFloat(unconViewWrapper, "scaleX", 0.3f, 1).setDuration(200),
                ObjectAnimator.ofFloat(unconViewWrapper, "scaleY", 0.3f, 1).setDuration(200)
        );
        set.setDuration(200);
        set.start();
        unconViewWrapper.positionFlag = 0;
        unconViewWrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                unconViewWrapper.onZoomChange();
            }
        }, 200);
    }
}
