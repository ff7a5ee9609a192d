/*
 * Exposes the data service to other apps as a content provider with five URI paths. query answers
 * authorization checks and device-property reads, both gated by DCSConfigManager.authorize, and
 * resolves domains through GslbSdk without a check. insert accepts track events and app-id
 * bindings only from packages that pass authorize2. It queues them as messages for WorkerHandler,
 * which runs them on the main looper after insert has returned. delete, update and bulkInsert
 * report zero rows and getType returns null.
 */
package com.transsion.dataservice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.TrackData;
import com.transsion.dataservice.Constants;
import com.transsion.dataservice.util.DCSUtils;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.gslb.GslbSdk;

import org.json.JSONObject;

public class DCSProvider extends ContentProvider {
    private static final String AUTHORITY = "com.transsion.dataservice.provider";
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int URI_CODE_APP_AUTHORIZE = 1;
    private static final int URI_CODE_BIND_APPID = 2;
    private static final int URI_CODE_RECORD_TRACK = 3;
    private static final int URI_CODE_DEVICE_PROPERTY = 4;
    private static final int URI_CODE_GSLB = 5;

    private static final String BLANK_DOMAIN = "blank";

    static {
        // Each path under the authority maps to one code; any other URI matches NO_MATCH, and
        // query and insert then return null.
        sUriMatcher.addURI(AUTHORITY, "authorize", URI_CODE_APP_AUTHORIZE);
        sUriMatcher.addURI(AUTHORITY, "bind", URI_CODE_BIND_APPID);
        sUriMatcher.addURI(AUTHORITY, "track", URI_CODE_RECORD_TRACK);
        sUriMatcher.addURI(AUTHORITY, "property", URI_CODE_DEVICE_PROPERTY);
        sUriMatcher.addURI(AUTHORITY, "gslb", URI_CODE_GSLB);
    }

    private static class WorkerHandler extends Handler {

        private WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Track messages carry a JSON string with tid, event, type and _eparam; a missing or
            // mistyped key throws, which is logged and drops that event.
            switch (msg.what) {
            case Constants.WHAT_RECORD_TRACK:
                try {
                    String trackObject = (String) msg.obj;
                    if (!TextUtils.isEmpty(trackObject)) {
                        JSONObject trackObjectJs = new JSONObject(trackObject);

                        long tid = trackObjectJs.getLong("tid");
                        String eventName = trackObjectJs.getString("event");
                        TrackData trackData =
                            new TrackData(trackObjectJs.getInt("type"), trackObjectJs.getString("_eparam"));
                        AthenaAnalytics.getInstance(tid).track(eventName, trackData, tid);
                    }
                } catch (Exception e) {
                    DCSUtils.LOG.e(Log.getStackTraceString(e));
                }
                break;
            case Constants.WHAT_BIND_APPID:
                // arg1 holds the app id and obj holds the base-info string, both set by insert.
                AthenaAnalytics.getInstance(Constants.DCS_APPID).bindLiteAppId(msg.arg1, (String) msg.obj);
                break;
            }
        }
    }

    private WorkerHandler mWorkerHandler;

    @Override
    public boolean onCreate() {
        // Bound to the main looper, so queued work runs on the main thread in order of arrival,
        // after the binder call has returned.
        mWorkerHandler = new WorkerHandler(Looper.getMainLooper());

        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        int uriCode = sUriMatcher.match(uri);

        DCSUtils.LOG.i("DCSProvider query uri = " + uri);

        // Starts as AUTH_UNKNOWN, so a failure to load the config or read the caller leads to the
        // UNKNOWN answer instead of a refusal. The check runs for every URI, including gslb, which
        // ignores it.
        int authority = Constants.AUTH_UNKNOWN;
        try {
            DCSConfigManager dcsConfig = DCSConfigManager.getInstance(getContext());
            authority = dcsConfig.authorize(getCallingPackage());
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }

        MatrixCursor cursor;
        String[] columnName = {"result"};
        switch (uriCode) {
        case URI_CODE_APP_AUTHORIZE:
            try {
                // Only an authorized caller gets the OK row here; any other result continues into
                // the property branch.
                if (authority == Constants.AUTH_OK) {
                    cursor = new MatrixCursor(columnName, 1);
                    cursor.addRow(new String[] {"OK"});
                    return cursor;
                }
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
            }
            // not authorized: continue with the property handling below
        case URI_CODE_DEVICE_PROPERTY:
            try {
                cursor = new MatrixCursor(columnName, 1);
                // An unknown result gives a one-row UNKNOWN cursor and AUTH_FAIL gives null, so
                // the caller can tell the two apart.
                if (authority == Constants.AUTH_UNKNOWN) {
                    cursor.addRow(new String[] {"UNKNOWN"});
                    return cursor;
                } else if (authority != Constants.AUTH_OK) {
                    return null;
                }
                // Exactly one selection argument names the property; with none, several, or an
                // empty value, the branch breaks and query returns null.
                if (selectionArgs != null && selectionArgs.length == 1) {
                    String propValue = DCSDataManager.getInstance().get(selectionArgs[0]);
                    if (propValue != null && propValue.length() > 0) {
                        cursor.addRow(new String[] {propValue});
                        return cursor;
                    }
                }
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
            }
            break;
        case URI_CODE_GSLB:
            try {
                if (selectionArgs == null) {
                    return null;
                }
                // The column names are the requested hosts themselves, so selectionArgs {"a.com",
                // "b.com"} gives columns a.com and b.com and one row of their lookup results.
                cursor = new MatrixCursor(selectionArgs, 1);
                // If the SDK has not initialized, the cursor is returned with its columns and no
                // rows.
                if (GslbSdk.isInitSuccess("all.com")) {
                    String[] values = new String[selectionArgs.length];
                    for (int i = 0; i < selectionArgs.length; i++) {
                        values[i] = GslbSdk.getDomain(selectionArgs[i], true);
                    }
                    cursor.addRow(values);
                }
                return cursor;
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
                return null;
            }
        }

        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        int uriCode = sUriMatcher.match(uri);

        // Insert uses the second allowlist, and anything but AUTH_OK, including AUTH_UNKNOWN,
        // rejects the call.
        int authority = Constants.AUTH_UNKNOWN;
        try {
            DCSConfigManager dcsConfig = DCSConfigManager.getInstance(getContext());
            authority = dcsConfig.authorize2(getCallingPackage());
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }

        if (authority != Constants.AUTH_OK) {
            DCSUtils.LOG.d("DCSProvider insert failed " + getCallingPackage());
            return null;
        }

        switch (uriCode) {
        case URI_CODE_RECORD_TRACK:
            if (contentValues != null) {
                try {
                    // Only the raw trackObject string is passed; parsing happens later in
                    // WorkerHandler, so a bad payload still returns normally here.
                    Message message = mWorkerHandler.obtainMessage(Constants.WHAT_RECORD_TRACK);
                    message.obj = contentValues.getAsString("trackObject");
                    message.sendToTarget();
                } catch (Exception e) {
                    DCSUtils.LOG.e(Log.getStackTraceString(e));
                }
            }
            break;
        case URI_CODE_BIND_APPID:
            if (contentValues != null) {
                try {
                    Message message = mWorkerHandler.obtainMessage(Constants.WHAT_BIND_APPID);
                    // If appId is missing, unboxing the null Integer throws and the catch logs it,
                    // so no message is sent.
                    message.arg1 = contentValues.getAsInteger("appId");
                    message.obj = contentValues.getAsString("baseInfo");
                    message.sendToTarget();
                } catch (Exception e) {
                    DCSUtils.LOG.e(Log.getStackTraceString(e));
                }
            }
            break;
        }

        // Insert returns null in every case, so callers cannot learn from the result whether the
        // request was queued.
        return null;
    }

    /**
     * Bulk inserts are not supported and report zero rows.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        return 0;
    }

    /**
     * Deletes are not supported and report zero rows.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Updates are not supported and report zero rows.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection,
        @Nullable String[] selectionArgs) {
        return 0;
    }

}
