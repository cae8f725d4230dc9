/*
 * Bridges a native streaming library to the SDK, one publish or play session per instance. A
 * shared static registry installs the library's single callback and routes each message or media
 * buffer by session key to the owning instance. The instance's onMessage updates connection,
 * stream and error state, and its onBuffer hands video, audio and data to player receivers or
 * registered listeners. Callers open a session with openSession, then either push encoded frames
 * through the send methods or poll playerLoop, which sleeps, reports state and reopens after
 * reconnect-type errors; disconnect tears the native session down. Data maps are converted to and
 * from JSON for server calls, and result callbacks are kept by request id until the matching reply
 * arrives.
 */
package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.WowzaGoCoder;
import com.lanteza.gocoder.sdk.api.broadcast.WOWZBroadcastConfig;
import com.lanteza.gocoder.sdk.api.data.WOWZData;
import com.lanteza.gocoder.sdk.api.data.WOWZDataEvent;
import com.lanteza.gocoder.sdk.api.data.WOWZDataItem;
import com.lanteza.gocoder.sdk.api.data.WOWZDataList;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;
import com.lanteza.gocoder.sdk.api.data.WOWZDataScope;
import com.lanteza.gocoder.sdk.api.errors.WOWZError;
import com.lanteza.gocoder.sdk.api.errors.WOWZStreamingError;
import com.lanteza.gocoder.sdk.api.logging.WOWZLog;
import com.lanteza.gocoder.sdk.api.player.WOWZPlayerAPI;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wowza.Lib;

/**
 * Each instance holds at most one registered native session at a time, named by libKey; open
 * replaces it and disconnect releases it.
 */
public final class WOWZClient2
{
	private static final String TAG = WOWZClient2.class.getSimpleName();
	
	// routes native library callbacks to the client owning the session key
	static final class LibWowza
	{
		/**
		 * Keyed by the session key handed to the native library; guarded by its own monitor
		 * because callbacks arrive on native threads while clients create and destroy sessions.
		 */
		private HashMap<String, WOWZClient2> map = new HashMap<>();
		/**
		 * Counts every session created through this registry in the process, publisher and player
		 * alike, so keys stay distinct even after earlier sessions are destroyed.
		 */
		int sessionIdx=0;
		
		LibWowza()
		{
			// The library has one global callback, so constructing the registry claims it for all
			// clients; the static field below makes that happen once, when the class initialises.
			Lib.callback = new Lib.Callback()
			{
				// The owner is looked up under the lock but called outside it, so a slow handler
				// does not hold up lookups for other sessions; messages for an unknown or already
				// destroyed key are logged and dropped.
				@Override public final void onMessage(String libKey, int msg, int code, String value) 
				{
					WOWZClient2 s;
					synchronized (map)
					{
						if (!map.containsKey(libKey))
						{
							WOWZLog.debug("map does not contain key:" + libKey);
							return;
						}
						s = map.get(libKey);
					}
					s.onMessage(msg, code, value);
				}       
				
				// Same routing as onMessage, for media and data buffers; kind is one of the
				// SESSION_DATA..SESSION_VIDEOCONFIG values handled by onBuffer.
				@Override public final void onBuffer(String libKey, int kind, long ts, byte[] buffer) 
				{
					WOWZClient2 s;
					synchronized (map)
					{
						if (!map.containsKey(libKey))
						{
							WOWZLog.debug("map does not contain key:" + libKey);
							return;
						}
						s = map.get(libKey);
					}
					s.onBuffer(kind, ts, buffer);
				}       
			};            
		}
		
		/**
		 * Reserves a key, creates the native session, then registers the owner; returns null on a
		 * key clash or native failure, and no map entry is left behind in either case.
		 */
		final String create(boolean publishing, String flashVersion, String streamName, WOWZClient2 session)
		{
			String key;
			synchronized (map)
			{
				// Example: a publisher created when sessionIdx is 7 gets "pub-007" and a player
				// gets "pla-007"; from 1000 on the number simply grows to four digits.
				key = String.format("%s-%03d", (publishing ? "pub" : "pla"), sessionIdx++);
				if (map.containsKey(key))
				{
					WOWZLog.error(String.format("map already contains key:%s, should never happen!", key));
					return null;
				}
			}
			// The lock is not held across the native call, so the owner is registered only after
			// creation succeeds; a callback for this key arriving before the put is dropped by the
			// routing code.
			if (!Lib.create(key, publishing, flashVersion, streamName))
			{
				WOWZLog.error("Lib.create failed, could happen if max session count of 16 active?");
				return null;
			}
			synchronized (map)
			{
				map.put(key, session);
			}
			return key;
		}
		
		/**
		 * Removes the owner first, so no further callbacks reach it, then destroys the native
		 * session; an unregistered or null key returns without calling the library, which makes
		 * repeated or early calls harmless.
		 */
		void destroy(String key)
		{
			synchronized (map)
			{
				if (!map.containsKey(key))
					return;
				map.remove(key);
			}
			Lib.destroy(key);
		}
		
		/**
		 * Starts at 0, so a first request for level 0 returns early and sends nothing to the
		 * library.
		 */
		int logLevel = 0;
		
		/**
		 * Level 1 enables basic native logging, level 2 maximum logging plus a console port,
		 * anything else turns both off; the raw value is still stored, so getLogLevel may return a
		 * number outside 0..2.
		 */
		final void setLogLevel(int logLevel)
		{
			if (logLevel == this.logLevel)
				return;
			this.logLevel = logLevel;
			switch (logLevel)
			{
				case 1:	Lib.setLogLevel(1);  Lib.setConsolePort(0);    break;
				case 2:	Lib.setLogLevel(99); Lib.setConsolePort(5150); break;
				default: Lib.setLogLevel(0);  Lib.setConsolePort(0);    break;
			}
		}
	}
	
	/**
	 * Shared by every client, so the log level set through one instance applies to all of them.
	 */
	static LibWowza wowza = new LibWowza();
	
	public final static int SESSION_TYPE_PUBLISHER = 0;
	public final static int SESSION_TYPE_PLAYER = 1;
	
	public final int     getLogLevel() { return wowza.logLevel; }
	public final void    setLogLevel(int logLevel) { wowza.setLogLevel(logLevel); }
	private String  libKey;
	final   boolean publishing;
	
	/**
	 * The no-argument form always builds a player session.
	 */
	WOWZClient2()
	{
		publishing = false;
		WOWZLog.debug("WOWZClient2 PLAY");
	}
	       
	/**
	 * Any value other than SESSION_TYPE_PUBLISHER, not only SESSION_TYPE_PLAYER, yields a player
	 * session.
	 */
	WOWZClient2(int sessionType)
	{
		publishing = (SESSION_TYPE_PUBLISHER == sessionType);
		WOWZLog.debug("WOWZClient2 '" + (publishing ? "PUBLISH" : "PLAY"));
	}
	
	/**
	 * Counts reopen attempts made by playerLoop; each openSession resets it so a new session gets
	 * the full RECONNECT_ATTEMPTS budget.
	 */
	int  sessionReconnects = 0;
	long sessionAudioFrames = 0;
	long sessionVideoFrames = 0;
	long sessionDataFrames = 0;
	
	static final int STREAMSTATE_START = 100;
	static final int STREAMSTATE_PUBLISH = 200;
	static final int STREAMSTATE_UNPUBLISH = 300;
	static final int STREAMSTATE_PUBLISH_DENIED = 230;
	static final int STREAMSTATE_PLAY = 400;
	static final int STREAMSTATE_PLAYSTOP = 402;
	static final int STREAMSTATE_PLAYFAILED = 401;
	/**
	 * Written from the native callback thread in onMessage and read by the polling or calling
	 * thread, hence volatile.
	 */
	volatile int streamState = STREAMSTATE_START;
	
	public final int getStreamState()
	{
		return streamState;
	}
	
	/**
	 * Set true only on SESSION_START, SESSION_PLAY or SESSION_PUBLISHED messages and false on
	 * disconnect, stop, failure or unpublish; the send methods and getDuration depend on it.
	 */
	private volatile boolean sessionActive;
	
	public final boolean isSessionActive() 
	{
		return sessionActive;
	}
	
	volatile boolean connected = false;
	
	public static final int RESULT_OK = 0;
	public static final int RESULT_FAILURE = 1;
	public static final int RESULT_NEED_RECONNECT = 2;
	
	/**
	 * One of the RESULT_* values; onMessage downgrades it on errors or redirects, open resets it
	 * to RESULT_OK, and playerLoop returns it to the caller.
	 */
	volatile int clientState = RESULT_OK;
	
	/**
	 * Kept as a private instance that is updated through set, so the caller's object is not held.
	 */
	private WOWZBroadcastConfig sessionConfig  = new WOWZBroadcastConfig();
	
	public final void setSessionConfig(WOWZBroadcastConfig config)
	{
		sessionConfig.set(config);
	}
	
	/**
	 * Replaced as a whole on each SESSION_PLAY_META_DATA message; null until the first one
	 * arrives.
	 */
	WOWZDataMap sessionMeta;
	
	public final WOWZDataMap getStreamMetadata()
	{
		return sessionMeta;
	}
	
	/**
	 * Zero means no error; open and onMessage store nonzero codes, which getLastError wraps in a
	 * streaming error.
	 */
	int sessionLastError = 0;
	long sessionStartMs;

	public final WOWZError getLastError()
	{
		return getLastError(false);
	}
	
	/**
	 * With clear set the stored code is reset after being read, so a second call returns null
	 * until a new error is recorded.
	 */
	public final WOWZError getLastError(boolean clear)
	{
		int err = sessionLastError;
		if (clear)
			sessionLastError = 0;
		if (0 == err)
			return null;
		WOWZLog.debug("getLastError err:"+err);
		return new WOWZError(new WOWZStreamingError(err));
	}
	
	/**
	 * Measured from a successful connect in open; reports 0 whenever the session is not active,
	 * even if a connection exists.
	 */
	public final long getDuration()
	{
		return !sessionActive ? 0 : System.currentTimeMillis() - sessionStartMs;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// connectivity
	//

	private final static int RECONNECT_ATTEMPTS = 2;
	
	/**
	 * Publisher and generic entry point; the argument is ignored and the reconnect budget restarts
	 * before opening.
	 */
	public final int openSession(int unused)
	{
		WOWZLog.debug(TAG, "openSession " + (publishing ? "PUBLISH" : "PLAY"));
		sessionReconnects = 0;
		return open();
	}

	private boolean vidEnabled = true;
	private boolean audEnabled = true;
    /**
     * Set by the player openSession and read by the receive handlers and seek messages.
     */
    WOWZPlayerAPI.WZVideoStreamReceiver videoCallback;
    WOWZPlayerAPI.WZAudioStreamReceiver audioCallback;
	
	public final void setVideoEnabled(boolean enabled)
	{
		WOWZLog.debug("setVideoEnabled:" +  enabled);
		vidEnabled = enabled;
	}
	
	public final void setAudioEnabled(boolean enabled)
	{
		WOWZLog.debug("setAudioEnabled:" +  enabled);
		audEnabled = enabled;
	}

	// client player
	public final int openSession(int unused, long startTime, WOWZPlayerAPI.WZVideoStreamReceiver videoFrameReceiver, WOWZPlayerAPI.WZAudioStreamReceiver audioFrameReceiver)
	{
		WOWZLog.debug(TAG, "openSession PLAY");
		videoCallback = videoFrameReceiver;
		audioCallback = audioFrameReceiver;
		sessionReconnects = 0;
		return open();
	}
	
	/**
	 * Indexed by the 2-bit profile field read in handleAudio.
	 */
	static final String[] PROFILES = { "Main", "Low", "Scalable", "Reserved" };
    /**
     * Indexed by the 4-bit sampling-frequency field; entries from index 13 on are 0.
     */
    static final int[] RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 
    							22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };

	/**
	 * Validates host, URL and port in that order, stopping at the first bad one with its own error
	 * code and without touching the native session; then it replaces any earlier native session,
	 * connects, applies publish settings and starts. Returns RESULT_OK or RESULT_FAILURE.
	 */
	private final int open()
	{
		WOWZLog.debug(TAG,"open " + (publishing ? "PUBLISH" : "PLAY"));
		
    	String host = sessionConfig.getHostAddress();
    	String url = sessionConfig.getConnectionURL();
    	int port = sessionConfig.getPortNumber();
		WOWZLog.debug(TAG,"open host:" + host + " port:" + port + " url:" + url);
		
		if (null == host || 0 >= host.length())
		{
			WOWZLog.debug(TAG, "open invalid host:" + host);
			sessionLastError = 48; 
			return RESULT_FAILURE;
		}
		
		if (null == url || 0 >= url.length())
		{
			WOWZLog.debug(TAG, "open invalid url:" + url);
			sessionLastError = 60; 
			return RESULT_FAILURE;
		}
		
		if (0 >= port)
		{
			WOWZLog.debug(TAG, "open invalid port:" + port);
			sessionLastError = 9; 
			return RESULT_FAILURE;
		}
		
		// Reset before reconnecting, so error or redirect state from the previous connection does
		// not make playerLoop fail or reconnect again at once.
		clientState = RESULT_OK;
		sessionVideoFrames = 0;
		sessionAudioFrames = 0;
		// An identification string sent to the server, built from the SDK version and build number
		// and differing between publish and play.
		String flashVersion = (publishing ? "Wowza GoCoder SDK/" :   "Playback Wowza GoCoder SDK/") + WowzaGoCoder.SDK_VERSION+":"+WowzaGoCoder.SDK_BUILD_NUMBER;
		// A reconnect releases the session it replaces; an unknown or null key is ignored.
		wowza.destroy(libKey);
		libKey = wowza.create(publishing, flashVersion, sessionConfig.getStreamName(), this);
		if (null == libKey)
		{
			WOWZLog.debug("create failed");
			sessionLastError = 48; 
			return RESULT_FAILURE;
		}

		// add authentication
        if (null != sessionConfig.getUsername() || null != sessionConfig.getPassword())
        	Lib.setAuthCredentials(libKey, sessionConfig.getUsername(), sessionConfig.getPassword());
		
		try
		{
			if (!Lib.connectWOWZ(libKey, host, port, url))
			{
				WOWZLog.debug("connect failed");
				sessionLastError = 48; 
				return RESULT_FAILURE;
			}
			// Stamped only after a successful connect; getDuration measures from here.
			sessionStartMs = System.currentTimeMillis();
			
			if (publishing)
			{
				// The video bitrate is fixed, independent of the configured frame size or rate.
				int videoBitrate = 800000;
				Lib.setVideoConfig(libKey, sessionConfig.getVideoFrameWidth(), sessionConfig.getVideoFrameHeight(), sessionConfig.getVideoFramerate(), videoBitrate);
				// Example: 48000 or 44100 Hz gives 64000 bit/s; 22050 Hz gives 32000.
				int audioBitrate=44100<=sessionConfig.getAudioSampleRate() ? 64000 : 32000;
				Lib.setAudioConfig(libKey, sessionConfig.getAudioChannels(), sessionConfig.getAudioSampleRate(), audioBitrate);
			}
			
			// Configuration must reach the library before the session starts, which is why this
			// comes after the publish settings.
			Lib.sessionStart(libKey);
			
			return RESULT_OK;
		}
		catch (Throwable t)
		{
			WOWZLog.error("Exception", t);
			WOWZLog.debug("connect failed");
			return RESULT_FAILURE;
		}
	}
	
	/**
	 * Disconnects, logs the native statistics, then deregisters and destroys the session; libKey
	 * is kept, and a later open's destroy of it is a no-op.
	 */
	public final void disconnect()
	{
		WOWZLog.debug(TAG, "disconnect");
		try 
		{
			Lib.disconnect(libKey);
	
			try
			{
				String stats = Lib.getStats(libKey);
				JSONObject j = new JSONObject(stats);
				WOWZLog.debug(TAG,"stats: " + j.toString(2));
			}
			catch (JSONException e)
			{
				WOWZLog.error(TAG, "Exception", e);
			}
			
			wowza.destroy(libKey);
		}
		catch (Throwable t)
		{
			WOWZLog.error("Exception", t);
		}
	}
	
    /**
     * One polling step for a player: returns at once if the state is already not OK, otherwise
     * waits 300 ms for callbacks to change it and reopens if a reconnect was requested.
     */
    public final int playerLoop(WOWZPlayerAPI.WZVideoStreamReceiver videoFrameReceiver, WOWZPlayerAPI.WZAudioStreamReceiver audioFrameReceiver) 
    {
		if (videoCallback != videoFrameReceiver || audioCallback != audioFrameReceiver)
		{
			WOWZLog.debug(TAG, "frame receiver changed, should never happen, right???");
			videoCallback = videoFrameReceiver;
			audioCallback = audioFrameReceiver;
		}
		
		int r = clientState;
		if (RESULT_OK != r)
		{
			WOWZLog.debug(TAG, "playerLoop not RESULT_OK");
			return r;
		}
		
		int lastState = streamState;
		try 
		{
			// An interrupt only ends the wait early; the flag is not restored and the method
			// carries on.
			Thread.sleep(300);
		}
		catch (InterruptedException e) 
		{
		}
		if (lastState != streamState)
			WOWZLog.debug(TAG, "playerLoop stream state change:" + lastState + " ==> " + streamState);

		// Trace: the first and second reconnect requests raise sessionReconnects to 1 and 2 and
		// each calls open, which resets clientState; a third request returns RESULT_FAILURE.
		if (RESULT_NEED_RECONNECT == clientState)
		{
			if (sessionReconnects >= RECONNECT_ATTEMPTS)
			{
				WOWZLog.debug(TAG, "playerLoop no more reconnect attempts");
				return RESULT_FAILURE;
			}
			
			sessionReconnects++;
			WOWZLog.debug(TAG, "playerLoop reconnect attempt:" + sessionReconnects);
			return open();
		}
		
		return clientState;
	}    		
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// send
	//

	public final void prepareNALSPS(byte[] sps, byte[] pps)
	{
		WOWZLog.debug(TAG, "prepareNALSPS");
		
		StringBuilder str = new StringBuilder();
		for(int i=0; i<sps.length; i++) str.append(String.format("%02X ", sps[i]));
		WOWZLog.debug(TAG, "sps " + str.toString());
		
		str = new StringBuilder();
		for(int i=0; i<pps.length; i++) str.append(String.format("%02X ", pps[i]));
		WOWZLog.debug(TAG, "pps " + str.toString());
		
		// Sized for the larger parameter set so one buffer serves both; the passed length limits
		// each send, so bytes left over from the SPS past the PPS are not sent.
		byte[] p = new byte[Math.max(sps.length, pps.length)+4];
		p[0] = 0; p[1] = 0; p[2] = 0; p[3] = 1;
		
		System.arraycopy(sps, 0, p, 4, sps.length);
		Lib.sendVideo(libKey, 0, sps.length + 4, p);

		System.arraycopy(pps, 0, p, 4, pps.length);
		Lib.sendVideo(libKey, 0, pps.length + 4, p);
	}
	
	/**
	 * Frames are refused until the server has confirmed the session; inputSize lets frameData be
	 * longer than the payload.
	 */
	public final int sendNalWithTimecode(long timecode, byte[] frameData, int inputSize, int infoUnused)
	{
		if (!sessionActive)
		{
			WOWZLog.debug(TAG, "session is not active");
			return RESULT_FAILURE;
		}
		Lib.sendVideo(libKey, timecode, inputSize, frameData);
		return RESULT_OK;
	}
	
	/**
	 * Same gating as sendNalWithTimecode, for AAC frames.
	 */
	public final int sendAACWithTimecode(long timecode, byte[] frameData, int inputSize, int infoUnused)
	{
		if (!sessionActive)
		{
			WOWZLog.debug(TAG, "session is not active");
			return RESULT_FAILURE;
		}
		Lib.sendAudio(libKey, timecode, inputSize, frameData);
		return RESULT_OK;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// receive
	//
	
	private final void handleAudio(long ts, byte[] buffer)
	{
		// Post-increment makes this branch run only for the first frame after open resets the
		// counter.
		if (0 == sessionAudioFrames++)
		{
			boolean mpg4 = 0 == (buffer[1] & 0x08);
			int layer = (buffer[1] >>> 1) & 0x3;
			// Example: buffer[2] = 0x50 gives profile index 1 ("Low") and rate index 4, which
			// RATES maps to 44100.
			int pidx = (buffer[2] >>> 6) & 0x3;
			int chs = (((buffer[2] & 0x2) + (buffer[3] >>> 6)) & 0x3);
			int ridx = (buffer[2] >>> 2) & 0xf;
			
	        WOWZLog.debug(TAG, "handleAudio aac type:" + (mpg4 ? "mpeg4" : "mpeg2") + " profile:" + PROFILES[pidx] + " layer:" + layer + " rate:" + RATES[ridx] + " channels:" + chs);
			WOWZLog.debug(TAG, String.format("handleAudio hdr %02X %02X %02X", buffer[0], buffer[1], buffer[2]));
		}
		
		audioCallback.onAudioSampleReceived(5, ts, buffer);
	}

	/**
	 * Hex-dumps the audio configuration and forwards it to the audio receiver as sample type 6.
	 */
	private final void handleAudioConfig(long ts, byte[] buffer)
	{
		WOWZLog.debug(TAG, "handleAudioConfig");
		StringBuilder str = new StringBuilder();
		for(int i=0; i<buffer.length; i++) str.append(String.format("%02X ", buffer[i]));
		WOWZLog.debug(TAG, "buffer " + str.toString());
		audioCallback.onAudioSampleReceived(6, ts, buffer);
	}
		
	/**
	 * Hex-dumps the video configuration and forwards it to the video receiver as frame type 4.
	 */
	private final void handleVideoConfig(long ts, byte[] buffer)
	{
		WOWZLog.debug(TAG, "handleVideoConfig");
		StringBuilder str = new StringBuilder();
		for(int i=0; i<buffer.length; i++) str.append(String.format("%02X ", buffer[i]));
		WOWZLog.debug(TAG, "buffer " + str.toString());
		videoCallback.onVideoFrameReceived(4, ts, buffer, 0);
	}
	
	/**
	 * Buffers of 5 bytes or less are rejected because the NAL header byte read below sits at index
	 * 4.
	 */
	private final void handleVideo(long ts, byte[] buffer)
	{
		if (5 >= buffer.length)
		{
			WOWZLog.debug(TAG, "handleVideo has buffer length error size:" + buffer.length + ", should never happen!!!");
			return;
		}
		
		int nalu = buffer[4] & 0x1f;	// NAL unit type after the 4 byte start code
		if ((1 != nalu) && (5 != nalu))			// only coded slices are forwarded
			return; 
		
		sessionVideoFrames++;
		
		// Example: header byte 0x65 gives type 5 and is passed as frame type 1; 0x41 gives type 1
		// and is passed as frame type 2; other NAL types returned early above.
		videoCallback.onVideoFrameReceived(1 == nalu ? 2 : 1, ts, buffer, 0);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// data events & function calls
	//
	
	private final HashMap<String,WOWZDataEvent.EventListener>   mapNameToEventListener  = new HashMap<>();
	/**
	 * Holds the callback for each outstanding ping or server-module call under the positive id the
	 * library returned; handleResult removes it, so each callback fires at most once.
	 */
	private final HashMap<Integer,WOWZDataEvent.ResultCallback> mapIdToResultCallback = new HashMap<>();
	
	/**
	 * A later registration under the same name replaces the earlier listener.
	 */
	public final void registerFunctionCallRequestListener(String functionName, WOWZDataEvent.EventListener listener)
	{
		WOWZLog.debug(TAG, "registerFunctionCallRequestListener " + functionName);
		synchronized(mapNameToEventListener)
		{
			mapNameToEventListener.put(functionName, listener);
		}
	}

	/**
	 * Removes whatever listener is stored under the name; the listener argument is not compared.
	 */
	public final void unregisterFunctionCallRequestListener(String functionName, WOWZDataEvent.EventListener listener)
	{
		WOWZLog.debug(TAG, "unregisterFunctionCallRequestListener " + functionName);
		synchronized(mapNameToEventListener)
		{
			mapNameToEventListener.remove(functionName);
		}
	}
	
	/**
	 * Drops both listeners and pending result callbacks, so replies that arrive later are logged
	 * and ignored.
	 */
	public final void clearFunctionCallbacks()
	{
		WOWZLog.debug(TAG, "clearFunctionCallbacks"); 
		synchronized(mapNameToEventListener)
		{
			mapNameToEventListener.clear();
		}
		synchronized(mapIdToResultCallback)
		{
			mapIdToResultCallback.clear();
		}
	}
	
	/**
	 * Buffer kinds passed to onBuffer by the native callback.
	 */
	final static int SESSION_DATA        = 0;
	final static int SESSION_AUDIO       = 1;
	final static int SESSION_VIDEO       = 2;
	final static int SESSION_AUDIOCONFIG = 3;
	final static int SESSION_VIDEOCONFIG = 4;
	
	/**
	 * Message codes passed to onMessage; positive values report events, negative ones errors.
	 */
	final static int SESSION_CONNECTED                  = 0x01;
	final static int SESSION_DISCONNECTED               = 0x02;
	final static int SESSION_REDIRECT                   = 0x03;
	final static int SESSION_START                      = 0x09;
	final static int SESSION_PLAY                       = 0x0a;
	final static int SESSION_PLAY_STOP                  = 0x0b;
	final static int SESSION_PLAY_FAILED                = 0x0c;
	final static int SESSION_PLAY_META_DATA             = 0x0f;
	final static int SESSION_PUBLISHED                  = 0x14;
	final static int SESSION_UNPUBLISHED                = 0x15;
	final static int SESSION_VIDEO_SEEK_START           = 0x64;
	final static int SESSION_VIDEO_SEEK_STOP            = 0x65;
	
	final static int SESSION_PING                       = 0xc8;
	final static int SESSION_SERVER_MODULE              = 0xc9;
	final static int SESSION_DATA_EVENT                 = 0xca;
	
	final static int SESSION_ERR_REJECTED               = -100;
	final static int SESSION_ERR_PUBLISH_DENIED         = -101;
	final static int SESSION_ERR_STREAM_FAILED          = -102;
	final static int SESSION_ERR_AUTH_USER              = -103;
	final static int SESSION_ERR_AUTH_PWD               = -104;
	final static int SESSION_ERR_AUTH_CHALLENGE         = -105;
	final static int SESSION_ERR_PUBLISH                = -106;
	final static int SESSION_ERR_PLAY                   = -107;
	final static int SESSION_ERR_START_TIMEOUT          = -201;
	final static int SESSION_ERR_SEND_TIMEOUT           = -202;
	
	/**
	 * STREAM scope sends the parameters as stream data with timecode 0 and keeps no callback;
	 * MODULE scope calls the named server function and stores cb for the reply. Other scope values
	 * do nothing beyond the JSON conversion.
	 */
	public final void sendFunctionCallRequest(WOWZDataScope scope, String functionName, WOWZDataMap parms, WOWZDataEvent.ResultCallback cb)
	{
		String json = dataToJson(parms).toString();
		
		switch (scope)
		{
			case STREAM:
			{
				WOWZLog.debug(TAG, "sendData " + parms.toString());
				WOWZLog.debug(TAG, "sendData " + json);
				Lib.sendData(libKey, 0, json);
				sessionDataFrames++;
			}
			break;
			
			case MODULE:
			{
				WOWZLog.debug(TAG, "callServerModule " + functionName + " " + parms.toString());
				WOWZLog.debug(TAG, "callServerModule " + json);
				int r = Lib.callServerModule(libKey, functionName, json);
				// A result of zero or less means the call was not issued; cb is then never stored
				// or invoked.
				if (0 >= r)
				{
					WOWZLog.error(TAG, "callServerModule failed r:" + r);
					return;
				}
				synchronized(mapIdToResultCallback)
				{
					mapIdToResultCallback.put(Integer.valueOf(r), cb);
				}
				
			}
			break;
		}
	}   	
	
	/**
	 * Decodes the payload as UTF-8 text and routes it like a data-event message; a decoding
	 * exception is only logged.
	 */
	private final void handleData(long ts, byte[] input)
	{
		WOWZLog.debug(TAG, "handleData len:" + input.length + " pts:" + ts);
		
		try
		{
			String j = new String(input, "UTF8");
			handleData(ts, j);
		}
		catch (UnsupportedEncodingException e)
		{
			WOWZLog.debug(TAG, "Exception: " + e);
		}
	}

	/**
	 * Only the first key returned by keys() selects the listener, which receives the whole map;
	 * unparseable JSON yields an empty map and ends here.
	 */
	private final void handleData(long ts, String json)
	{
		WOWZLog.debug(TAG, "handleData len:" + json + " pts:" + ts);
		WOWZDataMap map = jsonToData(json);
		String[] keys = map.keys();
		if (0 == keys.length)
		{
			WOWZLog.debug(TAG, "handleData with no key");
			return;
		}
		String key = keys[0];
		WOWZLog.debug(TAG, "handleData key:" + key);
		
		WOWZDataEvent.EventListener l = null;
		
		synchronized(mapNameToEventListener)
		{
			l = mapNameToEventListener.get(key);
		}
		
		if (null == l)
		{
			WOWZLog.debug(TAG, "mapNameToEventListener did not contain:" + key);
			return;
		}
		
		l.onWZDataEvent(key, map);
	}
	
	/**
	 * Called for ping and server-module replies; code is the request id returned when the request
	 * was sent.
	 */
	private final void handleResult(int code, final String json)
	{
		WOWZLog.debug(TAG, "SESSION_DATA_EVENT");
		WOWZDataEvent.ResultCallback cb = null;
		
		synchronized(mapIdToResultCallback)
		{
			// Removed rather than read, so a duplicate reply with the same id finds nothing and is
			// ignored.
			cb = mapIdToResultCallback.remove(code);
		}
		
		if (null == cb)
		{
			WOWZLog.debug(TAG, "mapIdToResultCallback did not contain code:" + code);
			return;
		}
		
		WOWZDataMap map = jsonToData(json);
		String[] keys = map.keys();
		if (0 == keys.length)
		{
			WOWZLog.debug(TAG, "handleResult with no key");
			return;
		}
		String key = keys[0];
		WOWZLog.debug(TAG, "handleResult key:" + key);
		
		WOWZDataEvent.EventListener l = null;
		synchronized(mapNameToEventListener)
		{
			l = mapNameToEventListener.get(key);
		}
		
		// The listener lookup only adds a log line; the result always goes to the stored callback,
		// never to a listener.
		if (null == l)
			WOWZLog.debug(TAG, "mapNameToEventListener did not contain:" + key);
		
		// The callback is reached only when the reply parses to a map with at least one key.
		cb.onWZDataEventResult(map, false);
	}
	
	/**
	 * The ping reply comes back as SESSION_PING with the returned id as its code and is routed
	 * through handleResult.
	 */
	public final void sendPingRequest(final WOWZDataEvent.ResultCallback cb)
	{
		WOWZLog.debug(TAG, "sendPingRequest");
		int r = Lib.sendPing(libKey);
		if (0 >= r)
		{
			WOWZLog.debug(TAG, "sendPing failed r:" + r);
			return;
		}
		synchronized (mapIdToResultCallback)
		{
			mapIdToResultCallback.put(Integer.valueOf(r), cb); 
		}
	}     
	
	/**
	 * Entry point from the registry for media and data buffers; any throwable from a handler is
	 * logged here so it does not propagate into the native callback.
	 */
	final void onBuffer(int kind, long ts, byte[] buffer)
	{
		try
		{
			switch (kind)
			{
				case SESSION_VIDEO:  		handleVideo(ts, buffer);        break;
                case SESSION_AUDIO:  		handleAudio(ts, buffer);        break;
	            case SESSION_DATA:          handleData(ts, buffer);         break;
	            case SESSION_VIDEOCONFIG:   handleVideoConfig(ts, buffer);  break;
	            case SESSION_AUDIOCONFIG:  	handleAudioConfig(ts, buffer);  break;
                default: WOWZLog.error("onBuffer not handled type:" + kind);	break;
            }
		}
		catch (Throwable t)
		{
			WOWZLog.error("Exception", t);
		}
	}

	/**
	 * Entry point from the registry for control messages; maps each one onto connected,
	 * sessionActive, streamState, clientState and sessionLastError, or dispatches replies and data
	 * events.
	 */
	void onMessage(int msg, int code, String value)
	{
		WOWZLog.debug(TAG, "onMessage msg:" + msg + " code" + code + " value:" + value);
		try
		{
			switch (msg)
			{
				/** Incoming messages. */
				case SESSION_CONNECTED:           WOWZLog.debug(TAG,"SESSION_CONNECTED" );          connected = true;                             break;
				case SESSION_DISCONNECTED:        WOWZLog.debug(TAG,"SESSION_DISCONNECTED" );       connected = false; sessionActive = false;     break;
				// A redirect only marks the client for reconnection; playerLoop performs the
				// reopen.
				case SESSION_REDIRECT:            WOWZLog.debug(TAG,"SESSION_REDIRECT" );           clientState = RESULT_NEED_RECONNECT;          break;
				case SESSION_START:               WOWZLog.debug(TAG,"SESSION_START" );              sessionActive=true;                           break;
				case SESSION_PLAY:                WOWZLog.debug(TAG,"SESSION_PLAY" );               sessionActive=true; streamState = STREAMSTATE_PLAY;  break;
				case SESSION_PLAY_STOP: 	      WOWZLog.debug(TAG,"SESSION_PLAY_STOP" );          sessionActive=false; streamState =STREAMSTATE_PLAYSTOP; break;
				// Stream state is left unchanged on play failure; only activity and the error code
				// change.
				case SESSION_PLAY_FAILED:   	  WOWZLog.debug(TAG,"SESSION_PLAY_FAILED" );        sessionActive = false; sessionLastError = 3; break;
				case SESSION_PLAY_META_DATA:      
	            {
	    			WOWZLog.debug(TAG,"SESSION_PLAY_META_DATA" );
					try
					{
						WOWZDataMap p = new WOWZDataMap();
						JSONObject obj = new JSONObject(value);
						Iterator<String> i = obj.keys();
						while (i.hasNext())
						{
							String key = i.next();
							Object r = obj.get(key);
							// Only top-level string, boolean, integer and double values are kept;
							// anything else, such as nested objects, is logged and skipped.
							if (r instanceof String)
								p.put(key,(String)r);
							else if (r instanceof Boolean)
								p.put(key,(Boolean) r);
							else if (r instanceof Integer)
								p.put(key,(Integer) r);
							else if (r instanceof Double)
								p.put(key,(Double) r);
							else
								WOWZLog.debug(TAG,"not handled key:" + key + " = " + r);
						}
						sessionMeta = p;
					} 
					catch (JSONException e)
					{
						WOWZLog.error(TAG, "Exception", e);
					}
	            }
	            break;
				// Seek notifications go to the video receiver, which is set by the player
				// openSession.
				case SESSION_VIDEO_SEEK_START:    WOWZLog.debug(TAG,"SESSION_VIDEO_SEEK_START");    videoCallback.onEnhancedSeekStart();          break;
				case SESSION_VIDEO_SEEK_STOP:     WOWZLog.debug(TAG,"SESSION_VIDEO_SEEK_STOP" );    videoCallback.onEnhancedSeekEnd();            break;
				case SESSION_PUBLISHED:           WOWZLog.debug(TAG,"SESSION_PUBLISHED" );          sessionActive = true; streamState = STREAMSTATE_PUBLISH; break;
				case SESSION_UNPUBLISHED:         WOWZLog.debug(TAG,"SESSION_UNPUBLISHED" );        sessionActive = false; streamState = STREAMSTATE_UNPUBLISH; break;
				case SESSION_PING:				  WOWZLog.debug(TAG,"SESSION_PING");				handleResult(code, value); break;
				case SESSION_SERVER_MODULE:		  WOWZLog.debug(TAG,"SESSION_SERVER_MODULE");       handleResult(code, value); break;
				case SESSION_DATA_EVENT:		  WOWZLog.debug(TAG,"SESSION_DATA_EVENT");			handleData(0, value);     break;

	            case SESSION_ERR_REJECTED:        WOWZLog.debug(TAG,"SESSION_ERR_REJECTED" );       sessionLastError = 3; clientState = RESULT_FAILURE; break;
	            case SESSION_ERR_PUBLISH_DENIED:  WOWZLog.debug(TAG,"SESSION_ERR_PUBLISH_DENIED" ); sessionLastError = 67; clientState = RESULT_FAILURE; streamState = STREAMSTATE_PUBLISH_DENIED; break;
	            case SESSION_ERR_STREAM_FAILED:   WOWZLog.debug(TAG,"SESSION_ERR_STREAM_FAILED" );  sessionLastError = 3; clientState = RESULT_FAILURE; break;
	            // Authentication errors ask for a reconnect, so playerLoop retries with the same
	            // credentials up to the attempt limit.
	            case SESSION_ERR_AUTH_USER:       WOWZLog.debug(TAG,"SESSION_ERR_AUTH_USER" );      sessionLastError = 57; clientState = RESULT_NEED_RECONNECT; break;
	            case SESSION_ERR_AUTH_PWD:        WOWZLog.debug(TAG,"SESSION_ERR_AUTH_PWD" );       sessionLastError = 57; clientState = RESULT_NEED_RECONNECT; break;
	            case SESSION_ERR_AUTH_CHALLENGE:  WOWZLog.debug(TAG,"SESSION_ERR_AUTH_CHALLENGE" ); sessionLastError = 50; clientState = RESULT_NEED_RECONNECT; break;
	            case SESSION_ERR_PUBLISH:         WOWZLog.debug(TAG,"SESSION_ERR_PUBLISH" );        sessionLastError = 67; clientState = RESULT_FAILURE; break;
	            case SESSION_ERR_PLAY:            WOWZLog.debug(TAG,"SESSION_ERR_PLAY" );           sessionLastError = 66; clientState = RESULT_FAILURE; break;
	            // A start timeout fails the session without storing an error code, so getLastError
	            // reports whatever code was there before.
	            case SESSION_ERR_START_TIMEOUT:   WOWZLog.debug(TAG,"SESSION_ERR_START_TIMEOUT" );  clientState = RESULT_FAILURE; break;
	            case SESSION_ERR_SEND_TIMEOUT:    WOWZLog.debug(TAG,"SESSION_ERR_SEND_TIMEOUT" );   sessionLastError = 49; clientState = RESULT_NEED_RECONNECT; break;
	            // Unknown messages record an error code but leave client and stream state
	            // unchanged.
	            default:                          WOWZLog.debug(TAG,"UNKNOWN_MESSAGE)");            sessionLastError = 59; break;

			}
		}
		catch (Throwable t)
		{
			WOWZLog.error("Exception", t);
		}
	}
	
	/**
	 * Converts a data map to a JSON object, recursing into nested maps, including maps inside
	 * lists; a list nested directly in a list, or any unrecognised type, is logged and left out.
	 * Returns null if the JSON library throws.
	 */
	JSONObject dataToJson(WOWZDataMap parms)
	{
		try
		{
			JSONObject j = new JSONObject();
			Iterator<String> i = parms.keySet().iterator();
			while (i.hasNext())
			{
				String k = i.next();
				WOWZData d = parms.get(k);
				switch(d.getDataType())
				{
					case INTEGER:  j.put(k, ((WOWZDataItem) d).intValue());    break;
					case LONG:     j.put(k, ((WOWZDataItem) d).longValue());   break;
					case SHORT:    j.put(k, ((WOWZDataItem) d).shortValue());  break;
					case BOOLEAN:  j.put(k, ((WOWZDataItem) d).booleanValue());break;
					case DOUBLE:   j.put(k, ((WOWZDataItem) d).doubleValue()); break;
					case FLOAT:    j.put(k, ((WOWZDataItem) d).floatValue());  break;
					case STRING:   j.put(k, ((WOWZDataItem) d).stringValue()); break;
					// Dates are sent as their toString text, not as a number.
					case DATE:     j.put(k, ((WOWZDataItem) d).dateValue().toString());   break;
					case DATA_MAP: j.put(k, dataToJson((WOWZDataMap) d));      break;
					case DATA_LIST:
					{
						JSONArray a = new JSONArray();
						WOWZDataList o = (WOWZDataList) d;
						for(int ii=0; ii<o.size(); ii++)
						{
							WOWZData od = o.get(ii);
							switch(od.getDataType())
							{
								case INTEGER:  a.put(((WOWZDataItem) od).intValue());    break;
								case LONG:     a.put(((WOWZDataItem) od).longValue());   break;
								case SHORT:    a.put(((WOWZDataItem) od).shortValue());  break;
								case BOOLEAN:  a.put(((WOWZDataItem) od).booleanValue());break;
								case DOUBLE:   a.put(((WOWZDataItem) od).doubleValue()); break;
								case FLOAT:    a.put(((WOWZDataItem) od).floatValue());  break;
								case STRING:   a.put(((WOWZDataItem) od).stringValue()); break;
								case DATE:     a.put(((WOWZDataItem) od).dateValue().toString());   break;
								case DATA_MAP: a.put(dataToJson((WOWZDataMap) od));      break;
								default: WOWZLog.debug(TAG,"not handled list type:" + od);
							}
						}
						j.put(k, a);
					}
					break;
					default: WOWZLog.debug(TAG,"not handled type:" + d);
				}
			}
			return j;
		}
		catch (JSONException e)
		{
			WOWZLog.debug(TAG,"Exception:" + e);
			return null;
		}
	}
	
	/**
	 * Parse failure yields an empty map rather than null, so callers can test the key count
	 * without a null check.
	 */
	WOWZDataMap jsonToData(String json)
	{
		try {
			return jsonToData(new JSONObject(json));
		} catch (JSONException e) {
			WOWZLog.debug(TAG,"Exception:" + e);
			return new WOWZDataMap();
		}
	}
	
	/**
	 * Rebuilds a data map from a JSON object, recursing into nested objects; arrays keep only
	 * string, boolean, integer and double elements, dropping nested objects or arrays without a
	 * log line.
	 */
	WOWZDataMap jsonToData(JSONObject json)
	{
		WOWZDataMap m = new WOWZDataMap();
		
		try
		{
			Iterator<String> i = json.keys();
			while (i.hasNext())
			{
				String key = i.next();
				Object o = json.get(key);
				if (o instanceof String)
					m.put(key,(String)o);
				else if (o instanceof Boolean)
					m.put(key,(Boolean) o);
				else if (o instanceof Integer)
					m.put(key,(Integer) o);
				else if (o instanceof Double)
					m.put(key,(Double) o);
				else if (o instanceof JSONObject)
					m.put(key, jsonToData((JSONObject) o));
				else if (o instanceof JSONArray)
				{
					JSONArray jl = (JSONArray) o;
					WOWZDataList l = new WOWZDataList();
					for(int ii=0; ii<jl.length(); ii++)
					{
						Object lo = jl.opt(ii);
						if (lo instanceof String)
							l.add((String) lo);
						else if (lo instanceof Boolean)
							l.add((Boolean) lo);
						else if (lo instanceof Integer)
							l.add((Integer) lo);
						else if (lo instanceof Double)
							l.add((Double) lo);
					}
					m.put(key, l);
				}
				else
					WOWZLog.debug(TAG,"not handled key:" + key + " = " + o);
			}
		}
		catch (JSONException e)
		{
			// On an exception the keys converted so far are returned in a partial map.
			WOWZLog.debug(TAG,"Exception:" + e);
		}
		
		return m;
	}
}
