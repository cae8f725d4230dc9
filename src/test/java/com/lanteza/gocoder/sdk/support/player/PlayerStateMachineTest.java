/*
 * Feeds PlayerStateMachine the internal codes that decoders report, and checks the PlayerStates
 * told to its callback. The boolean passed to syncPlayerState marks the reporting track: true for
 * audio, false for video, as the second test's comments show. With both tracks set, audio reports
 * on their own neither announce BUFFERING nor end in IDLE; the video's reports do.
 */
package com.lanteza.gocoder.sdk.support.player;

import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus.PlayerState;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class PlayerStateMachineTest {

    private final List<WOWZPlayerStatus> told = new ArrayList<>();
    private final PlayerStateMachine machine = new PlayerStateMachine();

    public PlayerStateMachineTest() {
        machine.setCallback(new WOWZPlayerStatusCallback() {
            @Override public void onWZStatus(WOWZPlayerStatus status) { told.add(status); }
            @Override public void onWZError(WOWZPlayerStatus status) { told.add(status); }
        });
    }

    /**
     * The told statuses' states, in the order they were told.
     */
    private List<PlayerState> states() {
        List<PlayerState> states = new ArrayList<>();
        for (WOWZPlayerStatus status : told)
            states.add(status.getState());
        return states;
    }

    @Test
    public void oneTrackGoesThroughEveryState() {
        machine.syncPlayerState(PlayerState.CONNECTING);
        machine.syncPlayerState(24, false);
        machine.syncPlayerState(1, true);           // only announced from IDLE, but stored
        assertTrue(machine.isConnecting());
        machine.syncPlayerState(21, false);
        machine.syncPlayerState(20, false);         // IDLE from PLAYING reports STOPPING first
        assertTrue(machine.isStopping());
        machine.syncPlayerState(21, true);          // a late PLAYING is dropped
        assertTrue(machine.isStopping());
        machine.setError("codec");
        // The earlier setError makes "codec" the error on this IDLE report.
        machine.syncPlayerState(22, true);
        machine.syncPlayerState(21, true);          // the next playback is told PLAYING again

        assertEquals(Arrays.asList(PlayerState.CONNECTING, PlayerState.BUFFERING, PlayerState.PLAYING,
                PlayerState.STOPPING, PlayerState.IDLE, PlayerState.PLAYING), states());
        // told.get(3) has no error while told.get(4) has "codec", so each report must hand over
        // its own status object rather than one that is shared and changed later.
        assertEquals("codec", told.get(4).getLastError().getErrorDescription());
        assertNull(told.get(3).getLastError());
    }

    @Test
    public void bothTracksLeaveIdleToTheVideo() {
        machine.setHasAudio(true);
        machine.setHasVideo(true);
        machine.syncPlayerState(PlayerState.CONNECTING);
        machine.syncPlayerState(24, true);          // audio buffering while the video connects
        // Only CONNECTING so far: audio buffering on its own announces nothing while video is
        // present.
        assertEquals(1, told.size());
        machine.syncPlayerState(24, false);
        machine.syncPlayerState(21, true);
        // The audio and video PLAYING reports together give a single PLAYING in the list below.
        machine.syncPlayerState(21, false);
        machine.syncPlayerState(23, true);
        machine.syncPlayerState(20, true);          // audio IDLE stores nothing
        assertTrue(machine.isStopping());
        machine.syncPlayerState(20, false);

        assertEquals(Arrays.asList(PlayerState.CONNECTING, PlayerState.BUFFERING, PlayerState.PLAYING,
                PlayerState.STOPPING, PlayerState.IDLE), states());
        assertTrue(machine.isIdle());
    }
}
