/*
 * play wires a new PlayerStateMachine to the caller's callback and to two decoders, and builds a
 * StreamPlayer over those decoders. It then reports CONNECTING and runs the blocking
 * StreamPlayer.play on a thread named "WOWZPlayerView", so play itself returns at once. When that
 * call ends in failure, its error goes to the state machine and stop runs on the same thread. stop
 * needs an earlier play, since it reads the fields play sets.
 */
package com.lanteza.gocoder.sdk.api.player;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus.PlayerState;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;
import com.lanteza.gocoder.sdk.support.player.MediaCodecAudioDecoder;
import com.lanteza.gocoder.sdk.support.player.MediaCodecVideoDecoder;
import com.lanteza.gocoder.sdk.support.player.PlayerStateMachine;
import com.lanteza.gocoder.sdk.support.wse.StreamPlayer;
import com.lanteza.gocoder.sdk.support.wse.WOWZClient2;

/**
 * The library's start for playback. A stand-in for the view: it draws nothing, as the renderer
 * behind it is not rebuilt; it plays the stream and tells the caller each player state.
 */
public class WOWZPlayerView {

    private PlayerStateMachine      mStateMachine;
    private MediaCodecVideoDecoder  mVideoDecoder;
    private MediaCodecAudioDecoder  mAudioDecoder;
    private StreamPlayer            mStreamPlayer;

    public void play(WOWZBroadcastConfig config, WOWZPlayerStatusCallback callback) {
        mStateMachine = new PlayerStateMachine();
        mStateMachine.setCallback(callback);
        mVideoDecoder = new MediaCodecVideoDecoder();
        mAudioDecoder = new MediaCodecAudioDecoder();
        mStreamPlayer = new StreamPlayer(config, mVideoDecoder, mAudioDecoder);
        mStateMachine.setVideoAndAudioDecoderStatusCallbacks(mAudioDecoder, mVideoDecoder, this, mStreamPlayer);
        mStateMachine.syncPlayerState(PlayerState.CONNECTING);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A RESULT_OK return means stopPlaying ended the loop, so only a failure leads to
                // stop here.
                if (mStreamPlayer.play() != WOWZClient2.RESULT_OK) {
                    mStateMachine.setError(mStreamPlayer.getLastError());
                    stop();
                }
            }
        }, "WOWZPlayerView").start();
    }

    public void stop() {
        // A decoder is stopped only while running (21, 24 or 25); one left at 22 by a frame before
        // any config is skipped.
        if (mVideoDecoder.getDecoderStatus().isRunning())
            mVideoDecoder.stopDecoder();
        if (mAudioDecoder.getDecoderStatus().isRunning())
            mAudioDecoder.stopDecoder();
        mStreamPlayer.stopPlaying();
        // 22 is IDLE with the error the state machine holds
        mStateMachine.syncPlayerState(mStateMachine.getError() != null ? 22 : 20);
    }
}
