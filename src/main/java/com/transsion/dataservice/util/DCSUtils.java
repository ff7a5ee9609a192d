package com.transsion.dataservice.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.transsion.dataservice.DCSModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers: the module's logger, network type, device identifiers, package flags, dates and
 * file reading.
 */
public class DCSUtils {

    public static final Logger LOG = new Logger("DCS");

    /**
     * The ordinal is what the events report, so the order stays: 1 is wifi and 2 is mobile.
     */
    public enum NetworkType {
        NETWORK_NONE, NETWORK_WIFI, NETWORK_MOBILE, NETWORK_UNKNOWN
    }

    /**
     * Writes to android.util.Log under one tag, only while the switch is on.
     */
    public static class Logger {
        private final String mTag;
        private final Builder mBuilder = new Builder();

        private Logger(String tag) {
            mTag = tag;
        }

        public Builder getBuilder() {
            return mBuilder;
        }

        public void d(String msg) {
            if (mBuilder.mLogSwitch) {
                Log.d(mTag, msg);
            }
        }

        public void i(String msg) {
            if (mBuilder.mLogSwitch) {
                Log.i(mTag, msg);
            }
        }

        public void e(String msg) {
            if (mBuilder.mLogSwitch) {
                Log.e(mTag, msg);
            }
        }

        public static class Builder {
            private volatile boolean mLogSwitch;

            public Builder setLogSwitch(boolean logSwitch) {
                mLogSwitch = logSwitch;
                return this;
            }
        }
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.NETWORK_MOBILE;
            default:
                return NetworkType.NETWORK_UNKNOWN;
        }
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) DCSModule.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getIMSI(int subId) {
        try {
            return getTelephonyManager().createForSubscriptionId(subId).getSubscriberId();
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
            return "";
        }
    }

    public static String getIMEI(int slot) {
        try {
            return getTelephonyManager().getImei(slot);
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
            return "";
        }
    }

    public static String getSerialNumber() {
        try {
            return Build.getSerial();
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
            return "";
        }
    }

    public static boolean isSystemApp(String pkg, PackageManager packageManager) {
        try {
            return (packageManager.getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String transferMillisToDate(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public static String transferMillisToDate(long millis) {
        return transferMillisToDate("yyyy-MM-dd HH:mm:ss", millis);
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.e(Log.getStackTraceString(e));
            return null;
        }
    }
}
