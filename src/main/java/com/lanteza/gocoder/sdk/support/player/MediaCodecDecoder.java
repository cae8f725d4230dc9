package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;

/**
 * What the video and the audio decoder share: the decoder's status and its reports to the
 * player. A stand-in: decoding itself needs the device's codec, which the JVM has not, so the
 * config buffer is kept as the codec's setup and the frames and samples are not decoded.
 */
public abstract class MediaCodecDecoder {

    private final WOWZStatus    mDecoderStatus = new WOWZStatus(0);
    private WOWZStatusCallback  mStatusCallback = null;
    private byte[]              mCodecConfig = null;

    public void setPlayerStatusCallback(WOWZStatusCallback callback) {
        mStatusCallback = callback;
    }

    public WOWZStatus getDecoderStatus() {
        return mDecoderStatus;
    }

    protected void report(int state) {
        mDecoderStatus.setState(state);
        if (mStatusCallback != null)
            mStatusCallback.onWZStatus(mDecoderStatus);
    }

    /**
     * A config buffer sets the codec up; the decoder then buffers.
     */
    protected void configure(byte[] config) {
        // a stopped codec takes no more input
        if (mDecoderStatus.getState() == 20)
            return;
        mCodecConfig = config;
        report(24);
    }

    /**
     * The first frame or sample after a config starts playing; one before any config cannot
     * initiate the codec.
     */
    protected void decode(byte[] data) {
        int state = mDecoderStatus.getState();
        if (mCodecConfig == null) {
            if (state != 0)
                return;
            mDecoderStatus.setError(new WOWZError("Unable to initiate codec: no config before the first frame"));
            mDecoderStatus.setState(22);
            if (mStatusCallback != null)
                mStatusCallback.onWZError(mDecoderStatus);
        } else if (state == 24) {
            report(21);
        }
    }

    /**
     * Reports stopping; the final IDLE is the player's to report.
     */
    public void stopDecoder() {
        report(23);
        mDecoderStatus.setState(20);
    }
}
