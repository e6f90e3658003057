/*
 * A horizontal badge made of a left cap image, a count button and a right cap image, whose width
 * narrows as the count gets shorter. setCount hides the badge for zero. Otherwise it sets the
 * text, picks the badge width from the digit count, and resizes the children so that each cap is
 * marginDp wide and the button fills the rest.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 通知バッジビュー (It is Japan-specific.)
 */
public final class NotificationBadgeView extends LinearLayout {
  private static String tag = "NotificationBadge";

  private ImageView leftCap;
  private Button countButton;
  private ImageView rightCap;
  /**
   * Pixel width used for three or more digits; the narrower widths are derived from it.
   */
  private int baseWidth;
  private int currentWidth;
  private static double marginDp = 8.0;
  private float density;

  /**
   * Builds the badge from a left cap, the count button and a right cap. The badge is 50dp wide
   * for three or more digits.
   */
  public NotificationBadgeView(Context context) {
    super(context);
    density = context.getResources().getDisplayMetrics().density;
    baseWidth = (int) (50 * density);
    currentWidth = baseWidth;
    leftCap = new ImageView(context);
    countButton = new Button(context);
    rightCap = new ImageView(context);
    addView(leftCap);
    addView(countButton);
    addView(rightCap);
  }

  public final void setCount(int count) {
    // Only zero hides the badge. A negative count is still shown, and its minus sign counts as a
    // digit, so -5 gets the two-digit width.
    if (count == 0) {
      setVisibility(View.INVISIBLE);
    }
    else {
      setVisibility(View.VISIBLE);

      // narrow the badge when the count has fewer digits
      countButton.setText(Integer.toString(count));
      int length = Integer.toString(count).length();
      int width = baseWidth;
      if (length == 1) {
        // At density 2.0, baseWidth is 100 px, so one digit gives 100 - 20 = 80 px, two digits
        // give 90 px, and more give 100 px.
        width = (int)(baseWidth - 10 * density);
      }
      else if (length == 2) {
        width = (int)(baseWidth - 5 * density);
      }
      else {
        width = baseWidth;
      }
      this.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.FILL_PARENT));
      currentWidth = width;

      // Continuing at density 2.0 with one digit, each cap is 16 px and the button is 80 - 32 = 48
      // px.
      int buttonWidth = (int) (currentWidth - marginDp * density * 2);
      int marginWidth = (int) (marginDp * density);
      leftCap.setLayoutParams(new LinearLayout.LayoutParams(marginWidth, LayoutParams.FILL_PARENT));
      countButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, LayoutParams.FILL_PARENT));
      rightCap.setLayoutParams(new LinearLayout.LayoutParams(marginWidth, LayoutParams.FILL_PARENT));
    }
  }
}
