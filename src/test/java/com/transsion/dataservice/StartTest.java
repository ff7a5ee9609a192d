package com.transsion.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Checks what a process start leaves in place: the scheduled jobs, the consent gate on events, and
 * the package broadcasts forwarded after the second start.
 */
public class StartTest extends DcsTestCase {

    /**
     * Scale is fixed at 100, so the level passed in reads directly as a percentage.
     */
    static Intent battery(int status, int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
    }

    /**
     * This test starts nothing itself; it checks the jobs and the consent record already in place
     * when it begins.
     */
    @Test
    public void mainStartRunsInitSchedulingBothJobsAndGatesEventsOnConsent() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(Constants.DAILY_JOB_ID);
        assertEquals(DailyJobService.class.getName(), job.getService().getClassName());
        // The main daily job runs hourly, not daily.
        assertEquals(AlarmManager.INTERVAL_HOUR, job.getIntervalMillis());
        // Job -1025 is what starts the :dcs2 process.
        JobInfo job2 = scheduler.getPendingJob(Constants.DAILY_JOB_ID_2);
        assertEquals(DailyJobService2.class.getName(), job2.getService().getClassName());

        // No consent at start: one gdpr_close record, kept as it is when the setting changes again.
        SharedPreferences tcrypto = app.getSharedPreferences("tcrypto", 0);
        // The record's "event" field names the record itself.
        String record = tcrypto.getString(Constants.GDPR_CLOSE, null);
        assertEquals(Constants.GDPR_CLOSE, new JSONObject(record).getString("event"));
        setConsent(false);
        assertEquals(record, tcrypto.getString(Constants.GDPR_CLOSE, null));
        // Without consent, a battery change yields no "charge" event.
        broadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 50));
        assertTrue(events("charge").isEmpty());

        // The observer turns collection on.
        setConsent(true);
        // A discharging broadcast after consent is reported with type 2.
        broadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 51));
        assertEquals(2, onlyEvent("charge").getInt("type"));
    }

    @Test
    public void mainStartCancelsOldJobBoundToDailyJobService() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The old id is bound to the same DailyJobService as the current job, so only its id tells
        // it apart; starting must still drop it.
        scheduler.schedule(new JobInfo.Builder(Constants.OLD_DAILY_JOB_ID,
                new ComponentName(app, DailyJobService.class)).setPeriodic(AlarmManager.INTERVAL_DAY).build());
        startProcess(app.getPackageName());
        assertNull(scheduler.getPendingJob(Constants.OLD_DAILY_JOB_ID));
    }

    @Test
    public void secondStartSchedulesSecondJobAndHandsPackageBroadcastsOn() throws Exception {
        setConsent(true);
        // Clears every job so the DAILY_JOB_ID_2 found below can only come from the second start.
        app.getSystemService(JobScheduler.class).cancelAll();
        startSecondProcess();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(Constants.DAILY_JOB_ID_2);
        assertEquals(DailyJobService2.class.getName(), job.getService().getClassName());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.versionName = "1.0";
        // The package is installed before the broadcast so its version name can be looked up; "vn"
        // carries it.
        shadowOf(app.getPackageManager()).installPackage(info);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertEquals("1.0", onlyEvent("install").getString("vn"));
    }
}
