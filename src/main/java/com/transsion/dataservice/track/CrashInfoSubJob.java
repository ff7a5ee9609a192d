/*
 * Counts app crashes recorded in the platform DropBox log for each local calendar day and submits
 * one analytics event per crashed package per day. doJob works out which whole days to cover from
 * the last run time kept in shared preferences, capped at seven days back, or just yesterday when
 * there is no usable last time. It calls readCrashLogForDropBox once for each day. That method
 * scans both crash tags, parses the first "Package:" line of each entry into an AppCrashCnt keyed
 * by package, then reports the totals. The run time is saved after every run, so a day whose read
 * threw is not retried.
 */
package com.transsion.dataservice.track;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.DropBoxManager;
import android.text.TextUtils;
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
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashInfoSubJob extends PeriodicSubJob {

    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000. It is used as the default period and as
     * the width of each day window.
     */
    public static final long PERIOD_OF_CRASH_INFO_TRACK = 1 * 24 * 60 * 60 * 1000L;

    public static final String EVENT_CRASH = "app_crash";

    private static final String DROPBOX_TAG_SYSTEM_APP_CRASH = "system_app_crash";
    private static final String DROPBOX_TAG_DATA_APP_CRASH = "data_app_crash";
    /**
     * Tags are scanned in this order. isSystem is taken from the tag where a package is first
     * seen, so a package that crashes under both tags on one day is reported with is_system 0.
     */
    private static final String[] TRACKER_TAG_LIST = {
            DROPBOX_TAG_DATA_APP_CRASH,  DROPBOX_TAG_SYSTEM_APP_CRASH};

    /**
     * Preference key holding currentTime from the previous doJob run.
     */
    private static final String KEY_LAST_CRASH_TIME = "last_crash_time";

    /**
     * Captures three whitespace-separated tokens after "Package: ". For example, "Package:
     * com.example v42 (1.2)" gives group 1 com.example, group 2 v42 and group 3 (1.2); the code
     * then strips group 2 to 42 and group 3 to 1.2.
     */
    private final Pattern mPackagePattern = Pattern.compile("Package:\\s(\\S+)\\s(\\S+)\\s(\\S+)");

    public CrashInfoSubJob(SubJobHolder jobHolder
            , Context context) {
        // Passes the one-day constant as the period.
        super(jobHolder, context, PERIOD_OF_CRASH_INFO_TRACK, 0, "crash");
    }

    public CrashInfoSubJob(SubJobHolder jobHolder
            , Context context, long delayTime) {
        // Passes the caller's delayTime in the position where the two-argument constructor passes
        // the one-day period.
        super(jobHolder, context, delayTime, 0, "crash");
    }

    @Override
    public void doJob() {
        DCSUtils.LOG.i("------- CrashInfoSubJob doJob -------");
        final long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
        // Without preferences there is no last run time to read or store, so the job ends as a
        // success without reporting.
        if (sharedPreferences == null) {
            finish(true);
            return;
        }
        DropBoxManager dropBoxManager = (DropBoxManager) mContext.getSystemService(Context.DROPBOX_SERVICE);
        if (dropBoxManager == null) {
            finish(true);
            return;
        }
        // Today's local date. Day windows stop before it, so today's partial day is never
        // reported.
        LocalDate currentLocalDate = Instant.ofEpochMilli(currentTime).atZone(ZoneId.systemDefault()).toLocalDate();

        long lastTrackTime = sharedPreferences.getLong(KEY_LAST_CRASH_TIME, 0);
        // Catch-up runs only when a previous run time exists and the clock has not gone back.
        // Otherwise only yesterday is reported.
        if (lastTrackTime != 0 && currentTime > lastTrackTime) {
            //补齐上次定时任务之后的数据最多补7天，(比如关机了很久,重新获取最近7天数据)
            DCSUtils.LOG.d("track crash last time = " + DCSUtils.transferMillisToDate(lastTrackTime) + ",current = " + DCSUtils.transferMillisToDate(currentTime));
            // Caps catch-up at seven days. If the last run was ten days ago, lastTrackTime becomes
            // exactly seven days before now, so the loop covers the seven dates ending yesterday.
            if (currentTime - lastTrackTime >= PERIOD_OF_CRASH_INFO_TRACK * 7) {
                lastTrackTime = currentTime - PERIOD_OF_CRASH_INFO_TRACK * 7;
            }
            LocalDate lastLocalDate = Instant.ofEpochMilli(lastTrackTime).atZone(ZoneId.systemDefault()).toLocalDate();
            // Reports each date from the last run's date up to yesterday. For example, last run on
            // the 10th and now the 12th reports the 10th and the 11th. A second run on the same
            // date reports nothing.
            while (lastLocalDate.isBefore(currentLocalDate)) {
                LocalDateTime startDateTime = LocalDateTime.of(lastLocalDate, LocalTime.MIN);
                // Local midnight of that date in epoch millis; the window runs to one day minus 1
                // ms later.
                long startTime = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                // A failure on one day is logged and the loop still moves on to the next date.
                try {
                    readCrashLogForDropBox(dropBoxManager, startTime, startTime + PERIOD_OF_CRASH_INFO_TRACK - 1);
                } catch (Exception e) {
                    DCSUtils.LOG.e(Log.getStackTraceString(e));
                }
                lastLocalDate = lastLocalDate.plusDays(1);
            }
        } else {
            //获取最近一天数据
            LocalDateTime startDateTime = LocalDateTime.of(currentLocalDate.minusDays(1), LocalTime.MIN);
            // Yesterday's local midnight; the window is that midnight plus one day minus 1 ms.
            long startTime = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            try {
                readCrashLogForDropBox(dropBoxManager, startTime, startTime + PERIOD_OF_CRASH_INFO_TRACK - 1);
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
        // Saved even when a window threw, so the next catch-up starts from today's date and skips
        // the failed days.
        sharedPreferences.edit().putLong(KEY_LAST_CRASH_TIME, currentTime).apply();
        finish(true);
    }

    /**
     * Counts crashes in one window and submits one event per package. Each tag is walked from
     * startTime onward, and the first entry at or after endTime stops that tag's scan.
     */
    private void readCrashLogForDropBox(DropBoxManager dropBoxManager, long startTime, long endTime) {
        DCSUtils.LOG.i("track crash time = " + DCSUtils.transferMillisToDate(startTime));
        // Keyed by package so repeated crashes of one app in the window merge into one counter.
        Map<String, AppCrashCnt> appCrashMap = new HashMap<>();
        try {
            DropBoxManager.Entry entry;
            String text;
            long time;
            for (String trackerTag : TRACKER_TAG_LIST) {
                // Reset for each tag because each tag is walked separately from the window start.
                time = startTime;
                // getNextEntry returns the next entry after the given time. Feeding back each
                // entry's own timestamp walks forward through the log.
                while ((entry = dropBoxManager.getNextEntry(trackerTag, time)) != null) {
                    time = entry.getTimeMillis();
                    if (time >= endTime) {
                        DCSUtils.LOG.d("track crash break time = " + time);
                        // Closed before breaking so the entry is released even though it is not
                        // read.
                        entry.close();
                        break;
                    }
                    // Reads at most Constants.DROPBOX_READ_MAX_BYTES of the entry, so a Package
                    // line beyond that limit is not seen.
                    text = entry.getText(Constants.DROPBOX_READ_MAX_BYTES);
                    if (TextUtils.isEmpty(text)) {
                        entry.close();
                        continue;
                    }
                    String[] lines = text.split("\n");
                    for (String line : lines) {
                        // Only the first "Package:" line of an entry is examined. The break below
                        // ends the line loop whether or not the pattern matched, so each entry
                        // adds at most one crash.
                        if (line.startsWith("Package:")) {
                            DCSUtils.LOG.d("track crash line = " + line);
                            Matcher matcher = mPackagePattern.matcher(line);
                            if (matcher.find()) {
                                String pkg = matcher.group(1);
                                String vc = matcher.group(2);
                                if (vc != null) {
                                    // Removes every 'v', turning v42 into 42.
                                    vc = vc.replace("v","");
                                }
                                String vn = matcher.group(3);
                                if (vn != null) {
                                    vn = vn.replace("(","").replace(")","");
                                }
                                if (!TextUtils.isEmpty(pkg)) {
                                    // A repeat package only increments cnt. vn, vc and isSystem
                                    // keep the values from its first entry in the window.
                                    AppCrashCnt appCrashCnt = appCrashMap.get(pkg);
                                    if (appCrashCnt != null) {
                                        appCrashCnt.cnt += 1;
                                    } else {
                                        appCrashCnt = new AppCrashCnt(pkg, vn, vc, 1);
                                        appCrashCnt.isSystem = DROPBOX_TAG_SYSTEM_APP_CRASH.equals(trackerTag);
                                        appCrashMap.put(pkg, appCrashCnt);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // Each read entry is closed before the next one is fetched.
                    entry.close();
                }
            }
        } catch (Exception e) {
            // An exception stops the scan of both tags, but the counts gathered so far are still
            // reported below.
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }
        DCSUtils.LOG.d("track crash count = " + appCrashMap.size());
        PackageManager packageManager = mContext.getPackageManager();
        // When the installer is null, 'ch' is an empty string. When the lookup throws, 'ch' is
        // left out of the event.
        for (AppCrashCnt appCrashCnt : appCrashMap.values()) {
            Bundle eparam = new Bundle();
            eparam.putString("pkg", appCrashCnt.pkg);
            eparam.putString("vn", appCrashCnt.vn);
            eparam.putString("vc", appCrashCnt.vc);
            eparam.putInt("is_system", appCrashCnt.isSystem ? 1 : 0);
            try {
                String installerPackageName = packageManager.getInstallerPackageName(appCrashCnt.pkg);
                eparam.putString("ch", installerPackageName != null ? installerPackageName : "");
            } catch (Exception ignored) {
            }
            eparam.putInt("cnt", appCrashCnt.cnt);
            // The window's start day, formatted as a date only.
            eparam.putString("start_date", DCSUtils.transferMillisToDate("yyyy-MM-dd", startTime));
            new AthenaCust(EVENT_CRASH, Constants.DCS_APPID)
                    .trackCommon(eparam, null)
                    .submit();
        }
    }

    /**
     * Per-package tally for one window, filled from the package's first matching entry.
     */
    private class AppCrashCnt {
        String pkg;
        String vn;
        String vc;
        int cnt;
        boolean isSystem;
        private AppCrashCnt(String pkg, String vn, String vc, int cnt) {
            this.pkg = pkg;
            this.vn = vn;
            this.vc = vc;
            this.cnt = cnt;
        }
    }
}
