package com.transsion.dataservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.dataservice.provider.DCSConfigManager;
import com.transsion.dataservice.provider.DCSDataManager;
import com.transsion.dataservice.util.DeviceStateUtils;
import com.transsion.dataservice.util.ThreadUtils;
import com.transsion.ga.AthenaAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric starts DCSApplication from the manifest before each test. The module's singletons
 * outlive a test in the sandbox, so they are reset after each one, as a new process would have
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DcsTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetProcessState() {
        ReflectionHelpers.setStaticField(DCSModule.class, "sDCSModule", null);
        ReflectionHelpers.setStaticField(DCSConfigManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getField(DCSDataManager.getInstance(), "mDeviceData")).clear();
        ((List<?>) ReflectionHelpers.getField(DeviceStateUtils.getInstance(), "mScreenOnOffList")).clear();
    }

    /** Starts the module again as the process of that name would, with fresh singletons. */
    protected void startProcess(String processName) {
        resetProcessState();
        ShadowApplication.setProcessName(processName);
        DCSApplication process = new DCSApplication();
        shadowOf(process).callAttach(app.getBaseContext());
        process.onCreate();
        drain();
    }

    protected void startSecondProcess() {
        startProcess(app.getPackageName() + ":dcs2");
    }

    /** Stores both white lists as unexpired, so the white-list sync makes no request. */
    protected void seedWhiteLists(String... packages) throws Exception {
        String config = new JSONObject().put("data", new JSONArray(packages)).put("ver", 1)
                .put("pd", 24).put("npt", System.currentTimeMillis() + 3_600_000L).toString();
        app.getSharedPreferences(Constants.SHARED_PREFERENCE_OF_DCS, 0).edit()
                .putString("dcs_app_list", config).putString("dcs_app_list2", config).commit();
    }

    /** A SIM in slot 0 (subscription 7) of operator 460/01, IMSI 460010000000002. */
    protected void insertSim() {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(7)
                        .setSimSlotIndex(0).setMcc("460").setMnc("01").buildSubscriptionInfo());
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(7, telephony);
        shadowOf(telephony).setSubscriberId("460010000000002");
    }

    protected void setConsent(boolean on) {
        Settings.System.putInt(app.getContentResolver(), "user_experience", on ? 1 : 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor("user_experience"), null);
        drain();
    }

    /** Runs what the main thread and the module's background thread have pending. */
    protected void drain() {
        try {
            for (int i = 0; i < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                CountDownLatch latch = new CountDownLatch(1);
                ThreadUtils.postOnBackgroundThread(latch::countDown);
                latch.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        drain();
    }

    protected <T extends JobService> T runJob(Class<T> serviceClass, int jobId) {
        T service = Robolectric.setupService(serviceClass);
        service.onStartJob(new JobParameters(null, null, jobId, null, null, null, 0,
                false, false, false, null, null, null));
        drain();
        return service;
    }

    /** The eparam of each event of that name that left the module through the analytics SDK. */
    protected List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        try {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AthenaAnalytics.TAG)) {
                String[] parts = item.msg.split(" ", 3);
                if (parts[0].equals(name)) {
                    found.add(new JSONObject(parts[2]));
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return found;
    }

    protected JSONObject onlyEvent(String name) {
        List<JSONObject> found = events(name);
        if (found.size() != 1) {
            throw new AssertionError("expected one " + name + " event, got " + found);
        }
        return found.get(0);
    }
}
