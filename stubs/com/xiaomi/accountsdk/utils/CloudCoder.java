/* Stand-in for the maker's cipher helper: AES/CBC/PKCS5 with the Base64 key and a fixed IV. */
package com.xiaomi.accountsdk.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudCoder {
    private static final byte[] IV = "0102030405060708".getBytes();

    public static Cipher newAESCipher(String key, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"),
                    new IvParameterSpec(IV));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Bad AES key", e);
        }
    }
}
