/*
 * Holds one group's survey points, each a position and its fingerprint array, kept in two lists
 * with the same index. readFromStream fills them from a data file. match finds the survey point
 * closest to a scan and reports its position along with how much of the scan it shares.
 */
package com.zalmevex.wifilocation.cobject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 一个分组（一层楼）的Wi-Fi指纹。
 * <p>
 * 数据文件格式（DataOutputStream，大端序）：UTF key；int 点数，每个点 double 经度、double 纬度、
 * int 热点数，每个热点一个 long 指纹（{@link WifiCObject#getWifiWithLevel} 的编码）。
 */
public class WifiPointManagerGroup {

    /**
     * One match answer: the group key, the survey point's coordinates, and the share of the scan
     * found at that point.
     */
    public static class MatchResult {
        public String key;
        public double longitude;
        public double latitude;
        /** 本次扫描的热点中，匹配点也有的百分比(0-100) */
        public int match;
    }

    private String key;
    /**
     * Each entry is {longitude, latitude}, at the same index as its fingerprint array in prints.
     */
    private final ArrayList<double[]> positions = new ArrayList<>();
    private final ArrayList<long[]> prints = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void readFromStream(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The lists are cleared after the key is read, so a stream that fails partway leaves only
        // the points read up to the failure.
        key = data.readUTF();
        positions.clear();
        prints.clear();
        for (int i = data.readInt(); i > 0; i--) {
            positions.add(new double[]{data.readDouble(), data.readDouble()});
            long[] point = new long[data.readInt()];
            for (int j = 0; j < point.length; j++) {
                point[j] = data.readLong();
            }
            prints.add(point);
        }
    }

    /**
     * 最近邻：取与本次扫描平均平方差（平方和除以两者热点并集的数目）最小的采集点。
     *
     * @return 没有采集点或扫描为空时为null
     */
    public MatchResult match(long[] scan) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < prints.size(); i++) {
            // The union of BSSIDs from the scan and this point is the divisor that turns the
            // squared-difference sum into a mean.
            HashSet<Long> all = new HashSet<>();
            for (long p : scan) {
                all.add(WifiCObject.getMac(p));
            }
            for (long p : prints.get(i)) {
                all.add(WifiCObject.getMac(p));
            }
            // For example, a sum of 1400 over a union of 3 access points gives 466.67. A point
            // with no access points, matched against an empty scan, gives 0/0 = NaN, which never
            // passes the comparison below.
            double distance = (double) WifiCObject.calculateSODis(scan, prints.get(i)) / all.size();
            // The strict comparison keeps the earliest point when distances tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        // Checking for an empty scan here also keeps the division in the percentage below from
        // dividing by zero.
        if (best < 0 || scan.length == 0) {
            return null;
        }
        HashSet<Long> surveyed = new HashSet<>();
        for (long p : prints.get(best)) {
            surveyed.add(WifiCObject.getMac(p));
        }
        int common = 0;
        for (long p : scan) {
            if (surveyed.contains(WifiCObject.getMac(p))) {
                common++;
            }
        }
        MatchResult result = new MatchResult();
        result.key = key;
        result.longitude = positions.get(best)[0];
        result.latitude = positions.get(best)[1];
        // The integer division rounds down; for example, 2 of 3 scanned access points gives 66.
        result.match = common * 100 / scan.length;
        return result;
    }
}
