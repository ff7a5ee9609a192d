/*
 * Keeps two package allowlists that decide which calling apps may use the data service, plus a
 * shared map of per-key periods. All of these are fed from JSON configs that are pulled from a
 * server and cached in shared preferences. The constructor restores both cached configs through
 * updateServerConfig and updateServerConfig2. updateWhiteList re-pulls each config only once its
 * own pull duration has passed, and hands the fetched text to the same parse method. The first
 * list, version and schedule back authorize, the second set backs authorize2, and the period map
 * is written by both parses and read by getPeriod.
 */
package com.transsion.dataservice.provider;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.dataservice.Constants;
import com.transsion.dataservice.DCSModule;
import com.transsion.dataservice.http.HttpUtils;
import com.transsion.dataservice.util.DCSUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCSConfigManager {

    private static final String KEY_DCS_APP_LIST = "dcs_app_list";
    private static final String KEY_DCS_APP_LIST2 = "dcs_app_list2";

    private static DCSConfigManager sInstance;
    private final Context mContext;

    /**
     * Config version from "ver"; 0 means no config has been parsed yet, which authorize reports as
     * AUTH_UNKNOWN, and the current value is sent with each pull.
     */
    private long mVersion;
    /**
     * Milliseconds between pulls, from "pd" hours times AlarmManager.INTERVAL_HOUR; a value of 0
     * makes isExpired report true.
     */
    private long mPullDuration;
    /**
     * Wall-clock time in ms when the next pull is due; minus mPullDuration it gives the time of
     * the last pull.
     */
    private long mNextPullTime;
    private final List<String> mAuthorizePkgs = new CopyOnWriteArrayList<>();
    /**
     * Periods in ms keyed by name, filled from the "period" object of both configs, so a key in
     * the second config overwrites the same key from the first.
     */
    private final Map<String, Long> mPeriodMap = new ConcurrentHashMap<>();

    /**
     * Same roles as the version, duration, next-pull fields and list above, but for the second
     * config that backs authorize2.
     */
    private long mVersion2;
    private long mPullDuration2;
    private long mNextPullTime2;
    private final List<String> mAuthorizePkgs2 = new CopyOnWriteArrayList<>();

    /**
     * Returns the one shared instance, building it with the given Context on the first call; later
     * calls ignore their argument.
     */
    public static DCSConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DCSConfigManager(context);
        }

        return sInstance;
    }

    private DCSConfigManager(Context context) {
        mContext = context;
        // The main process's sync stores the configs here, and both processes read them.
        SharedPreferences setting =
            context.getSharedPreferences(Constants.SHARED_PREFERENCE_OF_DCS, Context.MODE_PRIVATE);
        if (setting != null) {
            // A cached config already holds "npt", so parsing it restores the saved pull schedule
            // rather than starting a new one.
            String localConfig = setting.getString(KEY_DCS_APP_LIST, "");
            if (!TextUtils.isEmpty(localConfig)) {
                updateServerConfig(localConfig, context);
            }

            // for dcs2
            String localConfig2 = setting.getString(KEY_DCS_APP_LIST2, "");
            // With no cached second config the list starts with three fixed packages while
            // mVersion2 stays 0, so other packages get AUTH_UNKNOWN rather than AUTH_FAIL until a
            // pull succeeds.
            if (TextUtils.isEmpty(localConfig2)) {
                //add default
                mAuthorizePkgs2.add("com.android.settings");
                mAuthorizePkgs2.add("com.android.systemui");
                mAuthorizePkgs2.add("com.transsion.calculator");
            } else {
                updateServerConfig2(localConfig2, context);
            }
        }
    }

    /**
     * Returns AUTH_OK for a listed package; otherwise AUTH_FAIL once a versioned config is loaded,
     * or AUTH_UNKNOWN while mVersion is still 0, so callers can tell "not yet known" from
     * "refused".
     */
    public int authorize(String pkgName) {
        if (mAuthorizePkgs.contains(pkgName)) {
            return Constants.AUTH_OK;
        } else {
            return mVersion == 0 ? Constants.AUTH_UNKNOWN : Constants.AUTH_FAIL;
        }
    }

    /**
     * Same rule as authorize, checked against the second list and mVersion2.
     */
    public int authorize2(String pkgName) {
        if (mAuthorizePkgs2.contains(pkgName)) {
            return Constants.AUTH_OK;
        } else {
            return mVersion2 == 0 ? Constants.AUTH_UNKNOWN : Constants.AUTH_FAIL;
        }
    }

    /**
     * mNextPullTime - mPullDuration is the time of the last pull, and the config is stale once at
     * least one duration has passed since then in either direction. Example: a "pd" of 24 gives
     * 86,400,000 ms, so with the last pull at T the check is false at T+23h and true from T+24h,
     * and also true if the clock is set back 24h or more.
     */
    private boolean isExpired() {
        if (mNextPullTime == 0 || mPullDuration == 0) {
            return true;
        } else {
            return Math.abs(System.currentTimeMillis() - (mNextPullTime - mPullDuration)) >= mPullDuration;
        }
    }

    /**
     * Same staleness test as isExpired, applied to the second config's schedule.
     */
    private boolean isExpired2() {
        if (mNextPullTime2 == 0 || mPullDuration2 == 0) {
            return true;
        } else {
            return Math.abs(System.currentTimeMillis() - (mNextPullTime2 - mPullDuration2)) >= mPullDuration2;
        }
    }

    /**
     * Returns the period in ms for key, or defValue if neither config defined it.
     */
    public long getPeriod(String key, long defValue) {
        Long period = mPeriodMap.get(key);
        return period != null ? period : defValue;
    }

    /**
     * Parses a config into the first list, the period map, mVersion, mPullDuration and
     * mNextPullTime. Any exception, such as malformed JSON, is logged and ends the update at that
     * step, so fields not yet reached keep their earlier values.
     */
    private void updateServerConfig(String serverConfig, Context context) {
        try {
            DCSUtils.LOG.d("serverConfig = " + serverConfig);
            if (TextUtils.isEmpty(serverConfig)) {
                return;
            }

            // A bare {} leaves the list, version and periods as they are and only moves the next
            // pull one duration ahead. It writes that npt into the cached config so the delay also
            // holds after a restart.
            if ("{}".equals(serverConfig)) {
                SharedPreferences setting = DCSModule.getInstance().getSharedPreferences();
                if (setting != null) {
                    String localConfig = setting.getString(KEY_DCS_APP_LIST, "");
                    if (!TextUtils.isEmpty(localConfig)) {
                        mNextPullTime = System.currentTimeMillis() + mPullDuration;
                        JSONObject jsonObject = new JSONObject(localConfig);
                        jsonObject.put("npt", mNextPullTime);
                        setting.edit().putString(KEY_DCS_APP_LIST, jsonObject.toString()).apply();
                    }
                }
                return;
            }

            JSONObject jsonObject = new JSONObject(serverConfig);
            // The list is replaced only when "data" is present; a config without it keeps the
            // current packages.
            if (jsonObject.has("data")) {
                mAuthorizePkgs.clear();
                JSONArray pkgJArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < pkgJArray.length(); i++) {
                    mAuthorizePkgs.add(pkgJArray.getString(i));
                }
            }

            if (jsonObject.has("period")) {
                JSONObject periodJs = jsonObject.getJSONObject("period");
                Iterator<String> iterator = periodJs.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Values are hours, and optInt yields 0 for a non-number; for example, 6
                    // becomes 6 * 3,600,000 = 21,600,000 ms.
                    mPeriodMap.put(key, periodJs.optInt(key) * AlarmManager.INTERVAL_HOUR);
                }
            }

            mVersion = jsonObject.optLong("ver");
            // A missing "pd" gives 0, which makes isExpired report true on every later check.
            mPullDuration = jsonObject.optInt("pd") * AlarmManager.INTERVAL_HOUR;
            // A stored config carries the npt written below, so reloading it keeps the schedule. A
            // fresh server response lacks npt, so a new time is computed and the response is
            // cached with it added.
            if (jsonObject.has("npt")) {
                mNextPullTime = jsonObject.optLong("npt");
            } else {
                mNextPullTime = System.currentTimeMillis() + mPullDuration;
                jsonObject.put("npt", mNextPullTime);
                SharedPreferences setting = DCSModule.getInstance().getSharedPreferences();
                if (setting != null) {
                    setting.edit().putString(KEY_DCS_APP_LIST, jsonObject.toString()).apply();
                }
            }

        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Parses the second config into the second list, the shared period map, mVersion2,
     * mPullDuration2 and mNextPullTime2. It uses the same steps and failure handling as
     * updateServerConfig, but reads and writes the cache through the given Context.
     */
    private void updateServerConfig2(String serverConfig, Context context) {
        try {
            DCSUtils.LOG.d("serverConfig = " + serverConfig);
            if (TextUtils.isEmpty(serverConfig)) {
                return;
            }

            if ("{}".equals(serverConfig)) {
                // Without a Context the {} response cannot reach the cache, so the schedule is
                // left as it was.
                if (context == null) {
                    return;
                }
                SharedPreferences setting =
                    context.getSharedPreferences("shared_preference_of_dcs", Context.MODE_PRIVATE);
                String localConfig = setting.getString(KEY_DCS_APP_LIST2, "");
                if (!TextUtils.isEmpty(localConfig)) {
                    mNextPullTime2 = System.currentTimeMillis() + mPullDuration2;
                    JSONObject jsonObject = new JSONObject(localConfig);
                    jsonObject.put("npt", mNextPullTime2);
                    setting.edit().putString(KEY_DCS_APP_LIST2, jsonObject.toString()).apply();
                }
                return;
            }

            JSONObject jsonObject = new JSONObject(serverConfig);
            if (jsonObject.has("data")) {
                mAuthorizePkgs2.clear();
                JSONArray pkgJArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < pkgJArray.length(); i++) {
                    mAuthorizePkgs2.add(pkgJArray.getString(i));
                }
            }

            if (jsonObject.has("period")) {
                JSONObject periodJs = jsonObject.getJSONObject("period");
                Iterator<String> iterator = periodJs.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    mPeriodMap.put(key, periodJs.optInt(key) * AlarmManager.INTERVAL_HOUR);
                }
            }

            mVersion2 = jsonObject.optLong("ver");
            mPullDuration2 = jsonObject.optInt("pd") * AlarmManager.INTERVAL_HOUR;
            if (jsonObject.has("npt")) {
                mNextPullTime2 = jsonObject.optLong("npt");
            } else {
                mNextPullTime2 = System.currentTimeMillis() + mPullDuration2;
                jsonObject.put("npt", mNextPullTime2);
                // With a null Context the new time is kept in memory only, so a restart loses it.
                if (context != null) {
                    SharedPreferences setting =
                        context.getSharedPreferences("shared_preference_of_dcs", Context.MODE_PRIVATE);
                    setting.edit().putString(KEY_DCS_APP_LIST2, jsonObject.toString()).apply();
                }
            }

        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }

    }

    /**
     * Pulls each config whose schedule has run out, sending its current version, and hands the
     * response to that config's parse method. A failed request is printed and leaves that config
     * untouched until the next call. The test-mode flag picks the endpoint for each request.
     */
    public void updateWhiteList() {
        if (isExpired()) {
            boolean isTestMode = DCSModule.getInstance().isTestMode();
            String url = isTestMode ? "https://ds-test.dcs-config.example/logconf/v1/tsidlist"
                : "https://ds.dcs-config.example/logconf/v1/tsidlist";
            try {
                String response = HttpUtils.doPost(url, "", mVersion);
                updateServerConfig(response, mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isExpired2()) {
            boolean isTestMode = DCSModule.getInstance().isTestMode();
            String url = isTestMode ? "https://ds-test.dcs-config.example/logconf/v1/secret"
                : "https://ds.dcs-config.example/logconf/v1/secret";
            try {
                String response = HttpUtils.doPost(url, "", mVersion2);
                updateServerConfig2(response, mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
