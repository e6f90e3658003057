/*
 * Builds a small centered HTML page with a title heading, a message paragraph and an optional
 * reload link. The title and message pass through TextUtils.htmlEncode, so "<b>" shows as literal
 * text.
 */
package com.ralnevan.android.utils;

import android.text.TextUtils;

/**
 * Builds the inline error page that web views show when a page cannot be loaded.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static String buildErrorHtml(String title, String message, boolean showReload) {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>")
                .append("<body style=\"text-align:center;font-family:sans-serif\"><h3>")
                .append(TextUtils.htmlEncode(title)).append("</h3><p>")
                .append(TextUtils.htmlEncode(message)).append("</p>");
        if (showReload) {
            // The link reloads through a javascript: URL, a scheme QueryParser.isAllowedUrl
            // accepts.
            html.append("<p><a href=\"javascript:location.reload()\">Reload</a></p>");
        }
        return html.append("</body></html>").toString();
    }
}
