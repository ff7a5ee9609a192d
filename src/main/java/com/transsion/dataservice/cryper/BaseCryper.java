package com.transsion.dataservice.cryper;

import android.util.Base64;

/**
 * Base of the crypters, with the key decoding they share.
 */
public abstract class BaseCryper implements ICrypter {

    protected byte[] base64DecodeNoWrap(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
