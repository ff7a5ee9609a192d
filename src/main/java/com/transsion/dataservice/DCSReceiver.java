/*
 * Turns system broadcasts into analytics events: network session durations, charge start, stop and
 * full, app install, uninstall and update, SIM operator changes, Bluetooth bonding and ACL connect
 * or disconnect, and wired headset use. Every broadcast is handed to a background thread, where
 * one if/else chain on the action picks the handler. Handlers share instance fields as running
 * state between broadcasts: the open network type and its start, the last charge status and start,
 * the headset plug state and start, and a list of non-system app versions that uninstall and
 * update events read the old version from. Each event is built as a Bundle and submitted through
 * AthenaCust, while incomplete Bluetooth or operator data is counted as a "data_discard" event
 * instead.
 */
package com.transsion.dataservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.athenacust.AthenaCust;
import com.transsion.dataservice.util.DCSUtils.NetworkType;
import com.transsion.dataservice.util.DeviceStateUtils;
import com.transsion.dataservice.util.ThreadUtils;
import com.transsion.ga.AthenaAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.transsion.dataservice.util.DCSUtils.LOG;
import static com.transsion.dataservice.util.DCSUtils.NetworkType.NETWORK_NONE;
import static com.transsion.dataservice.util.DCSUtils.getIMSI;
import static com.transsion.dataservice.util.DCSUtils.getNetworkType;
import static com.transsion.dataservice.util.DCSUtils.isSystemApp;
import static com.transsion.dataservice.util.DCSUtils.transferMillisToDate;

/**
 * Durations are measured in instance fields, so they only span broadcasts delivered to this same
 * instance. The only constructor takes a Context, so the instance is created in code rather than
 * by the system.
 */
public class DCSReceiver extends BroadcastReceiver {
    /**
     * Matched as a raw action string; its handler reads the raw "ss" and "phone" extras of this
     * broadcast.
     */
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    /**
     * Last battery status recorded by the charge handler, 0 until the first transition is
     * recorded; each new status is compared against it so repeated broadcasts with the same status
     * are skipped.
     */
    private int mLastChargeState = 0;
    /**
     * elapsedRealtime() at which charging last began; 0 means no start is known, which suppresses
     * the charge-stop event.
     */
    private long mLastChargeStartTime = 0;

    /**
     * Network type of the session being timed; NETWORK_NONE means no session is open.
     */
    private NetworkType mLastNetworkType = NETWORK_NONE;

    /**
     * Wall-clock start of the open network session, set to 0 when a session is closed by lost
     * connectivity; wall-clock time is used because it is also sent as the session's start_hour.
     */
    private long mLastConnectTime;

    /**
     * Installed non-system apps, rebuilt in full by updateAppSnapshots at construction and after
     * each install or update broadcast; uninstall and update events read the old version here
     * because the package manager no longer has it.
     */
    private final List<AppSnapshot> mAppSnapshotList = new ArrayList<>();

    /**
     * 1 while a wired headset or headphones is believed plugged in, 0 otherwise.
     */
    private int mLastHSPlugState = 0;
    /**
     * elapsedRealtime() at which the current plug-in began, used for the earphone duration.
     */
    private long mLastHSPlugStartTime = 0;

    /**
     * Latches after a full-charge event so it fires once per fill; cleared when the level drops
     * below the scale again.
     */
    private boolean mChargeDone = false;

    /**
     * Value record of one app: package name, version name, version code as a string, and
     * installer, stored as "" when the platform reports none.
     */
    private static class AppSnapshot {
        String packageName;
        String versionName;
        String versionCode;
        String installer;

        AppSnapshot(String packageName, String versionName, String versionCode, String installer) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.installer = installer;
        }
    }

    /**
     * Setup runs on a background thread: it builds the first app snapshot and checks whether wired
     * audio output is already present, because ACTION_HEADSET_PLUG would otherwise only be seen at
     * the next plug change.
     */
    public DCSReceiver(final Context context) {
        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                updateAppSnapshots(context);

                try {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Any wired headset or headphones among the current outputs means the plug-in
                    // happened before this receiver existed, so timing starts now rather than at
                    // the real plug time.
                    AudioDeviceInfo[] deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    if (deviceInfos != null) {
                        for (AudioDeviceInfo deviceInfo : deviceInfos) {
                            int type = deviceInfo.getType();
                            if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                                mLastHSPlugState = 1;
                                mLastHSPlugStartTime = SystemClock.elapsedRealtime();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Audio lookup failures are only logged; the headset state then stays
                    // unplugged until the next plug broadcast.
                    LOG.d(Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Returns at once and does all work on a background thread that captures the Intent and
     * Context; a return inside a branch only ends that runnable.
     */
    public void onReceive(final Context context, final Intent intent) {
        ThreadUtils.postOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final String action = intent.getAction();
                LOG.i("DCSReceiver onReceive action = " + action);
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // Three cases follow: connected with a type other than the open session's
                    // (close and report it, then open a new one), connected with no open session
                    // (open one), and disconnected with a session open (close and report it).
                    NetworkType currNetWorkType = getNetworkType(context);
                    long currTimeMillis = System.currentTimeMillis();
                    if (currNetWorkType != NETWORK_NONE) {
                        // A different type replaces the open one, so that session ends; e.g. type
                        // A opened at 10:00 and type B arriving at 10:30 reports A's ordinal, a
                        // start_hour of 10:00 and duration 1,800,000 ms.
                        if ((mLastNetworkType != NETWORK_NONE) && (mLastNetworkType != currNetWorkType)) {
                            // Sessions older than a week (or with a clock set back) are dropped
                            if (currTimeMillis < mLastConnectTime || (currTimeMillis - mLastConnectTime) >= 604800000L) {
                                // The week limit is 7 × 86,400,000 ms; a stale session is
                                // discarded unreported, yet the new type still starts timing from
                                // now.
                                mLastNetworkType = currNetWorkType;
                                mLastConnectTime = currTimeMillis;
                                return;
                            }
                            Bundle eparam = new Bundle();
                            // The enum ordinal is sent, so reordering NetworkType constants
                            // changes the numbers reported.
                            eparam.putInt("net", mLastNetworkType.ordinal());
                            // Formatted to the minute despite the key name.
                            eparam.putString("start_hour", transferMillisToDate("yyyy-MM-dd HH:mm", mLastConnectTime));
                            eparam.putLong("duration", currTimeMillis - mLastConnectTime);
                            new AthenaCust("net_duration", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                        }
                        // Opens a session on any type change, including the first connection after
                        // NETWORK_NONE; a repeat broadcast with the same type keeps the original
                        // start time.
                        if (mLastNetworkType != currNetWorkType) {
                            mLastNetworkType = currNetWorkType;
                            mLastConnectTime = currTimeMillis;
                        }
                    } else if ((mLastNetworkType != NETWORK_NONE) && (mLastConnectTime != 0)) {
                        // Connectivity was lost with a session open; the same one-week and
                        // clock-back guard applies, and either way the session is closed by
                        // setting the type to NETWORK_NONE and the start to 0.
                        if (currTimeMillis < mLastConnectTime || (currTimeMillis - mLastConnectTime) >= 604800000L) {
                            mLastNetworkType = currNetWorkType;
                            mLastConnectTime = 0;
                            return;
                        }
                        Bundle eparam = new Bundle();
                        eparam.putInt("net", mLastNetworkType.ordinal());
                        eparam.putString("start_hour", transferMillisToDate("yyyy-MM-dd HH:mm", mLastConnectTime));
                        eparam.putLong("duration", currTimeMillis - mLastConnectTime);
                        new AthenaCust("net_duration", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                        // The zero start keeps a second disconnect or shutdown from reporting this
                        // session again.
                        mLastNetworkType = currNetWorkType;
                        mLastConnectTime = 0;
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // Screen on and off only feed DeviceStateUtils; no event is sent from here.
                    DeviceStateUtils.getInstance().recordScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    DeviceStateUtils.getInstance().recordScreenOff();
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 325 becomes 32.5.
                    float temperature = ((float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)) / 10;
                    int currLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int currScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                    // The plug source is re-coded as 1 for AC, 2 for USB, 3 for wireless and 0 for
                    // unplugged or any other value.
                    int currPlugged = 0;
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    switch (plugged) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            currPlugged = 1;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            currPlugged = 2;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            currPlugged = 3;
                            break;
                    }
                    // Re-arms the full-charge event once the level falls below full.
                    if (currLevel < currScale && mChargeDone) {
                        mChargeDone = false;
                    }
                    // Full-charge event (type 3) fires when level reaches scale while charging or
                    // full, e.g. level 100 of scale 100 with status FULL; ll here is the raw
                    // level, not a percentage. Returning skips the status-transition handling, so
                    // this broadcast does not update mLastChargeState.
                    if (!mChargeDone && currLevel >= currScale && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)) {
                        mChargeDone = true;
                        Bundle eparam = new Bundle();
                        eparam.putInt("ll", currLevel);
                        eparam.putFloat("temp", temperature);
                        eparam.putInt("ig", currPlugged);
                        eparam.putInt("type", 3);
                        new AthenaCust("charge", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                        return;
                    }

                    // BATTERY_CHANGED repeats on every level or temperature change; only status
                    // transitions get past this point.
                    if (status == mLastChargeState) {
                        return;
                    }

                    LOG.d("action = " + action + " status = " + status);
                    // Charging start (type 1) records status and start time; ll is the percentage
                    // rounded down, e.g. level 57 of scale 200 gives 57*100/200 = 28, sent as
                    // "28%".
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        mLastChargeState = status;
                        mLastChargeStartTime = SystemClock.elapsedRealtime();
                        LOG.d("status = " + status + ", plugged = " + plugged);

                        Bundle eparam = new Bundle();
                        eparam.putFloat("temp", temperature);
                        eparam.putInt("type", 1);
                        eparam.putInt("ig", currPlugged);
                        int currPercent = currLevel * 100 / currScale;
                        eparam.putString("ll", currPercent + "%");
                        new AthenaCust("charge", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                    } else if ((mLastChargeState == BatteryManager.BATTERY_STATUS_CHARGING) && (mLastChargeStartTime != 0)) {
                        // Charging stop (type 2) only follows a recorded charging start, with the
                        // elapsed time since it as duration; other transitions, e.g. discharging
                        // to not charging, leave mLastChargeState unchanged.
                        mLastChargeState = status;

                        Bundle eparam = new Bundle();
                        eparam.putFloat("temp", temperature);
                        eparam.putInt("type", 2);
                        int currPercent = currLevel * 100 / currScale;
                        eparam.putString("ll", currPercent + "%");
                        eparam.putLong("duration", SystemClock.elapsedRealtime() - mLastChargeStartTime);
                        new AthenaCust("charge", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                    }
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    // Package broadcasts carry a package: URI whose scheme-specific part is the
                    // package name.
                    if (intent.getData() != null) {
                        final String packageName = intent.getData().getSchemeSpecificPart();
                        // A reinstall over an existing package also sends ACTION_PACKAGE_ADDED
                        // with EXTRA_REPLACING; it is left to the ACTION_PACKAGE_REPLACED branch
                        // so an update is not also counted as an install.
                        boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                        if (isReplace) {
                            return;
                        }

                        Bundle eparam = new Bundle();
                        eparam.putString("pkg", packageName);

                        // If the lookup fails the install event is still sent, holding pkg and
                        // whatever fields were set before the failure.
                        try {
                            PackageManager packageManager = context.getApplicationContext().getPackageManager();
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                            eparam.putString("vn", packageInfo.versionName);
                            eparam.putString("vc", String.valueOf(packageInfo.versionCode));
                            String installer = packageManager.getInstallerPackageName(packageName);
                            eparam.putString("ch", installer != null ? installer : "");
                            // System-app installs are reported too, flagged by is_system, though
                            // the snapshot list leaves them out.
                            eparam.putInt("is_system", isSystemApp(packageName, packageManager) ? 1 : 0);
                        } catch (Exception e) {
                            LOG.e(Log.getStackTraceString(e));
                        }

                        new AthenaCust("install", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                    }
                    // Refreshing the snapshot lets a later uninstall or update of this package
                    // find its version.
                    updateAppSnapshots(context);
                } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                    // The package is already gone on FULLY_REMOVED, so its details can only come
                    // from the snapshot.
                    if (intent.getData() != null) {
                        final String packageName = intent.getData().getSchemeSpecificPart();
                        Bundle eparam = new Bundle();
                        eparam.putString("pkg", packageName);

                        try {
                            // These empty defaults stay when the package is not in the snapshot,
                            // e.g. a system app.
                            eparam.putString("vn", "");
                            eparam.putString("vc", "");
                            eparam.putString("ch", "");

                            AppSnapshot appSnapshot;
                            for (Iterator<AppSnapshot> it = mAppSnapshotList.iterator(); it.hasNext(); ) {
                                appSnapshot = it.next();
                                if (TextUtils.equals(packageName, appSnapshot.packageName)) {
                                    eparam.putString("vn", appSnapshot.versionName);
                                    eparam.putString("vc", appSnapshot.versionCode);
                                    eparam.putString("ch", appSnapshot.installer);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(Log.getStackTraceString(e));
                        }
                        // Fixed at 0, matching the snapshot, which only holds non-system apps.
                        eparam.putInt("is_system", 0);

                        new AthenaCust("uninstall", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                    }
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    // pvn and pvc come from the snapshot taken before the update, cvn and cvc from
                    // the package manager now; the refresh afterwards makes the new version the
                    // previous one next time.
                    if (intent.getData() != null) {
                        final String packageName = intent.getData().getSchemeSpecificPart();

                        Bundle eparam = new Bundle();
                        eparam.putString("pkg", packageName);

                        try {
                            eparam.putString("pvn", "");
                            eparam.putString("pvc", "");
                            AppSnapshot appSnapshot;
                            for (Iterator<AppSnapshot> it = mAppSnapshotList.iterator(); it.hasNext(); ) {
                                appSnapshot = it.next();
                                if (TextUtils.equals(packageName, appSnapshot.packageName)) {
                                    eparam.putString("pvn", appSnapshot.versionName);
                                    eparam.putString("pvc", appSnapshot.versionCode);
                                    break;
                                }
                            }
                            // A lookup failure here leaves the previous-version fields set but
                            // omits cvn, cvc and ch.
                            PackageManager packageManager = context.getApplicationContext().getPackageManager();
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                            eparam.putString("cvn", packageInfo.versionName);
                            eparam.putString("cvc", String.valueOf(packageInfo.versionCode));
                            String installer = packageManager.getInstallerPackageName(packageName);
                            eparam.putString("ch", installer != null ? installer : "");
                        } catch (Exception e) {
                            LOG.e(Log.getStackTraceString(e));
                        }

                        new AthenaCust("update", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                    }
                    updateAppSnapshots(context);
                } else if (ACTION_SIM_STATE_CHANGED.equals(action)) {
                    try {
                        // Runs only once "track_first_boot_info_done" is set, or when no
                        // preferences are available; before that this broadcast is ignored.
                        SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
                        if (sharedPreferences == null || sharedPreferences.getBoolean("track_first_boot_info_done", false)) {
                            final String stateExtra = intent.getStringExtra("ss");
                            // Acts only on the "LOADED" state; phone is the 0-based slot index.
                            if ("LOADED".equals(stateExtra)) {
                                int phone = intent.getIntExtra("phone", 0);
                                SubscriptionManager sManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                                List<SubscriptionInfo> subscriptionInfos = sManager.getActiveSubscriptionInfoList();
                                if (subscriptionInfos != null && subscriptionInfos.size() > 0) {
                                    for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                                        // Picks the active subscription in the slot that sent the
                                        // broadcast.
                                        if (phone == subscriptionInfo.getSimSlotIndex()) {
                                            // Slot 0 stores under the sim1 key, any other slot
                                            // under sim2.
                                            String spName = phone == 0 ? "track_first_boot_sim1" : "track_first_boot_sim2";
                                            // The subscriber identity is only compared with the
                                            // value stored for the slot and saved; it never goes
                                            // into the event, which carries the slot and operator
                                            // codes.
                                            String imsi1 = getIMSI(subscriptionInfo.getSubscriptionId());
                                            // Report the operator only when the SIM in this slot has changed
                                            if (!TextUtils.isEmpty(imsi1) && sharedPreferences != null && !TextUtils.equals(imsi1, sharedPreferences.getString(spName, ""))) {
                                                Bundle eparam = new Bundle();
                                                // yys is the 1-based slot number.
                                                eparam.putInt("yys", phone + 1);
                                                // Both codes from SubscriptionInfo are used when
                                                // present; otherwise the numeric operator string is
                                                // split after its first three characters, e.g.
                                                // "12345" gives mcc "123" and mnc "45".
                                                if (subscriptionInfo.getMccString() != null && subscriptionInfo.getMncString() != null) {
                                                    eparam.putString("mcc", subscriptionInfo.getMccString());
                                                    eparam.putString("mnc", subscriptionInfo.getMncString());
                                                } else {
                                                    try {
                                                        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                                        // getSimOperatorNumeric(int) is looked up by
                                                        // reflection; any lookup or invocation failure is
                                                        // logged and leaves mcc and mnc unset.
                                                        Method method = TelephonyManager.class.getMethod("getSimOperatorNumeric", int.class);
                                                        String numericField = (String) method.invoke(tManager, subscriptionInfo.getSubscriptionId());
                                                        // Strings of three characters or fewer are skipped,
                                                        // since no MNC would remain.
                                                        if (!TextUtils.isEmpty(numericField) && numericField.length() > 3) {
                                                            eparam.putString("mcc", numericField.substring(0, 3));
                                                            eparam.putString("mnc", numericField.substring(3));
                                                        }
                                                    } catch (Exception e) {
                                                        LOG.e(Log.getStackTraceString(e));
                                                    }
                                                }
                                                // Without both codes the operator event becomes a
                                                // data_discard count.
                                                if (eparam.containsKey("mcc") && eparam.containsKey("mnc")) {
                                                    new AthenaCust("operator", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                                                } else {
                                                    TrackData data = new TrackData().add("en", "operator", 2).add("cnt", 1, 1);
                                                    AthenaAnalytics.getInstance(Constants.DCS_APPID).track("data_discard", data, Constants.DCS_APPID);
                                                }
                                                // The identity is saved even when the event was
                                                // discarded, so later LOADED broadcasts for the same
                                                // SIM send nothing.
                                                sharedPreferences.edit().putString(spName, imsi1).apply();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOG.e(Log.getStackTraceString(e));
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    try {
                        // Only a move into BOND_BONDED is reported; other bond states are ignored.
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        if (bondState == BluetoothDevice.BOND_BONDED && bluetoothDevice != null) {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            // A missing device address or adapter is counted as a bluetooth
                            // data_discard instead of an event.
                            if (TextUtils.isEmpty(bluetoothDevice.getAddress()) || bluetoothAdapter == null) {
                                TrackData data = new TrackData().add("en", "bluetooth", 2).add("cnt", 1, 1);
                                AthenaAnalytics.getInstance(Constants.DCS_APPID).track("data_discard", data, Constants.DCS_APPID);
                            } else {
                                // The device class is sent as hex with a 0x prefix, padded to an
                                // even digit count: 0x200 gives "200", padded to "0x0200", while
                                // 0x5a020c gives "0x5a020c".
                                String cod = Integer.toHexString(bluetoothDevice.getBluetoothClass().getDeviceClass());
                                if (!cod.startsWith("0x")) {
                                    cod = (cod.length() % 2 == 0 ? "0x" : "0x0") + cod;
                                }

                                Bundle eparam = new Bundle();
                                // wldz is the remote device's address, lylx the local adapter's.
                                eparam.putString("wldz", bluetoothDevice.getAddress());
                                eparam.putString("lylx", bluetoothAdapter.getAddress());
                                eparam.putString("name", bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName());
                                eparam.putString("type", getDeviceMajor(bluetoothDevice));
                                eparam.putString("cod", cod);
                                new AthenaCust("bluetooth", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                            }
                        }
                    } catch (Exception e) {
                        LOG.e(Log.getStackTraceString(e));
                    }
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // ACL connect and disconnect are tracked for any device, bonded or not,
                    // through the two helpers below.
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    trackBluetoothConnecting(bluetoothDevice);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    trackBluetoothDisconnecting(bluetoothDevice);
                } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    // Broadcasts without a state extra are ignored; state 0 is unplugged, 1
                    // plugged, and other values change nothing.
                    if (intent.hasExtra("state")) {
                        int state = intent.getIntExtra("state", 0);
                        if (state == 0) {
                            // An unplug only counts after a plug-in was seen, by broadcast or by
                            // the startup audio-device check.
                            if (mLastHSPlugState == 1) {
                                long duration = SystemClock.elapsedRealtime() - mLastHSPlugStartTime;
                                // Plug sessions under three seconds are not reported, but the
                                // state still resets.
                                if (duration >= 3000L) {
                                    Bundle eparam = new Bundle();
                                    eparam.putLong("dur", duration);
                                    new AthenaCust("earphone", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                                }
                                mLastHSPlugState = 0;
                            }
                        } else if (state == 1) {
                            // A repeated plug broadcast restarts the timer.
                            mLastHSPlugState = 1;
                            mLastHSPlugStartTime = SystemClock.elapsedRealtime();
                        }
                    }
                } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    // Open headset and network sessions are closed on shutdown under the same
                    // rules as an unplug or lost connection, since no later broadcast would end
                    // them.
                    if (mLastHSPlugState == 1) {
                        long duration = SystemClock.elapsedRealtime() - mLastHSPlugStartTime;
                        if (duration >= 3000L) {
                            Bundle eparam = new Bundle();
                            eparam.putLong("dur", duration);
                            new AthenaCust("earphone", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                        }
                        mLastHSPlugState = 0;
                    }

                    if ((mLastNetworkType != NETWORK_NONE) && (mLastConnectTime != 0)) {
                        long currTimeMillis = System.currentTimeMillis();
                        // Here a stale or clock-back session is left as it is rather than reset.
                        if (currTimeMillis < mLastConnectTime || (currTimeMillis - mLastConnectTime) >= 604800000L) {
                            return;
                        }
                        Bundle eparam = new Bundle();
                        eparam.putInt("net", mLastNetworkType.ordinal());
                        eparam.putString("start_hour", transferMillisToDate("yyyy-MM-dd HH:mm", mLastConnectTime));
                        eparam.putLong("duration", currTimeMillis - mLastConnectTime);
                        new AthenaCust("net_duration", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                        mLastNetworkType = NETWORK_NONE;
                        mLastConnectTime = 0;
                    }
                }
            }
        });
    }

    /**
     * Maps the major device class to its constant's name; any major class not listed gives
     * "UNKNOWN".
     */
    private String getDeviceMajor(BluetoothDevice bluetoothDevice) {
        String type = "UNKNOWN";
        int majorClass = bluetoothDevice.getBluetoothClass().getMajorDeviceClass();
        switch (majorClass) {
            case BluetoothClass.Device.Major.COMPUTER:
                type = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.PHONE:
                type = "PHONE";
                break;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                type = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                type = "HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                type = "IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                type = "MISC";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                type = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                type = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.TOY:
                type = "TOY";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                type = "UNCATEGORIZED";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                type = "WEARABLE";
                break;
        }
        return type;
    }

    /**
     * Sends the disconnect under "unbluetooth" with cnct 0 and, when a connect time is stored for
     * this address, the connected time in ms, then zeroes the stored value so it is used once.
     */
    private void trackBluetoothDisconnecting(BluetoothDevice bluetoothDevice) {
        try {
            if (bluetoothDevice == null) {
                return;
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (TextUtils.isEmpty(bluetoothDevice.getAddress()) || bluetoothAdapter == null) {
                TrackData data = new TrackData().add("en", "unbluetooth", 2).add("cnt", 1, 1);
                AthenaAnalytics.getInstance(Constants.DCS_APPID).track("data_discard", data, Constants.DCS_APPID);
            } else {
                String cod = Integer.toHexString(bluetoothDevice.getBluetoothClass().getDeviceClass());
                if (!cod.startsWith("0x")) {
                    cod = (cod.length() % 2 == 0 ? "0x" : "0x0") + cod;
                }
                Bundle eparam = new Bundle();
                eparam.putString("wldz", bluetoothDevice.getAddress());
                eparam.putString("lylx", bluetoothAdapter.getAddress());
                eparam.putString("name", bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName());
                eparam.putString("type", getDeviceMajor(bluetoothDevice));
                eparam.putString("cod", cod);
                // cnct: 1： 连接成功事件  0： 连接断开事件
                SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
                // When preferences are unavailable no disconnect event is sent at all, though the
                // connect path still sends its event then.
                if (sharedPreferences != null) {
                    // Preferences are keyed by the raw device address and hold the wall-clock
                    // connect time; 0 means none is stored, e.g. after a connect seen with no
                    // preferences, and then the event has no time field.
                    long startCTime = sharedPreferences.getLong(bluetoothDevice.getAddress(), 0);
                    if (startCTime > 0) {
                        eparam.putLong("time", System.currentTimeMillis() - startCTime);
                        sharedPreferences.edit().putLong(bluetoothDevice.getAddress(), 0).apply();
                    }
                    eparam.putInt("cnct", 0);
                    new AthenaCust("unbluetooth", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                }
            }
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Sends the connect under "unbluetooth" with cnct 1, then stores the wall-clock connect time
     * under the device address for trackBluetoothDisconnecting to turn into a duration; the event
     * goes out even when preferences are unavailable, in which case no duration can follow.
     */
    private void trackBluetoothConnecting(BluetoothDevice bluetoothDevice) {
        try {
            if (bluetoothDevice == null) {
                return;
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (TextUtils.isEmpty(bluetoothDevice.getAddress()) || bluetoothAdapter == null) {
                // A missing address or adapter is counted under the same "unbluetooth" discard
                // name as on disconnect.
                TrackData data = new TrackData().add("en", "unbluetooth", 2).add("cnt", 1, 1);
                AthenaAnalytics.getInstance(Constants.DCS_APPID).track("data_discard", data, Constants.DCS_APPID);
            } else {
                String cod = Integer.toHexString(bluetoothDevice.getBluetoothClass().getDeviceClass());
                if (!cod.startsWith("0x")) {
                    cod = (cod.length() % 2 == 0 ? "0x" : "0x0") + cod;
                }
                Bundle eparam = new Bundle();
                eparam.putString("wldz", bluetoothDevice.getAddress());
                eparam.putString("lylx", bluetoothAdapter.getAddress());
                eparam.putString("name", bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName());
                eparam.putString("type", getDeviceMajor(bluetoothDevice));
                eparam.putString("cod", cod);
                // cnct: 1： 连接成功事件  0： 连接断开事件
                eparam.putInt("cnct", 1);
                new AthenaCust("unbluetooth", Constants.DCS_APPID).trackCommon(eparam, null).submit();
                SharedPreferences sharedPreferences = DCSModule.getInstance().getSharedPreferences();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putLong(bluetoothDevice.getAddress(), System.currentTimeMillis()).apply();
                }
            }
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Rebuilds the snapshot from scratch: the list is cleared first, so an exception part way
     * leaves only the apps added before it. Only non-system apps are kept, with a null installer
     * stored as "".
     */
    private void updateAppSnapshots(Context context) {
        try {
            mAppSnapshotList.clear();
            PackageManager packageManager = context.getPackageManager();
            // Flags 0 suffice because only names, versions and the installer are read.
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfoList) {
                if (!isSystemApp(packageInfo.packageName, packageManager)) {
                    String installer = packageManager.getInstallerPackageName(packageInfo.packageName);
                    if (installer == null) {
                        installer = "";
                    }
                    mAppSnapshotList.add(new AppSnapshot(packageInfo.packageName, packageInfo.versionName, String.valueOf(packageInfo.versionCode), installer));
                }
            }
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
        }
    }
}
