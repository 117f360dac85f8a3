/*
 * Runs beacon fingerprint positioning as one shared instance: each scan batch from BeaconSearch is
 * posted to a private worker thread, matched against an index to pick a fingerprint group, then
 * matched against that group's points to produce a position. Results, the matched group key and
 * mapped error codes are posted to the main thread and passed to every registered
 * BeaconLocationCallback. LocationFileManager supplies the index and per-group data files, read
 * locally or downloaded, and its callback clears the waiting flags that pause processing.
 * startOnceLocation delivers one averaged result and stops, while startRealLocation keeps
 * producing results smoothed over recent matches. After killBeaconLocationThread, stopLocation,
 * startRealLocation and the listener methods build a replacement worker thread that reuses the old
 * handler's message handling.
 */
package com.zalmevex.bluetooth.ibeacon;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalmevex.bluetooth.cobject.BluetoothPointManagerGroup;
import com.zalmevex.bluetooth.cobject.LiBeaconData;
import com.zalmevex.bluetooth.cobject.Match;
import com.zalmevex.bluetooth.ibeacon.iBeaconClass.iBeacon;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * 基于指纹定位的核心类
 */

public class BeaconLocation {
    /**
     * Fingerprint group for the key last matched; replaced by an empty group on each start and
     * filled by syncReadBeaconDataFromFile once its data file is local.
     */
    private BluetoothPointManagerGroup mCurrentGroup;
    private BeaconSearch beaconSearch;  //蓝牙搜索类
    /**
     * Number of scan batches merged into the accumulation lists since the last result; compared
     * with mLatestOnceMax or mLatestRealMax.
     */
    private int mLatestCount;   //蓝牙搜索结果count 更次
    private Handler mHandler;   //线程处理
    /**
     * Holds the first handler ended by killBeaconLocationThread; waitThreadHandlerInit builds new
     * handlers that forward every message to it.
     */
    private Handler mKilledHandler;   //killBeaconLocationThread结束的线程处理，重建线程时沿用
    private Handler mMainHandler;   //主线程处理
    private volatile boolean isLocating;   //是否正在进行定位
    private volatile boolean isOnceLocation;  //是否是一次性的定位
    private BeaconSearch.BeaconSearchCallback beaconSearchCallback;   //蓝牙搜索线程监听

    /**
     * Sliding window of the latest Match objects used only by realTimeLocation to average position
     * over consecutive results.
     */
    private LinkedList<Match> mPerfectResultList;   //最近最匹配的目标点位集合
    /**
     * Window size for mPerfectResultList: 3 after construction, set to 2 by startRealLocation.
     */
    private int mLatestMatchResultMax;  //最大可接受的结果集大小
    private volatile boolean isWaitingDownloadIndex = false;    //是否正在等待索引文件的下载  此时不处理蓝牙搜索结果
    private volatile boolean isWaitingDownloadData = false;     //是否正在等待指纹数据下载完毕

    /**
     * Written on the worker thread in location() and read by the file-download callback to tell
     * whether a downloaded file is the data for the current group.
     */
    private volatile String mBestKey;  //最终匹配到的索引ID

    //对应监听消息
    private static final int MSG_LOCATION_MAPKEY = 888;     //获取到最匹配的ID数据
    /**
     * These what-codes only reach mMainHandler, which maps each to a different number before
     * calling listeners, e.g. MSG_LOCATION_ERROR_NO_BEACONS (-17) arrives as -6.
     */
    private static final int MSG_LOCATION_ERROR_SYSTEM_LOW = -11;  //蓝牙搜索类不可用
    private static final int MSG_LOCATION_ERROR_C_POINTER = -16;   //构建信标数据对象时的错误
    private static final int MSG_LOCATION_ERROR_NO_BEACONS = -17;       //系统没有搜索到任何信标
    private static final int MSG_LOCATION_ERROR_NO_POINT = -18;     //系统没有读取到离线数据库中的点位

    private static final int MSG_LOCATION_ERROR_DOWNLOAD_INDEX = -19;   //系统没能正常下载index文件
    private static final int MSG_LOCATION_ERROR_DOWNLOAD_DATA = -20;    //系统没能正常下载data文件
    private static final int MSG_LOCATION_ERROR_READ_DATAFILE = -14;    //系统没能正常读取data文件
    private static final int MSG_LOCATION_ERROR_READ_INDEXFILE = -12;   //系统没能正常读取index文件
    private static final int MSG_LOCATION_ERROR_NOT_MATCH_GROUP = -13;     //系统没能找到最匹配的ID

    private static final int MSG_LOCATION_RESULT = 666; //获取到最终位置结果
    private static final int MSG_ADD_LISTENER = 200;    //添加监听器
    private static final int MSG_REMOVE_LISTENER = 201; //移除监听器
    private static final int MSG_CLEAR_LISTENER = 202;  //清空所有监听器
    private static final int MSG_LOCATION_DEAL = 100;   //流程控制

    private LocationFileManager mBeaconFileManager; //指纹数据管理类
    private LocationFileManager.BeaconFileCallback mBeaconFileCallback; //指纹数据线程监听

    /**
     * Vector so its own monitor can be used as the lock in the notice and real* methods; each
     * listener appears at most once.
     */
    private Vector<BeaconLocationCallback> mListeners;  //监听器集合

    /**
     * Parallel lists: index i of mAllBeacons, mAllCounts and mAllRssis describes the same beacon,
     * its number of sightings and the sum of its RSSI readings.
     */
    private ArrayList<iBeaconClass.iBeacon> mAllBeacons;    //搜到的蓝牙结果

    private ArrayList<Integer> mAllCounts;  //同上 复制记录的蓝牙出现次数

    private ArrayList<Integer> mAllRssis;   //同上 复制记录的蓝牙RSSI值

    /**
     * 外部调用时的蓝牙搜索更新数
     * 单次定位时使用
     */
    private int mLatestOnceMax;
    /**
     * 外部调用时的实时定位更新数
     * 测量时间取决于蓝牙测量速度
     */
    private int mLatestRealMax;


    /**
     * 单例模式
     * 获取BeaconLocation对象
     *
     * @return BeaconLocation对象
     */
    public static BeaconLocation getInstance() {
        // The holder class is loaded on the first call, so the constructor runs once, lazily, with
        // initialisation guarded by class loading.
        return InstanceHolder.instance;
    }

    /**
     * 单例模式实现
     */
    private static class InstanceHolder {
        private static final BeaconLocation instance = new BeaconLocation();
    }


    /**
     * 私有化构造函数
     * 初始化各种监听器  添加离线数据文件自动更新功能
     */
    private BeaconLocation() {
        //申请消息处理线程
        HandlerThread thread = new HandlerThread("BeaconLocationThread");
        if (thread != null) {
            // HandlerThread.getLooper returns null for a thread that was never started, so start
            // must come before the getLooper check below.
            thread.start();
        }

        //启动消息处理
        if (thread.getLooper() != null) {
            // Worker handler; listener changes and location processing all run here in message
            // order, so a listener added before a batch is queued is in place when that batch's
            // messages are sent.
            mHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case MSG_ADD_LISTENER: {
                            realAddListener((BeaconLocationCallback) msg.obj);
                        }
                        break;
                        case MSG_REMOVE_LISTENER: {
                            realRemoveListener((BeaconLocationCallback) msg.obj);
                        }
                        break;
                        case MSG_CLEAR_LISTENER: {
                            realRemoveAllListener();
                        }
                        break;
                        case MSG_LOCATION_DEAL: {
                            // msg.obj is the list passed by beaconSearchCallback; the whole
                            // matching pipeline runs on this thread.
                            location((List<iBeacon>) msg.obj);
                        }
                        break;
                        default:
                            break;
                    }
                }
            };
        }

        /**
         * 用主线程来处理消息
         */
        mMainHandler = new Handler(Looper.getMainLooper()) {
            // Runs on the UI thread and turns internal codes into the public values listeners see,
            // for example MSG_LOCATION_ERROR_READ_INDEXFILE (-12) becomes -13 and
            // MSG_LOCATION_ERROR_READ_DATAFILE (-14) becomes -12.
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_LOCATION_RESULT: {
                        //noinspection unchecked
                        ArrayList<Object> resultList = (ArrayList<Object>) msg.obj;
                        noticeListenerResult((BeaconLocationResult) resultList.get(0), (List<iBeacon>) resultList.get(1));
                        // Once mode ends after its first delivered result; stopLocation also drops
                        // any later results still queued on either handler.
                        if (isOnceLocation) {
                            stopLocation();
                        }
                    }
                    break;
                    case MSG_LOCATION_MAPKEY: {
                        noticeListnerKey((String) msg.obj);
                    }
                    break;
                    case MSG_LOCATION_ERROR_SYSTEM_LOW: {
                        noticeListenerError(-5);
                    }
                    break;
                    case MSG_LOCATION_ERROR_NO_BEACONS: {
                        noticeListenerError(-6);
                    }
                    break;
                    case MSG_LOCATION_ERROR_NOT_MATCH_GROUP: {
                        noticeListenerError(-7);
                    }
                    break;
                    case MSG_LOCATION_ERROR_NO_POINT: {
                        noticeListenerError(-8);
                    }
                    break;
                    case MSG_LOCATION_ERROR_READ_INDEXFILE: {
                        noticeListenerError(-13);
                    }
                    break;
                    case MSG_LOCATION_ERROR_READ_DATAFILE: {
                        noticeListenerError(-12);
                    }
                    break;
                    case MSG_LOCATION_ERROR_DOWNLOAD_INDEX: {
                        noticeListenerError(-10);
                    }
                    break;
                    case MSG_LOCATION_ERROR_DOWNLOAD_DATA: {
                        noticeListenerError(-11);
                    }
                    break;
                    case MSG_LOCATION_ERROR_C_POINTER: {
                        noticeListenerError(-9);
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        //初始化蓝牙扫描管理类
        beaconSearch = new BeaconSearch();

        beaconSearchCallback = new BeaconSearch.BeaconSearchCallback() {
            @Override
            public void onGetBeaconSeaarchResult(ArrayList<iBeacon> beaconResultList) {
                // Batches are dropped while the index is downloading, since matchMapKey reads the
                // index and would find nothing to compare with.
                if (isLocating && !isWaitingDownloadIndex) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOCATION_DEAL, beaconResultList));
                }
                //蓝牙结果处理回调
            }

            @Override
            public void onGetBeaconSearchError(int errorCode, String errorMsg) {
                if (isLocating) {
                    // Scan errors keep their own code and call listeners directly on the calling
                    // thread, not through mMainHandler.
                    noticeListenerError(errorCode);
                }
                //蓝牙错误回调
            }
        };

        isLocating = false;
        isOnceLocation = false;

        mLatestMatchResultMax = 3;
        mPerfectResultList = new LinkedList<>();
        mListeners = new Vector<>();

        mBeaconFileManager = LocationFileManager.getIntance();
        mBeaconFileCallback = new LocationFileManager.BeaconFileCallback() {
            @Override
            public void onGetDownloadFileResult(String toFilePath, int result) {
                if (toFilePath != null) {
                    // The last path segment is the file name, e.g. a path ending in "/index" gives
                    // "index", and a data file is named by its group key.
                    String[] strings = toFilePath.split("/");
                    String fileName = strings[strings.length - 1];
                    // A result of 0 or -8 is taken as a finished download; any other value leads
                    // to the retry branch below.
                    if (result == 0 || result == -8) {   //下载成功

                        if (fileName.equalsIgnoreCase("index")) {
                            try {
                                if (mBeaconFileManager.syncReadBeaconIndex() != 0) {
                                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                                    return;
                                }
                                // Clearing the wait flag and setting isLocating lets
                                // beaconSearchCallback forward scan batches to the worker again.
                                isWaitingDownloadIndex = false;
                                isLocating = true;
                            } catch (StreamCorruptedException e) {
                                e.printStackTrace();
                                mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                                return;
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                                return;
                            }
                        }


                        // equalsIgnoreCase returns false for a null mBestKey, so no data file is
                        // read before a group has been matched.
                        if (fileName.equalsIgnoreCase(mBestKey)) {
                            try {
                                if (mBeaconFileManager.syncReadBeaconDataFromFile(mCurrentGroup,
                                        LocationFileHelper.getBeaconFileDefaultPath(mBestKey)) != 0) {
                                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_DATAFILE);
                                    return;
                                }
                                // Clearing the flag lets the next location() call stop returning
                                // early on the pending-download check.
                                isWaitingDownloadData = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_DATAFILE);
                                return;
                            }


                        }
                    } else {
                        // Each failure starts another download and reports an error, so repeated
                        // failures give one error message per attempt.
                        if (fileName.equalsIgnoreCase("index")) {
                            mBeaconFileManager.asyncDownloadBeaconIndex();
                            mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_DOWNLOAD_INDEX);
                        }
                        if (fileName.equalsIgnoreCase(mBestKey)) {
                            mBeaconFileManager.asyncDownloadBeaconData(mBestKey);
                            mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_DOWNLOAD_DATA);
                        }
                    }
                }
            }

            @Override
            public void onCheckLocalAllVersionResult(String[] fileNames, int result) {

            }

            @Override
            public void onGetUploadFileResult(String fromPath, int result) {

            }

            @Override
            public void onCheckLocalFileVersionResult(String key, int result) {

            }
        };
        mAllBeacons = new ArrayList<>();
        mAllCounts = new ArrayList<>();
        mAllRssis = new ArrayList<>();

        mLatestOnceMax = DEFAULT_LOCATION_MAX;
        mLatestRealMax = 1;
        mLatestCount = 0;

        // 离线数据自动更新
        AutoUpdateBluetoothLocationData autoUpdateBluetoothLocationData = new AutoUpdateBluetoothLocationData();
        autoUpdateBluetoothLocationData.autoUpdate();

    }


    public static void setContext(Context c) {
        BeaconSearch.setContext(c);
        LocationFileHelper.setContext(c);
    }

    /**
     * Returns at once when mHandler exists; after a kill it starts a new thread whose handler
     * forwards every message to mKilledHandler, and it then polls in 10 ms steps until mHandler is
     * set.
     */
    private void waitThreadHandlerInit() {
        // After killBeaconLocationThread a new thread is started whose handler hands each message
        // to the ended handler's handling, so the instance works again.
        synchronized (BeaconLocation.this) {
            if (mHandler == null && mKilledHandler != null) {
                HandlerThread thread = new HandlerThread("BeaconLocationThread");
                thread.start();
                final Handler killed = mKilledHandler;
                mHandler = new Handler(thread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        killed.handleMessage(msg);
                    }
                };
            }
        }
        while (mHandler == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            continue;
        }
    }

    /**
     * Returns the scanner shared by this instance; set once in the constructor.
     */
    public BeaconSearch getBeaconSearch() {
        return beaconSearch;
    }

    /**
     * stopLocation runs first, so waiting and queue clearing happen while the handler is still
     * live; quitSafely then lets messages already due run before the looper ends.
     */
    public void killBeaconLocationThread() {
        stopLocation();
        if (beaconSearch != null) {
            beaconSearch.killBeaconSearchThread();
        }
        if (mHandler != null) {
            mHandler.getLooper().quitSafely();
            // Only the first ended handler is kept; later replacement handlers forward to it, so
            // the forwarding never goes more than one level deep.
            if (mKilledHandler == null) {
                mKilledHandler = mHandler;
            }
            mHandler = null;
        }
    }

    /**
     * Also detaches the file callback, so download results no longer reach this instance.
     */
    public void unregisterBluetoothBroadcastReceiver() {
        if (beaconSearch != null) {
            beaconSearch.unregisterBluetoothBroadcastReceiver();
        }
        mBeaconFileManager.removeListener(mBeaconFileCallback);
    }

    /**
     * Passes the URL to LocationFileHelper as its default address for later index and data
     * downloads.
     */
    public void setDataServiceUrl(String beaconLocationUrl) {
        LocationFileHelper.setDefaultUrl(beaconLocationUrl);
    }

    public int getOnceLocationBeaconMax() {
        return mLatestOnceMax;
    }

    public int getRealLocationBeaconMax() {
        return mLatestRealMax;
    }

    /**
     * Values of zero or less are ignored; the return value is the setting now in effect, e.g.
     * setOnceLocationBeaconMax(0) returns the previous value, 3 by default.
     */
    public int setOnceLocationBeaconMax(int i) {
        if (i > 0) {
            mLatestOnceMax = i;
        }
        return mLatestOnceMax;
    }

    /**
     * Same rule as setOnceLocationBeaconMax; the real-time default is 1, so each batch normally
     * yields a result.
     */
    public int setRealLocationBeaconMax(int i) {
        if (i > 0) {
            mLatestRealMax = i;
        }
        return mLatestRealMax;
    }

    /**
     * 开始单次定位
     */
    public void startOnceLocation() {
        // All session state is reset under the instance lock before scanning restarts, so a batch
        // from an earlier session cannot mix into the new counts.
        synchronized (BeaconLocation.this) {
            if (isLocating) {
                stopLocation();
            }
            if (beaconSearch == null) {
                mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_SYSTEM_LOW);
                return;
            }
            beaconSearch.addListener(beaconSearchCallback);
            mPerfectResultList.clear();
            mBeaconFileManager.addListener(mBeaconFileCallback);
            mCurrentGroup = new BluetoothPointManagerGroup();
            mLatestCount = 0;
            isLocating = true;
            isOnceLocation = true;
            isWaitingDownloadIndex = false;
            isWaitingDownloadData = false;
            mAllBeacons.clear();
            mAllCounts.clear();
            mAllRssis.clear();
            // With a local index the read happens now on the calling thread; otherwise the
            // download is started and batches are paused until the file callback reads it.
            if (mBeaconFileManager.checkLocalIndexFile()) {
                try {
                    mBeaconFileManager.syncReadBeaconIndex();
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                    return;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                    return;
                }
            } else {
                mBeaconFileManager.asyncDownloadBeaconIndex();
                isWaitingDownloadIndex = true;
            }
            // Stopping before starting restarts the scan even if one is already running.
            beaconSearch.stopBeaconSearch();
            beaconSearch.startBeaconSearch();
        }
    }

    /**
     * 开始实时定位
     */
    public void startRealLocation() {

        synchronized (BeaconLocation.this) {
            // Makes sure a worker handler exists before messages are posted to it.
            waitThreadHandlerInit();
            if (isLocating) {
                stopLocation();
            }
            if (beaconSearch == null) {
                mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_SYSTEM_LOW);
                return;
            }
            beaconSearch.addListener(beaconSearchCallback);
            // Real-time results are averaged over the last two matches.
            mLatestMatchResultMax = 2;
            mPerfectResultList.clear();
            mBeaconFileManager.addListener(mBeaconFileCallback);
            mCurrentGroup = new BluetoothPointManagerGroup();
            mLatestCount = 0;
            isLocating = true;
            isOnceLocation = false;
            isWaitingDownloadIndex = false;
            isWaitingDownloadData = false;
            mAllBeacons.clear();
            mAllCounts.clear();
            mAllRssis.clear();

            if (mBeaconFileManager.checkLocalIndexFile()) {
                try {
                    mBeaconFileManager.syncReadBeaconIndex();
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                    return;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_READ_INDEXFILE);
                    return;
                }
            } else {
                mBeaconFileManager.asyncDownloadBeaconIndex();
                isWaitingDownloadIndex = true;
            }

            beaconSearch.stopBeaconSearch();
            beaconSearch.startBeaconSearch();
        }
    }

    public boolean isLocating() {
        synchronized (BeaconLocation.this) {        //locationing 变量会跨线程数据传输
            return isLocating;
        }
    }

    /**
     * Clearing both handlers' queues discards pending scan batches as well as results and errors
     * not yet delivered to listeners.
     */
    public void stopLocation() {
        synchronized (BeaconLocation.this) {
            waitThreadHandlerInit();
            isLocating = false;

            if (beaconSearch != null) {
                beaconSearch.removeListener(beaconSearchCallback);
            }

            mBeaconFileManager.removeListener(mBeaconFileCallback);
            isWaitingDownloadData = false;
            isWaitingDownloadIndex = false;

            // Also ends any scan started outside this instance's start methods.
            beaconSearch.stopBeaconSearch();
            mHandler.removeCallbacksAndMessages(null);
            mMainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The change is posted to the worker thread instead of applied here, so it is ordered with
     * location processing; a null listener is ignored.
     */
    public void addListener(BeaconLocationCallback listener) {
        waitThreadHandlerInit();
        if (mListeners == null || listener == null) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_LISTENER, listener));
    }

    public void removeAllListener() {
        waitThreadHandlerInit();
        if (mListeners == null) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CLEAR_LISTENER));
    }

    public void removeListener(BeaconLocationCallback listener) {
        waitThreadHandlerInit();
        if (mListeners == null || listener == null) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_REMOVE_LISTENER, listener));
    }

    // 根据接收蓝牙数据不断定位
    private void location(List<iBeacon> beaconList) {
        // An empty batch only reports an error; counts and accumulated beacons are left unchanged.
        if (beaconList.size() == 0) {
            // 如果程序检测不到蓝牙信号则发送消息提醒GUI
            mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_NO_BEACONS);
            return;
        } else {
            LiBeaconData[] lbds = new LiBeaconData[beaconList.size()];
            for (int i = 0; i < beaconList.size(); i++) {
                // 将蓝牙数据传入bean对象中
                try {
                    // If any one conversion throws, the whole batch is dropped and a single error
                    // is reported.
                    lbds[i] = new LiBeaconData(beaconList.get(i).getIntData());
                } catch (Exception e) {
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_C_POINTER);
                    return;
                }
            }
            // The best group is chosen afresh for every batch, so the key can change from one
            // batch to the next.
            mBestKey = matchMapKey(lbds);
            if (mBestKey == null) {
                // 如果程序没有匹配到相应的分组，发消息到GUI
                mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_NOT_MATCH_GROUP);
                return;
            }
            // Listeners get the matched key for every batch, before any position is computed.
            mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LOCATION_MAPKEY,
                    mBestKey));
            // 如果当前分组不是匹配到的分组，则读取或下载数据
            if (mCurrentGroup.getKey() == null || !mCurrentGroup
                    .getKey().equalsIgnoreCase(mBestKey)) {
                // A data download is already pending, so this batch is dropped instead of starting
                // a second download.
                if (isWaitingDownloadData) {
                    return;
                }
                // Without a local data file the download is started and this batch is dropped; the
                // file callback reads the data when it arrives.
                if (!mBeaconFileManager.checkLocalDataFile(mBestKey)) {
                    isWaitingDownloadData = true;
                    mBeaconFileManager.asyncDownloadBeaconData(mBestKey);
                    return;
                } else {
                    try {
                        mBeaconFileManager.syncReadBeaconDataFromFile(mCurrentGroup,
                                LocationFileHelper
                                .getBeaconFileDefaultPath(mBestKey));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed read drops the batch without notifying listeners.
                        return;
                    }
                }
            }
            // A group with no points cannot be matched, so listeners get
            // MSG_LOCATION_ERROR_NO_POINT, shown to them as -8.
            if (mCurrentGroup.getAllPointsCount() > 0) {
                if (isOnceLocation) {
                    onceLocation(beaconList);
                } else {
                    realTimeLocation(beaconList);
                }
            } else {
                mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_NO_POINT);
                return;
            }
        }
    }

    /**
     * 单次定位流程
     * 存储过程中只取最新搜到的蓝牙平均值进行计算
     *
     * @param beaconList 收到的蓝牙数据集合
     */
    private void onceLocation(List<iBeacon> beaconList) {
        // Each call adds one batch; a result is produced only when the count reaches
        // mLatestOnceMax.
        mLatestCount++;
        for (int i = 0; i < beaconList.size(); i++) {
            iBeacon beaconbean = beaconList.get(i);
            // Beacons are identified by major and minor. Each one is compared with the stored
            // list; a match adds one to its count and its RSSI to the sum, and reaching the last
            // index with no match appends it, with break stopping it from being compared with
            // itself.
            if (mAllBeacons.size() != 0) {             //如果之前已有信标
                for (int j = 0; j < mAllBeacons.size(); j++) {
                    if (beaconbean.major == mAllBeacons.get(j).major && beaconbean.minor == mAllBeacons.get(j).minor) {
                        //如果之前找到相同major,minor 则只把它的count++
                        int temp = mAllCounts.get(j);
                        mAllCounts.set(j, temp + 1);
                        temp = mAllRssis.get(j);
                        mAllRssis.set(j, temp + beaconbean.rssi);
                        break;
                    }       //如果之前找不同的major,minor 则把它加入到allbeacons里面 count=1
                    else {
                        if (j == mAllBeacons.size() - 1) {
                            mAllBeacons.add(beaconbean);
                            mAllCounts.add(1);
                            mAllRssis.add(beaconbean.rssi);
                            break;  //不再与刚加入的自己比较
                        }
                    }
                }
            } else {
                mAllBeacons.add(beaconbean);
                mAllCounts.add(1);
                mAllRssis.add(beaconbean.rssi);
            }
        }
        // With the default of 3, the result comes from the third batch after start or after the
        // last result.
        if (mLatestCount >= mLatestOnceMax) {
            if (mAllBeacons.size() == mAllCounts.size() && mAllCounts.size() == mAllRssis.size()) {
                for (int i = 0; i < mAllBeacons.size(); i++) {
                    iBeacon beaconbean = mAllBeacons.get(i);
                    // Integer average of the sightings: readings of -70 and -74 give -144 / 2 =
                    // -72, and Java division truncates toward zero, so -145 / 2 gives -72. The
                    // stored iBeacon object is the one first seen in a scan list, and its rssi
                    // field is overwritten.
                    beaconbean.rssi = mAllRssis.get(i) / mAllCounts.get(i);
                    mAllBeacons.set(i, beaconbean);
                }
            }
//            build lbd
            LiBeaconData[] lbds = new LiBeaconData[mAllBeacons.size()];
            for (int i = 0; i < mAllBeacons.size(); i++) {
                try {
                    lbds[i] = new LiBeaconData(mAllBeacons.get(i).getIntData());
                } catch (Exception e) {
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_C_POINTER);
                    return;
                }
            }
            // Copies the averaged beacons before the lists are cleared for the next round, because
            // the lists are reused.
            List<iBeacon> beacons = new Vector<>(mAllBeacons);
            mLatestCount = 0;
            mAllBeacons.clear();
            mAllCounts.clear();
            mAllRssis.clear();
            // Match compares the averaged fingerprint with mCurrentGroup; its fields are copied
            // into a new result object for listeners.
            Match match = new Match(lbds, mCurrentGroup);
            BeaconLocationResult result = new BeaconLocationResult();
            result.copyValueOfMatchObject(match);
            ArrayList<Object> resultList = new ArrayList<>();
            resultList.add(result);
            resultList.add(beacons);
            mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LOCATION_RESULT, resultList));
        }
    }


    /**
     * 实时定位 如果计算结果超过两次 则返回最后两次计算结果的值
     *
     * @param beaconList 收到的蓝牙数据集合
     */
    private void realTimeLocation(List<iBeacon> beaconList) {
        // location里不断将定位所用到的蓝牙数据放入allbeacons，并对其计数
        mLatestCount++;
        // Same merge by major and minor as onceLocation, but the round length is mLatestRealMax, 1
        // by default.
        for (int i = 0; i < beaconList.size(); i++) {
            iBeacon beaconbean = beaconList.get(i);
            if (mAllBeacons.size() != 0) {             //如果之前已有信标
                for (int j = 0; j < mAllBeacons.size(); j++) {
                    if (beaconbean.major == mAllBeacons.get(j).major && beaconbean.minor == mAllBeacons.get(j).minor) {
                        //如果之前找到相同major,minor 则只把它的count++
                        int temp = mAllCounts.get(j);
                        mAllCounts.set(j, temp + 1);
                        temp = mAllRssis.get(j);
                        mAllRssis.set(j, temp + beaconbean.rssi);
                        break;
                    }       //如果之前找不同的major,minor 则把它加入到allbeacons里面 count=1
                    else {
                        if (j == mAllBeacons.size() - 1) {
                            mAllBeacons.add(beaconbean);
                            mAllCounts.add(1);
                            mAllRssis.add(beaconbean.rssi);
                            break;  //不再与刚加入的自己比较
                        }
                    }
                }
            } else {
                mAllBeacons.add(beaconbean);
                mAllCounts.add(1);
                mAllRssis.add(beaconbean.rssi);
            }
        }
        if (mLatestCount >= mLatestRealMax) {
            if (mAllBeacons.size() == mAllCounts.size() && mAllCounts.size() == mAllRssis.size()) {
                for (int i = 0; i < mAllBeacons.size(); i++) {
                    iBeacon beaconbean = mAllBeacons.get(i);
                    beaconbean.rssi = mAllRssis.get(i) / mAllCounts.get(i);
                    mAllBeacons.set(i, beaconbean);
                }
            }
//            build lbd
            LiBeaconData[] lbds = new LiBeaconData[mAllBeacons.size()];
            for (int i = 0; i < mAllBeacons.size(); i++) {
                try {
                    lbds[i] = new LiBeaconData(mAllBeacons.get(i).getIntData());
                } catch (Exception e) {
                    mMainHandler.sendEmptyMessage(MSG_LOCATION_ERROR_C_POINTER);
                    return;
                }
            }
            List<iBeacon> beacons = new Vector<>(mAllBeacons);
            mLatestCount = 0;
            mAllBeacons.clear();
            mAllCounts.clear();
            mAllRssis.clear();
            Match match = new Match(lbds, mCurrentGroup);
            BeaconLocationResult result = new BeaconLocationResult();
            // Once the window is full the oldest match is removed, so with a size of 2 the window
            // holds the previous and the newest match.
            if (mPerfectResultList.size() == mLatestMatchResultMax) {    //结果集已满时移除最早的结果
                mPerfectResultList.removeFirst();
            }
            mPerfectResultList.add(match);

            float squaredRates[] = new float[mLatestMatchResultMax];
            float sum = 0f;
            int count = mPerfectResultList.size();

            // The first result after start has nothing to average with and is passed on as it is.
            if (count == 1) {
                result.copyValueOfMatchObject(match);
                ArrayList<Object> resultList = new ArrayList<>();
                resultList.add(result);
                resultList.add(beacons);
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LOCATION_RESULT, resultList));
                return;
            }

            for (int i = 0; i < count; i++) {
                squaredRates[i] = mPerfectResultList.get(i).getRate();
                squaredRates[i] *= squaredRates[i];
                sum += squaredRates[i];
            }

            // A new BeaconLocationResult starts with numeric fields at zero, so these sums give
            // plain means, e.g. longitudes 120.10 and 120.12 give 120.11.
            for (int i = 0; i < count; i++) {
                result.longitude += mPerfectResultList.get(i).getLongtitude();
                result.latitude += mPerfectResultList.get(i).getLatitude();
                result.rate += mPerfectResultList.get(i).getRate();
                result.distance += mPerfectResultList.get(i).getDistance();
            }
            result.longitude /= count;
            result.latitude /= count;
            result.rate /= count;
            result.distance /= count;
            // The key comes from the newest match only; it is not averaged.
            result.deepCopyKey(match.getKey());
            ArrayList<Object> resultList = new ArrayList<>();
            resultList.add(result);
            resultList.add(beacons);
            mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LOCATION_RESULT, resultList));
        }

    }

    /**
     * 匹配目标地点
     *
     * @return 相似度最高的目标地点的ID
     */
    private String matchMapKey(LiBeaconData[] data) {
        // rate starts at -1, so the first entry always replaces it; later entries must be strictly
        // higher, so on a tie the entry reached first in HashMap iteration order wins.
        String key = null;
        float similarity, rate = -1;
        HashMap<String, int[]> index = mBeaconFileManager.mIndexInfo;
        Set<Map.Entry<String, int[]>> entries = index.entrySet();
        for (Map.Entry<String, int[]> entry : entries) {
            // Each index entry maps a group key to an int array, which is compared with the
            // current beacons.
            similarity = Match.getContainBeaconsSimirity(data, entry.getValue());
            if (similarity > rate) {
                rate = similarity;
                key = entry.getKey();
            }
        }
        // Returns null when the index is empty or when no group scores above zero.
        return rate > 0 ? key : null;
    }


    /**
     * Called from mMainHandler, so listeners run on the main thread; the Vector's lock keeps the
     * list from changing during the loop.
     */
    private void noticeListenerResult(BeaconLocationResult result, List<iBeacon> beaconList) {

        synchronized (mListeners) {
            if (mListeners == null || mListeners.size() <= 0) {
                return;
            }
            for (int i = 0; i < mListeners.size(); i++) {
                BeaconLocationCallback listener = mListeners.get(i);
                if (listener != null) {
                    listener.onGetBeaconLocationResult(result, beaconList);
                }
            }
        }
    }

    private void noticeListnerKey(String key) {
        synchronized (mListeners) {
            if (mListeners == null || mListeners.size() <= 0) {
                return;
            }
            for (int i = 0; i < mListeners.size(); i++) {
                BeaconLocationCallback listener = mListeners.get(i);
                if (listener != null) {
                    listener.onGetBeaconLocationMapKey(key);
                }
            }
        }
    }

    /**
     * Also called directly from beaconSearchCallback, so scan errors can reach listeners on a
     * thread other than the main one.
     */
    private void noticeListenerError(int type) {
        synchronized (mListeners) {
            if (mListeners == null || mListeners.size() <= 0) {
                return;
            }
            for (int i = 0; i < mListeners.size(); i++) {
                BeaconLocationCallback listener = mListeners.get(i);
                if (listener != null) {
                    listener.onGetBeaconLocationError(type);
                }
            }
        }
    }


    private void realAddListener(BeaconLocationCallback listener) {
        synchronized (mListeners) {
            if (mListeners == null) {
                return;
            }
            // contains uses equals, so adding an equal listener again has no effect.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    private void realRemoveListener(BeaconLocationCallback listener) {
        synchronized (mListeners) {
            if (mListeners == null) {
                return;
            }
            if (mListeners.contains(listener)) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * Runs on the worker thread from MSG_CLEAR_LISTENER; results already queued on the main
     * handler then find no listeners.
     */
    private void realRemoveAllListener() {
        synchronized (mListeners) {
            if (mListeners == null) {
                return;
            }
            mListeners.clear();
        }
    }

    /**
     * 封装最终返回数据格式的内部类
     */
    public static class BeaconLocationResult {
        /**
         * Position, match score and distance are filled from Match; speed, angle and time are set
         * only by resetZero.
         */
        public double longitude;
        public double latitude;
        public String key;
        public float rate;
        public float speed;
        public float angle;
        public float distance;
        public long time;

        //浅复制 主要用于从源头复制最原始的数据并封装输出
        public void copyValueOfMatchObject(Match match) {
            if (this == null) return;
            this.longitude = match.getLongtitude();
            this.latitude = match.getLatitude();
            this.key = String.copyValueOf(match.getKey().toCharArray());
            this.rate = match.getRate();
            this.distance = match.getDistance();
        }

        //深复制
        public void deepCopyKey(String key) {
            // Throws NullPointerException when key is null, because toCharArray is called on it.
            this.key = String.copyValueOf(key.toCharArray());
        }

        //重置
        public void resetZero() {
            // Uses -1 for rate and distance, unlike the zero defaults of a new object, so the two
            // can be told apart.
            if (this == null) return;
            this.longitude = 0;
            this.latitude = 0;
            this.rate = -1;
            this.distance = -1;
            this.key = null;
            this.speed = 0;
            this.angle = 0;
            this.time = 0;
        }
    }

    /**
     * 取得最终位置结果后的监听
     */
    public interface BeaconLocationCallback {
        void onGetBeaconLocationResult(BeaconLocationResult result,
                                       List<iBeacon> beaconList);

        void onGetBeaconLocationError(int type);

        void onGetBeaconLocationMapKey(String mapName);
    }


    public enum BeaconLocationMode {
        HighAccuracy, HighFrequency, UesrDefines
    }


    /**
     * Initial value of mLatestOnceMax: three scan batches per one-off result.
     */
    private static final int DEFAULT_LOCATION_MAX = 3;

}
