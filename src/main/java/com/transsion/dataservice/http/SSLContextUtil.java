package com.transsion.dataservice.http;

import android.util.Log;

import com.transsion.dataservice.util.DCSUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * TLS for the config requests, trusting exactly what the platform trusts.
 */
public class SSLContextUtil {

    public static final HostnameVerifier myHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static SSLContext getSSLContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // null managers: the platform's key and trust managers.
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
            return null;
        }
    }
}
