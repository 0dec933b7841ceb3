package com.privebex.sdk;

/** Receives every SDK event on the main thread as its name and JSON text. */
public interface PriveBexSdkListener {
    void onEvent(String event, String payloadJson);
}
