package com.lanteza.gocoder.sdk.api.data;

/**
 * The listeners of data events and of server call results.
 */
public class WOWZDataEvent {

    public interface EventListener {
        void onWZDataEvent(String eventName, WOWZDataMap eventParams);
    }

    public interface ResultCallback {
        void onWZDataEventResult(WOWZDataMap resultParams, boolean isError);
    }
}
