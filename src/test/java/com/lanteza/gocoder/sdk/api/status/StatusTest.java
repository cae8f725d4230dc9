/*
 * Checks that both status types release a thread blocked in waitForState when the state changes.
 * It also checks that they keep, clear and replace their last error, and that an interrupted
 * waiter ends. awaitWaiting starts the thread and polls until it reports WAITING, so setState
 * never runs before the wait has begun. The 5-second timeouts fail any test whose waiter never
 * returns.
 */
package com.lanteza.gocoder.sdk.api.status;

import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.status.WOWZBroadcastStatus.BroadcastState;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus.PlayerState;

import org.junit.Test;

import static org.junit.Assert.*;

public class StatusTest {

    private static void awaitWaiting(Thread waiter) throws InterruptedException {
        waiter.start();
        // A wait with a timeout would show TIMED_WAITING instead, and this loop would spin until
        // the test's timeout.
        while (waiter.getState() != Thread.State.WAITING)
            Thread.sleep(5);
    }

    @Test(timeout = 5000)
    public void broadcastStatusReleasesWaiterAndKeepsItsError() throws Exception {
        final WOWZBroadcastStatus status = new WOWZBroadcastStatus(BroadcastState.READY);
        // A one-slot array lets the lambda, which can only capture effectively final variables,
        // hand back the state that waitForState returns.
        final BroadcastState[] seen = new BroadcastState[1];
        Thread waiter = new Thread(() -> seen[0] = status.waitForState(BroadcastState.BROADCASTING));
        awaitWaiting(waiter);
        status.setState(BroadcastState.BROADCASTING);
        waiter.join();
        assertEquals(BroadcastState.BROADCASTING, seen[0]);

        status.setError(new WOWZError("lost"));
        assertEquals("lost", status.clearLastError().getErrorDescription());
        assertNull(status.getLastError());

        status.setError(new WOWZError("old"));
        // set copies the other status's error too, so "new" replaces "old"; a status with no error
        // then clears it.
        status.set(new WOWZBroadcastStatus(BroadcastState.IDLE, new WOWZError("new")));
        assertEquals("new", status.getLastError().getErrorDescription());
        status.set(new WOWZBroadcastStatus());
        assertNull(status.getLastError());
        assertTrue(status.isIdle());

        status.set(BroadcastState.READY, null);
        assertNull(status.getLastError());
        Thread cancelled = new Thread(() -> status.waitForState(BroadcastState.BROADCASTING));
        awaitWaiting(cancelled);
        // join returning shows that an interrupt ends waitForState; otherwise the timeout fails
        // the test.
        cancelled.interrupt();
        cancelled.join();
    }

    @Test(timeout = 5000)
    public void playerStatusReleasesWaiterAndKeepsItsError() throws Exception {
        final WOWZPlayerStatus status = new WOWZPlayerStatus(PlayerState.CONNECTING);
        final PlayerState[] seen = new PlayerState[1];
        Thread waiter = new Thread(() -> seen[0] = status.waitForState(PlayerState.PLAYING));
        awaitWaiting(waiter);
        status.setState(PlayerState.BUFFERING);
        // The waiter for PLAYING is expected to come back with IDLE, not BUFFERING, so IDLE ends
        // the wait as well.
        status.setState(PlayerState.IDLE);
        waiter.join();
        assertEquals(PlayerState.IDLE, seen[0]);

        status.setError(new WOWZError("lost"));
        // clearLastError(PLAYING) also sets the state, which isPlaying confirms.
        assertEquals("lost", status.clearLastError(PlayerState.PLAYING).getErrorDescription());
        assertNull(status.getLastError());
        assertTrue(status.isPlaying());

        status.setError(new WOWZError("old"));
        status.set(new WOWZPlayerStatus(PlayerState.STOPPING, new WOWZError("new")));
        assertEquals("new", status.getLastError().getErrorDescription());
        assertTrue(status.isStopping());

        status.set(PlayerState.CONNECTING, null);
        assertNull(status.getLastError());
        Thread cancelled = new Thread(() -> status.waitForState(PlayerState.PLAYING));
        awaitWaiting(cancelled);
        cancelled.interrupt();
        cancelled.join();
    }
}
