/*
 * Locates a batch of beacon readings within one group by weighted nearest neighbours, all in the
 * constructor; the getters only return stored results. Readings are mapped by id, each surveyed
 * point gets an RSSI distance, point indices are sorted by it, and the closest K positions are
 * averaged. The group's lock is held throughout, so its points cannot be replaced mid-match.
 * getContainBeaconsSimirity is a separate, cheaper test of whether a batch belongs to a group at
 * all.
 */
package com.zalmevex.bluetooth.cobject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 把一批信标测量与一个分组的指纹匹配（加权K近邻）。
 * <p>
 * 测量与采集点的距离是两者所有信标上RSSI差的均方根，没测到的信标按 {@link #MISSING_RSSI} 计；
 * 位置是最近 {@link #K} 个点按 1/(距离²+1) 加权的平均；rate 是本批信标中最近点也有的比例，
 * distance 是到最近点的距离(dB)。
 */
public class Match {
    static final int MISSING_RSSI = -100;
    static final int K = 3;

    private double longitude;
    private double latitude;
    private String key;
    private float rate;
    private float distance;

    public Match(LiBeaconData[] data, BluetoothPointManagerGroup group) {
        HashMap<Integer, Integer> scanned = new HashMap<>();
        for (LiBeaconData beacon : data) {
            // A repeated id keeps its last RSSI and counts once in rate's denominator.
            scanned.put(beacon.getId(), beacon.rssi);
        }
        synchronized (group) {
            key = group.getKey();
            int n = group.points.size();
            double[] distances = new double[n];
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                distances[i] = rssiDistance(scanned, group.points.get(i));
                order[i] = i;
            }
            // Sorting indices keeps distances and points aligned; the sort is stable, so equal
            // distances keep survey order.
            Arrays.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Double.compare(distances[a], distances[b]);
                }
            });
            double weights = 0;
            for (int i = 0; i < Math.min(K, n); i++) {
                BluetoothPointManagerGroup.Point point = group.points.get(order[i]);
                // Weight stays finite at distance 0 (weight 1); distance 3 gives 0.1, so close
                // points dominate.
                double w = 1 / (distances[order[i]] * distances[order[i]] + 1);
                longitude += point.longitude * w;
                latitude += point.latitude * w;
                weights += w;
            }
            // With no points nothing is divided, and longitude, latitude, rate and distance stay
            // 0; with any point at least one weight is positive.
            if (n > 0) {
                longitude /= weights;
                latitude /= weights;
                BluetoothPointManagerGroup.Point nearest = group.points.get(order[0]);
                distance = (float) distances[order[0]];
                int common = 0;
                for (int id : nearest.ids) {
                    if (scanned.containsKey(id)) {
                        common++;
                    }
                }
                // Example: 4 distinct scanned ids, 3 of them in the nearest point, give rate 0.75.
                rate = scanned.isEmpty() ? 0 : (float) common / scanned.size();
            }
        }
    }

    /**
     * Example: scanned {A:-60, B:-70}, point {A:-64, C:-80} give squares 16, 900 and 400, a mean
     * of about 438.7 and a distance of about 20.9.
     */
    private static double rssiDistance(HashMap<Integer, Integer> scanned, BluetoothPointManagerGroup.Point point) {
        HashSet<Integer> all = new HashSet<>(scanned.keySet());
        HashMap<Integer, Integer> surveyed = new HashMap<>();
        for (int j = 0; j < point.ids.length; j++) {
            surveyed.put(point.ids[j], point.rssis[j]);
            all.add(point.ids[j]);
        }
        // Only when neither side has any beacon; the distance is then 0.
        if (all.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (Integer id : all) {
            int a = scanned.containsKey(id) ? scanned.get(id) : MISSING_RSSI;
            int b = surveyed.containsKey(id) ? surveyed.get(id) : MISSING_RSSI;
            sum += (a - b) * (a - b);
        }
        return Math.sqrt(sum / all.size());
    }

    /**
     * 本批信标中属于该分组标签的比例，0表示没有一个属于该分组。
     */
    public static float getContainBeaconsSimirity(LiBeaconData[] data, int[] label) {
        if (data == null || data.length == 0 || label == null) {
            return 0;
        }
        HashSet<Integer> ids = new HashSet<>();
        for (int id : label) {
            ids.add(id);
        }
        int contained = 0;
        for (LiBeaconData beacon : data) {
            if (ids.contains(beacon.getId())) {
                contained++;
            }
        }
        // Unlike rate, duplicate readings here each count, in both numerator and denominator.
        return (float) contained / data.length;
    }

    public double getLongtitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getKey() {
        return key;
    }

    public float getRate() {
        return rate;
    }

    public float getDistance() {
        return distance;
    }
}
