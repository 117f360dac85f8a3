/*
 * Wraps the scan loop in WifiRealRefresh into a singleton that turns Wi-Fi fingerprints into
 * positions and map keys for registered WifiLocationCallback listeners. startLocation starts
 * scanning at once when the local index file exists; otherwise it downloads the index first and
 * lets the download callback start scanning. On the scan thread each fingerprint is matched to a
 * data key. The key is posted to the main-looper handler, and the key's data file is matched
 * against if it is present or downloaded if not, with the waiting flags coordinating these steps.
 * setContext has to run before the first getInstance, because the constructor registers the Wi-Fi
 * state receiver only when a context is held.
 */
package com.zalmevex.wifilocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmevex.bluetooth.ibeacon.LocationFileHelper;
import com.zalmevex.wifilocation.cobject.WifiPointManagerGroup;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class WifiLocation {
	private static final int MSG_KEY = 1;
	private static final int MSG_ERROR_DOWNLOAD_INDEX = -1;
	private static final int MSG_ERROR_DOWNLOAD_DATA = -2;
	private static final int MSG_ERROR_NOT_MATCH_KEY = -3;
	private static final int MSG_RESTART_AFTER_OFF_TO_ON = 100;
	
	/**
	 * Held weakly so the singleton does not keep the Context reachable; until setContext receives
	 * a non-null context, registering and unregistering the receiver are skipped.
	 */
	private static WeakReference<Context> mWeakContext = null;
	private long mLatestTime = 0;
	private Vector<WifiLocationCallback> mListeners = new Vector<WifiLocationCallback>();
	/**
	 * Group key whose data file a scan asked to download; the download callback compares incoming
	 * file names against it to know when that file has arrived.
	 */
	private volatile String mCurrentGroupString;
	
	/**
	 * These flags are read on the scan thread and the broadcast thread and written by callers,
	 * hence volatile; isTurnToOff remembers a DISABLED state so that only an off-to-on change
	 * restarts location.
	 */
	private volatile boolean isLocating = false;
	private volatile boolean isWaitingDownloadIndex = false;
	private volatile boolean isWaitingDownloadData = false;
	private volatile boolean isTurnToOff = false;
	
	/**
	 * Bound to the main looper, so keys and errors posted from the scan thread reach listeners on
	 * the main thread, and a restart runs stopLocation and startLocation there.
	 */
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_KEY:
				noticeListenerMapKey((String) msg.obj);
				
				break;
			case MSG_ERROR_DOWNLOAD_INDEX:
			case MSG_ERROR_DOWNLOAD_DATA:
				noticeListenerError(msg.what);
				break;
			case MSG_ERROR_NOT_MATCH_KEY:
				noticeListenerError(msg.what);
				break;
			case MSG_RESTART_AFTER_OFF_TO_ON:
				stopLocation();
				startLocation();
				break;
			default:
				break;
			}
		}
	};
	
	private WifiFileManager.WifiFileCallback mWifiFileCallback = new WifiFileManager.WifiFileCallback() {
		
		@Override
		public void onGetDownloadFileResult(String file_name, int result) {
			// Results are ignored unless a location run is waiting for the index or for a data
			// file.
			if(file_name!=null)
			if(isLocating && (isWaitingDownloadIndex || isWaitingDownloadData)){
				if(file_name.equalsIgnoreCase("wifigroupInfo")){
					if(result==0 || result==-8){
						isWaitingDownloadIndex = false;
						// A new manager is built so it reads the index just written, before the
						// first scan calls matchDataKeys; both 0 and -8 count as success.
						mWifiLocationManager = new WifiLocationManager(WifiFileManager.getWifiLocationManagerPath());
						mWifiFresh.addListener(mWifiFreshListener);
						mWifiFresh.startWifiLocation();
					}else{
						// On failure the download is retried at once and the wait flag stays set,
						// so the retry's result is handled the same way.
						WifiFileManager.getInstance().downloadIndex();
						noticeListenerError(MSG_ERROR_DOWNLOAD_INDEX);
					}
				}else
					if(file_name.equalsIgnoreCase(mCurrentGroupString)){
						if(result==0 || result==-8){
							isWaitingDownloadData = false;
						}else{
							WifiFileManager.getInstance().downloadFile(mCurrentGroupString);
							noticeListenerError(MSG_ERROR_DOWNLOAD_DATA);
						}
				}
			}
		}
		
		@Override
		public void onGetUploadFileResult(String file_name, int result) {
			
		}

		@Override
		public void onCheckLocalFileVersionResult(String file_name, int result) {
			
		}

		@Override
		public void onCheckLocalAllVersionResult(String[] file_names, int result) {
			
		}
	};
	
	private WifiLocationManager mWifiLocationManager = new WifiLocationManager(WifiFileManager.getWifiLocationManagerPath());
	private WifiRealRefresh mWifiFresh = new WifiRealRefresh();
	private WifiRealRefresh.WifiRefreshListener mWifiFreshListener = new WifiRealRefresh.WifiRefreshListener() {
		
		@Override
		public void onObjectReturned(Object obj) {}
		
		@Override
		public Object asyncGetWifiPrint(long[] prints) {
			// Returning the array non-null makes each scan also post it to onObjectReturned, which
			// does nothing here.
			return prints;
		}
		
		@Override
		public WifiPointManagerGroup.MatchResult asyncLocationWifiPrint(long[] prints) {
			WifiPointManagerGroup.MatchResult matchResult = null;

			// Runs on the scan thread. A null key reports an error for this scan; any other key is
			// posted to listeners on every scan, even while its data file is still downloading.
			String key = mWifiLocationManager.matchDataKeys(prints);
			if (key == null) {
				mMainThreadHandler.sendEmptyMessage(MSG_ERROR_NOT_MATCH_KEY);
			} else {
				mMainThreadHandler.sendMessage(mMainThreadHandler
						.obtainMessage(MSG_KEY, key));
				// While a data download is pending, no match is attempted and null is returned, so
				// WifiRealRefresh posts nothing and no location is computed for this scan.
				if (!isWaitingDownloadData ) {
					if(WifiFileManager.getInstance().checkLocalDataFile(key)){
						mWifiLocationManager.changeDataKeys(key);
						matchResult = mWifiLocationManager.matchWifiPrint(prints);
					}else{
						// Set here, before the download starts, so a later scan's key cannot
						// replace the name the download callback waits for.
						mCurrentGroupString = key;
						isWaitingDownloadData = true;
						WifiFileManager.getInstance().downloadFile(key);
					}
				}
			}
			return matchResult;
		}
		
		@Override
		public void onLocationRecieved(LLocation lLocation) {
			// Locations whose getMinMatch() is below 10 are dropped without notifying anyone.
			if (lLocation.getMinMatch() >= 10) {
				WifiLocationResult result = new WifiLocationResult();
				result.copyValueOf(lLocation);
				noticeListenerResult(result);
			}
		}
		
		@Override
		public void onErrorRecieved(int errorId) {
			noticeListenerError(errorId);
		}
	};
	
	/**
	 * Snapshot handed to listeners; copyValueOf fills every field except time, which keeps its
	 * default of 0.
	 */
	public static class WifiLocationResult{
		public float angle;
		public float speed;
		public long time;
		public double latitude;
		public double longitude;
		public String key;
		
		public void copyValueOf(LLocation location){
			// this is never null, so only location is really checked; location.dataKeys must not be null.
			if(this!=null && location!=null){
				this.longitude = location.longitude;
				this.latitude = location.latitude;
				this.speed = location.velocity;
				this.angle = location.angle;
				this.key = String.copyValueOf(location.dataKeys.toCharArray());
			}
		}
		
	}
	
	private BroadcastReceiver mReceiver;
	
	private WifiLocation(){
		
		new AutoUpdateWifiLocationData().autoUpdate();
		
		mReceiver = new BroadcastReceiver() {
			

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
					switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
					case WifiManager.WIFI_STATE_DISABLED:
						isTurnToOff = true;
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						// A DISABLED broadcast sets isTurnToOff; a later ENABLED while locating
						// clears it and restarts on the main thread. While not locating, the flag
						// stays set.
						if(isLocating && isTurnToOff){
							isTurnToOff = false;
							mMainThreadHandler.sendEmptyMessage(MSG_RESTART_AFTER_OFF_TO_ON);
						}
						break;
					default:
						break;
					}
				}
			}
		};
		
		if(mWeakContext!=null && mWeakContext.get()!=null)
		mWeakContext.get().registerReceiver(mReceiver, makeFilter());
	}

	private IntentFilter makeFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		return intentFilter;
	}
	
	private void noticeListenerError(int error){
		WifiLocationCallback listener;
		synchronized (mListeners) {
			if(mListeners!=null && mListeners.size()>0){
				for(int i=0;i<mListeners.size();i++){
					listener = mListeners.get(i);
					if(listener!=null){
						listener.onGetWifiLocationError(error);
					}
				}
			}
		}
	}
	
	private void noticeListenerMapKey(String key){
		WifiLocationCallback listener;
		synchronized (mListeners) {
			if(mListeners!=null && mListeners.size()>0){
				for(int i=0;i<mListeners.size();i++){
					listener = mListeners.get(i);
					if(listener!=null){
						listener.onGetWifiLocationMapKey(key);
					}
				}
			}
		}
	}
	
	private void noticeListenerResult(WifiLocationResult result){
		WifiLocationCallback listener;
		synchronized (mListeners) {
			if(mListeners!=null && mListeners.size()>0){
				for(int i=0;i<mListeners.size();i++){
					listener = mListeners.get(i);
					if(listener!=null){
						listener.onGetWifiLocationResult(result);
					}
				}
			}
		}
	}
	
	/**
	 * Must run before startLocation, because the scan thread calls methods on the WifiManager
	 * stored here. A null context is ignored and leaves earlier values in place.
	 */
	public static void setContext(Context context){
		if(context!=null){
			WifiRealRefresh.setWifiManager((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
			WifiFileManager.setContext(context);
			mWeakContext = new WeakReference<Context>(context);
		}
	}
	
	public static void setDataServiceUrl(String url){
		LocationFileHelper.setDefaultUrl(url);
	}
	
	public static WifiLocation getInstance(){
		return InstanceHolder.intance;
	}
	
	private static class InstanceHolder{
		private static WifiLocation intance = new WifiLocation();
	}
	
	public void addListener(WifiLocationCallback listener){
		if(mListeners!=null && listener!=null){
			synchronized (mListeners) {
				if(!mListeners.contains(listener)){
					mListeners.add(listener);
				}
			}
		}
	}
	
	public boolean isLocating(){
		synchronized (this) {
			return isLocating;
		}
	}
	
	public void killWifiLocationThread(){
		stopLocation();
	}
	
	public void removeAllListener(){
		if(mListeners!=null){
			synchronized (mListeners) {
				mListeners.clear();
			}
		}
	}
	
	public void removeListener(WifiLocationCallback listener){
		if(mListeners!=null && listener!=null){
			synchronized (mListeners) {
				if(mListeners.contains(listener)){
					mListeners.remove(listener);
				}
			}
		}
	}
	
	public void startLocation(){
		synchronized (this) {
			if(isLocating){
				stopLocation();
			}
			
			WifiFileManager.getInstance().addListener(mWifiFileCallback);
			
			// With the index on disk, scanning starts now; otherwise only the download starts, and
			// the file callback starts scanning when the index arrives. isLocating is set in both
			// branches so that callback will act.
			if(WifiFileManager.getInstance().checkLocalIndexFile()){
				isLocating = true;
				isWaitingDownloadIndex = false;
				isWaitingDownloadData = false;
				mWifiFresh.addListener(mWifiFreshListener);
				mWifiFresh.startWifiLocation();
			}else{
				isLocating = true;
				isWaitingDownloadIndex = true;
				isWaitingDownloadData = false;
				WifiFileManager.getInstance().downloadIndex();
			}
		}
	}
	
	public void stopLocation(){
		synchronized (this) {
			// The stop is queued to the scan thread, so a scan already running may still deliver a
			// result; clearing the flags and removing the file callback make later download
			// results be ignored.
			mWifiFresh.stopWifiLocation();
			mWifiFresh.removeListener(mWifiFreshListener);
			WifiFileManager.getInstance().removeListener(mWifiFileCallback);
			isLocating = false;
			isWaitingDownloadData = false;
			isWaitingDownloadIndex = false;
		}
	}
	
	/**
	 * If no context was held when the constructor ran, the receiver was never registered, and
	 * Context.unregisterReceiver then throws IllegalArgumentException.
	 */
	public void unregisterWifiBroadcastReceiver(){
		if(mWeakContext!=null && mWeakContext.get()!=null)
			mWeakContext.get().unregisterReceiver(mReceiver);
		WifiFileManager.getInstance().removeListener(mWifiFileCallback);
	}
	
	public interface WifiLocationCallback{
		public void onGetWifiLocationResult(WifiLocationResult result);
		public void onGetWifiLocationError(int error);
		public void onGetWifiLocationMapKey(String key);
	}
	
}
