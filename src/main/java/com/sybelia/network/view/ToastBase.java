/*
 * Shows a View in a window of its own, like a toast, for a set time. show() and hide() only post
 * work to a Handler bound to the thread that built the object, so handleShow and handleHide run
 * one after the other on that thread's looper. The caller sets anchorView, gravity and duration
 * before calling show(). handleShow copies the placement into the shared params and adds the view
 * through the application WindowManager, and handleHide removes it again.
 */
package com.sybelia.network.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public abstract class ToastBase {

    /**
     * Handler() binds to the looper of the thread that creates this object, so that thread must
     * have one.
     */
    private final Handler handler = new Handler();
    private WindowManager windowManager;
    private View shownView;

    public View anchorView;
    /**
     * Milliseconds before the automatic hide; zero or less keeps the view up until hide() is
     * called.
     */
    public int duration = 2000;
    public int gravity = Gravity.TOP;
    private int offsetX;
    private int offsetY;
    private float horizontalMargin;
    private float verticalMargin;
    protected final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    public ToastBase(Context context) {
        init(context);
    }

    @SuppressWarnings({"deprecation", "all"})
    protected void init(Context context) {
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.format = PixelFormat.TRANSLUCENT;
        // The window manager decides whether this type is permitted.
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.setTitle("Toast");

        windowManager = (WindowManager) context
                .getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    protected void handleShow() {
        // If this view is already shown, returning here keeps it from being removed and added
        // again; it also returns when both are null.
        if (shownView == anchorView) {
            return;
        }
        handleHide();
        shownView = anchorView;
        int gravity = this.gravity;
        params.gravity = gravity;
        // Weights are set only for the FILL gravities, so the window takes all the extra space
        // along that axis.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            params.horizontalWeight = 1.0f;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            params.verticalWeight = 1.0f;
        }
        params.x = offsetX;
        params.y = offsetY;
        params.verticalMargin = verticalMargin;
        params.horizontalMargin = horizontalMargin;
        // A view can be added to only one window, so it is detached from any parent before
        // addView.
        if (shownView.getParent() != null) {
            windowManager.removeView(shownView);
        }
        try {
            windowManager.addView(shownView, params);
        } catch (Exception e) {
        }
    }

    protected void handleHide() {
        if (shownView != null) {
            if (shownView.getParent() != null) {
                windowManager.removeView(shownView);
            }

             shownView = null;
        }
    }


    protected final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            handleShow();
        }
    };

    protected final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            handleHide();
        }
    };

    public void show() {
        handler.post(showRunnable);
        // Each show() queues its own delayed hide, while hide() queues an immediate one.
        if (duration > 0) {
            handler.postDelayed(hideRunnable, duration);
        }
    }

    public void hide() {
        handler.post(hideRunnable);
    }
}
