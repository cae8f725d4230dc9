package com.lanteza.gocoder.sdk.api.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;

/**
 * Holds one playback state and an optional last error. State reads and writes take this object's
 * monitor, which waitForState also waits on.
 */
public class WOWZPlayerStatus {

    public enum PlayerState {

        IDLE("IDLE"),
        CONNECTING("CONNECTING"),
        BUFFERING("BUFFERING"),
        STOPPING("STOPPING"),
        PLAYING("PLAYING"),
        PAUSING("PAUSING");

        private String name = null;
        PlayerState(String name) {
            this.name = name;
        }
    }

    private PlayerState     mPlayerState = PlayerState.IDLE;
    private WOWZError       mLastError = null;

    /**
     * WOWZPlayerStatus
     *
     * <br><br>
     * Default constructor
     */
    public WOWZPlayerStatus() {
        // Starts IDLE with no error, the state that waitForState treats as an exit condition.
        this(PlayerState.IDLE, null);
    }

    /**
     * WOWZPlayerStatus
     *
     * <br><br>
     * Constructor
     *
     * @param status    the initial player state
     */
    public WOWZPlayerStatus(PlayerState status) {
        mPlayerState = status;
    }

    /**
     * WOWZPlayerStatus
     *
     * <br><br>
     * Constructor
     *
     * @param status    the initial player state
     * @param error     the initial player error state
     */
    public WOWZPlayerStatus(PlayerState status, WOWZError error) {
        // Keeps the caller's error reference as given, whereas setError stores a new WOWZError
        // built from its argument.
        mPlayerState = status;
        mLastError = error;
    }

    /**
     * getState
     *
     * <br><br>
     * Gets the current playback state
     *
     * @return the current playback state
     */
    public synchronized PlayerState getState() {
        return mPlayerState;
    }

    /**
     * setState
     *
     * <br><br>
     * Sets the current playback state
     *
     * @param state    the current playback state
     */
    public synchronized void setState(PlayerState state) {
        mPlayerState = state;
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
     * Sets the player error state
     *
     * @param error     the player error state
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
     * Clears the last error state, sets the given player state and returns the last error state
     *
     * @param status    the new player state
     * @return  the last error state
     */
    public WOWZError clearLastError(PlayerState status) {
        WOWZError lastError = clearLastError();
        setState(status);
        return lastError;
    }

    /**
     * set
     *
     * <br><br>
     * Sets the player state and the player error state
     *
     * @param status    the player state
     * @param error     the player error state
     */
    public void set(PlayerState status, WOWZError error) {
        setState(status);
        setError(error);
    }

    /**
     * set
     *
     * <br><br>
     * Sets the player state
     *
     * @param srcStatus  source for the player state
     */
    public void set(WOWZPlayerStatus srcStatus) {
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
    public PlayerState setAndWaitForState(PlayerState status, PlayerState waitStatus) {
        setState(status);
        return waitForState(waitStatus);
    }


    /**
     * waitForState
     *
     * <br><br>
     * Waits for the given player state
     *
     * @param status    the player state to wait for
     * @return          the current player state
     */
    public synchronized PlayerState waitForState(PlayerState status) {
        // Blocks until the state matches the requested one or reaches IDLE. Intermediate states
        // such as STOPPING or BUFFERING keep the caller waiting. wait() releases the monitor so
        // that setState can run, and only a notify on this object wakes the loop to check again.
        while (mPlayerState != status && mPlayerState != PlayerState.IDLE) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                // An interrupt cancels the wait: the current state is returned and the thread's
                // interrupt flag is restored.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return mPlayerState;
    }

    /**
     * isIdle
     *
     * <br><br>
     * Returns true if the current player state is IDLE
     *
     * @return  true if the current state is IDLE
     */
    public synchronized boolean isIdle() {
        return (mPlayerState == PlayerState.IDLE);
    }

    /**
     * isConnecting
     *
     * <br><br>
     * Returns true if the current player state is CONNECTING
     *
     * @return  true if the current state is CONNECTING
     */
    public synchronized boolean isConnecting() {
        return (mPlayerState == PlayerState.CONNECTING);
    }

    /**
     * isPlaying
     *
     * <br><br>
     * Returns true if the current player state is PLAYING
     *
     * @return  true if the current state is PLAYING
     */
    public synchronized boolean isPlaying() {
        return (mPlayerState == PlayerState.PLAYING);
    }

    /**
     * isStopping
     *
     * <br><br>
     * Returns true if the current player state is STOPPING
     *
     * @return  true if the current state is STOPPING
     */
    public synchronized boolean isStopping() {
        return (mPlayerState == PlayerState.STOPPING);
    }

    /**
     * isBuffering
     *
     * <br><br>
     * Returns true if the current player state is BUFFERING
     *
     * @return  true if the current state is BUFFERING
     */
    public synchronized boolean isBuffering() {
        return (mPlayerState == PlayerState.BUFFERING);
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        sb.append("decoder state                     : " + mPlayerState.toString());

        if (mLastError != null)
            sb.append("\n"+mLastError.toString());

        return sb.toString();
    }

}
