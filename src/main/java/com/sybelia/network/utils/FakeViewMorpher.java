/*
 * Animates one view toward the place of another. prepareValues records both views' window
 * positions without their current translation and pins the real view's pivot to its top left
 * corner. After that, each frame may call setTransScale and then calls setEvaluator with the
 * animation fraction, which sets translation and scale. The shared state is the recorded positions
 * plus the last scale. prepareValues must run before the first setEvaluator, otherwise start and
 * target are both 0.
 */
package com.sybelia.network.utils;

import android.view.View;

/**
 * Moves a real view onto the place of its "fake" stand-in in the result layout, step by step as
 * an animation fraction goes from 0 to 1. The views are aligned at their top left corners, so a
 * real view scaled with setTransScale to the fake's size ends up covering it exactly.
 */
public final class FakeViewMorpher {

    private final View realView;
    private final View fakeView;

    /**
     * Laid-out window position of the real view, without any translation.
     */
    public float startX;
    public float startY;
    /**
     * Top left corner of the fake view in window coordinates (known after prepareValues).
     */
    public float targetX;
    public float targetY;

    private float transScale = 1f;
    private boolean scaled = false;

    public FakeViewMorpher(View realView, View fakeView) {
        this.realView = realView;
        this.fakeView = fakeView;
    }

    /**
     * Records where both views are now. Call it once, after layout and before the first frame.
     */
    public final void prepareValues() {
        int[] location = new int[2];
        realView.getLocationInWindow(location);
        // Any translation already applied is taken out, so the start is the laid-out position.
        startX = location[0] - realView.getTranslationX();
        startY = location[1] - realView.getTranslationY();
        fakeView.getLocationInWindow(location);
        targetX = location[0] - fakeView.getTranslationX();
        targetY = location[1] - fakeView.getTranslationY();
        // With the pivot at the top left, scaling shrinks the view toward that corner, which is
        // the point that travels to targetX and targetY.
        realView.setPivotX(0);
        realView.setPivotY(0);
    }

    /**
     * The scale of the real view for the next setEvaluator call, e.g. 1 - 0.575 * fraction.
     */
    public final void setTransScale(float scale) {
        transScale = scale;
        // Once set, the scale is applied on every later frame as well. Until the first call,
        // setEvaluator leaves the scale untouched.
        scaled = true;
    }

    /**
     * Places the real view the fraction of the way from its start to the fake's place.
     */
    public final void setEvaluator(float fraction) {
        // Translation is measured from the laid-out position, so the distance to the target
        // applies directly. Example: startX 100, targetX 40 and fraction 0.5 give translationX
        // -30.
        realView.setTranslationX((targetX - startX) * fraction);
        realView.setTranslationY((targetY - startY) * fraction);
        if (scaled) {
            realView.setScaleX(transScale);
            realView.setScaleY(transScale);
        }
    }
}
