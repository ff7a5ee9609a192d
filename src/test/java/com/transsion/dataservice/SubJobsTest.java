package com.transsion.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.os.DropBoxManager;
import android.telephony.TelephonyManager;

import com.transsion.dataservice.track.CrashInfoSubJob;
import com.transsion.dataservice.track.NetDurationSubJob;
import com.transsion.dataservice.util.DCSUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Both shadows are needed because Robolectric has no NetworkStatsManager backend of its own.
 */
@Config(shadows = {SubJobsTest.ShadowTrafficService.class, SubJobsTest.ShadowTrafficStats.class})
public class SubJobsTest extends DcsTestCase {
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private static final int GAME_UID = 10077;

    /**
     * Robolectric has no traffic service: this stands in for the platform's. Wi-Fi carries
     * WIFI_BYTES for the device in every window, GAME_UID's part of it per uid; mobile carries
     * nothing. Each device query's window is kept.
     */
    @Implements(NetworkStatsManager.class)
    public static class ShadowTrafficService {
        static long wifiBytes;
        static final List<long[]> deviceWindows = new ArrayList<>();

        @Implementation
        protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long start, long end) {
            deviceWindows.add(new long[] {start, end});
            // Only received bytes are set, so whatever the job reads as traffic comes from
            // mRxBytes.
            return bucket(0, networkType == ConnectivityManager.TYPE_WIFI ? wifiBytes : 0);
        }

        @Implementation
        protected NetworkStats querySummary(int networkType, String subscriberId, long start, long end) {
            // The shadow constructor below does nothing, so the null context, template and service
            // never get used.
            NetworkStats stats = ReflectionHelpers.callConstructor(NetworkStats.class,
                    ClassParameter.from(Context.class, null), ClassParameter.from(NetworkTemplate.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(long.class, start),
                    ClassParameter.from(long.class, end), ClassParameter.from(INetworkStatsService.class, null));
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                ShadowTrafficStats shadow = org.robolectric.shadow.api.Shadow.extract(stats);
                // Two buckets for one uid: 3000 + 2000 = 5000 bytes, which the job must add up.
                shadow.buckets.add(bucket(GAME_UID, 3000));
                shadow.buckets.add(bucket(GAME_UID, 2000));
            }
            return stats;
        }

        static NetworkStats.Bucket bucket(int uid, long bytes) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            // Bucket has no setters, so its private fields are written by reflection.
            ReflectionHelpers.setField(bucket, "mUid", uid);
            ReflectionHelpers.setField(bucket, "mRxBytes", bytes);
            return bucket;
        }
    }

    @Implements(NetworkStats.class)
    public static class ShadowTrafficStats {
        final List<NetworkStats.Bucket> buckets = new ArrayList<>();

        @Implementation
        protected void __constructor__(Context context, NetworkTemplate template, int flags, long start,
                long end, INetworkStatsService service) {
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket out) {
            // Buckets are handed out once each, in insertion order; a second pass over the same
            // stats sees none.
            if (buckets.isEmpty()) {
                return false;
            }
            NetworkStats.Bucket next = buckets.remove(0);
            ReflectionHelpers.setField(out, "mUid", next.getUid());
            ReflectionHelpers.setField(out, "mRxBytes", next.getRxBytes());
            return true;
        }
    }

    @Before
    public void trafficService() {
        // 4096 bytes shows as 4 in net_size, and the game's 5000 bytes as 4 in data_use (5000 /
        // 1024 = 4.88), so both are whole KiB rounded down.
        ShadowTrafficService.wifiBytes = 4096;
        ShadowTrafficService.deviceWindows.clear();
        // A null-proxy binder is enough for the service lookup to succeed; all real answers come
        // from the shadows.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
    }

    // Midnight at the start of yesterday in the device's zone; the sub-jobs report on that day.
    private long yesterday() {
        return LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    // FLAG_SYSTEM decides the list: a non-system app shows in iapp_list only, a system app in
    // napp_list only.
    private void installApp(String name, int flags, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.0";
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private JSONObject appIn(String listEvent, String pkg) throws Exception {
        JSONArray list = new JSONArray(onlyEvent(listEvent).getString("list"));
        for (int i = 0; i < list.length(); i++) {
            if (pkg.equals(list.getJSONObject(i).getString("pkg"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void secondJobReportsEachSubJobFromDeviceState() throws Exception {
        insertSim();
        ShadowBuild.setSerial("SN42");
        // Stamped 1 s into yesterday, so the crash falls inside the window that is reported.
        shadowOf(app.getSystemService(DropBoxManager.class)).addData("data_app_crash", yesterday() + 1000,
                "Process: com.example.game\nPackage: com.example.game v3 (1.0)\n".getBytes(StandardCharsets.UTF_8));
        installApp("com.example.game", 0, GAME_UID);
        installApp("com.example.system", ApplicationInfo.FLAG_SYSTEM, 10078);
        // Two daily records for one package are summed: 30 + 15 = 45 minutes in app_usage.
        for (long minutes : new long[] {30, 15}) {
            shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.game")
                            .setFirstTimeStamp(yesterday()).setLastTimeStamp(yesterday() + DAY - 1)
                            .setTotalTimeInForeground(minutes * 60_000).build());
        }
        startSecondProcess();
        setConsent(true);
        runJob(DailyJobService2.class, Constants.DAILY_JOB_ID_2);

        JSONObject operator = onlyEvent("operator");
        assertEquals(1, operator.getInt("yys"));
        assertEquals("460", operator.getString("mcc"));
        SharedPreferences settings = DCSModule.getInstance().getSharedPreferences();
        assertEquals("460010000000002", settings.getString("track_first_boot_sim1", null));
        assertTrue(settings.getBoolean("track_first_boot_info_done", false));

        assertEquals("SN42", onlyEvent("device_active").getString("sn"));

        JSONObject crash = onlyEvent("app_crash");
        assertEquals("com.example.game", crash.getString("pkg"));
        assertEquals(1, crash.getInt("cnt"));

        JSONObject netSize = onlyEvent("net_size");
        assertEquals(4, netSize.getLong("size"));
        assertEquals(1, netSize.getInt("net"));
        assertEquals(DCSUtils.transferMillisToDate("yyyy-MM-dd", yesterday()), netSize.getString("start_date"));
        assertEquals(24, new JSONArray(netSize.getString("hours")).length());

        JSONObject dataUse = onlyEvent("data_use");
        assertEquals("com.example.game", dataUse.getString("pkg"));
        assertEquals(4, dataUse.getLong("data"));

        JSONObject usage = onlyEvent("app_usage");
        assertEquals("com.example.game", usage.getString("pkg"));
        assertEquals(45 * 60_000, usage.getLong("duration"));

        assertEquals("1.0", appIn("iapp_list", "com.example.game").getString("vn"));
        assertEquals(null, appIn("iapp_list", "com.example.system"));
        assertEquals(null, appIn("napp_list", "com.example.game"));
        assertEquals("1.0", appIn("napp_list", "com.example.system").getString("vn"));
    }

    @Test
    public void secondJobTakesAppListPeriodFromConfigStoredByMainProcess() throws Exception {
        // iapp_list gets a 48-hour period; napp_list has none in this config.
        String config = new JSONObject().put("ver", 1).put("pd", 24).put("npt", 1)
                .put("period", new JSONObject().put("iapp_list", 48)).toString();
        app.getSharedPreferences(Constants.SHARED_PREFERENCE_OF_DCS, 0).edit()
                .putString("dcs_app_list", config).commit();
        startSecondProcess();
        // Last run 30 hours ago: due under a 24-hour period, not under 48, so only napp_list is
        // sent.
        DCSModule.getInstance().getSharedPreferences().edit()
                .putLong("time_key_of_iapp_list", System.currentTimeMillis() - 30 * 3_600_000L).commit();
        setConsent(true);
        runJob(DailyJobService2.class, Constants.DAILY_JOB_ID_2);

        assertTrue(events("iapp_list").isEmpty());
        assertEquals(1, events("napp_list").size());
    }

    @Test
    public void firstJobSendsGeneralSheetRunsSyncAndFinishesAfterLastSubJob() throws Exception {
        setConsent(true);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setImei(0, "860000000000001");
        shadowOf(telephony).setImei(1, "860000000000002");
        ShadowBuild.setSerial("SN42");
        seedWhiteLists();
        // Without the log switch the DCS messages counted below never reach ShadowLog.
        DCSUtils.LOG.getBuilder().setLogSwitch(true);
        DailyJobService service = runJob(DailyJobService.class, Constants.DAILY_JOB_ID);

        JSONObject general = onlyEvent("general");
        assertEquals("860000000000001", general.getString(Constants.IMEI_0));
        assertEquals("860000000000002", general.getString(Constants.IMEI_1));
        assertEquals("SN42", general.getString("sn"));

        List<String> finished = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DCS")) {
            if (item.msg.startsWith("onSubJobFinished") || item.msg.startsWith("jobFinished")) {
                finished.add(item.msg);
            }
        }
        // Four finish lines, including SyncConfigSubJob, with jobFinished strictly last: the job
        // ends only after its last sub-job.
        assertEquals(4, finished.size());
        assertTrue(finished.toString().contains("SyncConfigSubJob"));
        assertTrue(finished.get(3).startsWith("jobFinished"));
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void periodicJobIsDueWithinFlexOrAfterClockSetBackAndOnlySuccessMovesIt() {
        SharedPreferences settings = DCSModule.getInstance().getSharedPreferences();
        NetDurationSubJob job = new NetDurationSubJob(null, app);
        long now = System.currentTimeMillis();
        // 23 h 56 min since the last run is due, 23 h 54 min is not, so the flex lies between 4
        // and 6 minutes.
        settings.edit().putLong("time_key_of_net_duration", now - DAY + 4 * 60_000).commit();
        assertTrue(job.timeToDoJob());
        settings.edit().putLong("time_key_of_net_duration", now - DAY + 6 * 60_000).commit();
        assertFalse(job.timeToDoJob());
        // A last-run time in the future, as after the clock is set back, counts as due.
        settings.edit().putLong("time_key_of_net_duration", now + 60 * 60_000).commit();
        assertTrue(job.timeToDoJob());

        // A failed run leaves the stored time untouched; only success rewrites it, with a time not
        // after now.
        job.finish(false);
        assertEquals(now + 60 * 60_000, settings.getLong("time_key_of_net_duration", 0));
        job.finish(true);
        assertTrue(settings.getLong("time_key_of_net_duration", 0) <= System.currentTimeMillis());
    }

    @Test
    public void backfillIsCappedAtSevenWholeDaysAndFallsBackToYesterday() {
        ShadowTrafficService.wifiBytes = 0;
        SharedPreferences settings = DCSModule.getInstance().getSharedPreferences();
        // Ten days back is capped to seven whole days. Each day makes two device queries, so 7
        // days give 14 windows; each even entry spans that day's midnight to midnight minus 1 ms,
        // oldest first, ending with yesterday.
        settings.edit().putLong(NetDurationSubJob.KEY_LAST_NET_DURATION_TIME,
                System.currentTimeMillis() - 10 * DAY).commit();
        new NetDurationSubJob(null, app).startIfNeeded();
        List<long[]> windows = ShadowTrafficService.deviceWindows;
        assertEquals(14, windows.size());
        for (int day = 0; day < 7; day++) {
            long start = yesterday() - (6 - day) * DAY;
            assertEquals(start, windows.get(2 * day)[0]);
            assertEquals(start + DAY - 1, windows.get(2 * day)[1]);
        }

        windows.clear();
        // With the last run in the future, no backfill range exists and only yesterday is queried:
        // 2 windows.
        settings.edit().putLong(NetDurationSubJob.KEY_LAST_NET_DURATION_TIME,
                System.currentTimeMillis() + DAY).commit();
        new NetDurationSubJob(null, app).doJob();
        assertEquals(2, windows.size());
        assertEquals(yesterday(), windows.get(0)[0]);
    }

    @Test
    public void crashCountsTakeFirstPackageLineWithThreeTokens() throws Exception {
        DropBoxManager dropBox = app.getSystemService(DropBoxManager.class);
        // Only the first "Package:" line of an entry counts, and only with three tokens. com.a is
        // counted twice ("v12" gives vc 12, "(1.2)" gives vn 1.2); com.b is a second line and
        // com.c has two tokens, so neither is counted.
        String[] texts = {
                "Package: com.a v12 (1.2)\nPackage: com.b v1 (1)\n",
                "Package: com.a v12 (1.2)\n",
                "Package: com.c v5\n",
        };
        for (int i = 0; i < texts.length; i++) {
            shadowOf(dropBox).addData("data_app_crash", yesterday() + i + 1, texts[i].getBytes(StandardCharsets.UTF_8));
        }
        // system_app_crash entries report is_system 1.
        shadowOf(dropBox).addData("system_app_crash", yesterday() + 5, "Package: com.d v2 (2.0)\n".getBytes(StandardCharsets.UTF_8));
        // Stamped at today's midnight, outside yesterday's window, so com.e is not reported.
        shadowOf(dropBox).addData("data_app_crash", yesterday() + DAY, "Package: com.e v2 (2.0)\n".getBytes(StandardCharsets.UTF_8));
        setConsent(true);
        new CrashInfoSubJob(null, app).startIfNeeded();

        List<JSONObject> crashes = events("app_crash");
        assertEquals(2, crashes.size());
        for (JSONObject crash : crashes) {
            if (crash.getString("pkg").equals("com.a")) {
                assertEquals(2, crash.getInt("cnt"));
                assertEquals("12", crash.getString("vc"));
                assertEquals("1.2", crash.getString("vn"));
                assertEquals(0, crash.getInt("is_system"));
            } else {
                assertEquals("com.d", crash.getString("pkg"));
                assertEquals(1, crash.getInt("is_system"));
            }
        }
    }
}
