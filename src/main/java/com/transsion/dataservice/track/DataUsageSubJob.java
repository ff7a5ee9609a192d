/*
 * Reports each app's network traffic for each local calendar day, with Wi-Fi and mobile reported
 * separately. doJob picks the days the same way as the crash job: from the stored last run time,
 * capped at seven days, or else just yesterday. For each day it calls queryNetworkStats with the
 * app list from getPackageInfoList, which is built once per run. queryNetworkStats sums sent and
 * received bytes per UID from NetworkStatsManager summaries. It submits one event per listed app
 * whose total is over 1024 bytes. The run time is saved after every run.
 */
package com.transsion.dataservice.track;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.util.SparseLongArray;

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
import java.util.ArrayList;
import java.util.List;

public class DataUsageSubJob extends PeriodicSubJob {

    /**
     * One day in milliseconds, 86,400,000; used as the period and as the width of each day window.
     */
    public static final long PERIOD_OF_DATA_USAGE = 1 * 24 * 60 * 60 * 1000L;

    public static final String EVENT_DATA_USAGE = "data_use";
    /**
     * Preference key holding currentTime from the previous doJob run.
     */
    public static final String KEY_LAST_DATAUSAGE_TIME = "last_dateusage_time";

    public DataUsageSubJob(SubJobHolder jobHolder
            , Context context) {
        // Passes the one-day constant as the period.
        super(jobHolder, context, PERIOD_OF_DATA_USAGE, "datausage");
    }

    public DataUsageSubJob(SubJobHolder jobHolder
            , Context context, long delayTime) {
        // Passes the caller's delayTime in the position where the two-argument constructor passes
        // the one-day period.
        super(jobHolder, context, delayTime, "datausage");
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.d("------- DataUsageSubJob doJob -------");
        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
        // Without preferences there is no last run time to use, so the job ends as a success
        // without reporting.
        if (sharedPreferences == null) {
            finish(true);
            return;
        }
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
        if (networkStatsManager == null) {
            finish(true);
            return;
        }
        // Built once before the day loop, so every day is matched against the apps installed now.
        // Traffic from a UID with no listed app is never reported.
        List<PackageInfo> packageInfoList = getPackageInfoList();

        LocalDate currentLocalDate = Instant.ofEpochMilli(currentTime).atZone(ZoneId.systemDefault()).toLocalDate();

        long lastTrackTime = sharedPreferences.getLong(KEY_LAST_DATAUSAGE_TIME, 0);
        // Catch-up runs only when a stored time exists and the clock has not gone back. Otherwise
        // only yesterday is reported.
        if (lastTrackTime != 0 && currentTime > lastTrackTime) {
            //补齐上次定时任务之后的数据最多补7天，(比如关机了很久,重新获取最近7天数据)
            DCSUtils.LOG.d("track datausage last time = " + DCSUtils.transferMillisToDate(lastTrackTime) + ",current = " + DCSUtils.transferMillisToDate(currentTime));
            // Caps catch-up at seven days. A last run ten days ago is treated as exactly seven
            // days ago, so the seven dates ending yesterday are reported.
            if (currentTime - lastTrackTime >= PERIOD_OF_DATA_USAGE * 7) {
                lastTrackTime = currentTime - PERIOD_OF_DATA_USAGE * 7;
            }
            LocalDate lastLocalDate = Instant.ofEpochMilli(lastTrackTime).atZone(ZoneId.systemDefault()).toLocalDate();
            // Reports each date from the last run's date up to yesterday. A second run on the same
            // date reports nothing.
            while (lastLocalDate.isBefore(currentLocalDate)) {
                LocalDateTime startDateTime = LocalDateTime.of(lastLocalDate, LocalTime.MIN);
                long startTime = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // A failed day is logged and the next date is still tried.
                try {
                    queryNetworkStats(networkStatsManager, packageInfoList, startTime, startTime + PERIOD_OF_DATA_USAGE - 1);
                } catch (Exception e) {
                    DCSUtils.LOG.e(Log.getStackTraceString(e));
                }
                lastLocalDate = lastLocalDate.plusDays(1);
            }
        } else {
            //获取统计最近1天
            LocalDateTime startDateTime = LocalDateTime.of(currentLocalDate.minusDays(1), LocalTime.MIN);
            // Yesterday's local midnight; the window ends one day minus 1 ms later.
            long startTime = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            try {
                queryNetworkStats(networkStatsManager, packageInfoList, startTime, startTime + PERIOD_OF_DATA_USAGE - 1);
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
        // Saved even if a day threw, so failed days are not retried.
        sharedPreferences.edit().putLong(KEY_LAST_DATAUSAGE_TIME, currentTime).apply();
        finish(true);
    }

    /**
     * Queries one window once per network type. The loop index sets the 'net' field: 1 for Wi-Fi
     * and 2 for mobile.
     */
    private void queryNetworkStats(NetworkStatsManager networkStatsManager, List<PackageInfo> installedPackageInfos, long startTime, long endTime) throws Exception {
        DCSUtils.LOG.i("track data usage time = " + DCSUtils.transferMillisToDate(startTime));
        PackageManager packageManager = mContext.getPackageManager();
        int[] networkType = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE};
        for (int i = 0; i < networkType.length; i++) {
            // A new array for each network type, so Wi-Fi and mobile totals never mix.
            SparseLongArray uidBytesNetArray = new SparseLongArray();
            NetworkStats networkStats = networkStatsManager.querySummary(networkType[i], null, startTime, endTime);
            // With a null result the array stays empty, every app reads 0 bytes, and nothing is
            // submitted for that network.
            if (networkStats != null) {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                try {
                    while (networkStats.getNextBucket(bucket)) {
                        long data = bucket.getTxBytes() + bucket.getRxBytes();
                        // Several buckets can share a UID, so each bucket's bytes are added to
                        // that UID's running total.
                        data += uidBytesNetArray.get(bucket.getUid(), 0);
                        uidBytesNetArray.put(bucket.getUid(), data);
                    }
                } finally {
                    // Closed in finally so the stats are released even if iteration throws.
                    networkStats.close();
                }
            }
            // Apps that share a UID each read that UID's full total, so shared traffic is reported
            // once per such app.
            for (PackageInfo packageInfo : installedPackageInfos) {
                long byByte = uidBytesNetArray.get(packageInfo.applicationInfo.uid, 0);
                // Only totals strictly above 1024 bytes are reported; 1024 bytes or fewer is
                // dropped.
                if (byByte > 1024) {
                    Bundle eparam = new Bundle();
                    eparam.putString("pkg", packageInfo.packageName);
                    eparam.putString("vn", packageInfo.versionName);
                    eparam.putString("vc", String.valueOf(packageInfo.versionCode));
                    // If either lookup throws, the keys not yet added are left out: 'is_system'
                    // always, and 'ch' too when the installer lookup failed.
                    try {
                        String installerPackageName = packageManager.getInstallerPackageName(packageInfo.packageName);
                        eparam.putString("ch", installerPackageName != null ? installerPackageName : "");
                        eparam.putInt("is_system", DCSUtils.isSystemApp(packageInfo.packageName, packageManager) ? 1 : 0);
                    } catch (Exception ignored) {
                    }
                    eparam.putInt("net", i + 1);
                    eparam.putLong("data", byteToKB(byByte));
                    eparam.putString("start_date", DCSUtils.transferMillisToDate("yyyy-MM-dd", startTime));
                    new AthenaCust(EVENT_DATA_USAGE, Constants.DCS_APPID)
                            .trackCommon(eparam, null)
                            .submit();
                }
            }
        }
    }

    /**
     * Lists installed packages that request INTERNET, excluding the system UID. Each package is
     * fetched again with GET_PERMISSIONS because the first list is requested with flags 0. A
     * package that disappears between the two calls is logged and skipped. Any other exception
     * ends the scan and returns what was collected so far.
     */
    private List<PackageInfo> getPackageInfoList() {
        List<PackageInfo> packageInfoList = new ArrayList<>();
        try {
            PackageManager packageManager = mContext.getPackageManager();
            List<PackageInfo> installedApplications = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : installedApplications) {
                try {
                    PackageInfo info = packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_PERMISSIONS);
                    String[] permissions = info.requestedPermissions;
                    // A package that requests no permissions cannot have INTERNET and is skipped.
                    if (permissions == null) {
                        continue;
                    }

                    if (packageInfo.applicationInfo.uid == Process.SYSTEM_UID) { //系统(android) uid，去除
                        continue;
                    }
                    for (String permission : permissions) {
                        // Stops at the first match so a package is added at most once.
                        if ("android.permission.INTERNET".equals(permission)) {
                            packageInfoList.add(packageInfo);
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    DCSUtils.LOG.e(Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }
        return packageInfoList;
    }

    /**
     * Integer division truncates, so 1,536 bytes is reported as 1 KB.
     */
    private long byteToKB(long data) {
        return data / 1024;
    }

    /**
     * Both overrides only call the superclass.
     */
    @Override
    public void finish(boolean isSuccess) {
        super.finish(isSuccess);
    }

    @Override
    public boolean timeToDoJob() {
        return super.timeToDoJob();
    }

    /**
     * Pairs a byte total with its package.
     */
    private class MergeAppDateUsage{
        long byteSize;
        PackageInfo packageInfo;

        private MergeAppDateUsage(long byteSize, PackageInfo packageInfo) {
            this.byteSize = byteSize;
            this.packageInfo = packageInfo;
        }
    }
}
