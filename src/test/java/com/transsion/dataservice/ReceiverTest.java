package com.transsion.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.transsion.dataservice.util.DCSUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * The module's own classes are instrumented here, so that their wall clock is Robolectric's and
 * moves only when a test advances it.
 */
@Config(instrumentedPackages = "com.transsion.dataservice")
public class ReceiverTest extends DcsTestCase {
    private static final long MINUTE = 60_000L;

    @Before
    public void consent() {
        setConsent(true);
    }

    private void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private void connect(int type) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkChangeSendsDurationOfOldType() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        advance(5 * MINUTE);
        connect(ConnectivityManager.TYPE_MOBILE);
        JSONObject event = onlyEvent("net_duration");
        assertEquals(1, event.getInt("net"));
        assertEquals(5 * MINUTE, event.getLong("duration"));
    }

    @Test
    public void networkGuardsSameTypeWeekOldSessionsAndClockSetBack() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        advance(MINUTE);
        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(events("net_duration").isEmpty());
        advance(MINUTE);
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(2 * MINUTE, onlyEvent("net_duration").getLong("duration"));

        advance(7 * 24 * 60 * MINUTE);
        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, events("net_duration").size());
        advance(MINUTE);
        connect(-1);
        List<JSONObject> events = events("net_duration");
        assertEquals(2, events.size());
        assertEquals(1, events.get(1).getInt("net"));
        assertEquals(MINUTE, events.get(1).getLong("duration"));

        // A clock set back drops the open session.
        connect(ConnectivityManager.TYPE_MOBILE);
        ShadowPausedSystemClock.reset();
        connect(ConnectivityManager.TYPE_WIFI);
        advance(MINUTE);
        connect(-1);
        events = events("net_duration");
        assertEquals(3, events.size());
        assertEquals(1, events.get(2).getInt("net"));
        assertEquals(MINUTE, events.get(2).getLong("duration"));
    }

    /** Sets the module's wall clock to the given minute of the hour before this one. */
    private long clockToLastHour(long minutes) {
        long lastHour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).minusHours(1)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        SystemClock.setCurrentTimeMillis(lastHour + minutes * MINUTE);
        return lastHour;
    }

    private JSONObject screenTimeOfLastHour() throws Exception {
        seedWhiteLists();
        runJob(DailyJobService.class, Constants.DAILY_JOB_ID);
        return onlyEvent("device_duration");
    }

    @Test
    public void screenOnOffGivesHourlyDeviceDuration() throws Exception {
        long lastHour = clockToLastHour(10);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(10 * MINUTE);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JSONObject event = screenTimeOfLastHour();
        assertEquals(DCSUtils.transferMillisToDate("yyyy-MM-dd HH:mm", lastHour), event.getString("start_hour"));
        assertEquals(10 * MINUTE, event.getLong("duration"));
        assertEquals(1, event.getInt("cnt"));
    }

    @Test
    public void screenTimeIsSplitAtTheHourEdges() throws Exception {
        clockToLastHour(-10);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(15 * MINUTE);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        advance(45 * MINUTE);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(20 * MINUTE);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JSONObject event = screenTimeOfLastHour();
        // 5 minutes after the start of the hour and 10 before its end; only the first off counts.
        assertEquals(15 * MINUTE, event.getLong("duration"));
        assertEquals(1, event.getInt("cnt"));
    }

    @Test
    public void screenOnThroughTheWholeHourIsSixtyMinutesWithNoCount() throws Exception {
        clockToLastHour(-1);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        advance(62 * MINUTE);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        JSONObject event = screenTimeOfLastHour();
        assertEquals(60 * MINUTE, event.getLong("duration"));
        assertEquals(0, event.getInt("cnt"));
    }

    @Test
    public void chargingStartFullAndStop() throws Exception {
        broadcast(StartTest.battery(BatteryManager.BATTERY_STATUS_CHARGING, 50));
        advance(10 * MINUTE);
        broadcast(StartTest.battery(BatteryManager.BATTERY_STATUS_FULL, 100));
        broadcast(StartTest.battery(BatteryManager.BATTERY_STATUS_FULL, 100));
        broadcast(StartTest.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 99));
        List<JSONObject> events = events("charge");
        assertEquals(3, events.size());
        assertEquals(1, events.get(0).getInt("type"));
        assertEquals("50%", events.get(0).getString("ll"));
        assertEquals(2, events.get(0).getInt("ig"));
        assertEquals(31.5, events.get(0).getDouble("temp"), 0.001);
        assertEquals(3, events.get(1).getInt("type"));
        assertEquals(2, events.get(2).getInt("type"));
        assertEquals(10 * MINUTE, events.get(2).getLong("duration"));
    }

    private void installApp(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void appInstallUpdateAndUninstall() throws Exception {
        startSecondProcess();
        Uri pkg = Uri.parse("package:com.example.game");
        installApp("1.0");
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, pkg));
        assertEquals("1.0", onlyEvent("install").getString("vn"));

        installApp("2.0");
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, pkg).putExtra(Intent.EXTRA_REPLACING, true));
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, pkg));
        assertEquals(1, events("install").size());
        JSONObject update = onlyEvent("update");
        assertEquals("1.0", update.getString("pvn"));
        assertEquals("2.0", update.getString("cvn"));

        shadowOf(app.getPackageManager()).deletePackage("com.example.game");
        broadcast(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, pkg));
        assertEquals("2.0", onlyEvent("uninstall").getString("vn"));
    }

    @Test
    public void newSimInSlotSendsOperatorOnce() throws Exception {
        app.getSharedPreferences(Constants.SHARED_PREFERENCE_OF_DCS + 2, 0).edit()
                .putBoolean("track_first_boot_info_done", true)
                .putString("track_first_boot_sim1", "460000000000001").commit();
        insertSim();
        startSecondProcess();

        Intent loaded = new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED").putExtra("phone", 0);
        broadcast(loaded);
        broadcast(loaded);
        JSONObject event = onlyEvent("operator");
        assertEquals(1, event.getInt("yys"));
        assertEquals("460", event.getString("mcc"));
        assertEquals("01", event.getString("mnc"));
    }

    @Test
    public void bluetoothBondConnectAndDisconnect() throws Exception {
        startSecondProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setBluetoothClass(new BluetoothClass(0x240404));
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        JSONObject bond = onlyEvent("bluetooth");
        assertEquals("00:11:22:33:44:55", bond.getString("wldz"));
        assertEquals("AA:BB:CC:DD:EE:FF", bond.getString("lylx"));
        assertEquals("AUDIO_VIDEO", bond.getString("type"));
        assertEquals("0x0404", bond.getString("cod"));

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        advance(MINUTE);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        List<JSONObject> events = events("unbluetooth");
        assertEquals(2, events.size());
        assertEquals(1, events.get(0).getInt("cnct"));
        assertEquals(0, events.get(1).getInt("cnct"));
        assertEquals(MINUTE, events.get(1).getLong("time"));
    }

    private void headset(int state) {
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    @Test
    public void headsetUnplugAfterThreeSecondsAndShutdownFlush() throws Exception {
        headset(1);
        advance(2_000);
        headset(0);
        assertTrue(events("earphone").isEmpty());

        headset(1);
        advance(3_000);
        headset(0);
        assertEquals(3_000, onlyEvent("earphone").getLong("dur"));

        headset(1);
        connect(ConnectivityManager.TYPE_WIFI);
        advance(5_000);
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(5_000, events("earphone").get(1).getLong("dur"));
        JSONObject net = onlyEvent("net_duration");
        assertEquals(1, net.getInt("net"));
        assertEquals(5_000, net.getLong("duration"));
    }
}
