/*
 * Stand-in for the maker's analytics SDK, which no registry serves. It uploads nothing: each
 * tracked event becomes one line in android.util.Log under the tag "Athena" while tracking is
 * enabled, and is dropped while enable(false) is in force.
 */
package com.transsion.ga;

import android.content.Context;
import android.util.Log;

import com.transsion.athena.data.TrackData;

public class AthenaAnalytics {

    public static final String TAG = "Athena";

    private static final AthenaAnalytics sInstance = new AthenaAnalytics();

    private static volatile boolean sEnabled = true;

    public static void setWorkMode(int mode) {
    }

    public static void init(Context context, String channel, int appId, boolean isTest, boolean isPreInstall) {
    }

    public static void setMaxCacheFileSize(long bytes) {
    }

    public static void enable(boolean enable) {
        sEnabled = enable;
    }

    public static AthenaAnalytics getInstance(long tid) {
        return sInstance;
    }

    public void track(String event, TrackData data, long tid) {
        if (sEnabled) {
            Log.i(TAG, event + " " + tid + " " + data);
        }
    }

    public void bindLiteAppId(int appId, String baseInfo) {
        Log.i(TAG, "bindLiteAppId " + appId + " " + baseInfo);
    }
}
