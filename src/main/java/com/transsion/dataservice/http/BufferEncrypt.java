/*
 * Wraps a pair of AES/CBC/PKCS5Padding ciphers built once from a caller's raw key bytes and a
 * fixed IV. HttpUtils.doPost uses one instance to encrypt a request body and later to decrypt the
 * reply with the same key. Any failure is logged and comes back to the caller as a null result.
 */
package com.transsion.dataservice.http;

import android.util.Log;

import com.transsion.dataservice.cryper.CryperConstants;
import com.transsion.dataservice.util.DCSUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BufferEncrypt {

    private Cipher encodeCipher;
    private Cipher decodeCipher;
    /**
     * Its 16 characters give the 16-byte IV that CBC needs for AES's block size.
     */
    private final static String VECTORS = "abcdefghijk1mnop";
    private static final String ENCODING = "UTF-8";

    /**
     * The seed is used directly as the key, so it must be 16, 24 or 32 bytes long. The
     * 32-character hex string from HttpUtils.getAESKey yields 32 bytes, which is an AES-256 key.
     * If setup throws, every later encode or decode returns null.
     */
    public BufferEncrypt(byte[] seed) {
        try {
            SecretKeySpec encodeKeySpec = new SecretKeySpec(seed, CryperConstants.TYPE_AES);
            encodeCipher = Cipher.getInstance(CryperConstants.AES_CBC_PKCS5Padding);
            encodeCipher.init(Cipher.ENCRYPT_MODE, encodeKeySpec, new IvParameterSpec(VECTORS.getBytes()));

            SecretKeySpec decodeKeySpec = new SecretKeySpec(seed, CryperConstants.TYPE_AES);
            decodeCipher = Cipher.getInstance(CryperConstants.AES_CBC_PKCS5Padding);
            decodeCipher.init(Cipher.DECRYPT_MODE, decodeKeySpec, new IvParameterSpec(VECTORS.getBytes()));
        } catch (Exception e) {
            DCSUtils.LOG.e(Log.getStackTraceString(e));
        }
    }

    public byte[] getAESEncode(String open) {
        byte[] result = null;
        if (encodeCipher != null) {
            try {
                // doFinal returns the cipher to its initialised state, so each call encrypts
                // independently, starting again from the same IV.
                result = encodeCipher.doFinal(open.getBytes(ENCODING));
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));

            }
        }
        return result;
    }

    public byte[] getAESEncode(byte[] open) {
        byte[] result = null;
        if (encodeCipher != null) {
            try {
                result = encodeCipher.doFinal(open);
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
        return result;
    }

    public byte[] getAESDecode(byte[] secret) {
        byte[] result = null;
        if (decodeCipher != null) {
            try {
                result = decodeCipher.doFinal(secret);
            } catch (Exception e) {
                DCSUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
        return result;
    }
}
