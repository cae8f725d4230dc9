package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;

/**
 * The player's video decoder. A stand-in: the device's codec behind it is not rebuilt (see
 * MediaCodecDecoder); it reports the states a decoder goes through.
 */
public class MediaCodecVideoDecoder extends MediaCodecDecoder implements WOWZPlayerAPI.WZVideoStreamReceiver {

    @Override
    public void onVideoFrameReceived(int type, long timecode, byte[] data, int flags) {
        if (type == 4)
            configure(data);
        else
            decode(data);
    }

    @Override
    public void onEnhancedSeekStart() {
        report(25);
    }

    @Override
    public void onEnhancedSeekEnd() {
        report(21);
    }
}
