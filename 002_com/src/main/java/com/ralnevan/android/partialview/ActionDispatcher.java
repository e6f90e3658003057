/*
 * Builds a page URL for an action from the API base URL and query parameters, then shows it in a
 * new PartialViewDialog over the main activity. When the dialog is dismissed, it pops the callback
 * stored in CallbackRegistry under the request id. The callback is looked up only at dismissal, so
 * it must be pushed before the view closes.
 */
package com.ralnevan.android.partialview;

import android.content.DialogInterface;
import android.net.Uri;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.RequestOptions;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.jp.Service;
import com.ralnevan.android.utils.CallbackRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the page of an action in a partial view. When the view closes, the callback pushed to
 * CallbackRegistry under the request id is popped and told.
 */
public final class ActionDispatcher {

    public enum Action {
        ShareMessage("/_share_message");

        /**
         * Appended to the base URL as is.
         */
        private final String path;

        Action(String path) {
            this.path = path;
        }
    }

    private static ActionDispatcher instance;

    public static synchronized ActionDispatcher getInstance() {
        if (instance == null) {
            instance = new ActionDispatcher();
        }
        return instance;
    }

    public void dispatch(Action action, final int requestId, HashMap<String, String> params) throws SDKException {
        Uri.Builder builder = Uri.parse(ApiConfig.getInstance().getBaseUrl() + action.path).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        PartialViewDialog dialog = new PartialViewDialog(ActivityStateManager.getInstance().getMainActivity(), 0);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // pop removes the entry, so a second dismiss finds nothing. A missing or
                // other-typed callback is ignored.
                Object callback = CallbackRegistry.getInstance().pop(String.valueOf(requestId));
                if (callback instanceof Service.OnDismissListener) {
                    ((Service.OnDismissListener) callback).onDismiss();
                }
            }
        });
        dialog.load(builder.build().toString(), new RequestOptions());
    }
}
