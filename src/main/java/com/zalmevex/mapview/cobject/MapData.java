package com.zalmevex.mapview.cobject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * One map data file (action=getData of the map server), read by formatData.
 * <p>
 * The format, all numbers little-endian:
 * <pre>
 * "BMAP"                  4 bytes
 * long    version
 * double  mapRegion[4]    min lon, min lat, max lon, max lat of the map's space
 * double  mapBound[4]     the same for the part that may be shown
 * then four sections, lines, polygons, models, points, each:
 * int     count, then count records of
 *   long  id
 *   float height          metres (models)
 *   float width           metres (lines)
 *   int n, n bytes  color      ints: fill, side (polygons also highlight fill and side)
 *   int n, n bytes  pointData  lon, lat pairs of doubles
 *   int n, n bytes  name       UTF-8, none when n is 0
 *   int n, n bytes  other      what the map's reader makes of it (e.g. layer letter, kind)
 * </pre>
 */
public class MapData {
    public long version;
    public double[] mapRegion = new double[4];
    public double[] mapBound = new double[4];
    public ArrayList<SingleData> lineDatas = new ArrayList<>();
    public ArrayList<SingleData> polygonDatas = new ArrayList<>();
    public ArrayList<SingleData> modelDatas = new ArrayList<>();
    public ArrayList<SingleData> pointDatas = new ArrayList<>();

    /** Reads the file; false when it is missing, not of this format or cut short. */
    public boolean formatData(String filePath) {
        File file = new File(filePath);
        if (!file.isFile()) {
            return false;
        }
        // The whole file is read at once; any read past its end throws, which the catch turns into
        // false.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            // This order governs every getLong, getDouble and getInt below; without it the numbers
            // would read big-endian.
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[4];
            buffer.get(magic);
            if (!"BMAP".equals(new String(magic, "US-ASCII"))) {
                return false;
            }
            version = buffer.getLong();
            for (int i = 0; i < 4; i++) {
                mapRegion[i] = buffer.getDouble();
            }
            for (int i = 0; i < 4; i++) {
                mapBound[i] = buffer.getDouble();
            }
            // The list order must match the file's section order, or records land in the wrong
            // list.
            ArrayList<ArrayList<SingleData>> sections = new ArrayList<>();
            sections.add(lineDatas);
            sections.add(polygonDatas);
            sections.add(modelDatas);
            sections.add(pointDatas);
            for (ArrayList<SingleData> section : sections) {
                // Cleared so a second call does not append to the last file's records; after a
                // false result the lists may hold part of a file.
                section.clear();
                int count = buffer.getInt();
                for (int i = 0; i < count; i++) {
                    SingleData data = new SingleData();
                    data.id = buffer.getLong();
                    data.height = buffer.getFloat();
                    data.width = buffer.getFloat();
                    data.color = readBlock(buffer);
                    data.pointData = readBlock(buffer);
                    data.name = readBlock(buffer);
                    data.other = readBlock(buffer);
                    section.add(data);
                }
            }
            // Bytes left after the points section also fail the read, even though every list is
            // filled.
            return !buffer.hasRemaining();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A block is an int length and then that many bytes, copied into their own little-endian
     * buffer. A length of 0 gives an empty buffer; a negative length throws and fails the read.
     */
    private static ByteBuffer readBlock(ByteBuffer buffer) {
        byte[] block = new byte[buffer.getInt()];
        buffer.get(block);
        return ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static class SingleData {
        public long id;
        public float height;
        public float width;
        public ByteBuffer color;
        public ByteBuffer pointData;
        public ByteBuffer name;
        public ByteBuffer other;
    }
}
