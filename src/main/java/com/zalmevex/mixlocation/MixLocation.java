/*
 * Merges four position sources (Bluetooth beacons, Wi‑Fi, the Baidu SDK and AP positioning via
 * RJLocation) behind one singleton and forwards a single stream of results to registered
 * callbacks. Each source's callback wraps its payload and its LocationWay in a two-element list
 * and posts it to a main-thread Handler. The Handler routes it to chooseResultNotice,
 * chooseKeyNotice or chooseErrorNotice, which update per-source state and the cached latest
 * result. A repeating runnable then sends that cached result, or the error list, to listeners
 * every mSpanTime milliseconds. setContext must run before the first getInstance, because the
 * constructor and field initializers read the stored context only once; after that,
 * startMixLocation and stopMixLocation bracket a session.
 */
package com.zalmevex.mixlocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.baidu.location.service.CoordinateTransformUtil;
import com.baidu.location.service.LocationService;
import com.zalmevex.bluetooth.ibeacon.BeaconLocation;
import com.zalmevex.bluetooth.ibeacon.LocationFileHelper;
import com.zalmevex.bluetooth.ibeacon.iBeaconClass;
import com.zalmevex.rjlocation.RJLocation;
import com.zalmevex.school.map.utils.Gps;
import com.zalmevex.wifilocation.WifiLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 综合定位工具类，封装了百度定位、wifi定位、蓝牙定位、AP定位
 */
public class MixLocation {
	/**
	 * Bitmask of LocationWay values: startMixLocation sets it to 1 | 16 | 256 = 273, and
	 * stopMixLocation resets it to 0.
	 */
	private volatile int mLocationWay = 0;
	/**
	 * Static so setContext can fill it before the singleton exists; it holds the application
	 * context, not an activity.
	 */
	private static WeakReference<Context> mWeakContext = null;
	/** 最新的结果信息 */
	private volatile MixLocationResult mLatestLocationResult = new MixLocationResult();
	/** 最新的结果来源方式 */
	private volatile LocationWay mLatestLocationWay = LocationWay.Bluetooth;
	/** 最新的错误信息 */
	private volatile ArrayList<Integer> mLatestLocationErrors = new ArrayList<>();
	/** 是否能输出结果 */
	private volatile boolean isCanCountResult = false;

	/** 蓝牙定位最后输出时间 */
	private long mBleLatestTime;
	/** 蓝牙定位错误代码 */
	private Integer mBleError;
	/** 蓝牙定位状态 */
	private volatile LocationState mBleState;

	/** wifi定位最后输出时间 */
	private long mWifiLatestTime;
	/** wifi定位错误代码 */
	private Integer mWifiError;
	/** wifi定位状态 */
	private volatile LocationState mWifiState;

	/** 百度定位最后输出时间 */
	private long mBaiduLatestTime;
	/** 百度定位错误代码 */
	private Integer mBaiduError;
	/** 百度定位状态 */
	private volatile LocationState mBaiduState;

	/** AP定位最后输出时间 */
	private long mApLatestTime;
	/** AP定位错误代码 */
	private Integer mApError;
	/** AP定位状态 */
	private volatile LocationState mApState;

	/** 综合定位是否正在工作 */
	private volatile boolean isMixLocating = false;

	/**
	 * Every add, remove and notify loop locks this Vector, so index-based iteration cannot
	 * interleave with changes made from other threads.
	 */
	private Vector<MixLocationCallback> mListeners = new Vector<>();
	
	/**
	 * This runs when the singleton is created; without an earlier setContext the AP location gets
	 * no context and reports that the device MAC is not available.
	 */
	private RJLocation mApLocation = new RJLocation(mWeakContext != null ? mWeakContext.get() : null);

	/**
	 * UI线程中的hanlder，用来处理子线程发来的消息
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper()){
		// All source callbacks arrive here on the main looper, so the state fields are changed by
		// the choose methods on one thread. Every msg.obj is a list with the payload at index 0
		// and the LocationWay at index 1.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msg_notice_error:
				ArrayList<Object> params_error = (ArrayList<Object>) msg.obj;
				// Error payloads are Integer codes; for Baidu the code is the SDK location type
				// itself.
				chooseErrorNotice((LocationWay)params_error.get(1), (Integer)params_error.get(0));
				break;
			case msg_notice_key:
				ArrayList<Object> params_key = (ArrayList<Object>) msg.obj;
				chooseKeyNotice((LocationWay)params_key.get(1), (String)params_key.get(0));
				break;
			case msg_notice_result:
				ArrayList<Object> params_result = (ArrayList<Object>) msg.obj;
				chooseResultNotice((LocationWay)params_result.get(1), (MixLocationResult)params_result.get(0));
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 固定延时输出的计时器
	 */
	private Runnable mCoutRunable = new Runnable() {

		@Override
		public void run() {
			// The cached result is re-sent on each tick even when no new fix has arrived, so
			// listeners see repeats at the tick rate.
			noticeListenerResult();
			if (isMixLocating) {
				// mSpanTime is re-read on every reschedule, so setResponseSpanTime takes effect
				// from the next tick.
				mMainHandler.postDelayed(mCoutRunable, mSpanTime);
			}else {
				mMainHandler.removeCallbacks(this);
			}

		}
	};

	/**
	 * 处理蓝牙工具类传来的各种结果
	 */
	private BeaconLocation.BeaconLocationCallback mBeaconLocationListener = new BeaconLocation.BeaconLocationCallback() {

		@Override
		public void onGetBeaconLocationResult(
				BeaconLocation.BeaconLocationResult result, List<iBeaconClass.iBeacon> beacons) {
			// Fields are copied into a fresh object before posting, so the Handler receives a
			// snapshot rather than the beacon module's result object.
			MixLocationResult resultLocal = new MixLocationResult();
			resultLocal.copyValueOf(result);
			ArrayList<Object> params = new ArrayList<>();
			params.add(resultLocal);
			params.add(LocationWay.Bluetooth);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_result, params));
		}

		@Override
		public void onGetBeaconLocationMapKey(String mapkey) {
			ArrayList<Object> params = new ArrayList<>();
			params.add(mapkey);
			params.add(LocationWay.Bluetooth);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_key, params));
		}

		@Override
		public void onGetBeaconLocationError(int errorCode) {
			ArrayList<Object> params = new ArrayList<>();
			params.add(errorCode);
			params.add(LocationWay.Bluetooth);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_error, params));
		}
	};

	/**
	 * 处理wifi工具类传来的各种结果
	 */
	private WifiLocation.WifiLocationCallback mWifiLocationListener = new WifiLocation.WifiLocationCallback() {

		@Override
		public void onGetWifiLocationResult(WifiLocation.WifiLocationResult result) {
			MixLocationResult resultLocal = new MixLocationResult();
			resultLocal.copyValueOf(result);
			ArrayList<Object> params = new ArrayList<>();
			params.add(resultLocal);
			params.add(LocationWay.Wifi);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_result, params));
		}

		@Override
		public void onGetWifiLocationMapKey(String mapkey) {
			ArrayList<Object> params = new ArrayList<>();
			params.add(mapkey);
			params.add(LocationWay.Wifi);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_key, params));
		}

		@Override
		public void onGetWifiLocationError(int errorCode) {
			ArrayList<Object> params = new ArrayList<>();
			params.add(errorCode);
			params.add(LocationWay.Wifi);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_error, params));
		}
	};

	/**
	 * Routes AP results and errors into the same Handler path; only the numeric code of an error
	 * is forwarded, and errorInfo is dropped.
	 */
	private RJLocation.RjLocationListener mApLocationListener = new RJLocation.RjLocationListener() {

		@Override
		public void onGetApLocationResult(RJLocation.RjLocationResult result) {
			MixLocationResult resultLocal = new MixLocationResult();
			resultLocal.copyValueOf(result);
			ArrayList<Object> params = new ArrayList<>();
			params.add(resultLocal);
			params.add(LocationWay.Ap);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_result, params));
		}

		@Override
		public void onGetApLocationError(int resultCode, String errorInfo) {
			ArrayList<Object> params = new ArrayList<>();
			params.add(resultCode);
			params.add(LocationWay.Ap);
			mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_error, params));
		}
	};
	private BDLocationListener mBaiduListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix is forwarded only if its type is one of GPS, network, offline or cache and the
			// matching isUse flag is true. Any other combination is posted as an error carrying
			// the type code. For example, a GPS fix with isUseBaiduGpsResult false fails the first
			// test and lands in the fifth branch, marking Baidu Unable.
			int result = location.getLocType();
			//当选择使用gps结果且返回内容为gps数据
			if ((result == BDLocation.TypeGpsLocation) && isUseBaiduGpsResult) {
				MixLocationResult resultLocal = new MixLocationResult();
				resultLocal.copyValueOf(location);
				ArrayList<Object> params = new ArrayList<>();
				params.add(resultLocal);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_result, params));
			}else if((result == BDLocation.TypeNetWorkLocation) && isUseBaiduNetworkResult){	//当选择使用网络结果且返回内容为网络数据
				MixLocationResult resultLocal = new MixLocationResult();
				resultLocal.copyValueOf(location);
				ArrayList<Object> params = new ArrayList<>();
				params.add(resultLocal);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_result, params));
			}else if((result == BDLocation.TypeOffLineLocation) && isUseBaiduOffResult){//当选择使用离线数据且返回内容为离线数据
				MixLocationResult resultLocal = new MixLocationResult();
				resultLocal.copyValueOf(location);
				ArrayList<Object> params = new ArrayList<>();
				params.add(resultLocal);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_result, params));
			}else if((result == BDLocation.TypeCacheLocation) && isUseBaiduCacheResult){//当选择使用缓存数据且返回内容为缓存数据
				MixLocationResult resultLocal = new MixLocationResult();
				resultLocal.copyValueOf(location);
				ArrayList<Object> params = new ArrayList<>();
				params.add(resultLocal);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_result, params));
			}else if (result == BDLocation.TypeGpsLocation) {//当选择不使用gps结果且返回内容为gps数据
				ArrayList<Object> params = new ArrayList<>();
				params.add(result);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_error, params));
			}else if ((result == BDLocation.TypeNetWorkLocation) && !isUseBaiduNetworkResult){//当选择不使用网络结果且返回内容为网络数据
				ArrayList<Object> params = new ArrayList<>();
				params.add(result);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_error, params));
			}else if((result == BDLocation.TypeOffLineLocation) && !isUseBaiduOffResult){//当选择不使用离线数据且返回内容为离线数据
				ArrayList<Object> params = new ArrayList<>();
				params.add(result);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_error, params));
			}else if((result == BDLocation.TypeCacheLocation) && !isUseBaiduCacheResult){//当选择不使用缓存数据且返回内容为缓存数据
				ArrayList<Object> params = new ArrayList<>();
				params.add(result);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_error, params));
			}else {
				ArrayList<Object> params = new ArrayList<>();
				params.add(result);
				params.add(LocationWay.Baidu);
				mMainHandler.sendMessage(mMainHandler.obtainMessage(msg_notice_error, params));
			}
		}
	};
	/** 标识是否使用gps结果 */
	private volatile boolean isUseBaiduGpsResult = true;
	/** 标识是否使用网络结果 */
	private volatile boolean isUseBaiduNetworkResult = true;
	/** 标识是否使用离线结果 */
	private volatile boolean isUseBaiduOffResult = true;
	/** 标识是否使用缓存结果 */
	private volatile boolean isUseBaiduCacheResult = true;
	/** 用来做百度SDK设置的config */
	private LocationClientOption option;
	/** 标识是否使用蓝牙定位 */
	private volatile boolean isUseBluetoothLocation = true;
	/** 标识是否使用wifi定位 */
	private volatile boolean isUseWifiLocation = true;
	/** 标识是否使用百度定位 */
	private volatile boolean isUseBaiduLocation = true;
	/** 标识是否使用AP定位 */
	private volatile boolean isUseApLocation = true;
	/** 可用定位方式的切换超时时间 */
	private long mSwitchLocatinWayTime = 3000;
	/** 固定输出的时间间隔（Ms） */
	private long mSpanTime = 1000;
	/** 百度定位服务 */
	private LocationService mBaiduLocation;

	private static final int msg_cout = 15;

	/**
	 * Normal means the source reported within the switch window. Waiting means it was started or
	 * has gone quiet. Unable means it reported an error or was never started. Result selection and
	 * error output both depend on these three values.
	 */
	public static enum LocationState{
		/** 正常输出状态 */
		Normal,	/** 错误，不可用 */
		Unable,	/** 等待结果 */
		Waiting;

		@Override
        public String toString() {
			String state = null;
			switch (this) {
			case Normal:
				state = "正常输出状态";
				break;
			case Unable:
				state = "错误，不可用";
				break;
			case Waiting:
				state = "等待结果";
				break;

			default:
				break;
			}
			return state;
		}
	}

	/**
	 * Each value is a distinct bit (1, 16, 256, 4096), so ways can be OR'ed into mLocationWay.
	 */
	public static enum LocationWay{
		/** BLE 蓝牙定位 */
		Bluetooth(1), /** WIFI定位 */
		Wifi(1<<4), /** 百度定位 */
		Baidu(1<<8),
		/** AP定位*/
		Ap(1<<12);

		private final int value;

		private LocationWay(int value) {
			this.value = value;
		}

		@Override
        public String toString() {
			String way = null;
			switch (this.value) {
			case 1:
				way = "Bluetooth";
				break;
			case 1<<4:
				way = "Wifi";
				break;
			case 1<<8:
				way = "Baidu";
				break;
			case 1<<12:
				way = "Ap";
				break;

			default:
				break;
			}
			return way;
		}
	}

	/**
	 * Mutable holder filled by one copyValueOf overload per source; each overload returns false on
	 * null input and leaves the fields unchanged. locway and description are not set by any
	 * overload here.
	 */
	public static class MixLocationResult {

		/** 定位所得经度 */
		public double longitude;
		/** 所得纬度 */
		public double latitude;
		/** 所得地图key */
		public String key;
		/** 所得速度 */
		public float speed;
		/** 所得角度 */
		public float angle;
		/** 时间戳 */
		public long time;
		/** 范围半径 */
		public int range;
		/** 当次定位来源 */
		public String locway;
		/** 当次定位回答 */
		public String description;

		public boolean copyValueOf(BeaconLocation.BeaconLocationResult result){
			boolean isSuccess = false;
			if ((this != null) && (result != null)) {
				this.longitude = result.longitude;
				this.latitude = result.latitude;
				this.speed = result.speed;
				this.angle = result.angle;
				this.time = result.time;
				this.key = String.copyValueOf(result.key.toCharArray());
				isSuccess = true;
			}
			return isSuccess;
		}
		
		/**
		 * AP results carry no speed, angle or radius, so those fields stay at 0.
		 */
		public boolean copyValueOf(RJLocation.RjLocationResult result){
			boolean isSuccess = false;
			if ((this != null) && (result != null)) {
				this.longitude = result.longitude;
				this.latitude = result.latitude;
				this.time = result.time;
				this.key = String.copyValueOf(result.key.toCharArray());
				isSuccess = true;
			}
			return isSuccess;
		}

		public boolean copyValueOf(WifiLocation.WifiLocationResult result){
			boolean isSuccess = false;
			if ((this != null) && (result != null)) {
				this.longitude = result.longitude;
				this.latitude = result.latitude;
				this.speed = result.speed;
				this.angle = result.angle;
				this.time = result.time;
				this.key = String.copyValueOf(result.key.toCharArray());
				isSuccess = true;
			}
			return isSuccess;
		}

		/**
		 * The Baidu option asks for gcj02 coordinates, which is why they are converted to WGS84
		 * here. key and time are not set, so key stays null and toString omits the floor.
		 */
		public boolean copyValueOf(BDLocation result){
			boolean isSuccess = false;
			if ((this != null) && (result != null)) {
				// 百度结果为gcj02坐标，转换为WGS84
				Gps gps = CoordinateTransformUtil.gcj_To_Gps84(result.getLatitude(), result.getLongitude());
				this.longitude = gps.getWgLon();
				this.latitude = gps.getWgLat();
				this.speed = result.getSpeed();
				this.angle = result.getDirection();
				// The radius is truncated toward zero, e.g. 35.8 becomes 35.
				this.range = (int) result.getRadius();
				isSuccess = true;
			}
			return isSuccess;
		}
		
		/**
		 * The floor prefix is written only when key is non-null, which is never the case for
		 * results built from Baidu fixes.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder(50);
			if (this.key != null) {
				builder.append("所在楼层：");
				builder.append(this.key);
			}
			builder.append("经度:");
			builder.append(this.longitude);
			builder.append("纬度:");
			builder.append(this.latitude);
			return builder.toString();
		}
	}

	public static interface MixLocationCallback{
		/**
		 * 综合定位获取结果
		 * @param result    结果数据
		 */
		public void onGetMixLocationResult(MixLocationResult result, LocationWay way);
		/**
		 * 综合定位获取楼层
		 * @param key   地图key值
		 */
		public void onGetMixLocationMapKey(String key, LocationWay way);
		/**
		 * 综合定位错误
		 * @param errors 各定位方式的错误代码
		 */
		public void onGetMixLocationError(ArrayList<Integer> errors);
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance call, using whatever context
	 * setContext stored by then.
	 */
	private static class InstanceHolder {
		private static final MixLocation instance = new MixLocation();
	}

	/**
	 * The Baidu service is built only when a context is already stored. Otherwise mBaiduLocation
	 * stays null and startMixLocation skips Baidu unless setBaiduLocation supplies a service.
	 */
	private MixLocation() {
		if ((mWeakContext != null) && (mWeakContext.get() != null)) {
			mBaiduLocation = new LocationService(mWeakContext.get());
			option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			// gcj02 output is what copyValueOf(BDLocation) expects to convert.
			option.setCoorType("gcj02");
			// Requests repeated fixes every 2000 ms instead of a single fix.
			option.setScanSpan(2000);
			option.setIsNeedAddress(true);
			option.setOpenGps(true);
			option.setLocationNotify(false);

			mBaiduLocation.setLocationOption(option);
		}
	}

	public static MixLocation getInstance() {
		return InstanceHolder.instance;
	}

	private void initState(){
		mBleState = LocationState.Unable;
		mWifiState = LocationState.Unable;
		mBaiduState = LocationState.Unable;
		mApState = LocationState.Unable;
	}

	private void initError(){
		mBleError = 0;
		mWifiError = 0;
		mBaiduError = 0;
		mApError = 0;
	}

	/**
	 * Runs before every result is judged. It marks the reporting way Normal, stamps its time, then
	 * demotes any other non-Unable way that has been silent longer than mSwitchLocatinWayTime to
	 * Waiting. Example with the default 3000 ms: Bluetooth last reported at 10000 and Wi‑Fi
	 * reports at 13500; the gap is 3500, which exceeds 3000, so Bluetooth becomes Waiting.
	 * Demotion only happens when another source reports, so a lone source never demotes itself.
	 */
	private void refreshAllState(LocationWay way){
		// Set on any incoming result, even one that chooseResultNotice later discards.
		isCanCountResult = true;

		long currentTime = System.currentTimeMillis();
		switch (way) {
		case Bluetooth:
			mBleLatestTime = currentTime;
			mBleState = LocationState.Normal;
			break;
		case Wifi:
			mWifiLatestTime = currentTime;
			mWifiState = LocationState.Normal;
			break;
		case Baidu:
			mBaiduLatestTime = currentTime;
			mBaiduState = LocationState.Normal;
			break;
		case Ap:
			mApLatestTime = currentTime;
			mApState = LocationState.Normal;
			break;

		default:
			break;
		}

		// 其他方式超过切换时间未输出结果，则置为等待状态
		if ((way != LocationWay.Bluetooth) && (mBleState !=  LocationState.Unable) && ((currentTime - mBleLatestTime) > mSwitchLocatinWayTime)) {
			mBleState = LocationState.Waiting;
		}
		if ((way != LocationWay.Wifi) && mWifiState !=  LocationState.Unable && ((currentTime - mWifiLatestTime) > mSwitchLocatinWayTime)) {
			mWifiState = LocationState.Waiting;
		}
		if ((way != LocationWay.Baidu) && (mBaiduState !=  LocationState.Unable) && ((currentTime - mBaiduLatestTime) > mSwitchLocatinWayTime)) {
			mBaiduState = LocationState.Waiting;
		}
		if ((way != LocationWay.Ap) && (mApState !=  LocationState.Unable) && ((currentTime - mApLatestTime) > mSwitchLocatinWayTime)) {
			mApState = LocationState.Waiting;
		}
	}

	/**
	 * 设置使用内部JSON定位数据文件的的read和write路径<br/>
	 * 请在调用开始定位服务之前完成此操作
	 * @param path 读取路径
	 */
	public static void setBeaconLocationUrl(String path) {
		LocationFileHelper.setDefaultUrl(path);
	}

	/**
	 * Only the application context is kept. A null context, or one whose application context is
	 * null, is ignored. The beacon and Wi‑Fi modules receive the context here, while Baidu and AP
	 * read it only when the singleton is created.
	 */
	public static void setContext(Context context){
		if ((context != null) && (context.getApplicationContext() != null)) {
			Context applicationContext = context.getApplicationContext();
			mWeakContext = new WeakReference<Context>(applicationContext);
			BeaconLocation.setContext(applicationContext);
			WifiLocation.setContext(applicationContext);
		}
	}

	/**
	 * 获取使用内部JSON定位数据文件的的read和write路径
	 */
	public static final String getBeaconLocationUrl() {
		return LocationFileHelper.getDefaultUrl();
	}

	public WifiLocation getWifiLocation(){
		return WifiLocation.getInstance();
	}
	public BeaconLocation getBeaconLocation(){
		return BeaconLocation.getInstance();
	}
	
	public RJLocation getRjApLocation() {
		return mApLocation;
	}

	/**
	 * The cache is replaced by reference, not changed in place, so a result a caller already holds
	 * is not overwritten by later fixes.
	 */
	public final MixLocationResult getLatestLocaitonResult(){
		return mLatestLocationResult;
	}

	public final LocationState getBaiduLocationState(){
		return mBaiduState;
	}
	public final LocationState getWifiLocationState(){
		return mWifiState;
	}
	public final LocationState getBeaconLocationState(){
		return mBleState;
	}
	
	public final LocationState getApLocationState(){
		return mApState;
	}

	/**
	 * 设置是否使用百度定位
	 * @param iUseBaiduLocation
	 */
	public void setIsUseBaiduLocation(boolean iUseBaiduLocation) {
		this.isUseBaiduLocation = iUseBaiduLocation;
	}
	/**
	 * 设置是否使用ap定位
	 * @param iUseApLocation
	 */
	public void setIsUseApLocation(boolean iUseApLocation) {
		this.isUseApLocation = iUseApLocation;
	}

	/**
	 * 设置是否使用蓝牙定位
	 * @param iUseBluetoothLocation
	 */
	public void setIsUseBluetoothLocation(boolean iUseBluetoothLocation) {
		this.isUseBluetoothLocation = iUseBluetoothLocation;
	}

	/**
	 * 设置是否使用WIFI定位
	 * @param iUseWifiLocation
	 */
	public void setIsUseWifiLocation(boolean iUseWifiLocation) {
		this.isUseWifiLocation = iUseWifiLocation;
	}
	
	/**
	 * 设置是否使用百度定位的GPS定位结果
	 * @param iUseBaiduGPSLocation
	 */
	public void setIsUseBaiduGPSLocationResult(boolean iUseBaiduGPSLocation) {
		this.isUseBaiduGpsResult = iUseBaiduGPSLocation;
	}

	/**
	 * 设置是否使用百度定位的网络定位结果
	 * @param isUseBaiduNetworkLocation
	 */
	public void setIsUseBaiduNetworkLocationResult(boolean isUseBaiduNetworkLocation) {
		this.isUseBaiduNetworkResult = isUseBaiduNetworkLocation;
	}
	/**
	 * 设置是否使用百度定位的离线定位结果
	 * @param iUseBaiduOffLocation
	 */
	public void setIsUseBaiduOffLocationResult(boolean iUseBaiduOffLocation) {
		this.isUseBaiduOffResult = iUseBaiduOffLocation;
	}
	/**
	 * 设置是否使用百度定位的缓存定位结果
	 * @param iUseBaiduCacheLocation
	 */
	public void setIsUseBaiduCacheLocationResult(boolean iUseBaiduCacheLocation) {
		this.isUseBaiduCacheResult = iUseBaiduCacheLocation;
	}
	
	/**
	 * 设置结果输出的时间间隔（秒）
	 * @param spantime
	 */
	public void setResponseSpanTime(int spantime){
		// The value is in seconds and values below 1 are ignored; for example 2 gives a 2000 ms
		// tick.
		if (spantime >= 1) {
			this.mSpanTime = spantime*1000;
		}
	}

	/**
	 * 设置定位方式的切换延迟（秒）
	 * @param time
	 */
	public void setLocationSwithTime (int time) {
		// The value is in seconds and values below 2 are ignored; for example 5 gives a 5000 ms
		// window before a silent source is demoted to Waiting.
		if (time >= 2) {
			this.mSwitchLocatinWayTime = time * 1000;
		}
	}
	/**
	 * 获得百度定位服务
	 */
	public LocationService getBaiduLocation() {
		return mBaiduLocation;
	}
	/**
	 * 设置百度定位服务
	 * @param iBaiduLocation
	 */
	public void setBaiduLocation(LocationService iBaiduLocation) {
		this.mBaiduLocation = iBaiduLocation;
	}

	/**
	 * 获取百度定位SDK配置
	 */
	public LocationClientOption getBaiduLocationOption() {
		return option;
	}
	/**
	 * 设置百度定位SDK配置
	 * @param option
	 */
	public void setBaiduLocationOption(LocationClientOption option) {
		// Only the reference is stored; in this class setLocationOption is called only from the
		// constructor.
		this.option = option;
	}

	/**
	 * 添加混合定位监听器
	 * @param listener 监听器对象
	 * @return 是否监听器添加成功
	 */
	public boolean addListener(MixLocationCallback listener){
		// Returns false for null or for a listener already registered, so no callback is notified
		// twice.
		boolean isAdd = false;
		if (mListeners != null && listener != null) {
			synchronized (mListeners) {
				if (!mListeners.contains(listener)) {
					isAdd = mListeners.add(listener);
				}
			}
		}
		return isAdd;
	}

	/**
	 * 移除混合定位监听器
	 * @param listener 被移除监听器对象
	 * @return 是否移除成功
	 */
	public boolean removeListener(MixLocationCallback listener){
		// Returns false when the listener is null or not registered.
		boolean isRemove = false;
		if (mListeners != null && listener != null) {
			synchronized (mListeners) {
				if (mListeners.contains(listener)) {
					isRemove = mListeners.remove(listener);
				}
			}
		}
		return isRemove;
	}

	/**
	 * 清空混合定位回调监听器
	 */
	public void removeAllListener(){
		synchronized (mListeners) {
			mListeners.clear();
		}
	}

	/**
	 * 开始混合定位
	 */
	public void startMixLocation(){
		// Calling it while running restarts cleanly through stopMixLocation. All states are reset
		// to Unable and all errors to 0, and only enabled sources are moved to Waiting. Disabled
		// sources stay Unable and therefore count toward the all-Unable error condition.
		Log.i("info", "开始定位");
		if (isMixLocating) {
			stopMixLocation();
		}

		isMixLocating = true;

		initState();
		initError();
		// Cleared so that no result is emitted until a source of this session reports one.
		isCanCountResult = false;
		mLocationWay = ((LocationWay.Bluetooth.value) | (LocationWay.Wifi.value) | (LocationWay.Baidu.value));

		if (isUseBluetoothLocation) {//开始组织蓝牙定位服务
			BeaconLocation.getInstance().addListener(mBeaconLocationListener);
			mBleState = LocationState.Waiting;
			BeaconLocation.getInstance().startRealLocation();
		}
		if(isUseWifiLocation){//开启wifi定位服务
			WifiLocation.getInstance().addListener(mWifiLocationListener);
			mWifiState = LocationState.Waiting;
			WifiLocation.getInstance().startLocation();
		}
		if (isUseBaiduLocation) {//开启百度定位服务
			// With no Baidu service present, Baidu stays Unable for the whole session.
			if (mBaiduLocation != null) {
				mBaiduLocation.registerListener(mBaiduListener);
				//延迟两秒开始百度定位
				mMainHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// 两秒内已调用stopMixLocation则不再启动百度定位
						if (isMixLocating) {
							mBaiduLocation.start();
						}
					}
				}, 2*1000);
				mBaiduState = LocationState.Waiting;
			}
		}
		
		// mApLocation received its context when the singleton was built, so setContext afterwards
		// does not reach it.
		if (isUseApLocation) {
			mApLocation.addListener(mApLocationListener);
			mApLocation.startRJLocation();
			mApState = LocationState.Waiting;
		}
		//开始固定时间间隔输出
		mMainHandler.postDelayed(mCoutRunable, mSpanTime);

	}

	/**
	 * 缓存最新结果数据
	 * @param result
	 */
	private void cacheLatestResult(MixLocationResult result, LocationWay way){
		// Swaps both references and enables output; an error list stored earlier is left in place.
		if (result != null && mLatestLocationResult != null && way != null) {
			synchronized (mLatestLocationResult) {
				mLatestLocationResult = result;
			}
			synchronized (mLatestLocationWay) {
				mLatestLocationWay = way;
			}

			isCanCountResult = true;
		}
	}

	/**
	 * 输出最新结果
	 */
	private void noticeListenerResult(){
		// If every source is Unable, each tick sends the stored error list. If every source is
		// disabled, that list is empty on a first run because chooseErrorNotice never filled it.
		// Otherwise the cached result is sent once any result has arrived.
		if (mBleState == LocationState.Unable 
				&& mWifiState == LocationState.Unable 
				&& mBaiduState == LocationState.Unable 
				&& mApState ==LocationState.Unable) {
			synchronized (mListeners) {
				if (mListeners != null && mListeners.size() > 0) {
					for (int i = 0; i < mListeners.size(); i++) {
						MixLocationCallback callback = mListeners.get(i);
						if (callback != null) {
							callback.onGetMixLocationError(mLatestLocationErrors);
						}
					}
				}
			}
		}else if (isCanCountResult) {
			synchronized (mListeners) {
				if (mListeners != null && mListeners.size() > 0) {
					for (int i = 0; i < mListeners.size(); i++) {
						MixLocationCallback callback = mListeners.get(i);
						if (callback != null) {
							callback.onGetMixLocationResult(mLatestLocationResult, mLatestLocationWay);
						}
					}
				}
			}
		}
	}

	/**
	 * 输出最新楼层信息
	 * @param key
	 */
	private void noticeListenerKey(String key, LocationWay way){
		// Floor keys are sent as soon as they arrive, not on the tick.
		synchronized (mListeners) {
			if (mListeners != null && mListeners.size() > 0) {
				for (int i = 0; i < mListeners.size(); i++) {
					MixLocationCallback callback = mListeners.get(i);
					if (callback != null) {
						callback.onGetMixLocationMapKey(key, way);
					}
				}
			}
		}

	}

	/**
	 * 输出错误信息
	 * @param errors
	 */
	private void noticeListenerError(ArrayList<Integer> errors){
		synchronized (mListeners) {
			if (mListeners != null && mListeners.size() > 0) {
				for (int i = 0; i < mListeners.size(); i++) {
					MixLocationCallback callback = mListeners.get(i);
					if (callback != null) {
						callback.onGetMixLocationError(errors);
					}
				}
			}
		}
	}

	/*
	 * 停止混合定位*/
	public void stopMixLocation(){
		// Stops and detaches all four sources whether or not they were enabled. States are not
		// reset, so the state getters keep their last values.
		Log.i("info", "停止定位");
		BeaconLocation.getInstance().stopLocation();
		WifiLocation.getInstance().stopLocation();
		mApLocation.stopRJLocation();
		if (mBaiduLocation != null) {
			mBaiduLocation.stop();
		}

		BeaconLocation.getInstance().removeListener(mBeaconLocationListener);
		WifiLocation.getInstance().removeListener(mWifiLocationListener);
		if (mBaiduLocation != null) {
			mBaiduLocation.unregisterListener(mBaiduListener);
		}
		mApLocation.removeListener(mApLocationListener);
		//停止计数器
		mMainHandler.removeCallbacks(mCoutRunable);

		// Cleared last, so a pending delayed Baidu start sees false and does nothing, and the tick
		// runnable stops rescheduling.
		isMixLocating = false;
		mLocationWay = 0;
	}



	/** 注销广播接收器 */
	public void unregisterBroadcastReceivers() {
		// 注销蓝牙定位广播接收器
		BeaconLocation.getInstance().unregisterBluetoothBroadcastReceiver();
		/** 注销wifi定位广播接收器 */
		WifiLocation.getInstance().unregisterWifiBroadcastReceiver();
	}

	/* 停止混合定位并结束蓝牙和wifi定位线程 */
	public void killMixLocationThread(){
		// Sessions are stopped first, so the beacon and Wi‑Fi threads are not ended while those
		// sources are still running.
		stopMixLocation();
		BeaconLocation.getInstance().killBeaconLocationThread();
		WifiLocation.getInstance().killWifiLocationThread();
	}

	/**
	 * Bluetooth and Wi‑Fi keys pass while Bluetooth is Normal or Waiting. Once Bluetooth is
	 * Unable, only Wi‑Fi keys pass; keys from other ways would be dropped.
	 */
	private void chooseKeyNotice(LocationWay notice_way, String key) {
		if (mBleState == LocationState.Unable) {//蓝牙不可用时只输出wifi的楼层
			if (notice_way == LocationWay.Wifi) {//wifi
				noticeListenerKey(key, notice_way);
			}
		} else {//只要当前蓝牙是好的，那么就要去输出楼层
			noticeListenerKey(key, notice_way);
		}
	}

	/**
	 * Marks the reporting way Unable and keeps its code. A later result from that way makes it
	 * Normal again through refreshAllState.
	 */
	private void chooseErrorNotice(LocationWay notice_way, Integer error) {
		switch (notice_way) {
		case Bluetooth:
			mBleState = LocationState.Unable;
			mBleError = error;
			break;
		case Wifi:
			mWifiState = LocationState.Unable;
			mWifiError = error;
			break;
		case Baidu:
			mBaiduState = LocationState.Unable;
			mBaiduError = error;
			break;
		case Ap:
			mApState = LocationState.Unable;
			mApError = error;
			break;

		default:
			break;
		}

		if ((mBleState == LocationState.Unable) 
				&& (mWifiState == LocationState.Unable) 
				&& (mBaiduState == LocationState.Unable)
				&& (mApState == LocationState.Unable)) {
			// The order is fixed as Bluetooth, Wi‑Fi, Baidu, AP. Sources that were disabled
			// contribute the 0 set by initError.
			ArrayList<Integer> errors = new ArrayList<>();
			errors.add(mBleError);
			errors.add(mWifiError);
			errors.add(mBaiduError);
			errors.add(mApError);

			if (mLatestLocationErrors != null) {
				synchronized (mLatestLocationErrors) {
					mLatestLocationErrors = errors;
					// Output is blocked here, and the next tick sends the errors instead of the
					// stale result.
					isCanCountResult = false;
				}
			}
		}
	}

	/**传入结果，知道哪个方式来的
	 * @param notice_way
	 */
	private void chooseResultNotice(LocationWay notice_way, MixLocationResult result) {//先刷新所有状态，再判断
		refreshAllState(notice_way);

		//蓝牙为主定位方式
		if (mBleState == LocationState.Normal) {
			if (notice_way == LocationWay.Bluetooth) {
				cacheLatestResult(result, notice_way);
			}
		}else if (mWifiState == LocationState.Normal) {//wifi定位为主定位方式
			if (notice_way == LocationWay.Wifi) {
				cacheLatestResult(result, notice_way);
			}
		}else if (mApState == LocationState.Normal) {
			if (notice_way == LocationWay.Ap) {
				cacheLatestResult(result, notice_way);
			}
		}else if (mBaiduState == LocationState.Normal) {//百度定位为主定位方式
			if (notice_way == LocationWay.Baidu) {
				cacheLatestResult(result, notice_way);
			}
		}
	}

	private static final int MSG_OF_BLE = 1;
	private static final int MSG_OF_WIFI = 2;
	private static final int MSG_OF_BAIDU = 3;

	/**
	 * what codes that mMainHandler switches on; the source callbacks post these with a two-element
	 * payload list.
	 */
	private static final int msg_notice_result = 12;
	private static final int msg_notice_key = 13;
	private static final int msg_notice_error = 14;
	private static final int msg_change_state = 11;
}
