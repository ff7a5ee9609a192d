package com.transsion.dataservice.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for the module: work posted here runs in order, so state that only this
 * thread touches needs no lock.
 */
public class ThreadUtils {

    private static Handler sBackgroundHandler;

    public static synchronized void postOnBackgroundThread(Runnable runnable) {
        if (sBackgroundHandler == null) {
            HandlerThread thread = new HandlerThread("DCS-background");
            thread.start();
            sBackgroundHandler = new Handler(thread.getLooper());
        }
        sBackgroundHandler.post(runnable);
    }
}
