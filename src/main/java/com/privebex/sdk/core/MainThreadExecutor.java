package com.privebex.sdk.core;

import android.os.Handler;
import android.os.Looper;

/** Queues tasks on the Android main thread; a task never runs inline. */
final class MainThreadExecutor {

    private MainThreadExecutor() {}

    static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }
}
