/*
 * Polls a location server on a background thread and delivers each outcome to registered listeners
 * on the main thread. Starting the loop resolves the device Wi-Fi MAC into a static field, then
 * posts a runnable that builds a request URL, fetches a length-prefixed JSON reply and reschedules
 * itself every span interval while locating stays on. Parsing turns the reply into a result object
 * or an error code, which is sent as a Message to the main-thread handler, whose what value
 * selects between the result and error callbacks. Stopping clears the flag and every pending
 * callback and message on both handlers.
 */
package com.zalmevex.rjlocation;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalmevex.bluetooth.ibeacon.LocationFileHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class RJLocation {
	
	private WeakReference<RjLocationListener> delegate;
	private volatile boolean isOpenLocation;
	private volatile boolean isLocating;
	private volatile boolean isTurnToOff;
	String parms ;
	String urls ;
	private String userCode=null;
	private Handler mMainHandler;
	private Handler mThreadHandler;
	/**
	 * Static, so one resolved MAC is shared by every instance; it is looked up again only when it
	 * is null or not 12 characters long.
	 */
	private static volatile String mac=null;
	private Runnable mRun;
	private Vector<RjLocationListener> mListeners;
	private HttpURLConnection conn;
	private long mSpanTime;
	private static WeakReference<Context> weakcontext=null;
	
	/**
	 * Message what codes sent to the main handler: zero carries a result in obj, and any other
	 * value is dispatched as an error, including error numbers copied from a failed server reply.
	 */
	private final static int MSG_LOCATION = 0x00;
	private final static int MSG_MAC_ERROR = -0x01;
	private final static int MSG_FIND_LOCATION_ERROR = -0x02;
	private final static int MSG_TRANS_MAP_ERROR = -0x03;
	private final static int MSG_HTTP_ERROR = -0x05;
	private final static int MSG_DATA_ERROR = -0x06;
	/**
	 * Overwritten by each constructor call and used by the static MAC lookup to reach the Wi-Fi
	 * service.
	 */
	private static Context context;

	/**
	 * Filled from the key, longitude, latitude and time string fields of a successful reply.
	 */
	public static class RjLocationResult
	{
		public String key;
		public double longitude;
		public double latitude ;
		public long time;
	}

	/**
	 * 定义回调接口
	 *
	 */
	public interface RjLocationListener {
		/**
		 * Both callbacks run on the main thread, from the main handler, while the listener list is
		 * locked.
		 */
		void onGetApLocationResult(RjLocationResult res);
		void onGetApLocationError(int errorno,String description);
	}


	public void unregisterBroadcastReceiver()
	{
		
	}

	public RJLocation(Context context) {
		RJLocation.context = context;

		isOpenLocation = false;
		isLocating = false;
		isTurnToOff = false;
		// Default polling interval in milliseconds between the end of one request and the start of
		// the next.
		mSpanTime=8000;
		HandlerThread thread = new HandlerThread("RuijieLocationThread");
		if (thread != null) {
			thread.start();
		}
		if (thread.getLooper() != null) {
			// This handler only runs posted runnables; it does nothing with messages.
			mThreadHandler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

				}
			};

		}

		mMainHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the main thread, so listener callbacks never run on the polling thread.
				switch (msg.what) {
					case MSG_LOCATION:
						noticeListnerResult((RjLocationResult) msg.obj);

						break;
					default:
						noticeListnerError(msg.what);
						break;
				}
			}
		};

		mRun = new Runnable() {
			@Override
			public void run() {
				// Blocks the background thread for the whole HTTP round trip, so the next run is
				// scheduled only after this one returns.
				requestApLocation();
				if (isLocating) {
					// A restart while this request ran has posted the loop already: keep only one.
					mThreadHandler.removeCallbacks(mRun);
					mThreadHandler.postDelayed(mRun, mSpanTime);
				} else {
					mThreadHandler.removeCallbacks(this);
				}
			}
		};
		mListeners = new Vector<RJLocation.RjLocationListener>();
	}
	
	/**
	 * Reads eight bytes as a little-endian long, e.g. 28 00 00 00 00 00 00 00 gives 40; null or
	 * any other length gives 0.
	 */
	private static long byteArrayToLong(byte[] b) {
		if (b == null || b.length != 8)
			return 0;

		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(b);
		buffer.flip();
		long v = buffer.getLong();
		buffer.clear();
		return v;
	}

	private static String getDeviceMac() {
		String mac = null;
		try {
			Context app = context.getApplicationContext();
			WifiManager wm = (WifiManager) app
					.getSystemService(Context.WIFI_SERVICE);
			mac = wm.getConnectionInfo().getMacAddress();
			// Colons are stripped so the value has the 12-character form that initMacAddress
			// checks.
			if (mac != null) {
				mac = mac.replace(":", "");
			}
			// 系统返回的MAC不可用时改从网卡文件读取
			if (mac == null || mac.equals("020000000000")) {
				mac = getDeviceMacFromFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}
	
	/**
	 * 从 /sys/class/net/wlan0/address 读取MAC地址
	 * @return 去掉冒号的MAC地址，读取失败时为null
	 */
	private static String getDeviceMacFromFile() { 
        String macSerial = null; 
        String str = ""; 
        try { 
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address"); 
            InputStreamReader ir = new InputStreamReader(process.getInputStream()); 
            LineNumberReader input = new LineNumberReader(ir); 
            // Keeps only the last line read, lowercased and trimmed.
            while (null != (str = input.readLine())) { 
                macSerial = str.toLowerCase().trim();
            } 
            input.close(); 
        } catch (IOException ex) { 
            ex.printStackTrace(); 
        } 
        // Removes colons, e.g. a line AA:BB:CC:DD:EE:FF becomes aabbccddeeff.
        if (macSerial!=null) {
        	String[] macParts = macSerial.split(":");
        	StringBuilder sb = new StringBuilder();
        	for (String string : macParts) {
        		sb.append(string);
			}
        	macSerial = sb .toString();
		}
        
        return macSerial; 
    }
	
	/**
	 * Codes with no entry here, such as server error numbers, are described as unknown.
	 */
	private String getErrorDescription(int errorno)
	{
		switch (errorno) {
		case MSG_DATA_ERROR:
			return "服务器数据传输出现错误";
		case MSG_FIND_LOCATION_ERROR:
			return "服务器没有查找到用户位置";
		case MSG_HTTP_ERROR:
			return "无法连接服务器";
		case MSG_MAC_ERROR:
			return  "MAC地址不可用";
		case MSG_TRANS_MAP_ERROR:
			return "服务器无法完成坐标转换";
		default:
			break;
		}
		return "unknown";
	}
	private void initMacAddress()
	{
		// A valid MAC is reused across restarts and instances; only a missing or wrong-length one
		// triggers a lookup.
		if (mac==null||mac.length()!=12) {
			mac = getDeviceMac();
		}
	}
    /**
	 * 包装用户获取的错误信息
	 * @param errorno errorno
	 */
	private void noticeListnerError(int errorno)
	{
		if (mListeners==null||mListeners.size()<=0) {
			return;
		}
		// Holding the lock keeps add, remove and clear on other threads from changing the list
		// during iteration.
		synchronized (mListeners) {
			for (RjLocationListener rjlistener : mListeners) {
				if (rjlistener!=null) {
					String error = getErrorDescription(errorno);
					rjlistener.onGetApLocationError(errorno, error);	
				}
			}	
		}
	}
	/**
	 * 通知结果
	 * @param result 结果集合
	 */
	private void noticeListnerResult(RjLocationResult result)
	{
		if (mListeners==null||mListeners.size()<=0) {
			return;
		}
		synchronized (mListeners) {
			for (RjLocationListener rjlistener : mListeners) {
				if (rjlistener!=null) {
					rjlistener.onGetApLocationResult(result);			
				}
			}	
		}
	}
	
	private void requestApLocation() {
		// URL and parameters are rebuilt on every run; without a MAC the user code is passed in
		// its place.
		urls= LocationFileHelper.getDefaultUrl();
		if (mac==null) {
			parms= LocationFileHelper.getRjApLocationParmsByUserMac(userCode,8000);
			}else {
				parms= LocationFileHelper.getRjApLocationParmsByUserMac(mac,8000);

			}
		//获取远端查找地址
		if (urls!=null&&parms!=null) {

		try {
			syncRequestLocation(urls, parms);
		} catch (IOException e) {
			e.printStackTrace();
			mMainHandler.sendEmptyMessage(MSG_HTTP_ERROR);
			
		}
		}else {
			mMainHandler.sendEmptyMessage(MSG_HTTP_ERROR);
			return;
		}
	}

	/**
	 * 同步请求坐标信息
	 * @param url 请求地址
	 * @param param 请求参数
	 * @throws IOException 连接异常
	 */
	private void syncRequestLocation(String url,String param) throws IOException
	{
		URL murl = new URL(url+param);
		conn = (HttpURLConnection) murl.openConnection();
		// Only the connect step is given a timeout here.
		conn.setConnectTimeout(10000);
		conn.connect();

		InputStream is = conn.getInputStream();
		int responseCode = conn.getResponseCode();
		if (responseCode < 200 || responseCode >= 300) {
			is.close();
			if (conn!=null) {
				conn.disconnect();
			}
			mMainHandler.sendEmptyMessage(MSG_HTTP_ERROR);
			return;
		}
		
		//读取8位服务器返回的有效数据长度
		int len = 0;
		int datalen = 0;
		byte[] bs = new byte[1024];
		ByteBuffer bb = ByteBuffer.allocate(1024);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Bytes are appended only while the running total stays below 1024; the chunk that reaches
		// that total and all later chunks are dropped, so an oversized reply fails the length
		// check below.
		while ((len = is.read(bs, 0, 1024)) != -1) {
                   datalen += len;
                   if (datalen < bb.limit()) {
						bb.put(bs, 0, len);
				}
		}
		is.close();
		bb.flip();
		//判断是否到8位
		if (bb.limit() < 8) {
			mMainHandler.sendEmptyMessage(MSG_DATA_ERROR);
			return;
		}
		byte[] countByte = new byte[8];
		bb.get(countByte, 0, 8);

		//返回的有效的数据长度
		long rawLen = byteArrayToLong(countByte);
		// The prefix must equal the remaining byte count exactly, e.g. a 48-byte reply needs a
		// prefix of 40 followed by 40 JSON bytes.
		if (rawLen != (bb.limit() - 8)) {
			mMainHandler.sendEmptyMessage(MSG_DATA_ERROR);
			return;
		}
		//具体有效数据
		byte[] datajson = new byte[(int)rawLen];
		bb.get(datajson, 0, (int)rawLen);
		String json = new String(datajson, "UTF-8");
		//JSON解析
		JSONObject data = null;
		String status = null;
		try {
			data = new JSONObject(json);

		} catch (JSONException e2) {
			e2.printStackTrace();
			//调用失败
			mMainHandler.sendEmptyMessage(MSG_DATA_ERROR);
			return;
		}
		try {
			 status = data.getString("status");
		} catch (JSONException e1) {
			e1.printStackTrace();
			mMainHandler.sendEmptyMessage(MSG_DATA_ERROR);
			return;
		}
		// Status is matched case-insensitively; any value other than these two sends no message at
		// all.
		if (status.equalsIgnoreCase("sucessful")) {
			try {
				RjLocationResult result = new RjLocationResult();
				result.key = data.getString("key");
				result.longitude = Double.valueOf(data.getString("longitude"));
				result.latitude  = Double.valueOf(data.getString("latitude"));
				result.time  = Long.valueOf(data.getString("time"));
				mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_LOCATION, result));
			} catch (JSONException e) {
				e.printStackTrace();
				mMainHandler.sendEmptyMessage(MSG_DATA_ERROR);
				return;
			}
		} else if (status.equalsIgnoreCase("failed")) {
			int error = 0;
			try {
				 error = Integer.valueOf(data.getString("error"));
			} catch (JSONException e) {
				e.printStackTrace();
				mMainHandler.sendEmptyMessage(MSG_DATA_ERROR);
				return;
			}
			// The server's error number becomes the message what, so listeners receive it as
			// errorno.
			mMainHandler.sendEmptyMessage(error);
		}
		
		
		return;
		
		
	}

	public String getApURL()
	{
		// Reflects the last request built; before any run both parts are null and the result holds
		// their null text.
		return urls+parms;
	}

	/**
	 * 设置用户编码
	 * @param userCode userCode
	 */
	public void setUserCode(String userCode)
	{
		this.userCode = userCode;

	}

    /**
	 * 设置更新时间间隔
	 * @param spanTime default 8s
	 */
	public void setSpanTime(long spanTime) {
		// Values of 1 or below are ignored; a new value applies from the next reschedule.
		if (spanTime>1) {
			mSpanTime=spanTime;
		}
	}

	/**
	 * 开启查找位置
	 */
	public void startRJLocation() {
		// Restarting first cancels the running loop and any results or errors not yet delivered.
		if (isLocating) {
			stopRJLocation();
		}
		isLocating = true;
		initMacAddress();
		if (mac == null) {
			mMainHandler.sendEmptyMessage(MSG_MAC_ERROR);
		} else if (mThreadHandler != null) {
			// The first request runs after 500 ms, and mRun schedules each later one.
			mThreadHandler.postDelayed(mRun, 500);// 开启延时更新查找位置
		}
	}

	/**
	 * 停止查找位置
	 */
	public void stopRJLocation() {
		isLocating = false;
		// Clearing the flag stops mRun from rescheduling; a request already running is not
		// interrupted and can still post its reply after the queues are cleared.
		mMainHandler.removeCallbacksAndMessages(null);
		mThreadHandler.removeCallbacksAndMessages(null);
		if (mRun != null) {
			mThreadHandler.removeCallbacks(mRun);
		}
	}

	/**
	 * 添加用户监听
	 * @param listener listener
	 */
	public void addListener(RjLocationListener listener) {
		if (listener!=null&&mListeners!=null) {
			synchronized (mListeners) {
				// Null and duplicate listeners are ignored.
				if (!mListeners.contains(listener)) {
					mListeners.add(listener);}
			}
		}
	}
	/**
	 * 删除用户监听
	 * @param listener listener
	 */
	public void removeListener(RjLocationListener listener)
	{
		if (listener!=null&&mListeners!=null) {
			synchronized (mListeners) {
				if (mListeners.contains(listener)) {
				mListeners.remove(listener);}
			}
		}
		
		
	}
	/**
	 * 清空用户监听
	 */
	public void clearListener() {
		if (mListeners !=null&& mListeners.size() != 0) {
			synchronized (mListeners) {
				mListeners.clear();
			}
		}
	}

}
