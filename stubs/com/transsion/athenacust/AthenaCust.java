/*
 * Stand-in for the analytics SDK's event builder, which no registry serves: submit turns the
 * bundle into TrackData and hands it to AthenaAnalytics.
 */
package com.transsion.athenacust;

import android.os.Bundle;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AthenaCust {

    private final String mEvent;
    private final long mTid;
    private Bundle mEparam = new Bundle();

    public AthenaCust(String event, long tid) {
        mEvent = event;
        mTid = tid;
    }

    public AthenaCust trackCommon(Bundle eparam, Bundle ext) {
        if (eparam != null) {
            mEparam = eparam;
        }
        return this;
    }

    public void submit() {
        try {
            JSONObject json = new JSONObject();
            for (String key : mEparam.keySet()) {
                json.put(key, JSONObject.wrap(mEparam.get(key)));
            }
            AthenaAnalytics.getInstance(mTid).track(mEvent, new TrackData(0, json.toString()), mTid);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
