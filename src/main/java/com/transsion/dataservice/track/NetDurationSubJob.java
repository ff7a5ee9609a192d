/*
 * Reports the device's daily network traffic, split into wifi and mobile, as analytics events.
 * doJob reads the last run time from shared preferences and picks which local calendar days to
 * report: every whole day from the last run's date up to yesterday, capped to about seven days, or
 * only yesterday when there is no usable last run. For each chosen day it calls queryNetworkStats.
 * It then saves the current time and finishes. queryNetworkStats builds a day total and 24 hourly
 * totals for each network type and submits one event per type.
 */
package com.transsion.dataservice.track;

import android.app.AlarmManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.dataservice.Constants;
import com.transsion.dataservice.DCSModule;
import com.transsion.dataservice.PeriodicSubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.util.DCSUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetDurationSubJob extends PeriodicSubJob {
    /**
     * One day in milliseconds. It is the job period and also the length of each queried day
     * window.
     */
    public static final long PERIOD_OF_NET_DURATION = AlarmManager.INTERVAL_DAY;
    /**
     * Preference key holding the wall-clock millis of the last completed doJob run.
     */
    public static final String KEY_LAST_NET_DURATION_TIME = "last_net_duration_time";
    public static final String EVENT_NET = "net_size";

    public NetDurationSubJob(SubJobHolder subJobHolder, Context context) {
        super(subJobHolder, context, PERIOD_OF_NET_DURATION, "net_duration");
    }

    public NetDurationSubJob(SubJobHolder subJobHolder, Context context, long delay) {
        super(subJobHolder, context, delay, "net_duration");
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.d("------- NetDurationSubJob doJob -------");
        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
        if (sharedPreferences == null) {
            finish(true);
            return;
        }
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (networkStatsManager == null) {
            finish(true);
            return;
        }
        LocalDate currentDate = Instant.ofEpochMilli(currentTime).atZone(ZoneId.systemDefault()).toLocalDate();

        long lastTrackTime = sharedPreferences.getLong(KEY_LAST_NET_DURATION_TIME, 0);
        LocalDate lastTrackDate, queryDate;
        // A stored value of 0 means the job has never run, and a current time not after the stored
        // one means the clock went back. In both cases the else branch reports only yesterday.
        if (lastTrackTime != 0 && currentTime > lastTrackTime) {
            DCSUtils.LOG.d("track net duration last time = " + DCSUtils.transferMillisToDate(lastTrackTime)
                    + ",current = " + DCSUtils.transferMillisToDate(currentTime));
            // only query last 7 day's statistic
            if (currentTime - lastTrackTime >= 7 * PERIOD_OF_NET_DURATION) {
                lastTrackTime = currentTime - 7 * PERIOD_OF_NET_DURATION;
            }
            lastTrackDate = Instant.ofEpochMilli(lastTrackTime).atZone(ZoneId.systemDefault()).toLocalDate();
            queryDate = lastTrackDate;
            // The current day is excluded because it is still incomplete. If the last run was
            // earlier today, nothing is queried. The last run's own date is queried again.
            while (queryDate.isBefore(currentDate)) {
                LocalDateTime startDateTime = LocalDateTime.of(queryDate, LocalTime.MIN);
                long startTime = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                try {
                    // The window is a fixed 24 hours minus 1 ms from local midnight. On a
                    // daylight-saving change day it does not match the calendar day exactly.
                    queryNetworkStats(networkStatsManager, startTime, startTime + PERIOD_OF_NET_DURATION - 1);
                } catch (Exception e) {
                    DCSUtils.LOG.e(Log.getStackTraceString(e));
                }
                queryDate = queryDate.plusDays(1);
            }
        } else {
            queryDate = currentDate.minusDays(1);
            LocalDateTime startDateTime = LocalDateTime.of(queryDate, LocalTime.MIN);
            long startTime = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            try {
                queryNetworkStats(networkStatsManager, startTime, startTime + PERIOD_OF_NET_DURATION - 1);
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
        sharedPreferences.edit().putLong(KEY_LAST_NET_DURATION_TIME, currentTime).apply();
        finish(true);
    }

    private void queryNetworkStats(NetworkStatsManager networkStatsManager, long startTime, long endTime)
            throws Exception {
        DCSUtils.LOG.i("track net duration time = " + DCSUtils.transferMillisToDate(startTime));
        // The position in this array becomes the event's "net" value: 1 for wifi, 2 for mobile.
        int[] netType = new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        for (int j = 0; j < netType.length; j++) {
            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(netType[j], null, startTime, endTime);
            if (bucket != null) {
                long totalBytes = bucket.getRxBytes() + bucket.getTxBytes();
                // Days with 1024 bytes or less produce no event. Size is reported in whole KB,
                // truncated, so 5000 bytes is sent as 4.
                if (totalBytes > 1024L) {
                    Bundle eparam = new Bundle();
                    eparam.putLong("size", totalBytes / 1024L);
                    eparam.putInt("net", j + 1);
                    eparam.putString("start_date", DCSUtils.transferMillisToDate("yyyy-MM-dd", startTime));
                    JSONArray hoursJArray = new JSONArray();
                    // The 24 hourly windows start at the day's start time. Hours with 1 KB or less
                    // are left out of the array.
                    for (int i = 0; i < 24; i++) {
                        long subStartTime = startTime + i * AlarmManager.INTERVAL_HOUR;
                        // This reassigns bucket and totalBytes, but the day total was already
                        // stored in eparam.
                        bucket = networkStatsManager.querySummaryForDevice(netType[j], null, subStartTime, subStartTime + AlarmManager.INTERVAL_HOUR - 1);
                        if (bucket == null) {
                            continue;
                        }
                        totalBytes = bucket.getRxBytes() + bucket.getTxBytes();
                        if (totalBytes > 1024L) {
                            // Hours below 10 become zero-padded strings ("07"), while later hours
                            // stay numbers (12).
                            hoursJArray.put(new JSONObject().put("_hour", i > 9 ? i : "0" + i)
                                    .put("_size", totalBytes / 1024L));
                        }
                    }
                    eparam.putString("hours", hoursJArray.toString());
                    // This submits one event per network type per day, with the hourly breakdown
                    // serialized as a JSON string.
                    new AthenaCust(EVENT_NET, Constants.DCS_APPID).trackCommon(eparam, null).submit();
                }
            }
        }
    }
}
