/*
 * Declares what an ad object provides: a frame to show in, an optional extra parameter, loading
 * and stopping, readiness, and a listener for its events.
 */
package com.ralnevan.android.ad;

/**
 * An ad the SDK loads from the platform's ad server and shows (the popup and the offerwall).
 */
public interface RalnevanAd {

    /**
     * Where in the app the ad is shown. The ordinal is sent to the ad server as frame_id, so the
     * order of the constants is the wire format; INVALID (0) is no frame and cannot be loaded.
     */
    enum FrameId {
        INVALID, FRAME_1
    }

    /** Why an ad could not be received. */
    enum ErrorCode {
        INTERNAL_ERROR, NETWORK_ERROR
    }

    void setFrameId(FrameId frameId);

    FrameId getFrameId();

    void setExtraParam(String extraParam);

    String getExtraParam();

    boolean isReady();

    /**
     * Returns nothing; the outcome reaches the listener set by setAdListener.
     */
    void loadAd();

    void setAdListener(RalnevanAdListener listener);

    void stopLoading();
}
