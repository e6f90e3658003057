/*
 * FrameLayout that infers soft keyboard visibility from changes to its own size and reports it to
 * one optional listener.
 */
package com.ralnevan.android.partialview;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Layout that tells its listener when the soft keyboard opens or closes, seen as its height
 * shrinking or growing while its width stays the same.
 */
public class KeyboardAwareLayout extends FrameLayout {

    public interface OnKeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean shown);
    }

    private OnKeyboardVisibilityListener listener;

    public KeyboardAwareLayout(Context context) {
        super(context);
    }

    public void setKeyboardListener(OnKeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh of 0 skips the first layout, and an unchanged width skips rotations. Going from
        // 1080x1920 to 1080x1200 reports shown, and going back reports hidden.
        if (listener != null && oldh != 0 && w == oldw && h != oldh) {
            listener.onKeyboardVisibilityChanged(h < oldh);
        }
    }
}
