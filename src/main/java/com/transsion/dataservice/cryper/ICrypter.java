/*
 * Declares encrypt and decrypt over byte arrays or strings, and any call may throw.
 */
package com.transsion.dataservice.cryper;

public interface ICrypter {

    public byte[] encrypt(byte[] data) throws Exception;

    public byte[] encrypt(String data) throws Exception;

    public byte[] decrypt(byte[] data) throws Exception;

    public byte[] decrypt(String data) throws Exception;
}
