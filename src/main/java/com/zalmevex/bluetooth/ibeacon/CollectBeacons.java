/*
 * Tallies the beacons that a BeaconSearch in restart mode reports, keyed by major and minor, in
 * three parallel vectors where index i always refers to the same pair: its label, its number of
 * sightings and the sum of its RSSI readings. startCollect resets the tallies and starts the
 * search, and each delivered batch updates them and calls delegate with the number of distinct
 * pairs so far. When not collecting, batches go straight to delegate with result 0, and search
 * errors go as their code with a null list. getCollectedBeacons turns the tallies into one
 * LiBeaconData per pair with the average RSSI.
 */
package com.zalmevex.bluetooth.ibeacon;

import com.zalmevex.bluetooth.cobject.LiBeaconData;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CollectBeacons {

    /**
     * Must be set before the search reports anything, since both callbacks call it directly.
     */
    public CollectBeaconsCallback delegate;
    public long mStartTime;
    BeaconSearch beaconSearch;
    boolean isCollect;
    private Vector<int[]> mAllLables = new Vector<int[]>();
    private Vector<Integer> mObjCounts = new Vector<Integer>();
    private Vector<Integer> mObjRssis = new Vector<Integer>();
    BeaconSearch.BeaconSearchCallback searchCallback = new BeaconSearch.BeaconSearchCallback() {
        @Override
        public void onGetBeaconSearchError(int errorCode, String errorMessage) {
            // The error code is passed as the result, with a null beacon list.
            delegate.onGetCollectResult(errorCode, null);
        }

        @Override
        public void onGetBeaconSeaarchResult(ArrayList<iBeaconClass.iBeacon> iBeacons) {
            if (!isCollect) {
                delegate.onGetCollectResult(0, iBeacons);
                return;
            }
            for (int j = 0; j < iBeacons.size(); j++) {
                iBeaconClass.iBeacon iBeacon = iBeacons.get(j);
                if (mAllLables.size() != 0) {
                    for (int i = 0; i < mAllLables.size(); i++) {
                        int[] lable = mAllLables.get(i);
                        // A matching pair adds one sighting and adds this reading to its RSSI sum.
                        if (iBeacon.major == lable[0] && iBeacon.minor == lable[1]) {
                            int count = mObjCounts.get(i);
                            mObjCounts.set(i, count + 1);
                            int rssi = mObjRssis.get(i);
                            mObjRssis.set(i, rssi + iBeacon.rssi);
                            break;
                        }
                        // Reached only when the last stored pair did not match: labels [(1,2)] and
                        // beacon (1,3) miss at i = 0, which is the last index, so (1,3) is
                        // appended.
                        if (i == mAllLables.size() - 1) {
                            mAllLables.add(new int[]{iBeacon.major, iBeacon.minor});
                            mObjCounts.add(1);
                            mObjRssis.add(iBeacon.rssi);
                            // Stops here, so the new entry is not compared with itself.
                            break;
                        }
                    }
                } else {
                    mAllLables.add(new int[]{iBeacon.major, iBeacon.minor});
                    mObjCounts.add(1);
                    mObjRssis.add(iBeacon.rssi);
                }
            }
            // The result is the count of distinct pairs so far, not the size of this batch.
            delegate.onGetCollectResult(mAllLables.size(), iBeacons);
        }
    };

    public CollectBeacons() {
        beaconSearch = new BeaconSearch();
        if (beaconSearch != null) {
            beaconSearch.addListener(searchCallback);
        }
        isCollect = false;
        // Mode 1 makes the search restart its scan every 4000 ms.
        beaconSearch.setWorkMode(1);
    }

    public LiBeaconData[] getCollectedBeacons() {
        ArrayList<LiBeaconData> ret = new ArrayList<>();
        // If the three vectors differ in size, an empty array is returned.
        if (mAllLables.size() == mObjCounts.size() && mObjCounts.size() == mObjRssis.size()) {
            for (int i = 0, length = mAllLables.size(); i < length; i++) {
                int major = mAllLables.get(i)[0];
                int minor = mAllLables.get(i)[1];
                // Integer average that truncates toward zero: a sum of -151 over 2 sightings gives
                // -75.
                int rssi = mObjRssis.get(i) / mObjCounts.get(i);
                ret.add(new LiBeaconData(major, minor, rssi));
            }
        }
        LiBeaconData[] retList = new LiBeaconData[ret.size()];
        for (int i = 0; i < ret.size(); i++) {
            retList[i] = ret.get(i);
        }
        return retList;
    }

    public void startCollect() {
        isCollect = true;
        if (beaconSearch != null) {
            // Adding again changes nothing if stopCollect did not remove the listener, since
            // duplicates are rejected.
            beaconSearch.addListener(searchCallback);
        }
        mAllLables.clear();
        mObjCounts.clear();
        mObjRssis.clear();
        mStartTime = System.currentTimeMillis();
        beaconSearch.startBeaconSearch();
    }

    public void stopCollect() {
        if (beaconSearch != null) {
            // Later results no longer reach delegate, while the tallies stay readable through
            // getCollectedBeacons.
            beaconSearch.removeListener(searchCallback);
        }
        beaconSearch.stopBeaconSearch();
        isCollect = false;
    }

    public interface CollectBeaconsCallback {
        void onGetCollectResult(int res, List<iBeaconClass.iBeacon> beacons);
    }
}
