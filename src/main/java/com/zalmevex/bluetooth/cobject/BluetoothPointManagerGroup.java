/*
 * Holds one group's fingerprint: its key, its label of beacon ids, and its surveyed points, each a
 * position with per-beacon RSSI values. readFromStream replaces all three from the stream format
 * in the class comment, and writeToStream writes them back in the same order, so a written group
 * reads back the same except that a null key comes back empty. The instance is the lock: the
 * stream methods and Match hold it while touching the fields, so a match never sees a
 * half-replaced group.
 */
package com.zalmevex.bluetooth.cobject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 一个分组（一层楼）的蓝牙指纹：分组key、分组的信标标签和所有采集点。
 * <p>
 * 数据文件格式（DataOutputStream，大端序）：UTF key；int 标签数，每个标签 int 信标编号；
 * int 点数，每个点 double 经度、double 纬度、int 信标数，每个信标 int 编号、int RSSI。
 * 信标编号为 major&lt;&lt;16 | minor。
 */
public class BluetoothPointManagerGroup {

    /** 一个采集点：位置和在该点测得的各信标平均RSSI */
    static class Point {
        double longitude;
        double latitude;
        /**
         * ids and rssis are parallel arrays of equal length, with rssis[j] measured for ids[j].
         */
        int[] ids;
        int[] rssis;
    }

    private String key;
    /**
     * Starts empty rather than null, so writeToStream before any read writes a zero label count.
     */
    private int[] label = new int[0];
    /**
     * Package-private so Match can scan it; readers hold the instance's lock.
     */
    final ArrayList<Point> points = new ArrayList<>();

    public String getKey() {
        return key;
    }

    /** 分组内出现过的所有信标编号，即索引文件里这个分组的标签 */
    public int[] getLabel() {
        return label;
    }

    public int getAllPointsCount() {
        return points.size();
    }

    public void readFromStream(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        String readKey = data.readUTF();
        int[] readLabel = new int[data.readInt()];
        for (int i = 0; i < readLabel.length; i++) {
            readLabel[i] = data.readInt();
        }
        // Everything is parsed into locals first, so if the stream ends or fails midway the
        // IOException leaves the current key, label and points untouched.
        ArrayList<Point> readPoints = new ArrayList<>();
        for (int i = data.readInt(); i > 0; i--) {
            Point point = new Point();
            point.longitude = data.readDouble();
            point.latitude = data.readDouble();
            int n = data.readInt();
            point.ids = new int[n];
            point.rssis = new int[n];
            for (int j = 0; j < n; j++) {
                point.ids[j] = data.readInt();
                point.rssis[j] = data.readInt();
            }
            readPoints.add(point);
        }
        // Swapped in under the lock so a concurrent Match sees either all the old data or all the
        // new.
        synchronized (this) {
            key = readKey;
            label = readLabel;
            points.clear();
            points.addAll(readPoints);
        }
    }

    public synchronized void writeToStream(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // writeUTF cannot take null, so a missing key is written as an empty string.
        data.writeUTF(key == null ? "" : key);
        data.writeInt(label.length);
        for (int id : label) {
            data.writeInt(id);
        }
        data.writeInt(points.size());
        for (Point point : points) {
            data.writeDouble(point.longitude);
            data.writeDouble(point.latitude);
            data.writeInt(point.ids.length);
            for (int j = 0; j < point.ids.length; j++) {
                data.writeInt(point.ids[j]);
                data.writeInt(point.rssis[j]);
            }
        }
        data.flush();
    }
}
