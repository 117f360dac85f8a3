/*
 * Hashes text with MD5 over its UTF-8 bytes, through one shared instance.
 */
package com.github.lorsavan.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The MD5 hash of the signed requests: lower-case hex of the UTF-8 bytes.
 */
public class Md5Digest {

    private static Md5Digest instance;

    public static synchronized Md5Digest getDefaultInstance() {
        if (instance == null) {
            instance = new Md5Digest();
        }
        return instance;
    }

    private Md5Digest() {
    }

    public String md5(String message) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(message.getBytes("utf-8"));
            // Signum 1 keeps the number non-negative and %032x pads it to 32 digits, since
            // BigInteger drops leading zero bytes; any exception gives null.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            return null;
        }
    }
}
