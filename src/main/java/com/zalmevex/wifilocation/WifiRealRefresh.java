/*
 * Runs Wi-Fi scans on a background looper thread created when the class loads, and turns each scan
 * into an array of fingerprint longs for registered listeners. All state is static. The listener
 * list is changed only by messages handled on that thread, so add, remove and clear take effect in
 * queue order, not at once. Each refresh scans, filters stale results by timestamp, drops prints
 * too close to the last one, calls every listener's async methods on the scan thread and posts
 * their non-null results to mainThreadHandler. There, calculateLocation averages five consecutive
 * match results with one key into an LLocation.
 */
package com.zalmevex.wifilocation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.zalmevex.wifilocation.cobject.WifiCObject;
import com.zalmevex.wifilocation.cobject.WifiPointManagerGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")

public class WifiRealRefresh {
	public static final int ERROR_WIFI_NOT_OPEN = 0;
	public static final int ERROR_WIFI_TIME_STAME_ERROR = 1;
	public static final int ERROR_SYSTEM_VERSION_TOO_LOW = 2;

	/**
	 * MSG_STOP means stop on the scan thread but carries a match result on mainThreadHandler;
	 * MSG_REFRESH likewise carries a returned object there.
	 */
	private static final int MSG_REFRESH = 0;
	private static final int MSG_STOP = 1;
	private static final int MSG_ADD_LISTENER = 2;
	private static final int MSG_CLEAR_LISTENER = 3;
	private static final int MSG_REMOVE_LISTENER = 4;
	private static final int MSG_MAIN_THREAD_ERROR = 5;

	private static WifiManager wifiManager;
	/**
	 * Assigned on the scan thread after Looper.prepare, so it is null briefly after class loading;
	 * every method that posts to it waits for it first, except isRefresh.
	 */
	private static Handler refreshThreadHandler;
	/**
	 * Created with no looper argument, so it is bound to the looper of whichever thread first
	 * loads this class, and Handler throws if that thread has none.
	 */
	private static Handler mainThreadHandler;

	private static long[] lastWifiPrint = null;

	/**
	 * Chooses the clock for the timestamp filter: 0 is wall clock and 1 is thread CPU time; it
	 * moves from 0 to 1 at most once.
	 */
	private static int timeMode = 0;
	private static boolean wifiTimeStampError = false;
	private static boolean systemVersionTooLow = false;

	private static ArrayList<WifiRefreshListener> wifiRefreshListeners = new ArrayList<WifiRealRefresh.WifiRefreshListener>();

	static {
		systemVersionTooLow = !isVersionOK();
		mainThreadHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Every message here carries [listener, payload], so each result goes back to the
				// listener that produced it.
				ArrayList paramList = (ArrayList) msg.obj;
				WifiRefreshListener listener = (WifiRefreshListener) paramList.get(0);
				if (msg.what == MSG_REFRESH) {
					Object prints = paramList.get(1);
					listener.onObjectReturned(prints);
				} else if (msg.what == MSG_STOP) {
					WifiPointManagerGroup.MatchResult matchResult = (WifiPointManagerGroup.MatchResult) paramList.get(1);
					listener.calculateLocation(matchResult);
				} else if (msg.what == MSG_MAIN_THREAD_ERROR) {
					int errorId = (Integer) paramList.get(1);
					listener.onErrorRecieved(errorId);
				}
				return true;
			}
		});
		// No code here quits this looper, so the thread lives for the rest of the process.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				refreshThreadHandler = new Handler(Looper.myLooper(),
						new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								if (msg.what == MSG_REFRESH) {
									// While Wi-Fi is on, each refresh rescans and queues the next
									// one 1000 ms later. When Wi-Fi is off, the loop ends,
									// ERROR_WIFI_NOT_OPEN goes to every listener, and only a new
									// startWifiLocation resumes scanning.
									if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
										wifiManager.startScan();
										wifiRefreshFunction();
										refreshThreadHandler
												.sendEmptyMessageDelayed(
														MSG_REFRESH, 1000);
									} else {
										refreshThreadHandler
												.removeMessages(MSG_REFRESH);
										sendErrorToMainThread(
												wifiRefreshListeners,
												ERROR_WIFI_NOT_OPEN);
									}
								} else if (msg.what == MSG_STOP) {
									for (int i = 0; i < wifiRefreshListeners
											.size(); i++) {
										wifiRefreshListeners.get(i).stop();
									}
									// Removing refreshes here as well catches one re-queued by a
									// scan that was running when stopWifiLocation was called.
									refreshThreadHandler
											.removeMessages(MSG_REFRESH);
								} else if (msg.what == MSG_ADD_LISTENER) {
									if (!wifiRefreshListeners
											.contains(msg.obj))
										wifiRefreshListeners
												.add((WifiRefreshListener) msg.obj);
								} else if (msg.what == MSG_CLEAR_LISTENER) {
									wifiRefreshListeners.clear();
								} else if (msg.what == MSG_REMOVE_LISTENER) {
									if (wifiRefreshListeners
											.contains(msg.obj))
										wifiRefreshListeners.remove(msg.obj);
								}
								return true;
							}
						});
				Looper.loop();
			}
		}).start();
	}

	public static void addListener(WifiRefreshListener listener) {
		if (listener != null) {
			waitRefreshThread();
			// Reported at once on the caller's thread; the listener is still added.
			if (systemVersionTooLow) {
				listener.onErrorRecieved(ERROR_SYSTEM_VERSION_TOO_LOW);
			}
			refreshThreadHandler.sendMessage(refreshThreadHandler
					.obtainMessage(MSG_ADD_LISTENER, listener));
		}
	}

	public static void clearListener() {
		waitRefreshThread();
		refreshThreadHandler.sendEmptyMessage(MSG_CLEAR_LISTENER);
	}

	public static WifiManager getCurrentWifiManager() {
		return wifiManager;
	}

	public static boolean isRefresh() {
		// Reads the queue only, so it returns false while a refresh is being handled and before
		// that refresh queues the next one.
		return refreshThreadHandler.hasMessages(MSG_REFRESH)
				&& !refreshThreadHandler.hasMessages(MSG_STOP);
	}

	// Scan timestamps are only usable when ScanResult exposes a "timestamp" field
	private static boolean isVersionOK() {
		try {
			ScanResult.class.getField("timestamp");
			return true;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void removeListener(WifiRefreshListener listener) {
		if (listener != null) {
			waitRefreshThread();
			refreshThreadHandler.sendMessage(refreshThreadHandler
					.obtainMessage(MSG_REMOVE_LISTENER, listener));
		}
	}

	private static void sendErrorToMainThread(
			ArrayList<WifiRefreshListener> wifiRefreshListeners, int errorId) {
		for (int i = 0; i < wifiRefreshListeners.size(); i++) {
			WifiRefreshListener listener = wifiRefreshListeners.get(i);
			ArrayList paramList = new ArrayList();
			paramList.add(listener);
			paramList.add(errorId);
			mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(
					MSG_MAIN_THREAD_ERROR, paramList));
		}
	}

	public static void setWifiManager(WifiManager wm) {
		wifiManager = wm;
	}

	public static void startWifiLocation() {
		waitRefreshThread();
		refreshThreadHandler.removeMessages(MSG_REFRESH);
		refreshThreadHandler.removeMessages(MSG_STOP);
		refreshThreadHandler.sendEmptyMessage(MSG_REFRESH);
		refreshThreadHandler.sendEmptyMessage(MSG_REFRESH);
	}

	public static void stopWifiLocation() {
		waitRefreshThread();
		refreshThreadHandler.removeMessages(MSG_REFRESH);
		refreshThreadHandler.removeMessages(MSG_STOP);
		refreshThreadHandler.sendEmptyMessage(MSG_STOP);
	}

	private static void waitRefreshThread() {
		while (refreshThreadHandler == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(1)
	private static void wifiRefreshFunction() {
		List<ScanResult> scanResults = wifiManager.getScanResults();
		ArrayList<Long> wIds = new ArrayList<Long>();
		if (systemVersionTooLow) {
			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult scanResult = scanResults.get(i);
				wIds.add(WifiCObject.getWifiWithLevel(scanResult.BSSID, scanResult.level));
			}
		} else {
			long sysRunningMicro;
			// Scaled to microseconds to compare with ScanResult.timestamp.
			if (timeMode == 0)
				sysRunningMicro = System.currentTimeMillis() * 1000;
			else if (timeMode == 1)
				sysRunningMicro = SystemClock.currentThreadTimeMillis() * 1000;
			else
				sysRunningMicro = 0;
			for (int i = 0; i < scanResults.size(); i++) {
				ScanResult scanResult = scanResults.get(i);
				long diff = sysRunningMicro - scanResults.get(i).timestamp;
				// Keeps results less than one second (1,000,000 µs) old. With a clock of
				// 5,000,000, a timestamp of 4,300,000 gives a difference of 700,000 and is kept,
				// while 3,900,000 gives 1,100,000 and is dropped. Once wifiTimeStampError is set,
				// all results are kept.
				if (diff < 1000 * 1000 || wifiTimeStampError) {
					wIds.add(WifiCObject.getWifiWithLevel(scanResult.BSSID, scanResult.level));
				}
			}
			// If every result was dropped, the first one's difference is checked. If it is
			// negative or above the limit, mode 0 switches to mode 1; in mode 1, filtering is
			// turned off and the error is sent once.
			if (!wifiTimeStampError && wIds.size() == 0
					&& scanResults.size() > 0) {
				long diff = sysRunningMicro - scanResults.get(0).timestamp;
				if (diff < 0 || diff > 500654080L) {
					if (timeMode == 1) {
						wifiTimeStampError = true;
						sendErrorToMainThread(wifiRefreshListeners,
								ERROR_WIFI_TIME_STAME_ERROR);
					} else {
						timeMode++;
					}
				}
			}
		}
		long[] prints = new long[wIds.size()];
		for (int i = 0; i < prints.length; i++) {
			prints[i] = wIds.get(i);
		}
		// A new print is used only if calculateSODis from the last one is at least 10 per entry,
		// e.g. 60 for six entries; otherwise the scan is ignored. An empty print replaces the last
		// one, so the next non-empty print is compared with an empty array.
		if (lastWifiPrint != null && prints.length > 0) {
			if (WifiCObject.calculateSODis(prints, lastWifiPrint) >= prints.length * 10) {
				lastWifiPrint = prints;
			} else {
				return;
			}
		} else {
			lastWifiPrint = prints;
		}
		if (prints.length > 0) {
			for (int i = 0; i < wifiRefreshListeners.size(); i++) {
				WifiRefreshListener listener = wifiRefreshListeners.get(i);
				Object result = listener.asyncGetWifiPrint(prints);
				if (result != null) {
					ArrayList paramList = new ArrayList();
					paramList.add(listener);
					paramList.add(result);
					mainThreadHandler.sendMessage(mainThreadHandler
							.obtainMessage(MSG_REFRESH, paramList));
				}
				WifiPointManagerGroup.MatchResult matchResult = listener.asyncLocationWifiPrint(prints);
				if (matchResult != null) {
					ArrayList paramList = new ArrayList();
					paramList.add(listener);
					paramList.add(matchResult);
					mainThreadHandler.sendMessage(mainThreadHandler
							.obtainMessage(MSG_STOP, paramList));
				}
			}
		}
	}

	public static abstract class WifiRefreshListener {
		ArrayList<WifiPointManagerGroup.MatchResult> points = new ArrayList<WifiPointManagerGroup.MatchResult>();
		LLocation lastKnowLocation;
		String dataKeys;

		abstract public Object asyncGetWifiPrint(long[] wIds);

		abstract public WifiPointManagerGroup.MatchResult asyncLocationWifiPrint(long[] wIds);

		/**
		 * Called on mainThreadHandler's thread. The window keeps the latest five results, and any
		 * key mismatch returns without a location. For example, keys A,A,A,A,B return, and a
		 * location for B needs five B results in a row.
		 */
		synchronized void calculateLocation(WifiPointManagerGroup.MatchResult matchResult) {
			this.points.add(matchResult);
			while (this.points.size() > 5) {
				this.points.remove(0);
			}
			String key = this.points.get(0).key;
			for (int i = 1; i < this.points.size(); i++) {
				if (!key.equalsIgnoreCase(this.points.get(i).key)) {
					return;
				}
			}
			this.dataKeys = key;
			if (this.points.size() == 5) {
				double[] location = new double[2];
				for (int i = 0; i < 5; i++) {
					location[0] += this.points.get(i).longitude;
					location[1] += this.points.get(i).latitude;
				}
				location[0] /= 5;
				location[1] /= 5;
				LLocation newLocation = new LLocation();
				newLocation.longitude = location[0];
				newLocation.latitude = location[1];
				// The window list itself is stored, so it keeps changing as later results arrive.
				newLocation.matchResults = this.points;
				newLocation.timeStamp = System.currentTimeMillis();
				newLocation.dataKeys = key;
				// Speed is set only when the previous location shares the key. A move of 0.0001
				// degrees is about 11.13 m; over 5000 ms that gives 11.13 / 5000 * 1000 ≈ 2.23
				// m/s.
				if (this.lastKnowLocation != null
						&& this.lastKnowLocation.dataKeys
								.equalsIgnoreCase(key)) {

					double x = newLocation.longitude
							- this.lastKnowLocation.longitude;
					double y = newLocation.latitude
							- this.lastKnowLocation.latitude;
					// metres per degree on the earth's surface
					double distance = 111319.49079327358
							* Math.sqrt(x * x + y * y);
					newLocation.velocity = (float) (distance
							/ (newLocation.timeStamp - this.lastKnowLocation.timeStamp) * 1000);
				}
				onLocationRecieved(newLocation);
				this.lastKnowLocation = newLocation;
			}
		}

		abstract public void onErrorRecieved(int errorId);

		abstract public void onLocationRecieved(LLocation ll);

		abstract public void onObjectReturned(Object object);

		// Runs on the scan thread, while calculateLocation runs on the main thread: both hold the
		// listener's lock.
		synchronized void stop() {
			// After a stop, five new results are needed before the next location, and the first
			// location built afterwards gets no speed.
			this.points.clear();
			this.lastKnowLocation = null;
		}
	}
}
