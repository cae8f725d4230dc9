package com.lanteza.gocoder.sdk.api;

/**
 * The SDK's version text, which each streaming session sends to the server.
 */
public final class WowzaGoCoder {
    /** The version in pom.xml. */
    public static final String SDK_VERSION = "1.0.0";
    public static final int SDK_BUILD_NUMBER = 1;
}
