package com.lanteza.gocoder.sdk.api.status;

/**
 * Implemented by listeners of broadcast status. onWZError receives error reports and onWZStatus
 * receives informational updates.
 */
public interface WOWZBroadcastStatusCallback {
    /**
     * onWZStatus
     *
     * <br><br>
     * Broadcast informational status callback
     *
     * @param wzStatus     broadcast status object
     */
    void onWZStatus(WOWZBroadcastStatus wzStatus);
    /**
     * onWZError
     *
     * <br><br>
     * Broadcast error state callback
     *
     * @param wzStatus     broadcast status object
     */
    void onWZError(WOWZBroadcastStatus wzStatus);
}
