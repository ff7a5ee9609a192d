/*
 * Stand-in for the analytics SDK's event data, which no registry serves: it holds the pairs as
 * JSON, and toString gives that JSON.
 */
package com.transsion.athena.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackData {

    private final JSONObject mData;

    public TrackData() {
        mData = new JSONObject();
    }

    public TrackData(int type, String eparamJson) throws JSONException {
        mData = new JSONObject(eparamJson);
    }

    public TrackData add(String key, String value) {
        return put(key, value);
    }

    public TrackData add(String key, String value, int type) {
        return put(key, value);
    }

    public TrackData add(String key, int value, int type) {
        return put(key, value);
    }

    private TrackData put(String key, Object value) {
        try {
            mData.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return mData.toString();
    }
}
