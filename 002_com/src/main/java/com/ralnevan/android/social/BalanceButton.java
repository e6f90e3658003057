/*
 * Abstract ImageButton whose three constructors only forward to ImageButton, leaving setup,
 * refreshing and supplying a Bitmap to subclasses.
 */
package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

public abstract class BalanceButton extends ImageButton {

    public BalanceButton(Context context) {
        super(context);
    }

    public BalanceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BalanceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The two initialize overloads take either an x/y pair or a Rect; how either is used is
     * defined only by subclasses.
     */
    public abstract void initialize(int x, int y);
    
    public abstract void initialize(Rect rect);

    public abstract void update();

    public abstract Bitmap getImage();

}
