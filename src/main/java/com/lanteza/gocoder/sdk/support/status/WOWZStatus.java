package com.lanteza.gocoder.sdk.support.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

/**
 * An internal state code and a last error. 21 is playing, 24 buffering, 25 seeking; 20 and 22
 * are idle, 22 after an error; 23 is stopping.
 */
public class WOWZStatus {

    private int         mState;
    private WOWZError   mLastError = null;

    public WOWZStatus(int state) {
        mState = state;
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized void setState(int state) {
        mState = state;
    }

    /**
     * Copies the state and the error of the given status.
     */
    public synchronized void set(WOWZStatus status) {
        mState = status.getState();
        mLastError = status.getLastError();
    }

    public synchronized void setError(WOWZError error) {
        mLastError = error;
    }

    public synchronized WOWZError getLastError() {
        return mLastError;
    }

    public synchronized boolean isRunning() {
        return mState == 21 || mState == 24 || mState == 25;
    }

    @Override
    public synchronized String toString() {
        return "State                             : " + mState
                + (mLastError == null ? "" : "\n" + mLastError.toString());
    }
}
