/*
 * Scans for iBeacon advertisements, using the adapter's LeScanCallback on API 19-20 and the
 * BluetoothLeScanner from API 21, and delivers parsed beacons to registered listeners in batches.
 * The static setContext must run before construction: it records system and BLE support, stores
 * the shared adapter and keeps a weak context, which the constructor then uses to register a
 * Bluetooth state receiver. Scan callbacks post each beacon parsed by iBeaconClass.fromScanData to
 * a background HandlerThread. That thread keeps the latest entry per address and, every mSpanTime
 * ms, hands a snapshot to mMainHandler, which notifies the listeners. mMainHandler also reports
 * errors as negative codes, restarts the scan periodically when the work mode is not 0, and
 * restarts it after Bluetooth turns back on, while stopBeaconSearch cancels all pending messages
 * on both handlers.
 */
package com.zalmevex.bluetooth.ibeacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <ul> 搜索iBeacon
 * <li>涵盖所有系统
 * <li>暂不支持指定UUID
 * <li>需要注意广播接收器的注销
 * </ul>
 */
public class BeaconSearch {
    /**
     * Of these message codes, ADD_DEVICE and REFRESH_LIST are handled on the background handler
     * and RESTART_SEARCH_ON_MAIN, RETURN_LIST_ON_MAIN and RESTART_AFTER_BLETOOTH_OFF_TO_ON on
     * mMainHandler.
     */
    private static final int MSG_ADD_DEVICE = 100;
    private static final int MSG_REFRESH_LIST = 101;
    private static final int MSG_RESTART_SEARCH_ON_MAIN = 102;
    private static final int MSG_RETURN_LIST_ON_MAIN = 103;
    private static final int MSG_RESTART_AFTER_BLETOOTH_OFF_TO_ON = 104;

    /**
     * mMainHandler maps each of these to listener error codes -1 to -5 in turn; OUT_TIME is first
     * posted to the background handler and forwarded from there.
     */
    private static final int MSG_ERROR_NOT_INITLIZE = 201;
    private static final int MSG_ERROR_SYSTEM_LOW = 202;
    private static final int MSG_ERROR_NOT_SUPPORT = 203;
    private static final int MSG_ERROR_BLUETOOTH_CLOSED = 204;
    private static final int MSG_ERROR_OUT_TIME = 205;

    /**
     * Texts that getErrorString returns for the platform ScanCallback.SCAN_FAILED_* codes.
     */
    private static final String error50_system_hardware = "Hardware not support";
    private static final String error50_system_internal = "Scan due an internal error";
    private static final String error50_system_power = "Power optimized scan as this feature is not supported";
    private static final String error50_system_started = "BLE scan with the same settings is already started by the app";
    private static final String error50_system_unregister = "App cannot be registered";

    /**
     * Texts that getErrorString returns for this class's own negative codes -1 to -5.
     */
    private static final String error44_user_closed = "Bluetooth is closed";
    private static final String error44_user_uninit = "Class not init or not call setContext";
    private static final String error44_user_outtime = "Search out time";
    private static final String error44_user_systemlow = "System version too low";
    private static final String error44_user_unsupport = "Device not support";
    /**
     * Static and shared by every instance; setContext fills it once, and skips any later call
     * after it is non-null.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static boolean isSupportBle = false;
    private static boolean isInitBluetoothAdapter = false;
    private static boolean isSystemSupport = false;
    /**
     * Held weakly, so receiver registration and unregistration do nothing once the context has
     * been collected.
     */
    private static WeakReference<Context> mWeakContext = null;
    private BroadcastReceiver mReceiver;
    private Handler mMainHandler;
    private Handler mThreadHandler;
    /**
     * The handler whose looper killBeaconSearchThread quit; waitThreadHandlerInit forwards the
     * messages of a fresh thread to its handleMessage.
     */
    private Handler mKilledThreadHandler;
    /**
     * Changed by addDevice and refreshDevice on the background thread; stopBeaconSearch also
     * clears it from the caller's thread.
     */
    private ArrayList<iBeaconClass.iBeacon> mBeaconList;
    private BluetoothAdapter.LeScanCallback mLeScanCallback44;
    private ScanCallback mLeScanCallback50;
    /**
     * 0 keeps one continuous scan; any other value makes the scan stop and start again every
     * mRestartTime ms.
     */
    private volatile int mWorkMode;
    /**
     * Interval in ms between list deliveries; setSearchSpanTime only accepts values of 1000 or
     * more.
     */
    private volatile long mSpanTime;
    /**
     * Delay in ms after a start at which a -5 timeout is reported unless a result or error came
     * first; startBeaconSearch schedules it only when the value exceeds 1000.
     */
    private volatile long mOutTime;
    private volatile long mRestartTime;
    private volatile boolean isScaning;
    /**
     * Set by both notify methods and cleared by each start; the pending timeout checks it, so a
     * search that already returned something reports no timeout.
     */
    private volatile boolean isHadReturned;
    /**
     * Set by startBeaconSearch once the adapter exists and cleared by stopBeaconSearch; the
     * receiver restarts scanning on STATE_ON only while it is true.
     */
    private volatile boolean isOpenScaning;
    private Vector<BeaconSearchCallback> mListeners;

    public BeaconSearch() {

        HandlerThread thread = new HandlerThread("BeaconSearchThread");
        if (thread != null) {
            thread.start();
        }
        // getLooper waits until the started thread has prepared its looper, so the handler below
        // is bound to a running loop.
        if (thread.getLooper() != null) {
            mThreadHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // Every parsed beacon comes here from a scan callback, so the list is
                        // changed on this one thread rather than on the scanner's callback thread.
                        case MSG_ADD_DEVICE:
                            addDevice((iBeaconClass.iBeacon) msg.obj);
                            break;
                        case MSG_REFRESH_LIST:
                            refreshDevice();
                            break;
                        // The timeout reaches listeners through mMainHandler only if neither a
                        // result nor an error was delivered since the start.
                        case MSG_ERROR_OUT_TIME:
                            if (!isHadReturned && mMainHandler != null) {
                                mMainHandler.sendEmptyMessage(MSG_ERROR_OUT_TIME);
                            }
                            break;
                    }
                }
            };
        }
        mWorkMode = 0;
        mSpanTime = 1000;
        mOutTime = 6000;
        mRestartTime = 4000;
        isScaning = false;
        isHadReturned = false;
        isOpenScaning = false;
        mBeaconList = new ArrayList<>();
        mListeners = new Vector<>();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ACTION_STATE_CHANGED is registered through makeFilter, and within it only
                // STATE_ON leads to any action.
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            case BluetoothAdapter.STATE_ON:
                                if (isOpenScaning) {
                                    // The restart is posted with a 1000 ms delay and runs on
                                    // mMainHandler.
                                    mMainHandler.sendEmptyMessageDelayed(MSG_RESTART_AFTER_BLETOOTH_OFF_TO_ON,1000);
                                }
                                break;
                        }
                        break;
                }

            }
        };
        // Bound to the looper of the thread that constructs the object, so listener callbacks and
        // scan restarts run on that thread.
        mMainHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_RESTART_SEARCH_ON_MAIN:
                        reStartSearchForSomeDevices();
                        break;
                    case MSG_RETURN_LIST_ON_MAIN:
                        // The list is the snapshot that refreshDevice took on the background
                        // thread.
                        noticeListenersResult((ArrayList<iBeaconClass.iBeacon>) msg.obj);
                        break;
                    case MSG_ERROR_NOT_INITLIZE:
                        noticeListenersError(-1);
                        break;
                    case MSG_ERROR_SYSTEM_LOW:
                        noticeListenersError(-2);
                        break;
                    case MSG_ERROR_NOT_SUPPORT:
                        noticeListenersError(-3);
                        break;
                    case MSG_ERROR_BLUETOOTH_CLOSED:
                        noticeListenersError(-4);
                        break;
                    case MSG_RESTART_AFTER_BLETOOTH_OFF_TO_ON:
                        // stopBeaconSearch cancels the old timers and clears the list;
                        // startBeaconSearch then runs its checks again, schedules fresh refresh
                        // and timeout messages, and reports -4 again if Bluetooth is still not on.
                        isScaning = false;
                        stopBeaconSearch();
                        startBeaconSearch();
                        break;
                    case MSG_ERROR_OUT_TIME:
                        noticeListenersError(-5);
                        break;
                }
            }
        };
        // On API 19-20 the adapter callback is used; below API 19 neither callback is created.
        if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 19) {
            mLeScanCallback44 = new BluetoothAdapter.LeScanCallback() {
                @TargetApi(18)
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                    // The RSSI and raw advertisement bytes go to the parser; a null result is
                    // dropped.
                    iBeaconClass.iBeacon iBeacon = iBeaconClass.fromScanData(bluetoothDevice, i, bytes);
                    if (iBeacon != null && mThreadHandler != null) {
                        mThreadHandler.sendMessage(mThreadHandler.obtainMessage(MSG_ADD_DEVICE, iBeacon));
                    }
                }
            };
        } else if (Build.VERSION.SDK_INT >= 21) {
            mLeScanCallback50 = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batched results are not parsed; beacons are added only through onScanResult.
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorType) {
                    // errorType is a positive platform SCAN_FAILED_* code, so listeners can tell
                    // it apart from the negative codes of this class; this call runs on the
                    // scanner's callback thread, not on mMainHandler.
                    noticeListenersError(errorType);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    ScanRecord record = result.getScanRecord();
                    // A result without a device or scan record cannot be parsed and is skipped.
                    if (device == null || record == null) {
                        return;
                    }
                    iBeaconClass.iBeacon iBeacon = iBeaconClass.fromScanData(device, result.getRssi(), record.getBytes());
                    if (iBeacon != null && mThreadHandler != null) {
                        mThreadHandler.sendMessage(mThreadHandler.obtainMessage(MSG_ADD_DEVICE, iBeacon));
                    }
                }
            };
        }
        // Registers only if setContext stored a context before this constructor ran;
        // unregisterBluetoothBroadcastReceiver is the matching call.
        if (mWeakContext != null && mWeakContext.get() != null) {
            mWeakContext.get().registerReceiver(mReceiver, makeFilter());
        }
    }

    /**
     * Keeps one entry per bluetoothAddress, the latest one, by removing a match and appending the
     * new beacon, so entries are ordered by last sighting: list [A, B] plus a new A' becomes [B,
     * A'].
     */
    private void addDevice(iBeaconClass.iBeacon iBeacon) {
        for (int i = 0; i < mBeaconList.size(); i++) {
            if (mBeaconList.get(i).bluetoothAddress.equals(iBeacon.bluetoothAddress)) {
                mBeaconList.remove(i);
                mBeaconList.add(iBeacon);
                return;
            }
        }
        mBeaconList.add(iBeacon);
    }

    /**
     * 映射错误信息
     */
    private String getErrorString(int errorCode) {
        // Positive platform scan-failure codes and this class's codes -1 to -5 share one lookup;
        // any other code gives "unKnown error".
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return error50_system_started;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return error50_system_unregister;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return error50_system_internal;
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return error50_system_power;
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                return error50_system_hardware;
            case -1:
                return error44_user_uninit;
            case -2:
                return error44_user_systemlow;
            case -3:
                return error44_user_unsupport;
            case -4:
                return error44_user_closed;
            case -5:
                return error44_user_outtime;
        }
        return "unKnown error";
    }

    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private void noticeListenersError(int i) {
        // Marking the search as returned before notifying stops a pending timeout from reporting
        // afterwards.
        isHadReturned = true;
        synchronized (mListeners) {
            if (mListeners != null && mListeners.size() > 0) {
                BeaconSearchCallback tmp;
                for (int j = 0; j < mListeners.size(); j++) {
                    tmp = mListeners.get(j);
                    if (tmp != null) {
                        tmp.onGetBeaconSearchError(i, getErrorString(i));
                    }
                }
            }
        }
    }

    private void noticeListenersResult(ArrayList<iBeaconClass.iBeacon> beaconArrayList) {
        // Marks the search as returned so the pending timeout no longer reports.
        isHadReturned = true;
        if (mListeners!=null&&mListeners.size() > 0) {
            for (int j = 0; j < mListeners.size(); j++) {
                // Each listener gets its own copy, so one listener changing its list leaves the
                // others' lists unchanged.
                ArrayList<iBeaconClass.iBeacon> array = new ArrayList<iBeaconClass.iBeacon>(beaconArrayList);
                BeaconSearchCallback tmp = mListeners.get(j);
                if (tmp != null) {
                    tmp.onGetBeaconSeaarchResult(array);
                }
            }
        }
    }

    /**
     * 重新开始扫描,并在mRestartTime后再次重启
     */
    private void reStartSearchForSomeDevices() {
        // Stops then starts the scan and schedules itself again, so with a non-zero work mode it
        // repeats every mRestartTime ms (4000 by default) until stopBeaconSearch removes the
        // pending message.
        if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 19) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback44);
            mBluetoothAdapter.startLeScan(mLeScanCallback44);
            if (mMainHandler != null) {
                mMainHandler.sendEmptyMessageDelayed(MSG_RESTART_SEARCH_ON_MAIN, mRestartTime);
            }
        } else if (Build.VERSION.SDK_INT >= 21) {
            // If the scanner is null, for example while Bluetooth is off, the cycle ends without
            // rescheduling.
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback50);
                mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback50);
                if (mMainHandler != null) {
                    mMainHandler.sendEmptyMessageDelayed(MSG_RESTART_SEARCH_ON_MAIN, mRestartTime);
                }
            }
        }
    }

    /**
     * 最终刷新列表任务
     */
    private void refreshDevice() {
        // Snapshot and clear, so each delivery holds only devices seen since the previous refresh;
        // an empty interval delivers nothing.
        ArrayList<iBeaconClass.iBeacon> tmp = new ArrayList<>(mBeaconList);
        mBeaconList.clear();
        if (mMainHandler != null && tmp.size() > 0) {
            mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_RETURN_LIST_ON_MAIN, tmp));
        }
        // The refresh schedules itself again whether or not anything was delivered, so it runs
        // every mSpanTime ms until stopBeaconSearch removes it.
        mThreadHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, mSpanTime);

    }

    /**
     * 检查系统与BLE支持,并获取蓝牙适配器
     */
    public static void setContext(Context context) {
        // Runs only while the adapter is still null, so after one success later calls change
        // nothing; API below 18 marks the system unsupported, and a missing FEATURE_BLUETOOTH_LE
        // marks BLE unsupported.
        if (context != null && mBluetoothAdapter == null) {
            if (Build.VERSION.SDK_INT < 18) {
                isSystemSupport = false;
            } else {
                isSystemSupport = true;
                ContextWrapper contextWrapper = new ContextWrapper(context);
                if (!contextWrapper.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    isSupportBle = false;
                } else {
                    isSupportBle = true;
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE);
                    if (bluetoothManager != null) {
                        mBluetoothAdapter = bluetoothManager.getAdapter();
                        if (mBluetoothAdapter != null) {
                            isInitBluetoothAdapter = true;
                            mWeakContext = new WeakReference<Context>(context);
                        } else {
                            isInitBluetoothAdapter = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes sure mThreadHandler exists before starting or stopping; a new thread is built only
     * after killBeaconSearchThread has run.
     */
    private void waitThreadHandlerInit() {
        // After killBeaconSearchThread a new thread is started whose handler hands each message to
        // the ended handler's handling, so the instance can scan again.
        synchronized (this) {
            if (mThreadHandler == null && mKilledThreadHandler != null) {
                HandlerThread thread = new HandlerThread("BeaconSearchThread");
                thread.start();
                final Handler killed = mKilledThreadHandler;
                mThreadHandler = new Handler(thread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        killed.handleMessage(msg);
                    }
                };
            }
        }
        // This busy-waits in 10 ms steps until the handler thread's handler exists.
        while (mThreadHandler == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Duplicates are rejected, and the return value tells whether the callback was added.
     */
    public boolean addListener(BeaconSearchCallback callback) {
        synchronized (mListeners) {
            boolean suc = false;
            if (mListeners != null && !mListeners.contains(callback)) {
                mListeners.add(callback);
                suc = true;
            }
            return suc;
        }
    }

    /**
     * Removes every listener, so later results and errors reach nobody.
     */
    public void clearListener() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * 一般不要这么干;知道就可以了
     */
    public void closeBluetooth() {
        if (mBluetoothAdapter != null) {
            // Switches the whole device adapter off; with a search open, the receiver restarts it
            // when the adapter comes back on.
            mBluetoothAdapter.disable();
        }
    }

    /**
     * 获取蓝牙开关状态
     */
    public boolean getBlutoothStatus() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    public long getSearchOutTime() {
        return mOutTime;
    }

    public long getSearchSpanTime() {
        return mSpanTime;
    }

    public int getWorkMode() {
        return mWorkMode;
    }

    public boolean isInitBluetoothAdapter() {
        return isInitBluetoothAdapter;
    }

    public boolean isScaning() {
        return isScaning;
    }

    public boolean isSupportBLE() {
        return isSupportBle;
    }

    public boolean isSystemSupport() {
        return isSystemSupport;
    }

    /**
     * 杀线程
     */
    public void killBeaconSearchThread() {
        stopBeaconSearch();
        if (mThreadHandler != null) {
            // quitSafely lets messages that are already due run before the looper stops. The next
            // start or stop runs on a new thread (see waitThreadHandlerInit).
            mThreadHandler.getLooper().quitSafely();
            if (mKilledThreadHandler == null) {
                // Only the first killed handler is kept, so repeated kill and restart cycles keep
                // forwarding to the original message handling instead of wrapping earlier
                // wrappers.
                mKilledThreadHandler = mThreadHandler;
            }
            mThreadHandler = null;
        }
    }

    public boolean openBluetooth() {
        if (mBluetoothAdapter != null) {
            // enable() only asks for the adapter to switch on, so isEnabled() right after it may
            // still return false; the STATE_ON broadcast arrives later.
            mBluetoothAdapter.enable();
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    public boolean removeListener(BeaconSearchCallback callback) {
        synchronized (mListeners) {
            boolean suc = false;
            if (mListeners != null && mListeners.contains(callback)) {
                mListeners.remove(callback);
                suc = true;
            }
            return suc;
        }
    }

    public long setSearchOutTime(long time) {
        // Any value is accepted; one of 1000 or less means startBeaconSearch schedules no timeout.
        mOutTime = time;
        return mOutTime;
    }

    public long setSearchSpanTime(long time) {
        // Values below 1000 are ignored and the current interval is returned, e.g. setting 500
        // leaves 1000 in place.
        if (time >= 1000) {
            mSpanTime = time;
        }
        return mSpanTime;
    }

    /**
     * 设置工作模式
     *
     * @param i 0为持续扫描, 其他值为每隔mRestartTime重启一次扫描
     */
    public int setWorkMode(int i) {
        // Read only by startBeaconSearch, so a change applies from the next start.
        mWorkMode = i;
        return mWorkMode;
    }

    public int startBeaconSearch() {
        // Returns -6 while a search is running; the other failures return -2, -3, -4 or -1 and
        // also post the matching error to listeners, while 0 means started.
        if (isScaning) {
            return -6;
        } else {
            isHadReturned = false;
            isScaning = false;
            if (!isSystemSupport) {
                mMainHandler.sendEmptyMessage(MSG_ERROR_SYSTEM_LOW);
                return -2;
            }
            if (!isSupportBle) {
                mMainHandler.sendEmptyMessage(MSG_ERROR_NOT_SUPPORT);
                return -3;
            }
            if (isInitBluetoothAdapter && mBluetoothAdapter != null) {
                // Set before the Bluetooth state check, so a start rejected with -4 still restarts
                // on its own when the receiver later sees STATE_ON.
                isOpenScaning = true;
                if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    mMainHandler.sendEmptyMessage(MSG_ERROR_BLUETOOTH_CLOSED);
                    return -4;
                }
            } else {
                mMainHandler.sendEmptyMessage(MSG_ERROR_NOT_INITLIZE);
                return -1;
            }
            // The background handler must exist before any scan callback or timer message is
            // posted to it.
            waitThreadHandlerInit();
            if (mWorkMode == 0) {
                if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 19) {
                    // In mode 0 the scan runs without the periodic restart.
                    mBluetoothAdapter.startLeScan(mLeScanCallback44);
                } else if (Build.VERSION.SDK_INT >= 21) {
                    if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback50);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 19) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback44);
                    if (mMainHandler != null) {
                        mMainHandler.sendEmptyMessageDelayed(MSG_RESTART_SEARCH_ON_MAIN, mRestartTime);
                    }
                } else if (Build.VERSION.SDK_INT >= 21) {
                    if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        mBluetoothAdapter.getBluetoothLeScanner().startScan(mLeScanCallback50);
                        if (mMainHandler != null) {
                            mMainHandler.sendEmptyMessageDelayed(MSG_RESTART_SEARCH_ON_MAIN, mRestartTime);
                        }
                    }
                }
            }
            // The first refresh comes 100 ms after one span: with the default 1000 ms it fires at
            // 1100 ms, then every 1000 ms.
            if (mSpanTime >= 1000 && mThreadHandler != null) {
                mThreadHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, mSpanTime + 100);
            }
            // With the default 6000 ms, a search that delivers nothing within 6 s reports -5.
            if (mOutTime > 1000 && mThreadHandler != null) {
                mThreadHandler.sendEmptyMessageDelayed(MSG_ERROR_OUT_TIME, mOutTime);
            }
            // Set only after the scan and timers are in place, so an early return leaves the
            // instance startable.
            isScaning = true;
            return 0;
        }
    }

    public void startBeaconSearch(BeaconSearchCallback callback) {
        // The listener is added before starting, so it also receives any error that the start
        // reports.
        addListener(callback);
        startBeaconSearch();
    }

    public void stopBeaconSearch() {
        // Can rebuild the background thread after a kill, so that stop leaves a working handler.
        waitThreadHandlerInit();
        if (mBluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 19) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback44);
            } else if (Build.VERSION.SDK_INT >= 21) {
                if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback50);
                }
            }
        }
        if (mThreadHandler != null) {
            // Removing every message cancels the refresh loop, the timeout and any beacon not yet
            // added.
            mThreadHandler.removeCallbacksAndMessages(null);
        }
        if (mMainHandler != null) {
            // Also cancels the restart loop and any result or error not yet delivered to
            // listeners.
            mMainHandler.removeCallbacksAndMessages(null);
        }
        isScaning = false;
        isOpenScaning = false;
        mBeaconList.clear();
    }

    public void unregisterBluetoothBroadcastReceiver() {
        // Unregistering through the stored context matches the registration the constructor made.
        if (mWeakContext != null && mWeakContext.get() != null) {
            mWeakContext.get().unregisterReceiver(mReceiver);
        }
    }

    /**
     * Errors carry a negative code of this class or a positive platform code with its text;
     * results are non-empty lists given as a separate copy to each listener.
     */
    public interface BeaconSearchCallback {
        void onGetBeaconSearchError(int errorCode, String errorMessage);

        void onGetBeaconSeaarchResult(ArrayList<iBeaconClass.iBeacon> iBeacons);
    }
}
