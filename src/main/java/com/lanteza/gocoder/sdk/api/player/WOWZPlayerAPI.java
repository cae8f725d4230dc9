package com.lanteza.gocoder.sdk.api.player;

/**
 * The receivers of a played stream. Video types: 4 config, 1 key frame, 2 other frame; audio
 * types: 6 config, 5 sample.
 */
public interface WOWZPlayerAPI {

    interface WZVideoStreamReceiver {
        void onVideoFrameReceived(int type, long timecode, byte[] data, int flags);

        void onEnhancedSeekStart();

        void onEnhancedSeekEnd();
    }

    interface WZAudioStreamReceiver {
        void onAudioSampleReceived(int type, long timecode, byte[] data);
    }
}
