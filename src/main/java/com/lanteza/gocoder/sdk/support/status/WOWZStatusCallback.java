/*
 * Receives status updates and error reports carried as WOWZStatus objects.
 */
package com.lanteza.gocoder.sdk.support.status;

public interface WOWZStatusCallback {
    public void onWZStatus(WOWZStatus status);

    public void onWZError(WOWZStatus status);
}
