package com.privebex.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

/** Chaining wrapper over {@link JSONObject} that turns its checked exception unchecked. */
final class Json {

    private Json() {}

    /** An empty object. */
    static Obj object() { return new Obj(); }

    static final class Obj {
        private final JSONObject o = new JSONObject();

        /** Set {@code key} to {@code value} and return this object, so calls chain. */
        Obj put(String key, Object value) {
            try {
                o.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        @Override public String toString() { return o.toString(); }
    }
}
