/*
 * Runs a bound service that answers key lookups over a Messenger on a background thread. onCreate
 * starts the HandlerThread and wraps IOHandler in the Messenger whose binder onBind returns. For
 * each request, the caller's package is authorized through DCSConfigManager. The value then comes
 * from DCSDataManager, with a file fallback for one key, and the answer is sent to the message's
 * replyTo.
 */
package com.transsion.dataservice.binder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.dataservice.Constants;
import com.transsion.dataservice.provider.DCSConfigManager;
import com.transsion.dataservice.provider.DCSDataManager;
import com.transsion.dataservice.util.DCSUtils;

import java.io.File;

public class DCService extends Service {

    private Messenger mMessenger;
    private Context mContext;
    private static final int MSG_GET_PROP = 100;

    /**
     * Runs on mHandlerThread's looper, so requests are handled one at a time, in arrival order,
     * off the main thread.
     */
    private class IOHandler extends Handler {
        private IOHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_GET_PROP) {
                String value = null;
                try {
                    String key = msg.getData().getString("key");
                    // The package comes from the sender uid that the system records on the
                    // message, not from the request data.
                    String packageName = mContext.getPackageManager().getNameForUid(msg.sendingUid);
                    int auth = DCSConfigManager.getInstance(mContext).authorize(packageName);
                    DCSUtils.LOG.d("packageName = " + packageName + " authority = " + auth + " key = " + key);
                    if (auth == Constants.AUTH_OK) {
                        value = DCSDataManager.getInstance().get(key);
                        if (TextUtils.isEmpty(value) && "oneid".equals(key)) {
                            String oneid = DCSUtils.readFile(new File(mContext.getFilesDir(), ".transsion_id"));
                            if (!TextUtils.isEmpty(oneid)) {
                                // Keeps the part after the first hyphen, up to any second one, so
                                // "a-b-c" gives "b". With no hyphen the index throws, the catch
                                // below logs it, and no reply is sent.
                                value = oneid.split("-")[1];
                            }
                        }
                    }

                    Message msgTo = new Message();
                    msgTo.what = MSG_GET_PROP;
                    Bundle data = new Bundle();
                    // The reply is keyed by the requested key, with a null value when
                    // authorization fails or nothing is found.
                    data.putString(key, value);
                    msgTo.setData(data);
                    msg.replyTo.send(msgTo);
                } catch (Exception e) {
                    DCSUtils.LOG.e(Log.getStackTraceString(e));
                }
            }

        }
    }

    private HandlerThread mHandlerThread;

    @Override
    public void onCreate() {
        mContext = getApplicationContext();
        mHandlerThread = new HandlerThread("DCS");
        mHandlerThread.start();
        mMessenger = new Messenger(new IOHandler(mHandlerThread.getLooper()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
    }
}
