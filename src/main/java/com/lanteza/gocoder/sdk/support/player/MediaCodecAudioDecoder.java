package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;

/**
 * The player's audio decoder. A stand-in: the device's codec behind it is not rebuilt (see
 * MediaCodecDecoder); it reports the states a decoder goes through.
 */
public class MediaCodecAudioDecoder extends MediaCodecDecoder implements WOWZPlayerAPI.WZAudioStreamReceiver {

    @Override
    public void onAudioSampleReceived(int type, long timecode, byte[] data) {
        if (type == 6)
            configure(data);
        else
            decode(data);
    }
}
