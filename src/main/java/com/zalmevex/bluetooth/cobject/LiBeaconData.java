/*
 * Carries one beacon reading reduced to major, minor and RSSI, and packs major and minor into one
 * fingerprint id.
 */
package com.zalmevex.bluetooth.cobject;

/**
 * 一个信标的一次测量：major、minor 与信号强度(RSSI)，指纹匹配只用这三项。
 */
public class LiBeaconData {
    public final int major;
    public final int minor;
    public final int rssi;

    /**
     * @param data iBeacon.getIntData() 的结果：mac高位、mac低位、uuid×4、major、minor、tx、rssi
     */
    public LiBeaconData(int[] data) {
        this(data[6], data[7], data[9]);
    }

    public LiBeaconData(int major, int minor, int rssi) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    /** 信标在指纹里的编号：major在高16位，minor在低16位 */
    public int getId() {
        // Masking keeps a negative minor from touching the high bits; major 1, minor 2 gives
        // 65538.
        return (major << 16) | (minor & 0xffff);
    }
}
