package com.github.lorsavan.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Symmetric (DES) encryption of request bodies with the key {@link #a} that RequestBean sets.
 */
public class c {

    public static String a;

    public static byte[] encrypt(byte[] data) {
        try {
            byte[] key = new byte[8];
            byte[] given = String.valueOf(a).getBytes("utf-8");
            System.arraycopy(given, 0, key, 0, Math.min(given.length, key.length));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new byte[0];
        }
    }
}
