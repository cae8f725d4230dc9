/*
 * Bridges Java to a native streaming library through static JNI methods, loading that library once
 * when the class is first initialized. Most native calls take a conf string as their first
 * argument, which names the session they act on. Events flow the other way through jniMessage and
 * jniBuffer, which forward them to the single static callback. Events that arrive while no
 * callback is set are logged and dropped, so the callback must be set before sessions start if
 * those events matter.
 */
package wowza;

import com.lanteza.gocoder.sdk.api.logging.WOWZLog;

public final class Lib {
  private static final String TAG = Lib.class.getSimpleName();
  static {
  // Catching Throwable also catches UnsatisfiedLinkError, so a missing library is only logged and
  // class initialization still succeeds. Any later native call then throws UnsatisfiedLinkError
  // instead.
  try {
    // 加载动态库
    System.loadLibrary("wowza-0.9.0");

  } catch (Throwable ex) {
      WOWZLog.error(TAG, "Load Library Exception:", ex);
  }
}

/**
 * Receives events pushed up from the native layer. The conf argument says which session each event
 * belongs to.
 */
public interface Callback {
  public void onMessage(final String conf, final int code, final int err, final String data);
  public void onBuffer(final String conf, final int type, final long pts, final byte[] data);

  public static final int SESSION_CONNECTED = 1;
  public static final int SESSION_DISCONNECTED = 2;
  public static final int SESSION_REDIRECT = 3;
  public static final int SESSION_START = 9;
  public static final int SESSION_PLAY = 10;
  public static final int SESSION_PLAY_STOP = 11;
  public static final int SESSION_PLAY_FAILED = 12;
  public static final int SESSION_PLAY_META_DATA = 15;
  public static final int SESSION_PUBLISHED = 20;
  public static final int SESSION_UNPUBLISHED = 21;
  public static final int SESSION_VIDEO_SEEK_START = 100;
  public static final int SESSION_VIDEO_SEEK_STOP = 101;
  public static final int SESSION_PING = 200;
  public static final int SESSION_SERVER_MODULE = 201;
  public static final int SESSION_DATA_EVENT = 202;

  /**
   * Error codes are negative, which keeps them apart from the positive status codes above.
   */
  public static final int SESSION_ERR_REJECTED = -100;
  public static final int SESSION_ERR_PUBLISH_DENIED = -101;
  public static final int SESSION_ERR_STREAM_FAILED = -102;
  public static final int SESSION_ERR_AUTH_USER = -103;
  public static final int SESSION_ERR_AUTH_PWD = -104;
  public static final int SESSION_ERR_AUTH_CHALLENGE = -105;
  public static final int SESSION_ERR_PUBLISH = -106;
  public static final int SESSION_ERR_PLAY = -107;
  public static final int SESSION_ERR_START_TIMEOUT = -201;
  public static final int SESSION_ERR_SEND_TIMEOUT = -202;

  public static final int BUFFER_DATA = 0;
  public static final int BUFFER_AUDIO = 1;
  public static final int BUFFER_VIDEO = 2;
  public static final int BUFFER_AUDIO_CONFIG = 3;
  public static final int BUFFER_VIDEO_CONFIG = 4;
}

/**
 * One receiver is shared by every session, so events from all sessions reach it together. A null
 * value makes both bridge methods discard incoming events.
 */
public static Callback callback = null;

/**
 * Unlike most methods here, setLogLevel, setConsolePort and registerDataEvent take no conf, so
 * they act on no single session.
 */
public static final native boolean create(final String conf, final boolean publishing, final String flashVersion, final String streamName);
public static final native void destroy(final String conf);
public static final native boolean connectWOWZ(final String conf, final String hostAddress, final int port, final String connectionUrl);
public static final native boolean connectSRT(final String conf, final String srtUrl, final int port, final String streamId, final int bitrate, final String hostName);
public static final native void disconnect(final String conf);
public static final native void setAuthCredentials(final String conf, final String rtmpUser, final String rtmpPwd);
public static final native void setAuthChallenge(final String conf, final String rtmpUser, final String rtmpChallenge, final String rtmpResponse);
public static final native void setVideoConfig(String conf, int width, int height, int videoFramePerSecond, int videoBitrate);
public static final native void setAudioConfig(String conf, int channelCount, int sampleRate, int audioBitrate);
public static final native boolean sessionStart(String conf);
public static final native void sendVideo(String conf, long pts, int netFrameBufLen, byte[] netFrameBuf);
public static final native void sendAudio(String conf, long pts, int netFrameBufLen, byte[] netFrameBuf);
public static final native void sendData(String conf, long pts, String json);
public static final native int sendPing(String conf);
public static final native String getStats(String conf);
public static final native void setLogLevel(int level);
public static final native boolean setConsolePort(int port);
public static final native int callServerModule(String conf, String moduleName, String params);
public static final native boolean registerDataEvent(String eventId, String readyChallenge);

/**
 * Returning early on a null callback means a missing receiver never raises a NullPointerException
 * back into the calling native code.
 */
public static final void jniMessage(String conf, int code, int err, String data) { // 原生层消息回调
    if (null == callback) {
      WOWZLog.verbose(TAG, "jniMessage when callback is null");
      return;
    }
    callback.onMessage(conf, code, err, data);
  }

  /**
   * Applies the same null guard as jniMessage. Buffer events that arrive before a callback is set
   * are lost rather than queued.
   */
  public static final void jniBuffer(String conf, int type, long pts, byte[] data) { // 原生层数据缓冲回调
    if (null == callback) {
      WOWZLog.verbose(TAG, "jniBuffer when callback is null");
      return;
    }
    callback.onBuffer(conf, type, pts, data);

  }
}
