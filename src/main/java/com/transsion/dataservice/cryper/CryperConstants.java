/*
 * Holds shared string names for the key store, the key types, and the transformation and signature
 * algorithms passed to factories such as Cipher.getInstance and Signature.getInstance.
 */
package com.transsion.dataservice.cryper;

public class CryperConstants {
    public final static String TAG = "tcrypto";

    public final static String KEYSTORE_PROVIDER = "AndroidKeyStore";
    public final static String KEYSTORE_ALIAS = "crypto";

    public final static String TYPE_AES = "AES";
    public final static String TYPE_RSA = "RSA";

    public final static String X500_NAME = "CN=";
    public final static String PUB_PASS = "pub_pass";
    public final static String RSA_ECS_PKCS1Padding = "RSA/ECB/PKCS1Padding";
    public final static String AES_CBC_PKCS5Padding = "AES/CBC/PKCS5Padding";
    public final static String RSA_WITH_MD5 = "MD5withRSA";

}
