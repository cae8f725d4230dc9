package com.lanteza.gocoder.sdk.api.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

/**
 * Holds one broadcast state and an optional last error. State reads and writes take this object's
 * monitor, which waitForState also waits on.
 */
public class WOWZBroadcastStatus {

    public enum BroadcastState {

        IDLE("IDLE"),
        READY("READY"),
        BROADCASTING("BROADCASTING");

        private String name = null;
        BroadcastState(String name) {
            this.name = name;
        }
    }

    private BroadcastState      mBroadcastState = BroadcastState.IDLE;
    private WOWZError           mLastError = null;

    /**
     * WOWZBroadcastStatus
     *
     * <br><br>
     * Default constructor
     */
    public WOWZBroadcastStatus() {
        // Starts IDLE with no error, the state that waitForState treats as an exit condition.
        this(BroadcastState.IDLE, null);
    }

    /**
     * WOWZBroadcastStatus
     *
     * <br><br>
     * Constructor
     *
     * @param status    the initial broadcast state
     */
    public WOWZBroadcastStatus(BroadcastState status) {
        mBroadcastState = status;
    }

    /**
     * WOWZBroadcastStatus
     *
     * <br><br>
     * Constructor
     *
     * @param status    the initial broadcast state
     * @param error     the initial broadcast error state
     */
    public WOWZBroadcastStatus(BroadcastState status, WOWZError error) {
        // Keeps the caller's error reference as given, whereas setError stores a new WOWZError
        // built from its argument.
        mBroadcastState = status;
        mLastError = error;
    }

    /**
     * getState
     *
     * <br><br>
     * Gets the current broadcast state
     *
     * @return the current broadcast state
     */
    public synchronized BroadcastState getState() {
        return mBroadcastState;
    }

    /**
     * setState
     *
     * <br><br>
     * Sets the current broadcast state
     *
     * @param status    the current broadcast state
     */
    public synchronized void setState(BroadcastState status) {
        mBroadcastState = status;
        notifyAll();
    }

    /**
     * getLastError
     *
     * <br><br>
     * Gets the last error state
     *
     * @return  the last error state
     */
    public WOWZError getLastError() {
        return getLastError(false);
    }

    /**
     * getLastError
     *
     * <br><br>
     * Gets the last error state
     *
     * @param clear     clears the last error state
     * @return          the last error state
     */
    public WOWZError getLastError(boolean clear) {
        // With no stored error, both variants return null, and the clearing variant has nothing to
        // clear.
        if (mLastError == null)
            return null;

        // Without clearing, callers get a new WOWZError instead of the stored reference.
        return clear ? clearLastError() : new WOWZError(mLastError);
    }

    /**
     * setError
     *
     * <br><br>
     * Sets the broadcast error state
     *
     * @param error     the broadcast error state
     */
    public void setError(WOWZError error) {
        if (error == null)
            mLastError = null;
        else
            mLastError = new WOWZError(error);
    }

    /**
     * clearLastError
     *
     * <br><br>
     * Clears the last error state and returns the last error state
     *
     * @return  the last error state
     */
    public WOWZError clearLastError() {
        // Returns null when no error was stored. The field is null afterwards in every case.
        WOWZError lastError = null;

        if (mLastError != null)
            lastError = new WOWZError(mLastError);

        mLastError = null;

        return lastError;
    }

    /**
     * clearLastError
     *
     * <br><br>
     * Clears the last error state, sets the given broadcast state and returns the last error state
     *
     * @param status    the new broadcast state
     * @return  the last error state
     */
    public WOWZError clearLastError(BroadcastState status) {
        WOWZError lastError = clearLastError();
        setState(status);
        return lastError;
    }

    /**
     * set
     *
     * <br><br>
     * Sets the broadcast state and the broadcast error state
     *
     * @param status    the broadcast state
     * @param error     the broadcast error state
     */
    public void set(BroadcastState status, WOWZError error) {
        setState(status);
        setError(error);
    }

    /**
     * set
     *
     * <br><br>
     * Sets the broadcast state
     *
     * @param srcStatus  source for the broadcast state
     */
    public void set(WOWZBroadcastStatus srcStatus) {
        // A null source leaves this status unchanged.
        if (srcStatus == null) return;
        // The error is replaced, not merged, so a source without an error clears ours.
        mLastError = null;
        if (srcStatus.mLastError != null) {
            mLastError = new WOWZError(srcStatus.mLastError);
        }
        setState(srcStatus.getState());
    }

    /**
     * Returns at once when status equals waitStatus or is IDLE, since waitForState checks before
     * waiting.
     */
    public BroadcastState setAndWaitForState(BroadcastState status, BroadcastState waitStatus) {
        setState(status);
        return waitForState(waitStatus);
    }

    /**
     * waitForState
     *
     * <br><br>
     * Waits for the given broadcast state
     *
     * @param status    the broadcast state to wait for
     * @return          the current broadcast state
     */
    public synchronized BroadcastState waitForState(BroadcastState status) {
        // Blocks until the state matches the requested one or falls back to IDLE, so a waiter is
        // also released when the broadcast returns to idle. wait() releases the monitor so that
        // setState can run. Only a notify on this object wakes the loop to check again.
        while (mBroadcastState != status && mBroadcastState != BroadcastState.IDLE) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                // An interrupt cancels the wait: the current state is returned and the thread's
                // interrupt flag is restored.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mBroadcastState;
    }

    /**
     * isIdle
     *
     * <br><br>
     * Returns true if the current broadcast state is IDLE
     *
     * @return  true if the current state is IDLE
     */
    public synchronized boolean isIdle() {
        return (mBroadcastState == BroadcastState.IDLE);
    }

    /**
     * isReady
     *
     * <br><br>
     * Returns true if the current broadcast state is READY
     *
     * @return  true if the current state is READY
     */
    public synchronized boolean isReady() {
        return (mBroadcastState == BroadcastState.READY);
    }

    /**
     * isBroadcasting
     *
     * <br><br>
     * Returns true if the current broadcast state is BROADCASTING
     *
     * @return  true if the current state is BROADCASTING
     */
    public synchronized boolean isBroadcasting() {
        return (mBroadcastState == BroadcastState.BROADCASTING);
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        // A null state prints as "null" here rather than throwing.
        sb.append("Broadcast state                     : " + (mBroadcastState == null ? null : mBroadcastState.toString()));

        if (mLastError != null)
            sb.append("\n"+mLastError.toString());

        return sb.toString();
    }
}
