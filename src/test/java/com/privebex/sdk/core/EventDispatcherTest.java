/*
 * Robolectric tests pin down how EventDispatcher delivers events, judged only through a recording
 * listener and the main looper. Each emit only queues work, so a test sees nothing until the
 * looper is idled. The tests also check that listeners are deduplicated and nulls ignored, that
 * payloads always carry ok, requestId and timestamp, that error fields default to empty strings,
 * and that a throwing listener is logged without stopping the others.
 */
package com.privebex.sdk.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import com.privebex.sdk.PriveBexSdkListener;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {

    private final EventDispatcher dispatcher = new EventDispatcher();
    private final List<JSONObject> got = new ArrayList<>();
    /**
     * Puts the event name into the parsed payload under "event", so one stored object holds both
     * arguments of onEvent.
     */
    private final PriveBexSdkListener recorder = (event, json) -> {
        try {
            got.add(new JSONObject(json).put("event", event));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    };

    /**
     * Idling first is required: without it the queued delivery never runs, got stays empty and
     * get(-1) throws.
     */
    private JSONObject last() {
        shadowOf(Looper.getMainLooper()).idle();
        return got.get(got.size() - 1);
    }

    @Test public void listenersGetEachEventOnceUntilRemovedOrCleared() {
        dispatcher.addListener(recorder);
        // A second add of the same listener and an add of null must still give exactly one
        // delivery, as checked below.
        dispatcher.addListener(recorder);
        dispatcher.addListener(null);
        dispatcher.emitSuccess("a");
        assertEquals("a", last().optString("event"));
        assertEquals(1, got.size());
        dispatcher.removeListener(recorder);
        // Emitted after removal, and "c" after clearing; the idle then runs anything queued, and
        // got must still hold only "a".
        dispatcher.emitSuccess("b");
        dispatcher.addListener(recorder);
        dispatcher.clearListeners();
        dispatcher.emitSuccess("c");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertTrue(ShadowLog.getLogsForTag(SdkLogger.TAG).isEmpty());
    }

    @Test public void dataEventsStampCommonFieldsOverTheBody() throws Exception {
        dispatcher.addListener(recorder);
        // The body's own requestId "x" and timestamp 1 must be overwritten by "r1" and a fresh
        // time, while score 7 passes through.
        dispatcher.emit("d", new JSONObject("{\"score\":7,\"requestId\":\"x\",\"timestamp\":1}"), "r1");
        JSONObject p = last();
        assertEquals("d", p.getString("event"));
        assertEquals("r1", p.getString("requestId"));
        assertEquals(7, p.getInt("score"));
        assertTrue(p.getBoolean("ok"));
        assertTrue(p.getLong("timestamp") > 1);
        // An explicit ok false in the body survives, and with no id given a new requestId is made
        // rather than "r1" reused.
        dispatcher.emit("d", new JSONObject("{\"ok\":false}"));
        p = last();
        assertFalse(p.getBoolean("ok"));
        assertNotEquals("r1", p.getString("requestId"));
        dispatcher.emit("d", null);
        assertTrue(last().getBoolean("ok"));
    }

    @Test public void successEventsCarryPayloadUnderKey() throws Exception {
        dispatcher.addListener(recorder);
        dispatcher.emit("s", "coins", 5);
        JSONObject p = last();
        assertTrue(p.getBoolean("ok"));
        assertEquals(5, p.getInt("coins"));
        dispatcher.emitSuccess("s");
        p = last();
        assertTrue(p.getBoolean("ok"));
        assertFalse(p.getString("requestId").isEmpty());
        assertTrue(p.getLong("timestamp") > 0);
    }

    @Test public void errorEventsSendNullCodeAndMessageAsEmpty() throws Exception {
        dispatcher.addListener(recorder);
        dispatcher.emitError("e", "NET", "down", true);
        JSONObject p = last();
        assertFalse(p.getBoolean("ok"));
        assertEquals("NET", p.getString("errorCode"));
        assertEquals("down", p.getString("message"));
        assertTrue(p.getBoolean("retryable"));
        // Null code and message must arrive as empty strings, not JSON null.
        dispatcher.emitError("e", null, null, false);
        p = last();
        assertEquals("", p.getString("errorCode"));
        assertEquals("", p.getString("message"));
        assertFalse(p.getBoolean("retryable"));
    }

    @Test public void deliveryIsQueuedAndSurvivesAThrowingListener() {
        boolean[] inside = new boolean[1];
        dispatcher.addListener((event, json) -> {
            inside[0] = dispatcher.isDispatching();
            throw new IllegalStateException("bad");
        });
        dispatcher.addListener(recorder);
        dispatcher.emitSuccess("q");
        // Right after emitting, nothing has been delivered and no dispatch is in progress.
        assertTrue(got.isEmpty());
        assertFalse(dispatcher.isDispatching());
        // Draining runs the throwing listener, then the recorder still gets the event; the
        // exception is logged at ERROR level.
        last();
        assertEquals(1, got.size());
        assertTrue(inside[0]);
        assertFalse(dispatcher.isDispatching());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(SdkLogger.TAG).get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("bad", item.throwable.getMessage());
    }
}
