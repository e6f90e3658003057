/*
 * A singleton that turns a PageType and a parameter map into a page path with a query, asks
 * Platform to show it, and on dismiss pops the callback stored in CallbackRegistry under
 * callbackId. Callers push their callback first and pass the id push returned. The popped callback
 * is invoked only when it is an OnUpgradeDialogComplete.
 */
package com.ralnevan.android.view;

import android.net.Uri;

import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the SDK's pages in the dashboard (Platform.showDialogForKey). When the page closes, the
 * callback pushed to CallbackRegistry under callbackId is popped and told.
 */
public final class PageViewController {

    public enum PageType {
        /**
         * The path opens the page string that openPage builds.
         */
        UpgradeUser("upgrade_user");

        private final String path;

        PageType(String path) {
            this.path = path;
        }
    }

    private static PageViewController instance = null;

    private PageViewController() {
    }

    public static synchronized PageViewController getInstance() {
        if (instance == null) {
            instance = new PageViewController();
        }
        return instance;
    }

    /**
     * Opens the page "path?name=value&..." of the page type and its params.
     */
    public void openPage(PageType type, final int callbackId, HashMap<String, Object> params)
            throws SDKException {
        // The check comes first, so a not-ready SDK opens no page and the pushed callback stays in
        // the registry.
        if (!Ralnevan.isSdkReady()) {
            throw new SDKException("Ralnevan system is not ready.");
        }
        StringBuilder page = new StringBuilder(type.path);
        // The first parameter gets '?' and later ones '&'; {a=1, b=x y} gives
        // "upgrade_user?a=1&b=x%20y", in HashMap iteration order, which is not fixed.
        char separator = '?';
        for (Map.Entry<String, Object> param : params.entrySet()) {
            page.append(separator).append(Uri.encode(param.getKey())).append('=')
                    .append(Uri.encode(String.valueOf(param.getValue())));
            separator = '&';
        }
        Logger.debug("PageViewController", "open page " + page);
        // The whole page string is encoded once more, so '?', '=', '&' and the earlier '%' escapes
        // become escapes themselves; for example, '?' turns into "%3F".
        Platform.getInstance().showDialogForKey(Uri.encode(page.toString()), new Service.OnDialogComplete() {
            public void onDismiss() {
                // pop removes the entry, so a second dismiss finds nothing; an object of another
                // type is dropped without a call.
                Object callback = CallbackRegistry.getInstance().pop(String.valueOf(callbackId));
                if (callback instanceof Ralnevan.OnUpgradeDialogComplete) {
                    ((Ralnevan.OnUpgradeDialogComplete) callback).onDismiss();
                }
            }
        });
    }
}
