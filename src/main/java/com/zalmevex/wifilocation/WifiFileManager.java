/*
 * Keeps the local Wi-Fi location data files and sends them to and from an HTTP server: it uploads,
 * downloads and runs version checks on worker threads. A download is checked against the 8-byte
 * length header at the start of the response. The file's length and a timestamp version are then
 * recorded in two maps, and both maps are saved under the data directory. checkLocalDataFile and
 * checkLocalIndexFile compare the stored lengths with the files on disk. Every worker posts its
 * result to a main-looper Handler, which passes the file name and an error code to the registered
 * WifiFileCallback listeners. setContext must run before any path helper returns non-null, and
 * that includes before the singleton's constructor loads the saved maps.
 */
package com.zalmevex.wifilocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmevex.bluetooth.ibeacon.LocationFileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiFileManager {

	/**
	 * Multipart boundary that realUploadFile writes before the file bytes and again, with the
	 * closing dashes, after them.
	 */
	private static final String BOUNDARY = "com/zalmevex";
	private static final int MSG_URL_NULL = -1;
	private static final int MSG_PARMS_NULL = -2;
	private static final int MSG_FILEPATH_NOT_USE = -4;
	private static final int MSG_NETWORK_SUCCESS = 0;
	private static final int MSG_NETWORK_FAIL = -5;
	private static final int MSG_ADD_LISTENER = 100;
	private static final int MSG_REMOVE_LISTENER = 200;
	private static final int MSG_CLEAR_LISTENER = 300;
	
	private static final int MSG_UPLOAD = 1;
	private static final int MSG_DOWNLOAD = 2;
	private static final int MSG_CHECK = 3;

	private static final int MSG_OF_UPLOAD = 1;
	private static final int MSG_OF_DOWNLOAD = 2;
	private static final int MSG_OF_CHECK = 3;
	
	/**
	 * Maps a file name to the time, in milliseconds, of its last completed download.
	 * readVersionFromFile loads it, writeVersionToFile saves it, and the version checks send it to
	 * the server.
	 */
	public JSONObject mWifiVersionInfo = new JSONObject();
	
	/**
	 * Maps a file name to the length announced in the download header. The integrity checks
	 * compare a file's size on disk with this value.
	 */
	public HashMap<String,Long> mWifiLengthInfo = new HashMap<String, Long>();
	
	private final static String mWifiDir = "wifilocationdatas";
	
	/**
	 * Base directory set by setContext. The index file "wifigroupInfo" and its "temp," variant
	 * live directly in it.
	 */
	private static String mWifiLocationManagerPath = null;
	
	/**
	 * Subdirectory of the base directory that holds the data files and the "version" and "length"
	 * files. It stays null, and so do the helpers built on it, until setContext is given a
	 * non-null context.
	 */
	private static String mWifiFileDir = null;
	
	//超时时间，单位为秒，默认12秒
	private int mOutTime = 12;
	
	/**
	 * Vector of registered callbacks. All reads and writes of it synchronize on the Vector itself.
	 */
	private Vector<WifiFileCallback> mListeners = new Vector<WifiFileCallback>();
	
	/**
	 * Bound to the main looper, so listener callbacks run on the main thread whichever worker sent
	 * the message. what carries the outcome, arg1 the operation (upload, download or check), arg2
	 * the error code and obj the file name, or a String[] for a successful all-version check.
	 */
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// For a check, arg2 picks the callback. A value above -10 belongs to the all-version
			// check. A value of -10 or below belongs to a single-file check, and 10 is added to it
			// before it is passed on, so -13 reaches the listener as -3.
			switch (msg.what) {
			
			case MSG_URL_NULL:{
				int which = msg.arg1;
				String filepath = (String)msg.obj;
				
				
				if(which == WifiFileManager.MSG_OF_UPLOAD){
					
					WifiFileManager.this.noticeListenerUploadResult(filepath, msg.arg2);

				}
				else if(which == WifiFileManager.MSG_OF_DOWNLOAD){
					
					WifiFileManager.this.noticeListenerDownloadResult(filepath, msg.arg2);
					
					
				}else{
					if(msg.arg2 > -10){
						WifiFileManager.this.noticeListenerCheckLocalAllVersionResult(null, msg.arg2);
					}
					else{
						WifiFileManager.this.noticeListenerCheckLocalFileVersionResult(filepath, msg.arg2+10);
					}
				}
				
				
			}
			break;
			
			case MSG_PARMS_NULL:{
				int which = msg.arg1;
				String filepath = (String)msg.obj;
				
				if(which == WifiFileManager.MSG_OF_UPLOAD){
					
					WifiFileManager.this.noticeListenerUploadResult(filepath, msg.arg2);

				}
				else if(which == WifiFileManager.MSG_OF_DOWNLOAD){
					
					WifiFileManager.this.noticeListenerDownloadResult(filepath, msg.arg2);
					
					
				}else{
					if(msg.arg2 > -10){
						WifiFileManager.this.noticeListenerCheckLocalAllVersionResult(null, msg.arg2);
					}
					else{
						WifiFileManager.this.noticeListenerCheckLocalFileVersionResult(filepath, msg.arg2+10);
					}
				}
				
				
				
			}
			break;
			
			case MSG_FILEPATH_NOT_USE:{
				int which = msg.arg1;
				String filepath = (String)msg.obj;
				
				if(which == WifiFileManager.MSG_OF_UPLOAD){
					
					WifiFileManager.this.noticeListenerUploadResult(filepath, msg.arg2);

				}
				else if(which == WifiFileManager.MSG_OF_DOWNLOAD){
					
					WifiFileManager.this.noticeListenerDownloadResult(filepath, msg.arg2);
					
					
				}else{
					if(msg.arg2 > -10){
						WifiFileManager.this.noticeListenerCheckLocalFileVersionResult(filepath,msg.arg2+10);
					}
				}
				
				
			}
			break;
				
			case MSG_NETWORK_FAIL:{
				int which = msg.arg1;
				String filepath = (String)msg.obj;
				
				
				if(which == WifiFileManager.MSG_OF_UPLOAD){
					
					WifiFileManager.this.noticeListenerUploadResult(filepath, msg.arg2);

				}
				else if(which == WifiFileManager.MSG_OF_DOWNLOAD){
					WifiFileManager.this.noticeListenerDownloadResult(filepath, msg.arg2);
					
					
				}else{
					if(msg.arg2 > -10){
						WifiFileManager.this.noticeListenerCheckLocalAllVersionResult(null, msg.arg2);
					}
					else{
						WifiFileManager.this.noticeListenerCheckLocalFileVersionResult(filepath, msg.arg2+10);
					}
				}			
				
				
				
			}
			break;
			
			case MSG_NETWORK_SUCCESS:{
				int which = msg.arg1;
				String filepath = null;
				
				
				if(which == WifiFileManager.MSG_OF_UPLOAD){
					filepath = (String)msg.obj;
					WifiFileManager.this.noticeListenerUploadResult(filepath, msg.arg2);

				}
				else if(which == WifiFileManager.MSG_OF_DOWNLOAD){
					filepath = (String)msg.obj;
					WifiFileManager.this.noticeListenerDownloadResult(filepath, msg.arg2);
					
					
				}else{
					// The all-version success carries the split server reply as a String[], and
					// the single-file success carries the file name. The casts depend on that
					// split.
					if(msg.arg2 > -10){
						String[] info = (String[])msg.obj;
						WifiFileManager.this.noticeListenerCheckLocalAllVersionResult(info, msg.arg2);
					}
					else{
						filepath = (String)msg.obj;
						WifiFileManager.this.noticeListenerCheckLocalFileVersionResult(filepath, msg.arg2+10);
					}
				}	
				
				
			}
			break;
				
			default:
				break;
			
			
			}
		}
		
		
		
	};
	
	
	/**
	 * 检查本地某个wifi数据文件完整性的方法
	 * @param _filename	要检查的文件名
	 * @return 完好返回true，不完好返回false
	 */
	public boolean checkLocalDataFile(String _filename){
		// An empty or null length map means nothing has been downloaded and recorded yet, so every
		// file counts as not intact.
		boolean result = false;
		if(mWifiLengthInfo!=null&&mWifiLengthInfo.size() != 0){
			
			String filepath = getWifiDataFilePath(_filename);
			int status = LocationFileHelper.checkFilePathCanRead(filepath);
			if(status != 0){
				result = false;
			}
			else{
				File file = new File(filepath);
				
				synchronized (mWifiLengthInfo) {
					// Both the key and an exact length match are needed. A stored length of 2048
					// for a file of 2048 bytes on disk passes, while a file of 2047 bytes fails.
					if(mWifiLengthInfo.containsKey(_filename)&&mWifiLengthInfo.get(_filename) == file.length()){
						
						result = true;
					}
					else{
						result = false;
					}
				}
					
			}
			
		}
		else{
			return false;
		}
		return result;
	}
	
	/**
	 * 检查本地索引文件是否完好的方法
	 * @return 完好返回true 不完好返回false
	 */
	public boolean checkLocalIndexFile(){
		// Same test as checkLocalDataFile but for the index file. realDownloadFile records the
		// index under its file name "wifigroupInfo", and that name is the key looked up here.
		boolean result = false;
		
		String filepath = getWifiIndexInfoPath();
		int status = LocationFileHelper.checkFilePathCanRead(filepath);
		
		if(status != 0){
			result = false;
		}
		else{
			if(mWifiLengthInfo!=null&&mWifiLengthInfo.size() != 0){
				File file = new File(filepath);
				long fileLength = file.length();
				synchronized (mWifiLengthInfo) {
					if(mWifiLengthInfo.containsKey("wifigroupInfo")&&mWifiLengthInfo.get("wifigroupInfo") == fileLength){
						result = true;
					}
					else{
						result = false;
					}
				}		
			}
			else{
				result = false;
			}
		}
		
		return result;
	}
	
	
	private void checkFileVersion(String _filename){
		LocationFileHelper.getDefaultUrl();
		LocationFileHelper.getCheckWifiVersionParms();
	}
	
	private void checkFileVersion(String _url, String _parms, final String _filepath){
		
	}
	
	/**
	 * 检查所有需要版本号的文件的版本号，使用默认的url和参数
	 */
	public void checkAllVersion(){
		
		// Uses the default URL and parameters from LocationFileHelper. The worker below builds the
		// request and reports the result.
		String url = LocationFileHelper.getDefaultUrl();
		String parms = LocationFileHelper.getCheckWifiVersionParms();
		
		checkAllVersion(url,parms);
	}
	
	/**
	 * 检查所有需要版本号的文件的版本号
	 * 把本地的版本信息发送给服务器，服务器返回以分号分隔的文件名列表，结果通过监听者回调返回。
	 * 
	 * @param _url		请求地址，要保证为http/https协议
	 * @param _parms	请求参数，追加在url之后
	 * 
	 */
	public void checkAllVersion(final String _url, final String _parms){
		
		// Only one early error is sent: a null URL is reported as -1, otherwise a null parameter
		// string is reported as -6. Both codes are above -10, so the handler routes them to the
		// all-version callback.
		if(_url == null && mMainThreadHandler != null){
			Message msg = mMainThreadHandler.obtainMessage(
					MSG_URL_NULL, WifiFileManager.MSG_OF_CHECK, -1);
			mMainThreadHandler.sendMessage(msg);
		}
		else if(_parms == null && mMainThreadHandler != null){
			Message msg = mMainThreadHandler.obtainMessage(
					MSG_PARMS_NULL, WifiFileManager.MSG_OF_CHECK, -6);
			mMainThreadHandler.sendMessage(msg);
		}
		else {
	
			// The request runs on its own thread. Any IOException from it, whether connect, write
			// or read, is reported as -7 to the all-version callback.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						realCheckAllVersion(mMainThreadHandler, _url, _parms);
					} catch (IOException e) {
						e.printStackTrace();
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(
								MSG_NETWORK_FAIL,WifiFileManager.MSG_OF_CHECK,-7));
					}
				}
			});
			t.start();
		}	
	}
	
	/**
	 * 检查所有文件版本号的实际方法
	 * 
	 * @param handler	接收结果的Handler
	 * @param _url		请求地址，要保证为http/https协议
	 * @param _parms	请求参数，追加在url之后
	 */
	private void realCheckAllVersion(Handler handler, String _url,String _parms) throws IOException{
		
		// The parameters are joined straight onto the URL string, so they must already carry their
		// own "?" or "&" separators.
		URL url = new URL(_url+_parms);

		HttpURLConnection connection = (HttpURLConnection)url.openConnection();  
        connection.setDoOutput(true);  
        connection.setDoInput(true);  
        connection.setUseCaches(false);
        
        connection.setConnectTimeout(mOutTime*1000);
        
        connection.setRequestMethod("POST");
        
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        
        connection.connect();
        
        StringBuilder sb = new StringBuilder();
        
        // The POST body is the whole version map, as JSON, behind the "VersionInfo=" prefix. It is
        // read under the map's lock so that a download finishing at the same moment cannot change
        // it halfway.
        sb.append("VersionInfo=");
        
        synchronized (mWifiVersionInfo) {
        	sb.append(mWifiVersionInfo.toString());
		}
        
        
    	OutputStream out = connection.getOutputStream();
    	
    	out.write(sb.toString().getBytes("UTF-8"));
    	out.flush();
    	
    	out.close();
    	
    	// Only a 2xx status reaches the body. Any other status is reported as -7.
    	InputStream inputStream = connection.getInputStream();
    	
    	int returnNum = connection.getResponseCode();
    	
    	if(returnNum < 200 || returnNum >= 300){
    		
    		inputStream.close();
			handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_FAIL,MSG_OF_CHECK, -7));
			return;
    				
    	}

    	//init a buffer to read
		byte[] inBuffer =  new byte[1024];
		int ret=0;
		long count=0;
		StringBuilder response = new StringBuilder();
		// Each chunk of up to 1024 bytes is decoded as UTF-8 on its own, and count adds up the raw
		// bytes received.
		while ((ret=inputStream.read(inBuffer, 0, 1024) ) != -1){	
			count+=ret;
			response.append(new String(inBuffer, 0, ret, "UTF-8"));
		}

		// An empty reply still splits into one empty string, so the count test below is what tells
		// an empty reply apart. For example, "a;b" gives two names and is sent with code -8, while
		// an empty body is sent with code 0 and no names.
		String[] names = response.toString().split(";");
        inputStream.close();
        
        //服务器没有返回内容时视为无需更新
        if (names.length != 0 && count > 0) {
        	
        	handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_SUCCESS,MSG_OF_CHECK, -8 ,names));
        } 
        else {
        	
        	handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_SUCCESS,MSG_OF_CHECK, 0 ));
        }

	}
	
	/**
	 * 检查本地某个指定文件的版本的实际方法
	 * @param _url
	 * @param _parms
	 * @param _filepath
	 * @throws IOException
	 */
	private void realCheckFileVersion(Handler handler, String _url,String _parms,String _filepath) throws IOException{
		
		// Single-file version check. Its codes are all -10 or below so that the handler routes
		// them to the single-file callback after adding 10.
		URL url = new URL(_url+_parms);

		HttpURLConnection connection = (HttpURLConnection)url.openConnection();  
        connection.setDoOutput(true);  
        connection.setDoInput(true);  
        connection.setUseCaches(false);
        
        connection.setConnectTimeout(mOutTime*1000);
        
        connection.setRequestMethod("POST");
        
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        
        connection.connect();
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("VersionInfo=");
        
        String version = null;
        try {
        	// If the version map is empty, version stays null and -13 is sent. If it has entries
        	// but none for this file, getString throws and -14 is sent.
        	if(mWifiVersionInfo!=null&&mWifiVersionInfo.length()!=0){
        		synchronized (mWifiVersionInfo) {
        			version = mWifiVersionInfo.getString(_filepath);
        		}
        	}
		} catch (JSONException e) {
			e.printStackTrace();
			
			handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_FAIL,MSG_OF_CHECK, -14, _filepath));
			return;
		}
      
        
        if(version == null){
        	handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_FAIL,MSG_OF_CHECK, -13, _filepath));
			
			return;
        }
        else{
        	// Unlike the all-version check, the body holds only this file's entry, as a one-key
        	// JSON object.
        	JSONObject temp = new JSONObject();
        	try {
				temp.put(_filepath, version);
				
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(
						MSG_NETWORK_FAIL,MSG_OF_CHECK, -15, _filepath));
				return;
			}
        	
        	sb.append(temp.toString());
        }
        
        
    	OutputStream out = connection.getOutputStream();
    	
    	out.write(sb.toString().getBytes("UTF-8"));
    	out.flush();
    	
    	out.close();
    	
    	InputStream inputStream = connection.getInputStream();
    	
    	int returnNum = connection.getResponseCode();
    	
    	if(returnNum < 200 || returnNum >= 300){
    		
    		inputStream.close();
			handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_FAIL,MSG_OF_CHECK, -17, _filepath));
			return;
    				
    	}

    	//init a buffer to read
		byte[] inBuffer =  new byte[1024];
		int ret=0;	
		StringBuilder response = new StringBuilder();
		while ((ret=inputStream.read(inBuffer, 0, 1024) ) != -1){	
			response.append(new String(inBuffer, 0, ret, "UTF-8"));
		}

		// Only the first name in the reply is compared, ignoring case. A match is sent as -18,
		// which reaches the listener as -8. Anything else is sent as -10, which reaches it as 0.
		String[] names = response.toString().split(";");
        inputStream.close();
        
        //服务器返回的第一个文件名与本文件相同时视为无需更新
        if (_filepath.equalsIgnoreCase(names[0])) {
        	
        	handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_SUCCESS,MSG_OF_CHECK, -18 ,_filepath));
        } 
        else {
        	
        	handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_SUCCESS,MSG_OF_CHECK, -10 ,_filepath));
        }
        
	}
	
	/**
	 * All of these path helpers return null until setContext has set the directories.
	 */
	public static String getWifiIndexInfoPath(){
		if(mWifiLocationManagerPath == null){
			return null;
		}

		return mWifiLocationManagerPath+"/"+"wifigroupInfo";
		
	}
	
	public static String getAutoUpdateWifiIndexFilePath(){
		if(mWifiLocationManagerPath == null){
			return null;
		}

		return mWifiLocationManagerPath+"/"+"temp,wifigroupInfo";
		
	}
	
	
	
	public static String getWifiVersionPath(){
		
		if(mWifiFileDir == null){
			return null;
		}

		return mWifiFileDir+"/"+"version";
	}

	public static String getWifiLengthInfoPath(){
		if(mWifiFileDir == null){
			return null;
		}

		return mWifiFileDir+"/"+"length";
	}

	
	public static String getWifiLocationManagerPath(){
		return mWifiLocationManagerPath;
	}
	
	/**
	 * The name "wifigroupInfo", in any letter case, resolves to the index path in the base
	 * directory. Any other name resolves to a file in the data directory, for example "abc" gives
	 * "<dataDir>/abc".
	 */
	public static String getWifiDataFilePath(String filename){
		if(mWifiFileDir == null||filename == null){
			return null;
		}

		if(filename.equalsIgnoreCase("wifigroupInfo")){
			return WifiFileManager.getWifiIndexInfoPath();
		}
		
		return mWifiFileDir+"/"+filename;
	}
	
	/**
	 * Path of a file being updated: the name gets the "temp," prefix in the data directory.
	 * "wifigroupInfo" or "index" instead map to the "temp," index path in the base directory.
	 */
	public static String getAutoUpdateWifiDataFilePath(String filename){
		if(mWifiFileDir == null||filename == null){
			return null;
		}

		if(filename.equalsIgnoreCase("wifigroupInfo")||filename.equalsIgnoreCase("index")){
			return WifiFileManager.getAutoUpdateWifiIndexFilePath();
		}
		
		return mWifiFileDir+"/temp,"+filename;
	}
	
	
	public int getOutTime(){
		return mOutTime;
	}
	
	public void setOutTime(int _sec){
		// Values below 4 are ignored, so setOutTime(3) keeps the current value. The value only
		// sets the connect timeout of each request.
		if(_sec >= 4){
			mOutTime = _sec;
		}
	}
	
	
	/**
	 * Reads 8 bytes as a little-endian long, so bytes 00 04 00 00 00 00 00 00 give 1024.
	 * realDownloadFile always passes an 8-byte array, which fits the 8-byte buffer exactly.
	 */
	private long byteArrayToLong(byte[] _l){
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(_l);
		((Buffer) bb).flip();
		long l = bb.getLong();
		((Buffer) bb).clear();
		return l;
	}
	
	/**
	 * 下载某个指定文件的方法，使用默认的url和参数
	 * 
	 * @param filename	需要下载的文件名
	 */
	public void downloadFile(String filename){
		String url = LocationFileHelper.getDefaultUrl();
		String parms = LocationFileHelper.getDownloadWifiFileParms(filename);
		
		downloadFile(url, parms,filename);
	}
	
	/**
	 * 下载某个指定文件的方法，结果通过监听者回调返回
	 * 
	 * @param _url		请求地址
	 * @param _parms	请求参数，追加在url之后
	 * @param _filename	需要下载的文件名，"index"表示索引文件
	 */
	public void downloadFile(String _url,String _parms,final String _filename){
		
		
		// A null name returns at once without any callback.
		if(_filename == null){
			return;
		}
		
		String filepath = null;
				
		// The name "index" selects the index file. Every other name is looked up in the data
		// directory.
		if(_filename.equalsIgnoreCase("index")){
			filepath = WifiFileManager.getWifiIndexInfoPath();
		}
		else{	
			filepath = WifiFileManager.getWifiDataFilePath(_filename);
		}
		
		// The target must be writable. A nonzero status from this check is sent to listeners
		// unchanged as the error code.
		int status = LocationFileHelper.checkFilePathCanWrite(filepath);
		
		final String url = _url;
		final String parms = _parms;
		final String f_filepath = filepath;
		// Early failures are reported under the file's own name, as network results are.
		final String name = _filename.equalsIgnoreCase("index") ? "wifigroupInfo" : _filename;
		
		// Checks run in order: path status, then URL (-1), then parameters (-6). Only the first
		// failure is reported.
		if(status != 0 && mMainThreadHandler != null){
			Message msg = mMainThreadHandler.obtainMessage(
					MSG_FILEPATH_NOT_USE, WifiFileManager.MSG_OF_DOWNLOAD, status,name);
			mMainThreadHandler.sendMessage(msg);
		}
		//检查请求地址和参数
		else if(url == null && mMainThreadHandler != null){
			Message msg = mMainThreadHandler.obtainMessage(
					MSG_URL_NULL, WifiFileManager.MSG_OF_DOWNLOAD, -1,name);
			mMainThreadHandler.sendMessage(msg);
		}
		else if(parms == null && mMainThreadHandler != null){
			Message msg = mMainThreadHandler.obtainMessage(
					MSG_PARMS_NULL, WifiFileManager.MSG_OF_DOWNLOAD, -6,name);
			mMainThreadHandler.sendMessage(msg);
		}
		else {
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						realDownloadFile(mMainThreadHandler, url, parms, f_filepath);
					} catch (IOException e) {
						e.printStackTrace();
						
						if(f_filepath != null){
							
							// The name is rebuilt from the last path segment, so an IOException on
							// the index is reported as "wifigroupInfo", the same name used for
							// results from the worker.
							String[] parts = f_filepath.split("/");
							
							mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(
									MSG_NETWORK_FAIL,WifiFileManager.MSG_OF_DOWNLOAD,-7,parts[parts.length-1]));
						}
						
					}
				}
			});
			t.start();
		}
	}
	

	
	/**
	 * 下载某个指定文件的实际方法
	 * @param url
	 * @param parms
	 * @param _filepath
	 * @throws IOException
	 */
	private void realDownloadFile(Handler handler, String url,String parms,String _filepath) throws IOException{
		
		// A plain GET on url plus parms. The response must start with an 8-byte little-endian
		// length followed by the file body.
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append(parms);
		
		// The target file is created before the request, so a failed first download leaves an empty
		// file behind; its missing length entry keeps checkLocalDataFile false.
		File file = new File(_filepath);
		
		// The file name, not the full path, is the key for the length and version maps and the
		// name given to listeners.
		String name = file.getName();
		
		if(!file.exists()){
			file.createNewFile();
		}
		
		URL requestUrl = new URL(sb.toString());
		HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();  
		
        connection.setConnectTimeout(mOutTime*1000);
              
        connection.connect();
        
    	InputStream inputStream = connection.getInputStream();
    	
    	int returnNum = connection.getResponseCode();
    	
    	if(returnNum < 200 || returnNum >= 300){
    		
    		inputStream.close();
			handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_FAIL,WifiFileManager.MSG_OF_DOWNLOAD, -7,name));
			return;
    				
    	}


		// Written to a file of its own and moved over the target once whole, so a reader of the
		// target, or a second download of it, never meets part of a file.
		File part = File.createTempFile(name, ".part", file.getParentFile());
		FileOutputStream fOut = new FileOutputStream(part);

		//init a buffer to read
		byte[] inBuffer =  new byte[1024];
		int ret=0;
		long count=0;
		
		// Receives the 8 header bytes once enough data has come in. It stays zero if the stream
		// ends before then.
		byte[] length = new byte[8];

		boolean isNeedMsg = true;
		// Collects the first reads until it holds at least 8 bytes. Its size is 1024 + 8 because
		// it holds fewer than 8 bytes before each put of up to 1024.
		ByteBuffer needMsg = ByteBuffer.allocate(1024 + 8);
		needMsg.order(ByteOrder.LITTLE_ENDIAN);

		// For example, a first read of 5 bytes is only buffered. A second read of 100 bytes makes
		// 105 buffered, so 8 bytes go to the header, the other 97 go to the file, and later reads
		// are written straight through.
		while ((ret=inputStream.read(inBuffer, 0, 1024) ) != -1){			
			
			count+=ret;
			
			
			if(isNeedMsg){	
				if(ret > 0){
					needMsg.put(inBuffer,0,ret);
				}
				
				//数据开头的8字节为文件长度，凑够8字节后再取出
				if(needMsg.position() >=8){
					((Buffer) needMsg).flip();	
									
					needMsg.get(length, 0 , 8);
									
					// The part of the buffered data left after the header. It belongs to the file
					// body.
					ret = needMsg.limit()-8;
									
					if(ret > 0){
						byte[] temp = new byte[ret];
										
						needMsg.get(temp,0,ret);
						
						fOut.write(temp, 0, ret);
					}									
									
					((Buffer) needMsg).clear();	
									
					isNeedMsg = false;
				}
			
			}
			else{
				fOut.write(inBuffer, 0, ret);
				
			}
		}
		
        inputStream.close();
        fOut.flush();
        fOut.close();
        
        // count includes the 8 header bytes. A header of 4096 therefore matches a stream of 4104
        // bytes.
        long fileLen = byteArrayToLong(length);
        
        // An empty response is reported as -8. A response with data whose body length differs from
        // the header is reported as -9. A stream shorter than 8 bytes leaves the header at 0, so
        // it fails as -9. Both failures delete the temporary file and leave the target untouched.
        if(count == 0){
        	part.delete();
        	handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_FAIL,WifiFileManager.MSG_OF_DOWNLOAD, -8, name));
        	
        	return;
        }

        else if(fileLen != count-8){        	
        	part.delete();
        	handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_FAIL,WifiFileManager.MSG_OF_DOWNLOAD, -9, name));
			return;
        }

        // The temporary file was created in the target's own directory, so this rename stays
        // within one directory.
        part.renameTo(file);

        // The order here is: record the length, save it, stamp the version with the current time,
        // save it, and only then send success.
        updateLengthInfo(name, fileLen);
        
        writeLengthInfoToFile();
        
        updateVersion(name);
        
        writeVersionToFile();
        
        handler.sendMessage(handler.obtainMessage(
        			MSG_NETWORK_SUCCESS,WifiFileManager.MSG_OF_DOWNLOAD,0,name));
        
    }
	
	public void downloadIndex(){
		
		String url = LocationFileHelper.getDefaultUrl();
		String parms = LocationFileHelper.getDownloadWifiFileParms("index");
		
		downloadFile(url,parms,"index");
	}
	
	/**
	 * 上传某个指定文件的方法，使用默认的url和参数
	 * 
	 * @param filename	需要上传的文件名
	 */
	public void uploadFile(String filename){
		
		String url = LocationFileHelper.getDefaultUrl();
		String parms = LocationFileHelper.getUploadWifiFileParms(filename);
		
		uploadFile(url, parms, filename);
		
	}
	
	/**
	 * 上传某个指定文件的方法，结果通过监听者回调返回
	 * 
	 * @param _url		请求地址
	 * @param _parms	请求参数，追加在url之后
	 * @param _filename	需要上传的文件名，"index"表示索引文件
	 */
	public void uploadFile(String _url,String _parms,final String _filename){
		
		// Mirrors downloadFile, except that the file must be readable, and early errors are
		// reported under the name exactly as the caller gave it.
		String filepath = null;
		
		if(_filename == null){
			return;
		}
		
		if(_filename.equalsIgnoreCase("index")){
			filepath = WifiFileManager.getWifiIndexInfoPath();
		}
		else{
			filepath = WifiFileManager.getWifiDataFilePath(_filename);
		}
		
		int status = LocationFileHelper.checkFilePathCanRead(filepath);
		
		final String url = _url;
		final String parms = _parms;
		final String f_filepath = filepath;
		
		// Order of checks: path status, then URL (-1), then parameters (-6).
		if(status != 0 && mMainThreadHandler != null){
			Message msg = mMainThreadHandler.obtainMessage(
					MSG_FILEPATH_NOT_USE, WifiFileManager.MSG_OF_UPLOAD, status,_filename);
			mMainThreadHandler.sendMessage(msg);
		}
		//检查请求地址和参数
		else if(url == null && mMainThreadHandler != null){	
			Message msg = mMainThreadHandler.obtainMessage(
					MSG_URL_NULL, WifiFileManager.MSG_OF_UPLOAD, -1,_filename);
			mMainThreadHandler.sendMessage(msg);
		}
		else if(parms == null && mMainThreadHandler != null){
			Message msg = mMainThreadHandler.obtainMessage(
					MSG_PARMS_NULL, WifiFileManager.MSG_OF_UPLOAD, -6,_filename);
			mMainThreadHandler.sendMessage(msg);
		}
		else{
		
			// The upload runs on a worker thread. An IOException from it is reported as -7 under
			// the last path segment.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						realUploadFile(mMainThreadHandler, url, parms, f_filepath);
					} catch (IOException e) {
						e.printStackTrace();
						
						if(f_filepath != null){
							
							String[] parts = f_filepath.split("/");
							
							mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(
									MSG_NETWORK_FAIL,WifiFileManager.MSG_OF_UPLOAD,-7,parts[parts.length-1]));
						}
						
					}
				}
			});
			t.start();
		}
	}

	/**
	 * 上传某个指定文件的实际方法
	 * @param url
	 * @param parms
	 * @param _filepath
	 * @throws IOException
	 */
	private void realUploadFile(Handler handler,String url,String parms,String _filepath) throws IOException{
	
		File file = new File(_filepath);
		
		String name = file.getName();
		
		// The form field is "file", with the local file name as its filename.
		String sending = "Content-Disposition: form-data; name=\"file\"; filename=\"" +name
				+ "\"\r\n";
		
		// Part header: boundary line, disposition, content type, then a blank line. The file bytes
		// follow straight after it.
		byte[] head = ("--" + BOUNDARY + "\r\n" + sending
				+ "Content-Type: image/pjpeg" + "\r\n\r\n").getBytes("UTF-8");
		
		// Closing boundary, with the trailing dashes that end the multipart body.
		byte[] foot = ("\r\n--" + BOUNDARY + "--" + "\r\n").getBytes("UTF-8");
		
		StringBuilder sb = new StringBuilder();
		sb.append(url);
		sb.append(parms);
		
		//new了一个url对象
		URL requestUrl = new URL(sb.toString());
		
		HttpURLConnection connection = (HttpURLConnection)requestUrl.openConnection();  
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);
        // The declared length is head plus file plus foot. If the file changes size during the
        // upload, the bytes sent no longer match this value.
        connection.setRequestProperty("Content-Length", String.valueOf(head.length + file.length() + foot.length));
          
        connection.setRequestProperty("Charset", "UTF-8");  
        connection.setDoOutput(true);  
        connection.setDoInput(true);  
        connection.setUseCaches(false);
        
        connection.setConnectTimeout(mOutTime*1000);
		
        connection.connect();
        
    	OutputStream out = connection.getOutputStream();
    	InputStream in = new FileInputStream(file);
    	
    	// The body is written as head, then the file in 1024-byte chunks, then foot, which matches
    	// the Content-Length sum above.
    	out.write(head);
    	byte[] buf = new byte[1024];
    	
    	int len;
    	
    	while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
    	
    	out.write(foot);

    	in.close();
    	out.close();
    	
    	InputStream inputStream = connection.getInputStream();
    	
    	int returnNum = connection.getResponseCode();
    	
    	// A status outside 2xx is reported as -7. Otherwise one byte of the reply is read, the
    	// stream is closed, and 0 is sent.
    	if(returnNum < 200 || returnNum >= 300){
    		
    		inputStream.close();
    		handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_FAIL,WifiFileManager.MSG_OF_UPLOAD,-7,name));
    				
    	}
    	
    	else{
    		inputStream.read();
            inputStream.close();
            
            handler.sendMessage(handler.obtainMessage(
					MSG_NETWORK_SUCCESS,WifiFileManager.MSG_OF_UPLOAD,0,name));
            
    	}
        
	}
	
	/**
	 * Replaces any earlier entry for the same name. A null name, or a null map, returns false and
	 * changes nothing.
	 */
	public boolean updateLengthInfo(String _filePath, long _length){
		if(_filePath == null || mWifiLengthInfo == null){
			return false;
		}
		synchronized (mWifiLengthInfo) {
			mWifiLengthInfo.put(_filePath, _length);
		}
		return true;
	}
	
	/**
	 * Returns -6 before setContext has run, -1 if the map is null, and a nonzero status from the
	 * read check if the file cannot be read. It returns 0 after loading.
	 */
	public int readLengthInfoFromFile() throws IOException, ClassNotFoundException{
		
		if(mWifiFileDir == null){
			return -6;
		}
		
		String length = getWifiLengthInfoPath();
		
		if(mWifiLengthInfo == null){
			return -1;
		}
		
		int state = LocationFileHelper.checkFilePathCanRead(length);
		
		if(state == 0){
			
			File file = new File(length);
			
			FileInputStream fi = new FileInputStream(file);
			
			ObjectInputStream oi = new ObjectInputStream(fi);
			
			synchronized (mWifiLengthInfo) {
				// The whole map is replaced by the one read from disk, so entries held only in
				// memory are dropped.
				mWifiLengthInfo = (HashMap)oi.readObject(); 
			}
			
			oi.close();
			
			fi.close();
			
			return 0;
		}
		else{
			return state;
		}

	}
	
	/**
	 * Serializes the whole length map with Java object serialization, the format that
	 * readLengthInfoFromFile reads back. The return codes mirror the read method, with the write
	 * check's status taking the place of the read check's.
	 */
	public int writeLengthInfoToFile() throws IOException{
		
		if(mWifiFileDir == null){
			return -6;
		}
		
		String length = getWifiLengthInfoPath();
		
		if(mWifiLengthInfo == null){
			return -1;
		}
		
		int state = LocationFileHelper.checkFilePathCanWrite(length);
		
		if(state == 0){
			
			File file = new File(length);
			
			FileOutputStream fo = new FileOutputStream(file);
			
			ObjectOutputStream oo = new ObjectOutputStream(fo);
			
			synchronized (mWifiLengthInfo) {
				oo.writeObject(mWifiLengthInfo);
			}
			
			oo.flush();
			
			oo.close();
			
			fo.close();
			
			return 0;
		}
		else{
			return state;
		}
		
		
	}
	
	/**
	 * The version is simply the current time in milliseconds. Each successful download records a
	 * new value for that name.
	 */
	public boolean updateVersion(String _filePath){
		if(_filePath == null || mWifiVersionInfo == null){
			return false;
		}
		try {
			synchronized (mWifiVersionInfo) {
				mWifiVersionInfo.put(_filePath, System.currentTimeMillis());
			}
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Lines are joined without separators before parsing. This works because writeVersionToFile
	 * writes the JSON on one line followed by a newline. Return codes match
	 * readLengthInfoFromFile.
	 */
	public int readVersionFromFile() throws IOException, JSONException{
		
		if(mWifiFileDir == null){
			return -6;
		}
		
		String version = getWifiVersionPath();
		
		if(mWifiVersionInfo == null){
			return -1;
		}
		
		
		int state = LocationFileHelper.checkFilePathCanRead(version);
		
		if(state == 0){
			
			File file = new File(version);
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			
			StringBuilder sb = new StringBuilder();
			String line = new String();
			while ((line = br.readLine())!= null) {
				sb.append(line);
			}	
			
			br.close();
			fr.close();
			
			synchronized (mWifiVersionInfo) {
				// The loaded JSON replaces the whole map. A file that is not valid JSON throws
				// JSONException and leaves the old map in place.
				mWifiVersionInfo = new JSONObject(sb.toString());
			}
			return 0;
		}
		else{
			return state;
		}
		
	}
	
	/**
	 * Saves the version map as one line of JSON, the form readVersionFromFile expects.
	 */
	public int writeVersionToFile() throws IOException{
		if(mWifiFileDir == null){
			return -6;
		}
		
		String version = getWifiVersionPath();
		
		if(mWifiVersionInfo == null){
			return -1;
		}
		
		int state = LocationFileHelper.checkFilePathCanWrite(version);
		
		if(state == 0){
			File file = new File(version);
			FileWriter fw = new FileWriter(file);
			PrintWriter pw = new PrintWriter(fw);

			synchronized (mWifiVersionInfo) {
				pw.write(mWifiVersionInfo.toString());
			}
			
			pw.println();
			pw.flush();
			pw.close();
			fw.close();
			
			return 0;
		}
		else{
			return state;
		}

	}
	
	
	/**
	 * 通知所有监听者上传结果，由主线程Handler调用
	 */
	private void noticeListenerUploadResult(String filepath,int errcode){
		// Runs on the main thread through mMainThreadHandler. Each registered listener is called
		// in order of registration, and null entries are skipped.
		synchronized (mListeners) {
			if(mListeners != null && mListeners.size() > 0){
				
				for(int index = 0 ; index < mListeners.size() ; index++ ){
					WifiFileCallback listener = mListeners.get(index);
					if(listener != null){
						listener.onGetUploadFileResult(filepath,errcode);
					}
				}	
			}
		}	
	}
	
	/**
	 * 通知所有监听者下载结果，由主线程Handler调用
	 */
	private void noticeListenerDownloadResult(String filepath,int errcode){
		synchronized (mListeners) {
			if(mListeners != null && mListeners.size() > 0){
				for(int index = 0 ; index < mListeners.size() ; index++ ){
					WifiFileCallback listener = mListeners.get(index);
					if(listener != null){
						listener.onGetDownloadFileResult(filepath,errcode);
					}
				}	
			}
		}	
	}
	
	/**
	 * 通知所有监听者单个文件的版本检查结果，由主线程Handler调用
	 */
	private void noticeListenerCheckLocalFileVersionResult(String filepath, int errcode){
		synchronized (mListeners) {
			if(mListeners != null && mListeners.size() > 0){
				for(int index = 0 ; index < mListeners.size() ; index++ ){
					WifiFileCallback listener = mListeners.get(index);
					if(listener != null){
						listener.onCheckLocalFileVersionResult(filepath, errcode);
					}
				}	
			}
		}
		
	}
	
	/**
	 * 通知所有监听者全部文件的版本检查结果，由主线程Handler调用
	 */
	private void noticeListenerCheckLocalAllVersionResult(String[] filepath, int errcode){
		synchronized (mListeners) {
			if(mListeners != null && mListeners.size() > 0){
				for(int index = 0 ; index < mListeners.size() ; index++ ){
					WifiFileCallback listener = mListeners.get(index);
					if(listener != null){
						listener.onCheckLocalAllVersionResult(filepath, errcode);
					}
				}	
			}
		}
		
	}
	
	/**
	 * Must run before getInstance so that the constructor can find the saved maps. A null context
	 * leaves both directories unchanged, and a missing data directory is created.
	 */
	public static void setContext(Context context){
		if(context != null){
			mWifiLocationManagerPath = WifiLocationManager.getWifiLoctionDefaultDataPath(context,"boboLocation");
			mWifiFileDir = mWifiLocationManagerPath +"/"+ mWifiDir;
			
			File file = new File(mWifiFileDir);
			if(!file.exists()){
				file.mkdirs();
			}
		}
	}
	
	/**
	 * The same listener is never added twice. A repeat add, or a null listener, returns false.
	 */
	public boolean addListener(WifiFileCallback listener){
		
		if(mListeners == null || listener == null ){
			return false;
		}
		
		synchronized (mListeners) {
			if(!mListeners.contains(listener)){
				mListeners.add(listener);
				return true;
			}
			else{
				return false;
			}
		}
		
	}
	
	/**
	 * Returns true only when the listener was registered and has now been removed.
	 */
	public boolean removeListener(WifiFileCallback listener){
		if(mListeners == null || listener == null ){
			return false;
		}
		
		synchronized (mListeners) {
			if(mListeners.contains(listener)){
				mListeners.remove(listener);
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	public void removeAllListener(){
		if(mListeners != null){
			synchronized (mListeners) {
				mListeners.clear();
			}
		}
	}
	
	/**
	 * Every method is called on the main thread with a file name and an error code. The code is 0
	 * for success and negative for the failures described at the sending sites.
	 */
	public interface WifiFileCallback{
		
		public void onGetUploadFileResult(String filepath,int errcode);
		
		public void onGetDownloadFileResult(String filepath, int errcode);
		
		public void onCheckLocalFileVersionResult(String filepath, int errcode);
		
		public void onCheckLocalAllVersionResult(String[] filepath, int errcode);
	}
	/**
	 * Loads the saved versions, then the saved lengths. Failures are only printed, and non-zero
	 * return codes such as -6 before setContext are ignored, so the maps then start empty.
	 */
	WifiFileManager(){
		try {
			
			readVersionFromFile();
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			readLengthInfoFromFile();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}	

	
    /**
     * The instance is created the first time this runs. Loading the holder class runs the
     * constructor once, and the JVM's class initialization keeps that to a single run across
     * threads.
     */
    public static WifiFileManager getInstance(){
        return InstanceHolder.instance;
    }

    private static class InstanceHolder{
        private static WifiFileManager instance = new WifiFileManager();
    }
		
}
