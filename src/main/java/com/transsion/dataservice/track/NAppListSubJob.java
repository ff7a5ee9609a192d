package com.transsion.dataservice.track;

import android.app.AlarmManager;
import android.content.Context;

import com.transsion.dataservice.SubJobHolder;

/**
 * Periodic list of the system (preinstalled) apps.
 */
public class NAppListSubJob extends IAppListSubJob {

    public NAppListSubJob(SubJobHolder holder, Context context) {
        this(holder, context, AlarmManager.INTERVAL_DAY * 7);
    }

    public NAppListSubJob(SubJobHolder holder, Context context, long period) {
        super(holder, context, period, "napp_list", true);
    }
}
