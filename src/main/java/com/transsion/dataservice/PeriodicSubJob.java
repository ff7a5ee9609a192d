/*
 * Adds a time gate to SubJob: a run is due when enough time has passed since the last successful
 * finish. The timestamp is stored in DCSModule's per-process preferences under a key built from
 * the tag; timeToDoJob reads it before doJob runs and finish writes it after a successful run.
 */
package com.transsion.dataservice;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PeriodicSubJob extends SubJob {

    public static final long DEFAULT_FLEX_MILLIS = 5 * 60 * 1000;   // 默认的适当提前的时间

    private long mPeriod;    // 任务的间隔时间单位为毫秒
    private String mTimeKey;  //  每个任务存枋上一次任务完成时间的字段
    private long mFlexTime;  // 允许提前执行的时间

    public PeriodicSubJob(SubJobHolder holder, Context context, long period, String tagKey) {
        this(holder, context, period, DEFAULT_FLEX_MILLIS, tagKey);
    }

    public PeriodicSubJob(SubJobHolder holder, Context context, long period, long flexTime, String tagKey) {
        super(holder, context);
        mPeriod = period;
        // Subclasses sharing a tag would share one timestamp.
        mTimeKey = "time_key_of_" + tagKey;
        mFlexTime = flexTime;
    }


    @Override
    public boolean timeToDoJob() {
        SharedPreferences setting = DCSModule.getInstance().getSharedPreferences();
        if (setting == null)
            return false;
        long currTime = System.currentTimeMillis();
        // A missing key reads as 0, so a job that has never succeeded has an elapsed time equal to
        // the current epoch time and is due.
        long elapsedTime = currTime - setting.getLong(mTimeKey, 0);

        if (elapsedTime < 0) {     // 当前执行的时刻的时间比上一次执行的时刻的时间还小，返回true
            return true;
        } else {
            // 考虑任务的调度时间有一些误差 后面加上 flex
            return (elapsedTime + mFlexTime > mPeriod);
        }
    }

    @Override
    public void finish(boolean jobSuccess) {
        super.finish(jobSuccess);
        // A failed run keeps the old timestamp, so the next scheduled start tries again.
        if (jobSuccess) {
            long currTime = System.currentTimeMillis();
            SharedPreferences setting = DCSModule.getInstance().getSharedPreferences();
            if (setting != null) {
                setting.edit().putLong(mTimeKey, currTime).apply();
            }
        }

    }

}
