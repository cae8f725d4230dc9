/*
 * Drives the video and audio decoders directly, with a callback that records each reported state
 * and each status passed to onWZError.
 */
package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.support.status.WOWZStatus;
import com.lanteza.gocoder.sdk.support.status.WOWZStatusCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class MediaCodecDecoderTest {

    private final List<Integer> reports = new ArrayList<>();
    /**
     * Holds the decoder's own status object, not a copy, so it reflects any later change.
     */
    private final List<WOWZStatus> errors = new ArrayList<>();
    private final WOWZStatusCallback callback = new WOWZStatusCallback() {
        @Override public void onWZStatus(WOWZStatus status) { reports.add(status.getState()); }
        @Override public void onWZError(WOWZStatus status) { errors.add(status); }
    };

    @Test
    public void videoDecoderReportsConfigFramesSeekAndStop() {
        MediaCodecVideoDecoder video = new MediaCodecVideoDecoder();
        video.setPlayerStatusCallback(callback);
        video.onVideoFrameReceived(4, 0, new byte[]{0, 0, 0, 1, 0x67}, 0);
        video.onVideoFrameReceived(1, 33, new byte[]{0, 0, 0, 1, 0x65}, 0);
        video.onVideoFrameReceived(2, 66, new byte[]{0, 0, 0, 1, 0x41}, 0);
        video.onEnhancedSeekStart();
        video.onEnhancedSeekEnd();
        video.stopDecoder();

        // Traced: config 4 gives 24, and the key frame, seen at 24, gives 21. The second frame, at
        // 21, reports nothing. Seeking gives 25 and then 21. Finally, stopDecoder reports 23 and
        // sets 20 without a report.
        assertEquals(Arrays.asList(24, 21, 25, 21, 23), reports);
        assertEquals(20, video.getDecoderStatus().getState());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void audioSampleBeforeConfigCannotInitiateTheCodec() {
        MediaCodecAudioDecoder audio = new MediaCodecAudioDecoder();
        audio.setPlayerStatusCallback(callback);
        audio.onAudioSampleReceived(5, 0, new byte[]{(byte) 0xff, (byte) 0xf1});

        // A sample before any config goes only to onWZError, with state 22, which isRunning does
        // not count.
        assertTrue(reports.isEmpty());
        assertEquals(1, errors.size());
        assertEquals(22, errors.get(0).getState());
        assertNotNull(errors.get(0).getLastError());
        assertFalse(audio.getDecoderStatus().isRunning());
    }
}
