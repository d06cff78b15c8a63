/*
 * Immutable result of one test run; toJSON writes each field under its own name.
 */
package com.fenrinex.uhg.api.scenarios;

import org.json.JSONObject;

public class TestResultModel {
    private final long startTime;
    private final long duration;
    private final float average;
    private final int total;
    private final boolean success;
    private final String message;

    public TestResultModel(long startTime, long duration, float average, int total, boolean success, String message) {
        this.startTime = startTime;
        this.duration = duration;
        this.average = average;
        this.total = total;
        this.success = success;
        this.message = message;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("startTime", startTime);
        json.put("duration", duration);
        // org.json rejects NaN and infinite numbers, so a non-finite average, e.g. from 0f/0 when
        // nothing was timed, is written as 0.
        json.put("average", Float.isFinite(average) ? average : 0);
        json.put("total", total);
        json.put("success", success);
        json.put("message", message);
        return json;
    }
}
