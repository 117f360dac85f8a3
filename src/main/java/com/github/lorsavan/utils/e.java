package com.github.lorsavan.utils;

/**
 * The digest helper that RequestBean calls under this name; it hands on to {@link Md5Util}, which has the same API.
 */
public class e {

    private static e instance;

    public static synchronized e getDefaultInstance() {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public String md5(String message) {
        return Md5Util.getDefaultInstance().md5(message);
    }
}
