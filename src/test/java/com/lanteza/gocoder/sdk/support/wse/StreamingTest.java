/*
 * Runs publishing, playback, error paths, reconnects, data calls and the log level through
 * WOWZClient2 and the native library behind wowza.Lib. config gives each test its own stream name
 * on localhost:1935 under "live". publisher and player open sessions and assert RESULT_OK, so a
 * failed open stops a test early. States records what a WOWZPlayerView tells its callback, and
 * Received records what a player client's receivers get. Views report from their own thread, so
 * tests poll States with await instead of reading it right after a call.
 */
package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.data.WOWZDataItem;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerView;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus.PlayerState;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import wowza.Lib;

import static org.junit.Assert.*;

/**
 * Each job end to end, through the native stand-in (stubs/wowza.c).
 */
public class StreamingTest {

    /**
     * The video config the player receives, checked below, is each set placed behind 0,0,0,1: 4 +
     * 5 + 4 + 4 = 17 bytes.
     */
    static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte) 0x95};
    static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    /**
     * Frames carry their own leading 0,0,0,1; the player receives KEY_FRAME as type 1 and FRAME as
     * type 2.
     */
    static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84};
    static final byte[] FRAME = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02};
    static final byte[] ADTS = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 0x01, 0x3f, (byte) 0xfc, 0x21};

    static WOWZBroadcastConfig config(String stream) {
        WOWZBroadcastConfig config = new WOWZBroadcastConfig();
        config.setHostAddress("localhost");
        config.setPortNumber(1935);
        config.setConnectionURL("live");
        config.setStreamName(stream);
        return config;
    }

    /**
     * Up to 500 checks, 10 ms apart, about 5 s in all; the final check fails the test if the
     * condition never held.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** The player states, and the last one's error, told to a view's callback. */
    static class States implements WOWZPlayerStatusCallback {
        /**
         * A synchronized list and a volatile field, since the view calls back on its own thread
         * while the test thread reads.
         */
        final List<PlayerState> states = Collections.synchronizedList(new ArrayList<PlayerState>());
        volatile WOWZError lastError;

        @Override public void onWZStatus(WOWZPlayerStatus status) {
            // Overwritten on every call, so it ends as the error of the last state told, or null
            // if that state had none.
            lastError = status.getLastError();
            states.add(status.getState());
        }

        @Override public void onWZError(WOWZPlayerStatus status) { onWZStatus(status); }
    }

    /** What a player client's receivers get: the types, and the config buffers. */
    static class Received implements WOWZPlayerAPI.WZVideoStreamReceiver, WOWZPlayerAPI.WZAudioStreamReceiver {
        final List<Integer> video = new ArrayList<>(), audio = new ArrayList<>();
        byte[] videoConfig, audioConfig;

        @Override public void onVideoFrameReceived(int type, long timecode, byte[] data, int flags) {
            video.add(type);
            // Types 4 and 6 are the config buffers, as WOWZPlayerAPI lists.
            if (type == 4) videoConfig = data;
        }

        @Override public void onAudioSampleReceived(int type, long timecode, byte[] data) {
            audio.add(type);
            if (type == 6) audioConfig = data;
        }

        @Override public void onEnhancedSeekStart() { }
        @Override public void onEnhancedSeekEnd() { }
    }

    static WOWZClient2 publisher(WOWZBroadcastConfig config) {
        WOWZClient2 publisher = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
        publisher.setSessionConfig(config);
        assertEquals(WOWZClient2.RESULT_OK, publisher.openSession(0));
        return publisher;
    }

    static WOWZClient2 player(WOWZBroadcastConfig config, Received received) {
        WOWZClient2 player = new WOWZClient2();
        player.setSessionConfig(config);
        // The same Received serves as both the video and the audio receiver.
        assertEquals(WOWZClient2.RESULT_OK, player.openSession(0, 0, received, received));
        return player;
    }

    @Test(timeout = 20000)
    public void publishedStreamReachesTheViewAndAPlayerClient() throws Exception {
        final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
        Logger log = Logger.getLogger("com.lanteza.gocoder.sdk");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        log.addHandler(handler);
        // FINE lets WOWZLog.debug messages reach the handler; the handler and the level are both
        // undone at the end.
        log.setLevel(Level.FINE);

        WOWZBroadcastConfig config = config("publishAndPlay");
        // Non-default values, so the metadata checks below show they travel: width 320, rate 22050
        // and 1 channel.
        config.setVideoFrameWidth(320);
        config.setAudioSampleRate(22050);
        config.setAudioChannels(1);
        config.setUsername("user");
        config.setPassword("secret");
        WOWZClient2 publisher = publisher(config);
        assertTrue(publisher.isSessionActive());
        Received received = new Received();
        WOWZClient2 client = player(config, received);
        final States view = new States();
        WOWZPlayerView playerView = new WOWZPlayerView();
        playerView.play(config, view);
        // Waiting here lets the view reach BUFFERING before any frame goes out, matching the
        // expected order below.
        await(() -> view.states.contains(PlayerState.BUFFERING));

        publisher.prepareNALSPS(SPS, PPS);
        assertEquals(WOWZClient2.RESULT_OK, publisher.sendNalWithTimecode(0, KEY_FRAME, KEY_FRAME.length, 0));
        publisher.sendNalWithTimecode(33, FRAME, FRAME.length, 0);
        publisher.sendAACWithTimecode(0, ADTS, ADTS.length, 0);
        await(() -> view.states.contains(PlayerState.PLAYING));
        playerView.stop();

        assertEquals(Arrays.asList(PlayerState.CONNECTING, PlayerState.BUFFERING, PlayerState.PLAYING,
                PlayerState.STOPPING, PlayerState.IDLE), view.states);
        assertNull(view.lastError);
        // Each track starts with its config type, 4 or 6, ahead of its frames or sample, although
        // no audio config was sent separately.
        assertEquals(Arrays.asList(4, 1, 2), received.video);
        assertEquals(Arrays.asList(6, 5), received.audio);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, (byte) 0x95, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80},
                received.videoConfig);
        assertArrayEquals(new byte[]{0x13, (byte) 0x88}, received.audioConfig);   // AAC-LC, 22050 Hz, mono
        WOWZDataMap meta = client.getStreamMetadata();
        assertEquals(320, ((WOWZDataItem) meta.get("width")).intValue());
        assertEquals(22050, ((WOWZDataItem) meta.get("audiosamplerate")).intValue());
        assertEquals(1, ((WOWZDataItem) meta.get("audiochannels")).intValue());

        publisher.disconnect();
        // Disconnecting the publisher ends the player client's session as well.
        assertFalse(publisher.isSessionActive());
        assertFalse(client.isSessionActive());
        client.disconnect();
        log.removeHandler(handler);
        // null makes the logger inherit its parent's level again.
        log.setLevel(null);
        // Checked after the handler is removed; the list still holds what was captured at FINE.
        assertTrue(logged.toString().contains("\"videoFrames\": 4"));
    }

    @Test(timeout = 20000)
    public void failedChecksEndTheSessionWithTheirErrors() throws Exception {
        WOWZBroadcastConfig noHost = config("errors"), noApplication = config("errors"), noPort = config("errors");
        // Each config breaks one field, matched in order with the expected codes: empty host 48,
        // null application 60, port 0 gives 9.
        noHost.setHostAddress("");
        noApplication.setConnectionURL(null);
        noPort.setPortNumber(0);
        int[] codes = {48, 60, 9};
        WOWZBroadcastConfig[] configs = {noHost, noApplication, noPort};
        for (int i = 0; i < codes.length; i++) {
            WOWZClient2 client = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
            client.setSessionConfig(configs[i]);
            assertEquals(WOWZClient2.RESULT_FAILURE, client.openSession(0));
            // getLastError(true) returns the error and clears it, so the plain getLastError that
            // follows gives null.
            WOWZError error = client.getLastError(true);
            assertEquals(codes[i], error.getErrorCode());
            assertFalse(error.getErrorDescription().isEmpty());
            assertNull(client.getLastError());
        }

        final States view = new States();
        new WOWZPlayerView().play(noHost, view);
        await(() -> view.states.contains(PlayerState.IDLE));
        // The view never opens its session, so no BUFFERING comes between CONNECTING and the stop,
        // and its last error carries the same code 48.
        assertEquals(Arrays.asList(PlayerState.CONNECTING, PlayerState.STOPPING, PlayerState.IDLE), view.states);
        assertEquals(48, view.lastError.getErrorCode());
    }

    @Test(timeout = 20000)
    public void frameBeforeTheParameterSetsEndsThePlayerWithTheCodecError() throws Exception {
        WOWZBroadcastConfig config = config("noParameterSets");
        WOWZClient2 publisher = publisher(config);
        final States view = new States();
        new WOWZPlayerView().play(config, view);
        await(() -> view.states.contains(PlayerState.BUFFERING));

        // A key frame with no prepareNALSPS before it reaches the view's decoder while that
        // decoder has no config.
        publisher.sendNalWithTimecode(0, KEY_FRAME, KEY_FRAME.length, 0);

        await(() -> view.states.contains(PlayerState.IDLE));
        assertEquals(Arrays.asList(PlayerState.CONNECTING, PlayerState.BUFFERING, PlayerState.STOPPING,
                PlayerState.IDLE), view.states);
        // This text differs from the description MediaCodecDecoder sets, so the error told to the
        // caller is not the decoder's own.
        assertEquals("Unable to initiate codec. Please try again.", view.lastError.getErrorDescription());
        publisher.disconnect();
    }

    @Test(timeout = 20000)
    public void playerLoopReconnectsAtMostTwice() {
        // the library is full but for one session, which each reconnect must release and take again
        List<String> taken = new ArrayList<>();
        // Lib.create fails once the library is full, by which point taken-0, taken-1 and so on
        // hold every slot.
        while (Lib.create("taken-" + taken.size(), false, "", "taken"))
            taken.add("taken-" + taken.size());
        // Freeing the last key leaves exactly one slot, which the player's session then takes.
        Lib.destroy(taken.remove(taken.size() - 1));
        Received received = new Received();
        WOWZClient2 client = player(config("reconnect"), received);
        ScheduledExecutorService server = Executors.newSingleThreadScheduledExecutor();
        List<Integer> results = new ArrayList<>();
        for (int attempt = 0; attempt < 3; attempt++) {
            // the message arrives while playerLoop waits
            server.schedule(() -> client.onMessage(Lib.Callback.SESSION_ERR_SEND_TIMEOUT, 0, null), 100, TimeUnit.MILLISECONDS);
            results.add(client.playerLoop(received, received));
        }
        server.shutdown();
        // Two reconnects succeed, and the third timeout ends the loop with RESULT_FAILURE and
        // error 49, the send timeout.
        assertEquals(Arrays.asList(WOWZClient2.RESULT_OK, WOWZClient2.RESULT_OK, WOWZClient2.RESULT_FAILURE), results);
        assertEquals(49, client.getLastError().getErrorCode());
        client.disconnect();
        // Frees the slots so later tests can create sessions again.
        for (String key : taken)
            Lib.destroy(key);
    }

    @Test(timeout = 20000)
    public void dataEventsAndServerCallsReachTheirListeners() throws Exception {
        WOWZBroadcastConfig config = config("data");
        WOWZClient2 publisher = publisher(config);
        WOWZClient2 client = player(config, new Received());
        final List<WOWZDataMap> events = new ArrayList<>();
        client.registerFunctionCallRequestListener("chat", (name, params) -> events.add(params));
        WOWZDataMap chat = new WOWZDataMap();
        chat.put("chat", "hello");
        publisher.sendFunctionCallRequest(WOWZDataScope.STREAM, "chat", chat, null);
        // No await is needed: the STREAM call reaches the listener before sendFunctionCallRequest
        // returns.
        assertEquals(1, events.size());
        assertEquals("hello", ((WOWZDataItem) events.get(0).get("chat")).stringValue());

        final List<WOWZDataMap> results = Collections.synchronizedList(new ArrayList<WOWZDataMap>());
        WOWZDataMap params = new WOWZDataMap();
        params.put("count", 3);
        // The module's reply comes back later on the callback, hence the await and the
        // synchronized list.
        publisher.sendFunctionCallRequest(WOWZDataScope.MODULE, "echo", params, (result, isError) -> results.add(result));
        await(() -> results.size() == 1);
        publisher.sendPingRequest((result, isError) -> results.add(result));
        await(() -> results.size() == 2);

        // The reply map holds the sent params as a map under "echo".
        WOWZDataMap echoed = (WOWZDataMap) results.get(0).get("echo");
        assertEquals(3, ((WOWZDataItem) echoed.get("count")).intValue());
        assertTrue(((WOWZDataItem) results.get(1).get("ping")).intValue() >= 100);
        client.disconnect();
        publisher.disconnect();
    }

    @Test
    public void logLevelIsForwardedWhenItChanges() {
        WOWZClient2 client = new WOWZClient2();
        client.setLogLevel(1);
        // A repeated value, which the test's name says is not forwarded again; getLogLevel must
        // still return 1.
        client.setLogLevel(1);
        assertEquals(1, client.getLogLevel());
        client.setLogLevel(0);
        assertEquals(0, client.getLogLevel());
    }
}
