package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one player session, handing its frames and samples to the two receivers.
 */
public class StreamPlayer {

    private final WOWZClient2 client = new WOWZClient2();
    private final WOWZPlayerAPI.WZVideoStreamReceiver videoReceiver;
    private final WOWZPlayerAPI.WZAudioStreamReceiver audioReceiver;
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    public StreamPlayer(WOWZBroadcastConfig config, WOWZPlayerAPI.WZVideoStreamReceiver videoReceiver, WOWZPlayerAPI.WZAudioStreamReceiver audioReceiver) {
        client.setSessionConfig(config);
        this.videoReceiver = videoReceiver;
        this.audioReceiver = audioReceiver;
    }

    /**
     * Plays until the session fails or stopPlaying is called; returns the session's last result.
     */
    public int play() {
        int result = client.openSession(0, 0, videoReceiver, audioReceiver);
        while (WOWZClient2.RESULT_OK == result && !stopped.get())
            result = client.playerLoop(videoReceiver, audioReceiver);
        return result;
    }

    public WOWZError getLastError() {
        return client.getLastError();
    }

    /**
     * Disconnects once, whoever calls it first; it may be called from inside a frame callback.
     */
    public void stopPlaying() {
        if (stopped.compareAndSet(false, true))
            client.disconnect();
    }
}
