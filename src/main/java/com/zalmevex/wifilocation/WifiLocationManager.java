/*
 * Wi-Fi fingerprint positioning in two stages, over files kept under one directory. The
 * constructor reads the group index once into mGroups. matchDataKeys picks the group that shares
 * the most access points with a scan, changeDataKeys loads that group's point data into mGroup,
 * and matchWifiPrint asks the loaded group for the nearest point. matchWifiPrint returns null
 * until a changeDataKeys call has loaded a group.
 */
package com.zalmevex.wifilocation;

import android.content.Context;

import com.zalmevex.wifilocation.cobject.WifiPointManagerGroup;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wi-Fi指纹定位：用索引文件 wifigroupInfo 为一次扫描选分组，再用该分组的数据文件
 * （wifilocationdatas/&lt;key&gt;）匹配位置。
 * <p>
 * 索引文件格式（DataOutputStream，大端序）：int 分组数，每个分组 UTF key、int 热点数、
 * 每个热点 long BSSID(48位)。
 */
public class WifiLocationManager {
    private final String mManagerPath;
    /**
     * Keeps the index file's order, which decides ties in matchDataKeys. It stays empty when the
     * path is null, the index is missing, or the file is empty.
     */
    private final LinkedHashMap<String, HashSet<Long>> mGroups = new LinkedHashMap<>();
    private WifiPointManagerGroup mGroup;
    /**
     * Combines the loaded data file's modification time and length, so changeDataKeys can tell
     * when the file on disk has been replaced.
     */
    private long mGroupStamp;

    public WifiLocationManager(String managerPath) {
        mManagerPath = managerPath;
        if (managerPath == null) {
            return;
        }
        File index = new File(managerPath, "wifigroupInfo");
        if (!index.isFile()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(index))) {
            // The counts drive the loops, so a count of zero or less reads nothing for that level.
            for (int i = in.readInt(); i > 0; i--) {
                String key = in.readUTF();
                HashSet<Long> macs = new HashSet<>();
                for (int j = in.readInt(); j > 0; j--) {
                    macs.add(in.readLong());
                }
                mGroups.put(key, macs);
            }
        } catch (IOException e) {
            // If the file ends early or a read fails, the groups read completely before the
            // failure stay in mGroups, and the rest are missing.
            e.printStackTrace();
        }
    }

    /**
     * @return 与扫描共有热点最多的分组key，没有共有热点时为null
     */
    public String matchDataKeys(long[] prints) {
        String best = null;
        int bestCount = 0;
        for (Map.Entry<String, HashSet<Long>> group : mGroups.entrySet()) {
            int count = 0;
            for (long print : prints) {
                // Each scanned fingerprint's low 16 signal bits are shifted off to leave the
                // 48-bit BSSID stored in the index. The unsigned shift keeps a set top bit from
                // turning negative.
                if (group.getValue().contains(print >>> 16)) {
                    count++;
                }
            }
            // The strict comparison means a group needs at least one shared access point to be
            // chosen, and on a tie the earlier group in index order wins. For example, counts of
            // 3, 5 and 5 pick the second group.
            if (count > bestCount) {
                bestCount = count;
                best = group.getKey();
            }
        }
        return best;
    }

    /** 切换到分组key的数据；数据文件换过（如自动更新后）也重新读取 */
    public void changeDataKeys(String key) {
        File file = new File(mManagerPath + "/wifilocationdatas/" + key);
        // A missing file reports 0 for both time and length, so its stamp is 0. The read below
        // then fails and clears mGroup.
        long stamp = file.lastModified() * 31 + file.length();
        // The same key with an unchanged file keeps the parsed group and skips reading it again.
        if (mGroup != null && key.equals(mGroup.getKey()) && stamp == mGroupStamp) {
            return;
        }
        WifiPointManagerGroup group = new WifiPointManagerGroup();
        // The data is parsed into a new object and only stored on success, so mGroup never holds a
        // half-read file.
        try (FileInputStream in = new FileInputStream(file)) {
            group.readFromStream(in);
            mGroup = group;
            mGroupStamp = stamp;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read drops the previous group as well, so matchWifiPrint returns null until
            // a later load succeeds.
            mGroup = null;
        }
    }

    /** @return 当前分组中最匹配的点，没有分组数据时为null */
    public WifiPointManagerGroup.MatchResult matchWifiPrint(long[] prints) {
        // The field is read once, so the null check and the match use the same group object.
        WifiPointManagerGroup group = mGroup;
        return group == null ? null : group.match(prints);
    }

    public static String getWifiLoctionDefaultDataPath(Context context, String dirName) {
        // getExternalFilesDir returns null when shared storage is not available. In that case the
        // directory is placed under internal storage instead, and mkdirs makes sure it exists.
        File dir = context.getExternalFilesDir(dirName);
        if (dir == null) {
            dir = new File(context.getFilesDir(), dirName);
        }
        dir.mkdirs();
        return dir.getPath();
    }
}
