/*
 * A Button labelled with the localized community text. It opens the community UI on tap and uses a
 * themed background when the app provides one.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ResourceStrings;

/**
 * A floating button that opens the community page. The theme picks the app drawable
 * "ralnevan_community_button_<theme>" as its background when the app has one.
 */
public final class CommunityButton extends Button {

    /**
     * Each corner carries the Gravity mask for placing the button there.
     */
    public enum Position {
        TOP_LEFT(Gravity.TOP | Gravity.LEFT),
        BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
        TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
        BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

        private final int gravity;

        Position(int gravity) {
            this.gravity = gravity;
        }

        public int getGravity() {
            return gravity;
        }
    }

    public CommunityButton(Context context, String theme) {
        super(context);
        setText(ResourceStrings.getString("コミュニティ"));
        // getIdentifier returns 0 when the app has no such drawable, so the default background
        // stays. Theme "dark" looks up "ralnevan_community_button_dark".
        int background = context.getResources().getIdentifier("ralnevan_community_button_" + theme,
                "drawable", context.getPackageName());
        if (background != 0) {
            setBackgroundResource(background);
        }
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dismiss callback only logs, and nothing is reported to the app.
                Service.showCommunityUI(new Service.OnDialogComplete() {
                    public void onDismiss() {
                        Logger.debug("CommunityButton", "community page closed");
                    }
                });
            }
        });
    }
}
