/*
 * Opens a publisher, a player client with a "chat" listener and a WOWZPlayerView, all on one
 * stream at localhost:1935 and all sharing one config. The publisher then sends parameter sets,
 * five video frames, five audio samples, a stream-scoped "chat" call and a module "echo" call, and
 * everything is shut down. Both viewers are opened before anything is published. The two sleeps
 * give the view's background thread and the server's reply time to arrive.
 */
package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerView;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatus;
import com.lanteza.gocoder.sdk.api.status.WOWZPlayerStatusCallback;
import com.lanteza.gocoder.sdk.support.player.MediaCodecAudioDecoder;
import com.lanteza.gocoder.sdk.support.player.MediaCodecVideoDecoder;

/**
 * Publishes a few made-up frames and samples, plays them, sends a data event and calls a server
 * module, through the native stand-in: mvn -B -q test-compile exec:exec@example
 */
public class Example {

    public static void main(String[] args) throws Exception {
        WOWZBroadcastConfig config = new WOWZBroadcastConfig();
        config.setHostAddress("localhost");
        config.setPortNumber(1935);
        config.setConnectionURL("live");
        config.setStreamName("example");

        WOWZClient2 publisher = new WOWZClient2(WOWZClient2.SESSION_TYPE_PUBLISHER);
        publisher.setSessionConfig(config);
        publisher.openSession(0);

        WOWZClient2 viewer = new WOWZClient2();
        viewer.setSessionConfig(config);
        viewer.registerFunctionCallRequestListener("chat", (name, params) -> System.out.println("data event " + name + ": " + params));
        viewer.openSession(0, 0, new MediaCodecVideoDecoder(), new MediaCodecAudioDecoder());

        WOWZPlayerView player = new WOWZPlayerView();
        player.play(config, new WOWZPlayerStatusCallback() {
            @Override public void onWZStatus(WOWZPlayerStatus status) {
                System.out.println("player " + status.getState() + (status.getLastError() == null ? "" : ": " + status.getLastError().getErrorDescription()));
            }
            @Override public void onWZError(WOWZPlayerStatus status) { onWZStatus(status); }
        });
        // play returns at once and connects on its own thread, so this pause lets the view open
        // its session before frames go out.
        Thread.sleep(500);

        // Parameter sets go before the first frame: in StreamingTest, a frame sent with none ends
        // the player with a codec error and IDLE.
        publisher.prepareNALSPS(new byte[]{0x67, 0x42, 0x00, 0x1e}, new byte[]{0x68, (byte) 0xce, 0x3c, (byte) 0x80});
        for (int i = 0; i < 5; i++) {
            // Timecodes step by 33 (0, 33, ... 132), and 6 is the array's length; the first
            // frame's fifth byte differs from the rest, and the last byte is i.
            publisher.sendNalWithTimecode(i * 33, new byte[]{0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), (byte) i}, 6, 0);
            publisher.sendAACWithTimecode(i * 23, new byte[]{(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 0x01, 0x1f, (byte) 0xfc}, 7, 0);
        }

        WOWZDataMap chat = new WOWZDataMap();
        chat.put("chat", "hello from the publisher");
        // STREAM scope reaches the stream's other clients, here the viewer's "chat" listener, so
        // no result callback is given.
        publisher.sendFunctionCallRequest(WOWZDataScope.STREAM, "chat", chat, null);

        WOWZDataMap params = new WOWZDataMap();
        params.put("count", 3);
        // The module's reply arrives later on the callback, which the following sleep waits for.
        publisher.sendFunctionCallRequest(WOWZDataScope.MODULE, "echo", params, (result, isError) -> System.out.println("server module result: " + result));
        Thread.sleep(500);

        player.stop();
        viewer.disconnect();
        publisher.disconnect();
    }
}
