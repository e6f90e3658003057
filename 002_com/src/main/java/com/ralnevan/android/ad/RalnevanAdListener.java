/*
 * Callbacks an ad makes as it loads, fails, shows or closes its screen, or sends the user out of
 * the app.
 */
package com.ralnevan.android.ad;

/**
 * Receives a RalnevanAd's events.
 */
public interface RalnevanAdListener {
    void onReceiveAd(RalnevanAd ad);

    void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode errorCode);

    void onPresentScreen(RalnevanAd ad);

    void onDismissScreen(RalnevanAd ad);

    void onLeaveApplication(RalnevanAd ad);
}
