package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Builds the event JSON strings and delivers them to listeners on the main thread.
 *
 * <p>Every event has the common fields {@code requestId}, {@code ok}, {@code timestamp}.
 * All events are dispatched on the main thread via {@link MainThreadExecutor}. Listener
 * exceptions are caught and logged so a bad listener can never break the dispatch loop.
 */
public final class EventDispatcher {

    /**
     * Dispatch iterates a snapshot, so listeners added or removed from inside onEvent take effect
     * from the next event and never break the running loop.
     */
    private final CopyOnWriteArrayList<PriveBexSdkListener> listeners = new CopyOnWriteArrayList<>();
    private boolean dispatching;

    /** True while events are being delivered to listeners. */
    public boolean isDispatching() { return dispatching; }

    public void addListener(PriveBexSdkListener listener) {
        // Null is ignored and a listener already present is not added again, so it receives each
        // event once.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(PriveBexSdkListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    /** Emit an arbitrary pre-built event data object (common fields are added). No request id. */
    public void emit(String event, JSONObject data) {
        emit(event, data, null);
    }

    /**
     * Emit an arbitrary pre-built event data object stamped with the caller's {@code requestId}.
     * Common fields ({@code requestId}, {@code timestamp}, {@code ok}) are set; a non-null
     * caller-provided {@code requestId} is used in place of a freshly generated one.
     */
    public void emit(String event, JSONObject data, String requestId) {
        dispatch(event, eventPayload(data, requestId));
    }

    /**
     * Build the full event JSON payload: common fields, the caller-provided {@code requestId}, and
     * (when a result body was supplied) its {@code ok} flag and fields. The body's own
     * {@code requestId} and {@code timestamp} are ignored.
     */
    static String eventPayload(JSONObject data, String requestId) {
        Json.Obj o = base();
        // A non-null caller id replaces the fresh UUID from base(); null keeps the generated one.
        if (requestId != null) o.put("requestId", requestId);
        if (data != null) {
            // A body without an ok field counts as success.
            o.put("ok", data.optBoolean("ok", true));
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String k = it.next();
                // These are skipped so the body cannot overwrite the id and timestamp stamped
                // above.
                if ("requestId".equals(k) || "timestamp".equals(k)) continue;
                o.put(k, data.opt(k));
            }
        } else {
            o.put("ok", true);
        }
        return o.toString();
    }

    /** Emit a success event carrying the given payload under {@code key}. */
    public void emit(String event, String key, Object payload) {
        dispatch(event, base().put("ok", true).put(key, payload).toString());
    }

    /** Emit a success event with no extra payload. */
    public void emitSuccess(String event) {
        dispatch(event, base().put("ok", true).toString());
    }

    /** Emit an error event. */
    public void emitError(String event, String errorCode, String message, boolean retryable) {
        dispatch(event, base()
                .put("ok", false)
                .put("errorCode", errorCode == null ? "" : errorCode)
                .put("message", message == null ? "" : message)
                .put("retryable", retryable)
                .toString());
    }

    private static Json.Obj base() {
        return Json.object()
                .put("requestId", UUID.randomUUID().toString())
                .put("timestamp", System.currentTimeMillis());
    }

    /**
     * Deliver a payload to all listeners on the main thread. Events are queued on
     * {@link MainThreadExecutor} and run asynchronously; {@code dispatching} is set while the
     * queued task delivers to listeners. Listener exceptions are guarded individually so one
     * bad listener can't break dispatch.
     */
    private void dispatch(final String event, final String payloadJson) {
        MainThreadExecutor.post(new Runnable() {
            @Override public void run() {
                // Set only inside the posted task, so it stays false while an event is merely
                // queued.
                dispatching = true;
                try {
                    for (PriveBexSdkListener l : listeners) {
                        try {
                            l.onEvent(event, payloadJson);
                        } catch (RuntimeException e) {
                            SdkLogger.e("listener threw for event " + event, e);
                        }
                    }
                } finally {
                    dispatching = false;
                }
            }
        });
    }
}
