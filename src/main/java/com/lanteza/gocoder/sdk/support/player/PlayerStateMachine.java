/*
 * Merges separate status reports from an audio decoder and a video decoder into one overall player
 * state, and tells a registered callback only in the cases its merge rules pick. The overall state
 * is stored as an integer code in a shared WOWZStatus and mapped back to a PlayerState on every
 * read, so every is* check and getState goes through that mapping. Decoder callbacks wired by
 * setVideoAndAudioDecoderStatusCallbacks feed syncPlayerState. Under a lock, it weighs each new
 * code against the stored overall state and the last state of each track, then decides whether to
 * call back and what to store. hasAudio and hasVideo, or setIsHLS, choose between two-track and
 * single-track rules, so they should be set before states are synced.
 */
package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerView;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus.PlayerState;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;
import com.lanteza.gocoder.sdk.support.wse.StreamPlayer;

public class PlayerStateMachine {

    private static String TAG = PlayerStateMachine.class.toString();
    /**
     * Static, so syncPlayerState on every instance shares this one lock, not one lock per player.
     */
    private static Object statusLock = new Object();
    private boolean hasVideo = false;
    private boolean hasAudio = false;

    private WOWZPlayerStatusCallback callback;

    /**
     * Holds the overall state code and the last error; it starts at code 0, which reads back as
     * IDLE.
     */
    private WOWZStatus wowzStatus = new WOWZStatus(0);

    /**
     * Last accepted state for each track; each is updated only when syncPlayerState stores a state
     * for that track, and both reset together on IDLE.
     */
    private WOWZPlayerStatus.PlayerState currentVideoState = WOWZPlayerStatus.PlayerState.IDLE;
    private WOWZPlayerStatus.PlayerState currentAudioState = WOWZPlayerStatus.PlayerState.IDLE;

    private boolean isHLS = false;

    private WOWZPlayerStatus playerStatus = new WOWZPlayerStatus(PlayerState.IDLE);

    public PlayerStateMachine() {
        // No-op default, so callbacks made before setCallback go nowhere.
        callback = new WOWZPlayerStatusCallback() {
            @Override
            public void onWZStatus(WOWZPlayerStatus wzStatus) {

            }

            @Override
            public void onWZError(WOWZPlayerStatus wzStatus) {

            }
        };
    }

    // maps a player state to the internal WOWZStatus state code
    private int getWOWZStateFromPlayerState(WOWZPlayerStatus.PlayerState decoderState) {

        // Only codes 1, 20, 21, 23 and 24 are produced here; 22 and 25 can only come in from
        // decoders as raw codes.
        switch (decoderState) {

            case CONNECTING:
                return 1;

            case BUFFERING:
                return 24;

            case PLAYING:
                return 21;

            case STOPPING:
                return 23;

            case IDLE:
                return 20;
        }
        return 20;
    }

    // maps an internal WOWZStatus state code back to a player state
    private WOWZPlayerStatus.PlayerState getPlayerStateFromInternalWOWZState(int status) {
        // Besides the inverse of the mapping above, 0 (the initial code) and 22 read as IDLE and
        // 25 as BUFFERING; syncPlayerState tells 22 apart as IDLE with an error, and unknown codes
        // are logged and read as IDLE.
        switch (status) {

            case 0:
            case 20:
                return PlayerState.IDLE;

            case 1:
                return PlayerState.CONNECTING;

            case 21:
                return PlayerState.PLAYING;

            case 22:
                return PlayerState.IDLE;

            case 23:
                return PlayerState.STOPPING;

            case 24:
                return PlayerState.BUFFERING;

            case 25:
                return PlayerState.BUFFERING;

            default:
                WOWZLog.error("PProblem with the state :: " + new WOWZStatus(status).toString());
                return PlayerState.IDLE;
        }
    }

    /**
     * Replaces the tracked status without the sync rules, so no callback fires and the per-track
     * states are untouched.
     */
    public void setStatus(WOWZStatus status) {
        wowzStatus.set(status);
    }

    /**
     * Stores the code directly with no callback; per-track states are unchanged.
     */
    public void setState(WOWZPlayerStatus.PlayerState state) {
        wowzStatus.setState(getWOWZStateFromPlayerState(state));
    }

    public WOWZPlayerStatus.PlayerState getState() {
        return getPlayerStateFromInternalWOWZState(wowzStatus.getState());
    }

    public WOWZStatus getWOWZStatus() {
        return wowzStatus;
    }

    public boolean isIdle() {
        return getState() == PlayerState.IDLE;
    }

    public boolean isPlaying() {
        return getState() == PlayerState.PLAYING;
    }

    public boolean isConnecting() {
        return getState() == PlayerState.CONNECTING;
    }

    public boolean isBuffering() {
        return getState() == PlayerState.BUFFERING;
    }

    public boolean isStopping() {
        return getState() == PlayerState.STOPPING;
    }

    /**
     * A new object each call holding only the state, not the last error.
     */
    public WOWZPlayerStatus getStatus() {
        return new WOWZPlayerStatus(getState());
    }

    /**
     * Each decoder feeds the same merge, and the boolean passed to syncPlayerState marks which
     * track a code came from. On an error from either one, the reported state is merged first,
     * then both decoders and the playback stop.
     */
    public void setVideoAndAudioDecoderStatusCallbacks(final MediaCodecAudioDecoder audioDecoder, final MediaCodecVideoDecoder videoDecoder, final WOWZPlayerView playerView, final StreamPlayer streamPlayer) {

        audioDecoder.setPlayerStatusCallback(new WOWZStatusCallback() {
            @Override
            public void onWZStatus(WOWZStatus wzStatus) {
                syncPlayerState(wzStatus.getState(), true);
            }

            @Override
            public void onWZError(WOWZStatus wzStatus) {
                syncPlayerState(wzStatus.getState(), true);

                // Both decoders are stopped, not just the failing one, so playback does not go on
                // with a single track.
                if (videoDecoder != null && videoDecoder.getDecoderStatus().isRunning())
                    videoDecoder.stopDecoder();
                if (audioDecoder != null && audioDecoder.getDecoderStatus().isRunning())
                    audioDecoder.stopDecoder();

                // Stored on the shared status, where getError and later IDLE-with-error callbacks
                // read it.
                setError(new WOWZError("Unable to initiate codec. Please try again."));
                playerView.stop();
                streamPlayer.stopPlaying();
            }
        });

        videoDecoder.setPlayerStatusCallback(new WOWZStatusCallback() {
            @Override
            public void onWZStatus(WOWZStatus wzStatus) {
                syncPlayerState(wzStatus.getState(), false);
            }

            @Override
            public void onWZError(WOWZStatus wzStatus) {
                syncPlayerState(wzStatus.getState(), false);

                if (videoDecoder != null && videoDecoder.getDecoderStatus().isRunning())
                    videoDecoder.stopDecoder();
                if (audioDecoder != null && audioDecoder.getDecoderStatus().isRunning())
                    audioDecoder.stopDecoder();

                setError(new WOWZError("Unable to initiate codec. Please try again."));
                playerView.stop();
                streamPlayer.stopPlaying();
            }
        });

    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }


    public void setError(String errorMessage) {
        wowzStatus.setError(new WOWZError(errorMessage));
    }

    public void setError(WOWZError errorMessage) {
        wowzStatus.setError(errorMessage);
    }

    public WOWZError getError() {
        return wowzStatus.getLastError();
    }

    /**
     * HLS forces both track flags on, so the two-track rules apply; passing false leaves the flags
     * as they were.
     */
    public void setIsHLS(boolean isHLS) {

        if (isHLS) {
            this.hasAudio = true;
            this.hasVideo = true;
        }

        this.isHLS = isHLS;
    }

    public void setCallback(WOWZPlayerStatusCallback callback) {
        this.callback = callback;
    }

    public void syncPlayerState(WOWZPlayerStatus.PlayerState state, boolean currentStateIsForAudio) {
        syncPlayerState(getWOWZStateFromPlayerState(state), currentStateIsForAudio);
    }

    /**
     * Audio is synced first, and the video call sees what it stored. E.g. BUFFERING to PLAYING:
     * the audio call forwards and stores PLAYING, then the video call returns early because
     * isPlaying() is true.
     */
    public void syncPlayerState(WOWZPlayerStatus.PlayerState state) {
        int wowzState = getWOWZStateFromPlayerState(state);
        syncPlayerState(wowzState, true);
        syncPlayerState(wowzState, false);
    }

    public void syncPlayerState(int state) {
        syncPlayerState(state, true);
        syncPlayerState(state, false);
    }

    public void syncPlayerState(int state, boolean currentStateIsForAudio) {

        try {
            // The per-track states are read under the same lock that guards their update below.
            synchronized (statusLock) {
                PlayerState newState = getPlayerStateFromInternalWOWZState(state);
                PlayerState lastVideoState = currentVideoState;
                PlayerState lastAudioState = currentAudioState;

                // Without both tracks, a single-track rule applies: forward a state unless the
                // player is already in it.
                boolean hasVideoAndAudio = hasAudio && hasVideo;

                switch (newState) {
                    // CONNECTING is reported only from IDLE, but it is stored either way by the
                    // common step below.
                    case CONNECTING:
                        if (isIdle()) {
                            doCallback(newState);
                        }
                        break;
                    case BUFFERING:
                        // Buffering during a stop is dropped entirely, not stored.
                        if (isStopping()) {
                            return;
                        }
                        // Whether or not a callback fires here, the break still stores BUFFERING
                        // for the reporting track.
                        if (hasVideoAndAudio) {
                            //if the current state is based on audio and the last video state was idle then the buffering state needs to be sent along
                            if (currentStateIsForAudio && lastVideoState == PlayerState.IDLE) {
                                doCallback(newState);
                            } else if (!currentStateIsForAudio && (lastVideoState == PlayerState.CONNECTING || lastVideoState == PlayerState.PLAYING)) {
                                //if the current state is based on video and the last video state was connecting or playing then the buffering state needs to be sent along
                                doCallback(newState);
                            } else if (lastAudioState == PlayerState.PLAYING && !currentStateIsForAudio) {
                                doCallback(newState);
                            }
                        } else {
                            if (!isBuffering()) {
                                doCallback(newState);
                            }
                        }

                        break;
                    case PLAYING:
                        // Otherwise audio forwards PLAYING unless video already played, and video
                        // forwards it only if neither track has played; the state is stored in
                        // every case that gets past this check.
                        if (isStopping() || isPlaying()) {
                            return;
                        }
                        if (currentStateIsForAudio && lastVideoState != PlayerState.PLAYING) {
                            doCallback(newState);
                        } else if (!currentStateIsForAudio && lastVideoState != PlayerState.PLAYING && lastAudioState != PlayerState.PLAYING) {
                            doCallback(newState);
                        }
                        break;

                    case STOPPING:
                        // Forwarded at most once per stop, and dropped once idle.
                        if (isStopping() || isIdle()) {
                            return;
                        }
                        doCallback(newState);
                        break;

                    case IDLE:

                        //if the player is neither stopping nor idle, report stopping first
                        if (!isStopping() && !isIdle()) {
                            newState = PlayerState.STOPPING;
                            doCallback(newState);
                            setState(newState);
                            return;
                        }

                        // With both tracks, only a video report completes IDLE; an audio IDLE
                        // returns without storing anything.
                        if (hasVideoAndAudio) {
                            if (!currentStateIsForAudio && !isIdle()) {
                                //IDLE state caters to both stopped and error
                                if (state == 22) {
                                    doCallback(newState, getError());
                                } else {
                                    doCallback(newState);
                                }
                            } else {
                                return;
                            }
                        } else {
                            if (!isIdle()) {
                                if (state == 22) {
                                    doCallback(newState, getError());
                                } else {
                                    doCallback(newState);
                                }
                            } else {
                                return;
                            }
                        }
                        // Both tracks start again from IDLE, so the next playback is told its states.
                        setState(newState);
                        currentAudioState = newState;
                        currentVideoState = newState;
                        return;
                }

                // Reached by CONNECTING, by BUFFERING and by PLAYING not dropped above, even when
                // no callback fired, so later is* checks see it.
                setState(newState);

                // Only the reporting track's last state changes.
                if (currentStateIsForAudio) {
                    currentAudioState = newState;
                } else {
                    currentVideoState = newState;
                }
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so a bad report never propagates to the caller.
            WOWZLog.error("WOWZPlayerStatusCallback :: [error in sync] " + ex.getMessage());
        }
    }

    /**
     * The log shows the stored state as "from", which is still the old one, because callers store
     * the new state after this call. Callback exceptions are logged and swallowed, so the caller
     * still stores the state.
     */
    private void doCallback(WOWZPlayerStatus.PlayerState newState, WOWZError error) {
        try {
            WOWZLog.debug("PlayerStateMachine Change from " + getPlayerStateFromInternalWOWZState(this.wowzStatus.getState()).name() + " => " + newState.name());
            callback.onWZStatus(new WOWZPlayerStatus(newState, error));
        } catch (Exception ex) {
            WOWZLog.error("WOWZPlayerStatusCallback :: [error in doCallback] " + ex.getMessage());
        }
    }

    /**
     * Same as above, but with no error attached.
     */
    private void doCallback(WOWZPlayerStatus.PlayerState newState) {
        try {
            WOWZLog.debug("PlayerStateMachine Change from " + getPlayerStateFromInternalWOWZState(this.wowzStatus.getState()).name() + " => " + newState.name());
            callback.onWZStatus(new WOWZPlayerStatus(newState));
        } catch (Exception ex) {
            WOWZLog.error("WOWZPlayerStatusCallback :: [error in doCallback] " + ex.getMessage());
        }
    }

}
