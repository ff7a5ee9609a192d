package com.transsion.dataservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import com.transsion.dataservice.binder.DCService;
import com.transsion.dataservice.provider.DCSConfigManager;
import com.transsion.dataservice.provider.DCSProvider;
import com.transsion.ga.AthenaAnalytics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ProviderServiceTest extends DcsTestCase {
    private static final String CALLER = "com.example.caller";

    private DCSProvider provider;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        setConsent(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, "860000000000001");
        provider = Robolectric.setupContentProvider(DCSProvider.class, "com.transsion.dataservice.provider");
        resolver = app.getContentResolver();
    }

    private String query(String caller, String path, String... args) {
        shadowOf(provider).setCallingPackage(caller);
        try (Cursor cursor = resolver.query(Uri.parse("content://com.transsion.dataservice.provider/" + path),
                null, null, args, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void insert(String caller, String path, ContentValues values) {
        shadowOf(provider).setCallingPackage(caller);
        resolver.insert(Uri.parse("content://com.transsion.dataservice.provider/" + path), values);
        drain();
    }

    private void newConfigManager() {
        ReflectionHelpers.setStaticField(DCSConfigManager.class, "sInstance", null);
    }

    @Test
    public void providerAnswersWhiteListedCallers() throws Exception {
        assertEquals("UNKNOWN", query(CALLER, "property", "iid"));
        seedWhiteLists(CALLER);
        newConfigManager();
        assertEquals("OK", query(CALLER, "authorize"));
        assertEquals("860000000000001", query(CALLER, "property", "iid"));
        assertNull(query("com.example.other", "authorize"));
        assertNull(query("com.example.other", "property", "iid"));
        assertEquals("a.example.com", query(CALLER, "gslb", "a.example.com", "b.example.com"));
    }

    @Test
    public void providerInsertsReachAnalyticsOnlyForSecondListCallers() throws Exception {
        ContentValues track = new ContentValues();
        track.put("trackObject", new JSONObject().put("tid", 1234).put("event", "ext_event").put("type", 1)
                .put("_eparam", "{\"k\":\"v\"}").toString());
        ContentValues bind = new ContentValues();
        bind.put("appId", 5);
        bind.put("baseInfo", "info");

        insert("com.example.other", "track", track);
        insert("com.example.other", "bind", bind);
        assertTrue(ShadowLog.getLogsForTag(AthenaAnalytics.TAG).isEmpty());

        // With no stored second list, the default one holds Settings.
        insert("com.android.settings", "track", track);
        insert("com.android.settings", "bind", bind);
        assertEquals("v", onlyEvent("ext_event").getString("k"));
        assertEquals(2, ShadowLog.getLogsForTag(AthenaAnalytics.TAG).size());
        assertEquals("bindLiteAppId 5 info", ShadowLog.getLogsForTag(AthenaAnalytics.TAG).get(1).msg);
    }

    private Bundle getProp(String key) throws Exception {
        Messenger service = new Messenger(Robolectric.setupService(DCService.class).onBind(null));
        Bundle[] reply = new Bundle[1];
        Message msg = Message.obtain(null, 100);
        msg.getData().putString("key", key);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message answer) {
                reply[0] = answer.getData();
            }
        });
        service.send(msg);
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }

    @Test
    public void serviceAnswersPropertiesToWhiteListedCallers() throws Exception {
        seedWhiteLists(CALLER);
        ShadowBinder.setCallingUid(10123);
        shadowOf(app.getPackageManager()).setNameForUid(10123, CALLER);
        Files.write(new File(app.getFilesDir(), ".transsion_id").toPath(), "v1-ONEID42".getBytes(StandardCharsets.UTF_8));
        assertEquals("860000000000001", getProp("iid").getString("iid"));
        assertEquals("ONEID42", getProp("oneid").getString("oneid"));

        shadowOf(app.getPackageManager()).setNameForUid(10123, "com.example.other");
        Bundle refused = getProp("iid");
        assertTrue(refused.containsKey("iid"));
        assertNull(refused.getString("iid"));
    }
}
