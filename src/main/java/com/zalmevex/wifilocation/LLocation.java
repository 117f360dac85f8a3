/*
 * Plain data for one Wi-Fi position fix: public coordinates, the match results it came from, a
 * time stamp, the group key, velocity and angle. The only logic is getMinMatch.
 */
package com.zalmevex.wifilocation;

import com.zalmevex.wifilocation.cobject.WifiPointManagerGroup;

import java.util.ArrayList;

/**
 * 由连续几次同一分组的Wi-Fi匹配平均得到的位置。
 */
public class LLocation {
    public double longitude;
    public double latitude;
    public ArrayList<WifiPointManagerGroup.MatchResult> matchResults;
    public long timeStamp;
    public String dataKeys;
    public float velocity;
    public float angle;

    /** 参与平均的各次匹配中最低的匹配度(0-100) */
    public int getMinMatch() {
        // With no matches the result stays 0. Otherwise it starts at Integer.MAX_VALUE so the
        // first match sets it; for example, matches 80, 65 and 90 give 65.
        int min = 0;
        if (matchResults != null && matchResults.size() > 0) {
            min = Integer.MAX_VALUE;
            for (WifiPointManagerGroup.MatchResult result : matchResults) {
                min = Math.min(min, result.match);
            }
        }
        return min;
    }
}
