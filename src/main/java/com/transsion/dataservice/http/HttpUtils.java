/*
 * Sends one encrypted POST and returns the decrypted reply, with helpers for hex text and gzip.
 * doPost makes a fresh AES key per call with getAESKey and encrypts the body through
 * BufferEncrypt. It encrypts that key with RSA under PUBLIC_KEY and decrypts the response with the
 * same BufferEncrypt. The HTTPS socket factory from SSLContextUtil is cached in a static field
 * shared by all calls, and doPost reports any failure as an empty string.
 */
package com.transsion.dataservice.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.transsion.dataservice.util.DCSUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtils {

    /**
     * Base64 text of an X.509-encoded RSA public key, split by newline characters, which
     * RsaEcsPKCS1Encrypter turns into key bytes.
     */
    public static String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArNrm4jErOdstd1P5L1X/"
            + "\n"
            + "CGSS6NKf4glPrFbTM97aE9ZKGUiMALIV8W7FClAgLZdtTZkL5XEQdbX4RB/C6edc"
            + "\n"
            + "nN2ifla6sVu23y78FMiL6smp9ayE7Y3gSEfB3md4nvEUpyRUu4wYLIf9nVR36okK"
            + "\n"
            + "GCerxYdLtDbJ69Rux4lgE5C9a6qLfV6BzjJYONk/vQhGQYT6qes+TFtXV0hvF8UM"
            + "\n"
            + "DG+0GfA3MiQue/Ny8uIPBykDPS1dcIADzVos2fXs/o2aFTrkdVjiX8irwYBze69K"
            + "\n"
            + "zFx18H12iZ9gG1VztMbHetvImBoXeCOwjTc5RnGIz+Hya96pxJLK2DcSlAaHEs1H"
            + "\n"
            + "OQIDAQAB";
    /**
     * Built lazily on the first HTTPS call and reused after that. While SSLContextUtil gives no
     * context it stays null, the connection keeps its default factory, and the next call tries
     * again.
     */
    private static SSLSocketFactory sslSocketFactory = null;

    /**
     * Turns each byte into two uppercase hex digits, padding single digits with a zero, so bytes
     * 0x0A and 0xFF give "0AFF". A null array gives an empty string.
     */
    public static String parseByte2HexStr(byte buf[]) {
        if (buf == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps negative bytes into 0 to 255, so -1 prints as "ff" rather
            // than as a sign-extended int.
            String hex = Integer.toHexString(buf[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * A 128-bit key is 16 bytes, so the hex string is 32 characters long. doPost uses the bytes of
     * those characters as the AES key, not the 16 raw bytes.
     */
    public static String getAESKey() throws Exception {

        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(128);
        SecretKey sk = kg.generateKey();
        byte[] b = sk.getEncoded();
        return parseByte2HexStr(b);
    }

    /**
     * Reads a gzip stream fully into memory in 1024-byte chunks. Null or empty input, or any read
     * error, gives null.
     */
    private static byte[] uncompress(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = null;
        GZIPInputStream gis = null;
        try {
            in = new ByteArrayInputStream(data);
            gis = new GZIPInputStream(in);
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = gis.read(buffer)) >= 0) {
                out.write(buffer, 0, offset);
            }
            return out.toByteArray();
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        } finally {
            try {
                out.close();
                if (gis != null) {
                    gis.close();
                }
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
        return null;
    }

    public static String doPost(String urlString, String para, long ver) {
        String out = "";
        if (para != null) {
            out = para;
        }
        HttpURLConnection urlConnection = null;
        String result = "";
        try {
            // A new key is made for each request, and the same bufferEncrypt must decrypt the
            // reply further down.
            String password = getAESKey();
            BufferEncrypt bufferEncrypt = new BufferEncrypt(password.getBytes());
            // If para is null the encode returns null and the Base64 call below throws, so the
            // method returns an empty string.
            byte[] param = bufferEncrypt.getAESEncode(para);

            RsaEcsPKCS1Encrypter rsaCrypto = new RsaEcsPKCS1Encrypter(PUBLIC_KEY);
            String afterencrypt = Base64.encodeToString(rsaCrypto.encrypt(password), Base64.NO_WRAP);
            // The body is the Base64 ciphertext and the Base64 RSA-encrypted key joined by a
            // comma, as in "<data>,<key>".
            out = Base64.encodeToString(param, Base64.NO_WRAP) + "," + afterencrypt;

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SSLContextUtil.getSSLContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(SSLContextUtil.myHostNameVerifier);
                }
            }
            urlConnection.setRequestProperty("accept", "*/*");
            // Both Base64 parts and the comma are ASCII, so the character count equals the number
            // of bytes written.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(out.length()));
            urlConnection.setRequestProperty("encrypt-level", "2");
            urlConnection.setRequestProperty("ver", String.valueOf(ver));
            urlConnection.setRequestProperty("vn", "1");
            urlConnection.setRequestProperty("type", "1");
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(20000);
            urlConnection.setConnectTimeout(30000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            PrintWriter printWriter = new PrintWriter(urlConnection.getOutputStream());
            printWriter.write(out);
            printWriter.flush();
            printWriter.close();
            int responseCode = urlConnection.getResponseCode();
            DCSUtils.LOG.i("url:"+urlString+" code:"+responseCode+" Post Data:"+para+" version:"+ver);
            // Any other status leaves result empty without reading the body.
            if (responseCode == 200) {
                InputStream is = urlConnection.getInputStream();
                BufferedReader bf = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

                StringBuilder buffer = new StringBuilder();
                String line = "";
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // before decoding.
                while ((line = bf.readLine()) != null) {
                    buffer.append(line);
                }
                String httpResponse = buffer.toString();
                // An empty body or the literal "{}" is passed back without decryption. Anything
                // else is treated as Base64 of AES ciphertext.
                if (TextUtils.isEmpty(httpResponse) || TextUtils.equals("{}", httpResponse)) {
                    result = httpResponse;
                } else {
                    byte[] responseData = bufferEncrypt.getAESDecode(Base64.decode(httpResponse, Base64.NO_WRAP));
                    // If decryption fails, responseData is null and this constructor throws. The
                    // catch then leaves result empty.
                    result = new String(responseData, Charset.forName("UTF-8"));
                }
                bf.close();
                is.close();
            }
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

}
