/*
 * Holds the settings a session opens with. StreamingTest shows that an empty host, a null
 * application or port 0 each make openSession fail, with errors 48, 60 and 9. Video starts at
 * 640x480 at 30, and audio at 44100 with 2 channels. set copies another config field by field, so
 * a later change to either config does not reach the other.
 */
package com.lanteza.gocoder.sdk.api.broadcast;

/**
 * Where a stream is published or played from, who signs in, and the video and audio it carries.
 * Host, application, stream name and port are left to the caller.
 */
public class WOWZBroadcastConfig {

    /**
     * Left null for the caller to set; the empty string fails with error 48.
     */
    private String  mHostAddress = null;
    private int     mPortNumber = 0;
    private String  mConnectionURL = null;
    private String  mStreamName = null;
    private String  mUsername = null;
    private String  mPassword = null;
    /**
     * Width, audio rate and channels reach the played stream's metadata as "width",
     * "audiosamplerate" and "audiochannels", as StreamingTest checks.
     */
    private int     mVideoFrameWidth = 640;
    private int     mVideoFrameHeight = 480;
    private int     mVideoFramerate = 30;
    private int     mAudioSampleRate = 44100;
    private int     mAudioChannels = 2;

    public WOWZBroadcastConfig() {
    }

    /**
     * Copies every field of the given config.
     */
    public void set(WOWZBroadcastConfig config) {
        // A null argument throws NullPointerException at this first read, before any field has
        // changed.
        mHostAddress = config.mHostAddress;
        mPortNumber = config.mPortNumber;
        mConnectionURL = config.mConnectionURL;
        mStreamName = config.mStreamName;
        mUsername = config.mUsername;
        mPassword = config.mPassword;
        mVideoFrameWidth = config.mVideoFrameWidth;
        mVideoFrameHeight = config.mVideoFrameHeight;
        mVideoFramerate = config.mVideoFramerate;
        mAudioSampleRate = config.mAudioSampleRate;
        mAudioChannels = config.mAudioChannels;
    }

    public String getHostAddress() { return mHostAddress; }
    public void setHostAddress(String hostAddress) { mHostAddress = hostAddress; }

    public int getPortNumber() { return mPortNumber; }
    public void setPortNumber(int portNumber) { mPortNumber = portNumber; }

    /** The application on the server. */
    public String getConnectionURL() { return mConnectionURL; }
    public void setConnectionURL(String connectionURL) { mConnectionURL = connectionURL; }

    public String getStreamName() { return mStreamName; }
    public void setStreamName(String streamName) { mStreamName = streamName; }

    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = username; }

    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }

    public int getVideoFrameWidth() { return mVideoFrameWidth; }
    public void setVideoFrameWidth(int width) { mVideoFrameWidth = width; }

    public int getVideoFrameHeight() { return mVideoFrameHeight; }
    public void setVideoFrameHeight(int height) { mVideoFrameHeight = height; }

    public int getVideoFramerate() { return mVideoFramerate; }
    public void setVideoFramerate(int framerate) { mVideoFramerate = framerate; }

    public int getAudioSampleRate() { return mAudioSampleRate; }
    public void setAudioSampleRate(int sampleRate) { mAudioSampleRate = sampleRate; }

    public int getAudioChannels() { return mAudioChannels; }
    public void setAudioChannels(int channels) { mAudioChannels = channels; }
}
