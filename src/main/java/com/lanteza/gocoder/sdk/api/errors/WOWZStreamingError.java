/*
 * Builds an error from a streaming code alone: describe turns the code into its text before the
 * protected WOWZError constructor stores both.
 */
package com.lanteza.gocoder.sdk.api.errors;

/**
 * An error of a streaming session, described from its code.
 */
public class WOWZStreamingError extends WOWZError {

    public WOWZStreamingError(int code) {
        super(code, describe(code));
    }

    /**
     * Static because it runs inside the super call, before the object exists. Unlisted codes fall
     * to the default, so 7 gives "Streaming error 7" while 49 gives the timeout text.
     */
    private static String describe(int code) {
        switch (code) {
            case 3:  return "The stream was rejected or failed";
            case 9:  return "Invalid port number";
            case 48: return "Invalid host address, or the connection failed";
            case 49: return "Timed out sending to the server";
            case 50: return "The authentication challenge failed";
            case 57: return "Wrong user name or password";
            case 59: return "Unknown message from the server";
            case 60: return "Invalid application URL";
            case 66: return "The stream could not be played";
            case 67: return "Publishing was denied or failed";
            default: return "Streaming error " + code;
        }
    }
}
