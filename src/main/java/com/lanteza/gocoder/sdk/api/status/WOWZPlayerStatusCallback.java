package com.lanteza.gocoder.sdk.api.status;

/**
 * Implemented by listeners of player status. onWZError receives error reports and onWZStatus
 * receives informational updates.
 */
public interface WOWZPlayerStatusCallback {
    /**
     * onWZStatus
     *
     * <br><br>
     * Player informational status callback
     *
     * @param wzStatus     player status object
     */
    void onWZStatus(WOWZPlayerStatus wzStatus);

    /**
     * onWZError
     *
     * <br><br>
     * Player error state callback
     *
     * @param wzStatus     player status object
     */
    void onWZError(WOWZPlayerStatus wzStatus);
}
