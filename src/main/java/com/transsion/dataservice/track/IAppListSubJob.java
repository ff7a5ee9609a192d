package com.transsion.dataservice.track;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.dataservice.Constants;
import com.transsion.dataservice.PeriodicSubJob;
import com.transsion.dataservice.SubJobHolder;
import com.transsion.dataservice.util.DCSUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic list of the installed non-system apps; NAppListSubJob reuses it for the system apps.
 */
public class IAppListSubJob extends PeriodicSubJob {

    private final String mEvent;
    private final boolean mSystemApps;

    public IAppListSubJob(SubJobHolder holder, Context context) {
        this(holder, context, AlarmManager.INTERVAL_DAY);
    }

    public IAppListSubJob(SubJobHolder holder, Context context, long period) {
        this(holder, context, period, "iapp_list", false);
    }

    /**
     * The event name is also the tag of the last run time.
     */
    protected IAppListSubJob(SubJobHolder holder, Context context, long period, String event, boolean systemApps) {
        super(holder, context, period, event);
        mEvent = event;
        mSystemApps = systemApps;
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.d("------- " + getClass().getSimpleName() + " doJob -------");
        try {
            PackageManager packageManager = mContext.getPackageManager();
            JSONArray list = new JSONArray();
            for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
                if (DCSUtils.isSystemApp(packageInfo.packageName, packageManager) != mSystemApps) {
                    continue;
                }
                String installer = packageManager.getInstallerPackageName(packageInfo.packageName);
                list.put(new JSONObject()
                        .put("pkg", packageInfo.packageName)
                        .put("vn", packageInfo.versionName)
                        .put("vc", String.valueOf(packageInfo.versionCode))
                        .put("ch", installer != null ? installer : ""));
            }
            Bundle eparam = new Bundle();
            eparam.putString("list", list.toString());
            new AthenaCust(mEvent, Constants.DCS_APPID).trackCommon(eparam, null).submit();
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }
        finish(true);
    }
}
