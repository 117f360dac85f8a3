/*
 * Stores one MvpConfig in a static field; config is null until init runs.
 */
package com.github.telbelix.bean;

public class MvpConfigHolder {
        public static MvpConfig config;

        public static void init(MvpConfig cfg){
            config = cfg;
        }
}
