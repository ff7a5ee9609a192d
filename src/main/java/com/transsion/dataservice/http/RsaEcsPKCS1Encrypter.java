/*
 * Encrypts with RSA/ECB/PKCS1Padding and verifies MD5withRSA signatures using one public key given
 * as X.509-encoded bytes. The encrypting cipher is built on first use and kept for later calls,
 * while each verify rebuilds the key. Decryption is refused because only a public key is held.
 */
package com.transsion.dataservice.http;

import android.annotation.SuppressLint;

import com.transsion.dataservice.cryper.BaseCryper;
import com.transsion.dataservice.cryper.CryperConstants;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEcsPKCS1Encrypter extends BaseCryper {

    /**
     * Holds the encoded public key, the SubjectPublicKeyInfo bytes that X509EncodedKeySpec reads.
     */
    private final byte[] mPassword;
    private Cipher mEncrypter;
    private Cipher mDecrypter;

    public RsaEcsPKCS1Encrypter(byte[] pwd) {
        mPassword = pwd;
    }

    public RsaEcsPKCS1Encrypter(String pwd) {
        mPassword = base64DecodeNoWrap(pwd);
    }

    @SuppressLint("TrulyRandom")
    private void ensureEncrypter() throws Exception {
        // A bad key throws here on the first encrypt and leaves mEncrypter null, so the next call
        // tries again.
        if (mEncrypter == null) {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(mPassword);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(keySpec);

            Cipher cipher = Cipher.getInstance(CryperConstants.RSA_ECS_PKCS1Padding);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            mEncrypter = cipher;
        }
    }

    private boolean ensureSignVerifier(byte[] data, byte[] hmac) throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(mPassword);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        Signature signature = Signature.getInstance(CryperConstants.RSA_WITH_MD5);
        signature.initVerify(pubKey);
        signature.update(data);
        // Returns false on a signature that does not match, while malformed key or signature bytes
        // throw instead.
        return signature.verify(hmac);
    }

    public boolean verify(byte[] data, byte[] hmac) throws Exception {
        return ensureSignVerifier(data, hmac);
    }

    public boolean verify(String data, String hmac) throws Exception {
        return ensureSignVerifier(data.getBytes(Charset.forName("UTF-8")), base64DecodeNoWrap(hmac));
    }

    @Override
    public byte[] encrypt(byte[] open) throws Exception {
        ensureEncrypter();
        // PKCS#1 v1.5 padding limits each input to the key's byte length minus 11, and longer data
        // throws. Every call reuses the same cipher, which doFinal resets.
        return mEncrypter.doFinal(open);
    }

    @Override
    public byte[] encrypt(String open) throws Exception {
        return encrypt(open.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public byte[] decrypt(byte[] secret) throws Exception {
        // Only a public key is held, so both decrypt overloads always throw.
        throw new Exception("do not support decrypt mode");
    }

    @Override
    public byte[] decrypt(String secret) throws Exception {
        throw new Exception("do not support decrypt mode");
    }
}
