package com.lanteza.gocoder.sdk.api.data;

/**
 * Where a function call goes: to the stream's other clients, or to a module on the server.
 */
public enum WOWZDataScope {
    STREAM,
    MODULE
}
