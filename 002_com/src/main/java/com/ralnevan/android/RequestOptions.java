/*
 * Plain mutable flags, all false on construction, that the caller sets before passing the object
 * to the web view code that reads them.
 */
package com.ralnevan.android;

/**
 * Options of one web view request. JPLoginDialog shows its dialog for interactive requests.
 */
public class RequestOptions {
    public boolean interactive;
    public boolean visible;
    public boolean forLogout;
    public boolean fullScreen;
    public boolean clearHistory;
    public boolean closable;
    public boolean showLoading;
    public boolean useTimeout;
    public boolean timeoutPending;
}
