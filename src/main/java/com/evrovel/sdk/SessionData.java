/*
 * Holds a session's start, end and duration as longs and round-trips them through a JSON object
 * with the short keys "s", "e" and "d".
 */
package com.evrovel.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionData {
    public long _sessionStart = 0;
    public long _sessionEnd = 0;
    public long _sessionDuration = 0;

    public void FromJson(JSONObject json) throws JSONException {
        // Keys that are missing or not numeric fall back to 0.
        _sessionStart = json.optLong("s", 0);
        _sessionEnd = json.optLong("e", 0);
        _sessionDuration = json.optLong("d", 0);
    }

    public String ToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("s", _sessionStart);
        json.put("e", _sessionEnd);
        json.put("d", _sessionDuration);
        return json.toString();
    }
}
