/*
 * Encodes one access point as a single long: the 48-bit BSSID in the upper bits and the signal
 * level in dBm as a 16-bit two's-complement value in the low 16. It also compares two such
 * fingerprint arrays by the summed squared level differences. getMac and getLevel reverse the
 * packing.
 */
package com.zalmevex.wifilocation.cobject;

import java.util.HashMap;

/**
 * Wi-Fi指纹的编码：一个热点的BSSID(48位)放在高位，信号强度(dBm，16位补码)放在低16位。
 */
public class WifiCObject {
    /** 没有扫到的热点按此强度计 */
    static final int MISSING_LEVEL = -100;

    public static long getWifiWithLevel(String bssid, int levelDbm) {
        // Removing the colons leaves 12 hex digits, which fit in 48 bits. Text that is not hex
        // makes parseLong throw NumberFormatException.
        long mac = Long.parseLong(bssid.replace(":", ""), 16);
        // The mask keeps only the low 16 bits of the level. For example, -60 dBm is stored as
        // 0xFFC4.
        return (mac << 16) | (levelDbm & 0xffff);
    }

    static long getMac(long print) {
        // The unsigned shift gives back the 48-bit BSSID even when it has set the long's sign bit.
        return print >>> 16;
    }

    static int getLevel(long print) {
        // The cast to short restores the sign, so 0xFFC4 reads back as -60.
        return (short) (print & 0xffff);
    }

    /**
     * 两个指纹在所有热点上信号强度差的平方和，只在一边出现的热点另一边按 {@link #MISSING_LEVEL} 计。
     */
    public static long calculateSODis(long[] a, long[] b) {
        HashMap<Long, int[]> levels = new HashMap<>();
        for (long print : a) {
            // Each access point starts as missing on side b. If a repeats a BSSID, the last level
            // given for it wins.
            levels.put(getMac(print), new int[]{getLevel(print), MISSING_LEVEL});
        }
        for (long print : b) {
            int[] pair = levels.get(getMac(print));
            if (pair == null) {
                levels.put(getMac(print), new int[]{MISSING_LEVEL, getLevel(print)});
            } else {
                pair[1] = getLevel(print);
            }
        }
        long sum = 0;
        for (int[] pair : levels.values()) {
            // For example, a = {A:-50, B:-70} and b = {A:-60, C:-80} give 10² + 30² + 20² = 1400.
            // Here B counts as -100 in b and C counts as -100 in a.
            sum += (long) (pair[0] - pair[1]) * (pair[0] - pair[1]);
        }
        return sum;
    }
}
