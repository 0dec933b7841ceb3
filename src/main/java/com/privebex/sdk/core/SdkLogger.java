package com.privebex.sdk.core;

import android.util.Log;

/** The SDK's log, under one tag. */
final class SdkLogger {

    static final String TAG = "PriveBexSdk";

    private SdkLogger() {}

    static void e(String message, Throwable t) { Log.e(TAG, message, t); }
}
