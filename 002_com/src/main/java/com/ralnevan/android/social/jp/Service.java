/*
 * Opens documents, shows and hides a floating button, and starts a share-message dialog, all as
 * static calls. openDocument turns a DocumentType into a path fragment and a popup flag, then
 * hands both to the kr Service's showDocument along with the caller's callback. The button and
 * share calls post their work to an activity's UI thread. shareMessage registers its callback in
 * CallbackRegistry and sends the returned request id with the action, so the callback can be found
 * again when the dialog finishes.
 */
package com.ralnevan.android.social.jp;

import android.app.Activity;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.partialview.ActionDispatcher;
import com.ralnevan.android.jp.JpWidgetManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public final class Service
{
    /**
     * Interface to listen when Dialog is being dismissed.
     */
    public interface OnDismissListener{
        /**
         * Called when Dialog is being dismissed.
         *
         */
        void onDismiss();
    }

    public interface OnListDismissListener {
        void onDismiss(ArrayList<String> list);
    }

    /**
     * Extending the kr OnDialogComplete lets openDocument pass this callback straight to the kr
     * showDocument without wrapping it.
     */
    public interface OnDialogComplete extends com.ralnevan.android.social.kr.Service.OnDialogComplete {
        void onDismiss();
    }

    /**
     * Each constant needs a case in openDocument; a constant without one reaches the default
     * branch there.
     */
    public enum DocumentType {
        LEGAL,
        AGREEMENT,
        CONTACT,
        TOS_LITE,
        AGREEMENT_LITE,
        SMS_VERIFICATION
    }
    
    /**
     * Only TOS_LITE and AGREEMENT_LITE set openAsPopup to true; every other type opens with it
     * false. For example, AGREEMENT_LITE sends "/kiyaku/agreement_fr.html" with openAsPopup true,
     * and LEGAL sends its fragment with openAsPopup false.
     */
    public static void openDocument(DocumentType dt, OnDialogComplete callback) {
        boolean openAsPopup = false;
        String fragment = "";
        // Switching on a null enum throws NullPointerException, so dt must not be null.
        switch (dt) {
            case LEGAL:
                fragment = "/thisgame/tokushoho";
                break;
            case AGREEMENT:
                fragment = "/thisgame/agreement";
                break;
            case CONTACT:
                fragment = "/thisgame/inquiry";
                break;
            case SMS_VERIFICATION:
                fragment = "/thisgame/user_verification";
                break;
            case TOS_LITE:
                fragment = "/kiyaku/index_light_fr.html";
                openAsPopup = true;
                break;
            case AGREEMENT_LITE:
                fragment = "/kiyaku/agreement_fr.html";
                openAsPopup = true;
                break;
            // When nothing matches, the type is only logged: fragment keeps its initial value,
            // openAsPopup stays false, and showDocument is still called below.
            default:
                Logger.d("JP::Service", "unknown documemnt type: " + dt);
                break;
        }

        com.ralnevan.android.social.kr.Service.showDocument(fragment, openAsPopup, callback);
    }

    /**
     * Positions of the community button.
     */
    public enum Gravity
    {
        
        /** Top left corner */
        TOP_LEFT,
        /** Top right corner */
        TOP_RIGHT,
        /** Bottom left corner */
        BOTTOM_LEFT,
        /** Bottom right corner */
        BOTTOM_RIGHT
    }

    /**
     * Shows the Community Button.
     *
     *
     * @param activity The Android activity that hosts the button.
     *
     * @param gravity Gravity of the button.
     */
    public static void showCommunityButton(final Activity activity, final Gravity gravity, final String theme) {
        // The button is shown from the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TOP_LEFT is the starting value because the switch below has no default, and Java
                // requires pos to be definitely assigned before it is used.
                com.ralnevan.android.jp.widget.CommunityButton.Position pos = com.ralnevan.android.jp.widget.CommunityButton.Position.TOP_LEFT;

                // Maps each public Gravity one-to-one onto the widget's own Position enum, so
                // callers never depend on the widget type; a null gravity throws here on the UI
                // thread.
                switch(gravity){
                    case TOP_LEFT:
                        pos = com.ralnevan.android.jp.widget.CommunityButton.Position.TOP_LEFT;
                        break;
                    case BOTTOM_LEFT:
                        pos = com.ralnevan.android.jp.widget.CommunityButton.Position.BOTTOM_LEFT;
                        break;
                    case TOP_RIGHT:
                        pos = com.ralnevan.android.jp.widget.CommunityButton.Position.TOP_RIGHT;
                        break;
                    case BOTTOM_RIGHT:
                        pos = com.ralnevan.android.jp.widget.CommunityButton.Position.BOTTOM_RIGHT;
                        break;
                }
                JpWidgetManager.getInstance().showButton(activity, pos, theme);
            }
        });
    }

    /**
     * Hide the Community Button.
     *
     */
    public static void hideCommunityButton() {
        // There is no activity parameter here, so the button is hidden through the main activity
        // held by ActivityStateManager, still on the UI thread.
        ActivityStateManager.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JpWidgetManager.getInstance().hideButton();
            }
        });
    }
    
    
    /**
     * Interface to listen when ShareMessage is being dismissed.
     */
    public interface OnShareMessageComplete extends OnDismissListener {
        /**
         * Called when sharemessage dialog is being dismissed.
         *
         */
        void onDismiss();
    }

     /**
     * Shows the share message dialog.
     *
     *
     */
    public static void shareMessage(final String message, final String title, final String pictureUrl, final OnShareMessageComplete callback) {
        ActivityStateManager.getInstance().getMainActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // push stores the callback and returns an int id. The dispatcher carries that id
                // with the action, which lets the finished dialog locate the same callback in the
                // registry.
                int requestId = CallbackRegistry.getInstance().push(callback);
                ActionDispatcher actionDispatcher = ActionDispatcher.getInstance();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("message", message);
                params.put("title", title);
                params.put("pictureUrl", pictureUrl);
                // When dispatch throws SDKException, no dialog is shown. The callback is dismissed
                // at once and its registry entry is removed, so the caller is still notified
                // exactly once.
                try {
                    actionDispatcher.dispatch(ActionDispatcher.Action.ShareMessage, requestId, params);
                } catch (SDKException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onDismiss();
                        // The registry is popped with the decimal string form of the id, for
                        // example request id 7 is popped as "7".
                        CallbackRegistry.getInstance().pop(String.valueOf(requestId));
                    }
                }
            }
        });
    }
}
