/*
 * Keeps three in-memory tables about beacon data files (a JSON object of versions, a map from key
 * to int array index, and a map from name to byte length), loads them from default paths when the
 * singleton is built, and saves them with Java serialization or as JSON text. The async methods
 * check their arguments, then start a new thread that talks to a server over HttpURLConnection to
 * upload a file, download one, or ask which local files are out of date. Each worker thread
 * reports through mMainThreadHandler, whose message fields carry status, operation and code, and
 * the handler passes the result to every registered BeaconFileCallback on the main thread. A
 * finished download updates the length and version tables and writes both back to disk, so later
 * checkLocalDataFile and version checks see the new file.
 */
package com.zalmevex.bluetooth.ibeacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmevex.bluetooth.cobject.BluetoothPointManagerGroup;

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
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFileManager {
	
	/**
	 * Set once by getIntance; volatile so a thread that skips the lock in getIntance still sees a
	 * fully built object.
	 */
	private static volatile LocationFileManager instance = null;
	
	// 上传
	private static final int MSG_UPLOAD = 1;
	// 下载
	private static final int MSG_DOWNLOAD = 2;
	// 检查版本
	private static final int MSG_CHECK = 3;
	
	private static final int MSG_OF_UPLOAD = 1;
	private static final int MSG_OF_DOWNLOAD = 2;
	private static final int MSG_OF_CHECK = 3;
	private static final int MSG_OF_WIFI_UPLOAD = 4;
	private static final int MSG_OF_WIFI_DOWNLOAD = 5;
	private static final int MSG_OF_WIFI_CHECK = 6;
	
	private static final int MSG_ADD_LISTENER = 100;
	private static final int MSG_REMOVE_LISTENER = 200;
	private static final int MSG_CLEAR_LISTENER = 300;
	
	// 网络请求成功
	private static final int MSG_NETWORK_SUCCESS = 0;
	// URL不能为null
	private static final int MSG_URL_NULL = -1;
	// 参数不能为null
	private static final int MSG_PARMS_NULL = -2;
	// 文件路径不能被使用
	private static final int MSG_FILEPATH_NOT_USE = -4;
	// 网络请求失败
	private static final int MSG_NETWORK_FAIL = -5;
	
	// 接口
	public interface BeaconFileCallback {
		
		/**
		 * 获取上传文件结果
		 * 
		 * @param filepath 上传的文件路径
		 * @param error_code 错误代码
		 * 	0 - 上传成功
		 * 	-1 - url不能为null
		 * 	-6 - 参数不能为null
		 * 	-7 - 网络请求失败
		 * 	其它 - 文件路径检查的错误码，文件路径不能被使用
		 * 
		 */
		public void onGetUploadFileResult(String filepath, int error_code);
		
		/**
		 * 获取下载文件结果
		 * 
		 * @param filepath 下载的文件路径
		 * @param error_code 错误代码
		 * 	0 - 下载成功
		 * 	-1 - url不能为null
		 * 	-6 - 参数不能为null
		 * 	-7 - 网络请求失败
		 * 	-8 - 服务器端没有返回数据
		 * 	-9 - 下载的数据长度与文件头中的长度不一致
		 * 	其它 - 文件路径检查的错误码，文件路径不能被使用
		 */
		public void onGetDownloadFileResult(String filepath, int error_code);
		
		/**
		 * 本地文件是否是最新版本，查询结果
		 * 
		 * @param filename 查询的文件名
		 * @param error_code 错误代码
		 * 	0 - 查询成功，请使用本地文件
		 * 	-1	- url不能为null
		 * 	-2	- 文件名不能为null
		 * 	-3	- 没有本地文件的版本信息
		 * 	-4	- 读取本地文件的版本信息失败
		 * 	-5	- 生成请求参数失败
		 * 	-6	- 检查版本时的参数不能为null
		 * 	-7	- 网络请求失败
		 * 	-8	- 本地文件已经过期，需要更新文件
		 * 
		 */
		public void onCheckLocalFileVersionResult(String filename, int error_code);
		
		/**
		 * 检查本地所有文件是否是最新版本，查询结果
		 * 
		 * @param downloadFiles 需要更新的文件列表
		 * @param error_code 错误代码
		 * 	0 - 查询成功
		 * 	-1	- url不能为null
		 * 	-6	- 检查版本时的参数不能为null
		 * 	-7	- 网络请求失败
		 * 
		 */
		public void onCheckLocalAllVersionResult(String[] downloadFiles, int error_code);
		
	}
	
	// 在主线程中分发处理结果
	// 检查单个文件时的错误码减去了10，所以小于等于-10的错误码属于单个文件的检查
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper()){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what is the status, arg1 the operation (MSG_OF_UPLOAD, MSG_OF_DOWNLOAD or
			// anything else for a check) and arg2 the code handed to the listener. For example, a
			// failed upload arrives as what=MSG_NETWORK_FAIL, arg1=1, arg2=-7 and becomes
			// onGetUploadFileResult(path, -7).
			switch (msg.what) {
			// 处理请求成功返回的消息
			case MSG_NETWORK_SUCCESS:
				if( msg.arg1 == MSG_OF_UPLOAD){	// 上传
					noticeListenerUploadResult((String)msg.obj, msg.arg2);
				}else if( msg.arg1 == MSG_OF_DOWNLOAD ){ // 下载
					noticeListenerDownloadResult((String)msg.obj, msg.arg2);
				}else{	// 检查
					// Whole-version checks only send codes 0, -1, -6 or -7, all above -10, while
					// single-file checks send code minus 10, so -10 and below mark a single-file
					// result.
					if( msg.arg2 > -10 ){
						noticeListenerCheckLocalAllVersionResult((String[])msg.obj, msg.arg2);
					}else{
						// Undo the offset: -18 becomes -8 (local file out of date), -10 becomes 0
						// (local file current).
						noticeListenerCheckLocalFileVersionResult((String)msg.obj, msg.arg2 + 10);
					}
				}
				break;
			// 请求的URL为null
			case MSG_URL_NULL:
				if( msg.arg1 == MSG_OF_UPLOAD){	// 上传
					noticeListenerUploadResult((String)msg.obj, msg.arg2);
				}else if( msg.arg1 == MSG_OF_DOWNLOAD ){ // 下载
					noticeListenerDownloadResult((String)msg.obj, msg.arg2);
				}else{	// 检查
					if( msg.arg2 > -10 ){
						noticeListenerCheckLocalAllVersionResult(null, msg.arg2);
					}else{
						noticeListenerCheckLocalFileVersionResult((String)msg.obj, msg.arg2 + 10);
					}
				}
				break;
			// 请求的参数null
			case MSG_PARMS_NULL:
				if( msg.arg1 == MSG_OF_UPLOAD){	// 上传
					noticeListenerUploadResult((String)msg.obj, msg.arg2);
				}else if( msg.arg1 == MSG_OF_DOWNLOAD ){ // 下载
					noticeListenerDownloadResult((String)msg.obj, msg.arg2);
				}else{	// 检查
					if( msg.arg2 > -10 ){
						noticeListenerCheckLocalAllVersionResult(null, msg.arg2);
					}else{
						noticeListenerCheckLocalFileVersionResult((String)msg.obj, msg.arg2 + 10);
					}
				}
				break;
			// 文件路径不能被使用
			case MSG_FILEPATH_NOT_USE:
				if( msg.arg1 == MSG_OF_UPLOAD){	// 上传
					noticeListenerUploadResult((String)msg.obj, msg.arg2);
				}else if( msg.arg1 == MSG_OF_DOWNLOAD ){ // 下载
					noticeListenerDownloadResult((String)msg.obj, msg.arg2);
				}else if( msg.arg2 <= -10 ){
					noticeListenerCheckLocalFileVersionResult((String)msg.obj, msg.arg2 + 10);
				}
				break;
			// 网络请求失败
			case MSG_NETWORK_FAIL:
				if( msg.arg1 == MSG_OF_UPLOAD){	// 上传
					noticeListenerUploadResult((String)msg.obj, msg.arg2);
				}else if( msg.arg1 == MSG_OF_DOWNLOAD ){ // 下载
					noticeListenerDownloadResult((String)msg.obj, msg.arg2);
				}else{	// 检查
					if( msg.arg2 > -10 ){
						noticeListenerCheckLocalAllVersionResult(null, msg.arg2);
					}else{
						noticeListenerCheckLocalFileVersionResult((String)msg.obj, msg.arg2 + 10);
					}
				}
				break;
			// 默认：不处理
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Multipart boundary, used both in the Content-Type header and around the uploaded file body.
	 */
	private static final String BOUNDARY = "com/zalmevex";
	
	/**
	 * Connect timeout in seconds; each connection multiplies it by 1000, so the default gives
	 * 12000 ms. No read timeout is set.
	 */
	private int mOutTime = 12;
    
    // 服务器端的Beacon数据文件 - 对应的版本信息
	public JSONObject mVersionInfo = new JSONObject();
    
    // 服务器端的Beacon数据文件 - 对应的索引信息
	public HashMap<String, int[]> mIndexInfo = new HashMap<String, int[]>();
	
	// 监听器
    private Vector<BeaconFileCallback> mListeners = new Vector<BeaconFileCallback>();
	
    // 本地的所有Beacon文件的长度信息
    public HashMap<String, Long> mLengthInfo = new HashMap<String, Long>();
    
    /**
     * File names with a download in progress, compared case-insensitively, so the same file is not
     * fetched by two threads at once. Entries are removed on every exit path of downloadFile and
     * in the IOException handler of asyncDownloadFile.
     */
    private ArrayList<String> mDownloadingFilesNames = new ArrayList<String>();
    
	/**
	 * Each loader only fills its table if it is still empty; a missing or unreadable file leaves
	 * that table empty, and exceptions are printed, not thrown.
	 */
	private LocationFileManager(){
		initIndexWithDefaultPath();
		initVersionWithDefaultPath();
		initLengthWithDefaultPath();
	}
	
	// byte[] --> long
	private long byteArrayToLong(byte[] bytes){
		// Reads 8 bytes as a little-endian long, e.g. F4 01 00 00 00 00 00 00 gives 0x01F4 = 500.
		// The caller always passes exactly 8 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(bytes);
		buffer.flip();
	    long result = buffer.getLong();
	    buffer.clear();
	    return result;
	}
	
	// 检查本地服务器端所有Beacon数据文件的版本是否最新
	private void checkAllVersion(Handler handler, String urlStr, String parms) throws IOException{
		// url
        String url = urlStr + parms;
        // parms is appended to the URL as-is, so it must carry its own '?' or separators; the
        // whole version table goes in the POST body as the VersionInfo form field.
        URL _url = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
		
		connection.setDoOutput(true);	// 需要写入参数
        connection.setDoInput(true);	// 需要读取的结果
        connection.setUseCaches(false);
        connection.setConnectTimeout(mOutTime * 1000);	// 设置超时时间
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        
        // 连接
        connection.connect();
        
        // 初始化参数
        StringBuilder content = new StringBuilder();
        
        // 设置参数
        content.append("VersionInfo=");
        
        // Locked so a concurrent version update cannot change the object while it is turned into
        // text.
        synchronized (mVersionInfo) {
        	content.append(mVersionInfo.toString());
		}
        
        // 准备写入参数
        OutputStream outStream = connection.getOutputStream();
        
        // 写入参数
        outStream.write(content.toString().getBytes("UTF-8"));
        
        // 关闭输出流
        outStream.flush();
        outStream.close();
        
        // 从服务器端读取返回的数据
        InputStream inStream = connection.getInputStream();


        // 获取响应码
        int res = connection.getResponseCode();
        // 网络连接异常
        if (res < 200 || res >= 300) {
        	
        	// On HttpURLConnection, statuses of 400 and up make getInputStream throw before this
        	// point and reach the caller's IOException handler; this branch covers other non-2xx
        	// statuses. Code -7 is above -10, so the handler reports it as a whole-version
        	// failure.
        	inStream.close();
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_CHECK, -7, null));
        	return;
        	
        }
        
        long totalLen = 0;
        // 从服务器端读取返回的数据
        byte _buffer[] = new byte[1024];
        int len = 0;
        StringBuilder totalStr = new StringBuilder();
        while( (len = inStream.read(_buffer, 0, 1024)) != -1 ){
        	totalLen += len;
        	totalStr.append(new String(_buffer, 0, len, "UTF-8"));
        }
		// The server answers with file names joined by ';', e.g. "a.dat;b.dat" gives two entries.
		String[] downloadfiles = totalStr.toString().split(";");
        inStream.close();
        
        // An empty body would split into one empty string, so an empty String[] is sent instead to
        // mean nothing needs updating.
        if( totalLen > 0 ){
        	
    		handler.sendMessage(handler.obtainMessage(MSG_NETWORK_SUCCESS, MSG_OF_CHECK, MSG_NETWORK_SUCCESS, downloadfiles));
    		
        }else{
        	// 服务器没有返回数据：没有需要更新的文件
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_SUCCESS, MSG_OF_CHECK, MSG_NETWORK_SUCCESS, new String[0]));
        }
        
	}

	// 下载Beacon数据文件，数据的前8个字节是文件长度（小端序）
	private void downloadFile(Handler handler, String urlStr, String parms, String filepath) throws IOException{
		// The response body starts with an 8-byte little-endian length, followed by the file data;
		// the data is accepted only if its byte count matches that header.
		StringBuilder urls = new StringBuilder();
		urls.append(urlStr).append(parms);
		
		File file = new File(filepath);
		// The target is created empty before the network request, so it exists even if the
		// download later fails.
		if( !file.exists() ){
			file.createNewFile();
		}
		
		String filename = file.getName();
		
		boolean isHas = false;
		
		// Case-insensitive search of the in-progress list for this file name.
		for( int i = 0; i < mDownloadingFilesNames.size(); i++ ){
			if( mDownloadingFilesNames.get(i).equalsIgnoreCase(filename) ){
				isHas = true;
				break;
			}
		}
		
		// A repeat request for a file already being downloaded returns without sending any
		// message, so listeners hear only the first request's result.
		if( isHas ){
			return;
		}else{
			mDownloadingFilesNames.add(filename);
		}
		// url
        URL _url = new URL(urls.toString());
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
        
        connection.setConnectTimeout(mOutTime * 1000);	// 设置超时时间
        
        // 连接
        connection.connect();
        
        // 从服务器端读取返回的数据
        InputStream inStream = connection.getInputStream();

        // 获取响应码
        int res = connection.getResponseCode();
        // 网络连接异常
        if (res < 200 || res >= 300) {
        	
        	inStream.close();
        	// The name must leave the in-progress list on this early return, or later downloads of
        	// the same file would be skipped.
        	for( int i = 0; i < mDownloadingFilesNames.size(); i++ ){
    			if( mDownloadingFilesNames.get(i).equalsIgnoreCase(filename) ){
    				mDownloadingFilesNames.remove(i);
    				break;
    			}
    		}
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_DOWNLOAD, -7, filepath));
        	return;
        	
        }
		// Written to a file of its own and moved over the target once whole, so a failed or short
		// download leaves the good local file as it was.
		File part = new File(filepath + ".part");
		// Overwrites any older .part file left from an earlier attempt.
		OutputStream out = new FileOutputStream(part);
        int totalLen = 0;
        // 从服务器端读取返回的数据
        byte _head[] = new byte[8];
        byte _buffer[] = new byte[1024];
        int len = 0;
        boolean isfirst = true;
        // 首次读取不足8字节时，下一次读取最多1024字节，缓冲区要能一起放下
        ByteBuffer bytebuffer = ByteBuffer.allocate(_buffer.length + 8);
        bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
        long file_len = 0;
        while( (len = inStream.read(_buffer, 0, 1024)) != -1 ){
        	totalLen += len;
        	if( isfirst ){
        		if( len > 0 ){
        			bytebuffer.put(_buffer, 0, len);
        		}
        		// The header is complete once 8 bytes are buffered; until then each read is only
        		// collected.
        		if( bytebuffer.position() >= 8 ){
        			bytebuffer.flip();
            		bytebuffer.get(_head, 0, 8);
        			file_len = byteArrayToLong(_head);
        			// After flip the limit is the count of buffered bytes, e.g. 1027, so 1019
        			// bytes past the header are body data and go to the file.
        			len = bytebuffer.limit();
        			len -= 8;
        			if( len > 0 ){
                		byte[] _temp = new byte[len];
                		bytebuffer.get(_temp, 0, len);
                		out.write(_temp, 0, len);
            		}
            		bytebuffer.clear();
        			isfirst = false;
        		}
        	}else{
        		// After the header, each read goes straight to the .part file.
        		out.write(_buffer, 0, len);
        	}
        }
        inStream.close();
        out.flush();
        out.close();
        // No bytes at all from the server gives -8, and the partial file is removed.
        if( totalLen == 0 ){
        	part.delete();
        	for( int i = 0; i < mDownloadingFilesNames.size(); i++ ){
    			if( mDownloadingFilesNames.get(i).equalsIgnoreCase(filename) ){
    				mDownloadingFilesNames.remove(i);
    				break;
    			}
    		}
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_DOWNLOAD, -8, filepath));
        	return;
        }
        // totalLen counts the 8 header bytes, so a header of 500 needs 508 bytes in total. A body
        // of 1 to 7 bytes leaves file_len at 0 and totalLen - 8 negative, so it also fails here
        // with -9.
        if( file_len != (totalLen - 8) ){
        	part.delete();
        	for( int i = 0; i < mDownloadingFilesNames.size(); i++ ){
    			if( mDownloadingFilesNames.get(i).equalsIgnoreCase(filename) ){
    				mDownloadingFilesNames.remove(i);
    				break;
    			}
    		}
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_DOWNLOAD, -9, filepath));
        	return;
        }
        // Only a download that passed both checks replaces the target file.
        part.renameTo(file);
        
        // 更新本地文件
        syncUpdateLengthOfFile(filename, file_len);
        // Each table is updated in memory and then written to its default file, keyed by the
        // downloaded file name; the new version is the current time in milliseconds. A zero
        // file_len is not recorded, since syncUpdateLengthOfFile refuses a length of 0.
        syncWriteBeaconLengthInfo();
        syncUpdateVersionInfo(filename);
        syncWriteBeaconVersion();
        
        // The name is removed before the success message, so a listener may start a new download
        // of the same file from its callback.
        for( int i = 0; i < mDownloadingFilesNames.size(); i++ ){
			if( mDownloadingFilesNames.get(i).equalsIgnoreCase(filename) ){
				mDownloadingFilesNames.remove(i);
				break;
			}
		}
        handler.sendMessage(handler.obtainMessage(MSG_NETWORK_SUCCESS, MSG_OF_DOWNLOAD, MSG_NETWORK_SUCCESS, filepath));
        
	}
	
	/**
	 * Double-checked locking: the unlocked test avoids taking the class lock once the instance
	 * exists, and the second test inside the lock stops two threads from each building one.
	 */
	public static LocationFileManager getIntance(){
		if( instance == null ){
			synchronized (LocationFileManager.class) {
				if( instance == null ){
					instance = new LocationFileManager();
				}
			}
		}
		return instance;
	}
	
	// 从默认的位置读取服务器端的Beacon数据文件 - 对应的索引信息，初始化配置信息
	private void initIndexWithDefaultPath(){
		// Loads only when the map is still empty, so an index already filled in memory is not
		// overwritten.
		if( mIndexInfo == null ){
			return;
		}else if( mIndexInfo.size() == 0 ){
			try {
				syncReadBeaconIndexFromFile(LocationFileHelper.getBeaconIndexFileDefaultPath());
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 从默认的位置读取服务器端的Beacon数据文件 - 对应的长度信息，初始化配置信息
	private void initLengthWithDefaultPath(){
		// Same rule as the index: read from the default length file only while the map is empty.
		if( mLengthInfo == null ){
			return;
		}else if( mLengthInfo.size() == 0 ){
			try {
				syncReadBeaconLengthInfo();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 从默认的位置读取服务器端的Beacon数据文件 - 对应的版本信息，初始化配置信息
	private void initVersionWithDefaultPath(){
		// Same rule for versions, using the JSON object's key count as the empty test.
		if( mVersionInfo == null ){
			return;
		}else if( mVersionInfo.length() == 0 ){
			try {
				syncReadBeaconVersionFromFile(LocationFileHelper.getBeaconVersionFileDefaultPath());
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 通知监听器检查所有服务器文件的查询结果
	private void noticeListenerCheckLocalAllVersionResult(String[] files, int error_code){
		// Called only from mMainThreadHandler, so callbacks run on the main thread; the lock keeps
		// the list from changing during the loop.
		if( mListeners == null || mListeners.size() <= 0 ){
			return;
		}
		synchronized (mListeners) {
			for( int i = 0; i < mListeners.size(); i++ ){
				BeaconFileCallback _callback = mListeners.get(i);
				if( _callback != null ) _callback.onCheckLocalAllVersionResult(files, error_code);
			}
		}
	}
	
	// 通知监听器检查单个服务器端文件的查询结果
	private void noticeListenerCheckLocalFileVersionResult(String filename, int error_code){
		if( mListeners == null || mListeners.size() <= 0 ){
			return;
		}
		synchronized (mListeners) {
			for( int i = 0; i < mListeners.size(); i++ ){
				BeaconFileCallback _callback = mListeners.get(i);
				if( _callback != null ) _callback.onCheckLocalFileVersionResult(filename, error_code);
			}
		}
	}
	
	// 通知监听器下载结果
	private void noticeListenerDownloadResult(String filepath, int error_code){
		if( mListeners == null || mListeners.size() <= 0 ){
			return;
		}
		synchronized (mListeners) {
			for( int i = 0; i < mListeners.size(); i++ ){
				BeaconFileCallback _callback = mListeners.get(i);
				if( _callback != null ) _callback.onGetDownloadFileResult(filepath, error_code);
			}
		}
	}
	
	// 通知监听器上传结果
	private void noticeListenerUploadResult(String filepath, int error_code){
		if( mListeners == null || mListeners.size() <= 0 ){
			return;
		}
		synchronized (mListeners) {
			for( int i = 0; i < mListeners.size(); i++ ){
				BeaconFileCallback _callback = mListeners.get(i);
				if( _callback != null ) _callback.onGetUploadFileResult(filepath, error_code);
			}
		}
	}
	
	/**
	 * Passes the context to LocationFileHelper, which supplies every default path and URL used
	 * here.
	 */
	public static void setContext(Context context){
		LocationFileHelper.setContext(context);
	}
	
	// 上传beacon文件
	private void uploadFile(Handler handler, String urlStr, String parms, String filepath) throws IOException{
		// Sends the file as one multipart/form-data part named "file" with the file name as
		// filename, between a header and a closing boundary.
		File file = new File(filepath);
	    // 初始化参数
	    StringBuilder content = new StringBuilder();
	    // 数据开始
	    content.append( "--" + BOUNDARY).append("\r\n");
        content.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + "\r\n");
        content.append("Content-Type: image/pjpeg" + "\r\n");
        content.append("\r\n");
        // 变成字节
        byte[] header = content.toString().getBytes("UTF-8");
        // Closing delimiter: the boundary with two trailing dashes after a line break.
        byte[] footer = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
        // url
        URL _url = new URL(urlStr + parms);
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
        
        connection.setRequestMethod("POST");

        // post请求设置
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // The declared length must equal every byte written: header, the file's current length and
        // footer, e.g. 120 + 5000 + 20 = 5140. If the file changes size between this line and the
        // copy loop, the sent body no longer matches.
        connection.setRequestProperty("Content-Length", String.valueOf(header.length + file.length() + footer.length));
        connection.setDoOutput(true);	// 需要写入参数
        connection.setDoInput(true);	// 需要读取的结果
        connection.setUseCaches(false);
        connection.setConnectTimeout(mOutTime * 1000);	// 设置超时时间
        
        // 连接
        connection.connect();
        
        // 准备写入参数
        OutputStream outStream = connection.getOutputStream();
        InputStream fileInStream = new FileInputStream(file);
        
        // 写入头部标题
        outStream.write(header);
        
        // 写入文件
        byte _buffer[] = new byte[1024];
        int len = 0;
        // Copies the file in 1024-byte chunks between header and footer.
        while( (len = fileInStream.read(_buffer)) != -1 ){
        	outStream.write(_buffer, 0, len);
        }
        outStream.write(footer);
        
        // 关闭文件流
        fileInStream.close();
        
        // 关闭输出流
        outStream.close();
        
        // 从服务器端读取返回的数据
        InputStream inStream = connection.getInputStream();


        // 获取响应码
        int res = connection.getResponseCode();
        // 网络连接异常
        if (res < 200 || res >= 300) {
        	
        	// Statuses of 400 and up already threw from getInputStream; this covers the rest
        	// outside 2xx with code -7.
        	inStream.close();
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_UPLOAD, -7, filepath));
        	return;
        	
        }
        
        // 从服务器端读取返回的数据
        inStream.read();
        // Only one byte of the reply is read; the body's content is not used, and any 2xx status
        // counts as success.
        inStream.close();
        
		handler.sendMessage(handler.obtainMessage(MSG_NETWORK_SUCCESS, MSG_OF_UPLOAD, MSG_NETWORK_SUCCESS, filepath));
        
	}
	
	/**
	 * 添加监听器
	 * 
	 * @param listener 监听器
	 * @return true - 添加成功, false - 添加不成功
	 * 
	 */
	public boolean addListener(BeaconFileCallback listener) {
		// A null or already registered listener is refused with false; the same object is never
		// added twice.
		if( mListeners == null || listener == null ){
			return false;
		}
		synchronized (mListeners) {
			if( !mListeners.contains(listener) ){
				mListeners.add(listener);
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * 检查本地所有文件是否是最新版本，查询结果
	 * 需要设置好相应的服务器端的url和参数
	 * 
	 */
	public void asyncCheckLocalAllVersion(){
		asyncCheckLocalAllVersion(LocationFileHelper.getDefaultUrl(), LocationFileHelper.getCheckVersionParms());
	}
	
	/**
	 * 检查本地所有文件是否是最新版本
	 * 
	 * @param urlStr url
	 * @param parms 检查版本的参数
	 * 
	 */
	public void asyncCheckLocalAllVersion(final String urlStr, final String parms) {
		// Checks run in order URL, then parms; each failure is posted to the main thread at once,
		// with no thread started. Upload and download use -6 for null parms as well, matching the
		// interface docs.
		if( urlStr == null && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_URL_NULL, MSG_OF_CHECK, MSG_URL_NULL));
		}else if( parms == null && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_PARMS_NULL, MSG_OF_CHECK, -6));
		}else{
			// The HTTP work runs on a new thread per call; checkAllVersion posts its own result
			// through the handler.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						checkAllVersion(mMainThreadHandler,
								urlStr, parms);
					} catch (IOException e) {
						e.printStackTrace();
						// Any IOException, including a timeout or a status of 400 and up, is
						// reported as -7 with a null file list.
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_CHECK, -7));
					}
				}
			}).start();
		}
	}
	
	/**
	 * 本地文件是否是最新版本，查询结果
	 * 需要设置好相应的服务器端的url和参数
	 * 
	 * @param fileName 服务器文件名称
	 * 
	 */
	public void asyncCheckLocalFileVersion(String fileName){
		asyncCheckLocalFileVersion(LocationFileHelper.getDefaultUrl(), LocationFileHelper.getCheckVersionParms(), fileName);
	}
	
	/**
	 * 本地文件是否是最新版本
	 * 
	 * @param urlStr url
	 * @param parms 检查版本的参数
	 * @param fileName 服务器文件名称
	 * 
	 */
	public void asyncCheckLocalFileVersion(final String urlStr, final String parms, final String fileName) {
		// Single-file codes are sent 10 lower so the handler can tell them from whole-version
		// codes: MSG_URL_NULL - 10 = -11 reaches the listener as -1.
		if( urlStr == null && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_URL_NULL, MSG_OF_CHECK, MSG_URL_NULL - 10, fileName));
		}else if( parms == null && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_PARMS_NULL, MSG_OF_CHECK, -16, fileName));
		}else if( fileName == null && mMainThreadHandler != null ){
			// A null file name is sent as -12, which the listener receives as -2.
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_FILEPATH_NOT_USE, MSG_OF_CHECK, -12, fileName));
		}else{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						checkFileVersion(mMainThreadHandler,
								urlStr, parms, fileName);
					} catch (IOException e) {
						e.printStackTrace();
						// -17 reaches the listener as -7; no obj is set, so the file name passed
						// to the callback is null.
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_CHECK, -17));
					}
				}
			}).start();
		}
	}

	/**
	 * 下载服务器文件：key - 指定ibeacon的唯一标识(如：mac地址)
	 * 需要设置好相应的服务器端的url和参数
	 * 
	 * @param key ibeacon的唯一标识(如：mac地址)
	 * 
	 */
	public void asyncDownloadBeaconData(String key){
		// 异步下载文件
		asyncDownloadFile(LocationFileHelper.getDefaultUrl(), LocationFileHelper.getDownloadBeaconFileParms(key), LocationFileHelper.getBeaconFileDefaultPath(key));
	}
	
	/**
	 * 下载服务器 - Beacon数据文件 - 对应的索引文件
	 * 需要设置好相应的服务器端的url和参数
	 * 
	 */
	public void asyncDownloadBeaconIndex(){
		// 异步下载文件
		asyncDownloadFile(LocationFileHelper.getDefaultUrl(), LocationFileHelper.getDownloadBeaconIndexParms(), LocationFileHelper.getBeaconIndexFileDefaultPath());
	}
	
	/**
	 * 下载服务器文件
	 * 
	 * @param urlStr url
	 * @param parms 下载的参数
	 * @param filepath 下载后本地的文件路径
	 * 
	 */
	public void asyncDownloadFile(final String urlStr, final String parms, final String filepath) {
		// Checks run in order: path, URL, parms. A path error passes LocationFileHelper's own code
		// through as arg2 under MSG_FILEPATH_NOT_USE.
		int check_result = LocationFileHelper.checkFilePathCanWrite(filepath);
		if( check_result != 0 && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_FILEPATH_NOT_USE, MSG_OF_DOWNLOAD, check_result, filepath));
		}else if( urlStr == null && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_URL_NULL, MSG_OF_DOWNLOAD, MSG_URL_NULL, filepath));
		}else if( parms == null && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_PARMS_NULL, MSG_OF_DOWNLOAD, -6, filepath));
		}else{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						downloadFile(mMainThreadHandler,
								urlStr, parms, filepath);
					} catch (IOException e) {
						e.printStackTrace();
						// 网络失败也要移出正在下载的列表，否则以后不能再下载该文件
						mDownloadingFilesNames.remove(new File(filepath).getName());
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_DOWNLOAD, -7, filepath));
					}
				}
			}).start();
		}
	}

	/**
	 * 上传Beacon数据文件：key - 指定ibeacon的唯一标识(如：mac地址)
	 * 需要设置好相应的服务器端的url和参数
	 * 
	 * @param key ibeacon的唯一标识(如：mac地址)
	 * 
	 */
	public void asyncUploadBeaconData(String key){
		// 异步上传文件
		asyncUploadFile(LocationFileHelper.getDefaultUrl(), LocationFileHelper.getUploadBeaconFileParms(key), LocationFileHelper.getBeaconFileDefaultPath(key));
	}
	
	/**
	 * 上传文件
	 * 
	 * @param urlStr url
	 * @param parms 上传的参数
	 * @param filepath 需要上传的本地文件路径
	 * 
	 */
	public void asyncUploadFile(final String urlStr, final String parms, final String filepath) {
		// Same order as the download checks, but the file must be readable rather than writable.
		int check_result = LocationFileHelper.checkFilePathCanRead(filepath);
		if( check_result != 0 && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_FILEPATH_NOT_USE, MSG_OF_UPLOAD, check_result, filepath));
		}else if( urlStr == null && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_URL_NULL, MSG_OF_UPLOAD, MSG_URL_NULL, filepath));
		}else if( parms == null && mMainThreadHandler != null ){
			mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_PARMS_NULL, MSG_OF_UPLOAD, -6, filepath));
		}else{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						uploadFile(mMainThreadHandler,
								urlStr, parms, filepath);
					} catch (IOException e) {
						e.printStackTrace();
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_UPLOAD, -7, filepath));
					}
				}
			}).start();
		}
	}
	
	/**
	 * 本地文件是否是最新版本，查询结果
	 * 需要设置好相应的服务器端的url和参数
	 * 
	 * @param handler 接收结果的Handler
	 * @param urlStr url
	 * @param parms 检查文件版本的参数
	 * @param fileName 服务器文件名称
	 * 
	 */
	public void checkFileVersion(Handler handler, String urlStr, String parms, String fileName) throws IOException{
		// url
        URL _url = new URL(urlStr + parms);
        // Runs on the calling thread and reports only through the given handler; every code it
        // sends is 10 below the value the listener receives.
        HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
		
		connection.setDoOutput(true);	// 需要写入参数
        connection.setDoInput(true);	// 需要读取的结果
        connection.setUseCaches(false);
        connection.setConnectTimeout(mOutTime * 1000);	// 设置超时时间
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Charset", "UTF-8");
        
        // 连接
        connection.connect();
        
        // 初始化参数
        StringBuilder content = new StringBuilder();
        
        // 设置参数
        content.append("VersionInfo=");
        
        String version = null;
        
        try {
	        // org.json's getString throws when the key is absent, so a file missing from a
	        // non-empty table ends in the catch below with -14, which the listener gets as -4.
	        if( mVersionInfo != null && mVersionInfo.length() != 0 ){
		        synchronized (mVersionInfo) {
		        	version = mVersionInfo.getString(fileName);
		        }
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_CHECK, MSG_NETWORK_FAIL - 9, fileName));
			return;
		}
        
        // Reached when the version table is empty: -13 reaches the listener as -3.
        if( version == null ){
        	// 没有本地文件的版本信息
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_CHECK, MSG_NETWORK_FAIL - 8, fileName));
        	return;
        }
        
        JSONObject total = new JSONObject();
        
        try {
			// Only this file's entry is posted, e.g. {"a.dat":"1700000000000"}, not the whole
			// table.
			total.put(fileName, version);
		} catch (JSONException e2) {
			e2.printStackTrace();
			handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_CHECK, MSG_NETWORK_FAIL - 10, fileName));
			return;
		}
        
        content.append(total.toString());
        
        // 准备写入参数
        OutputStream outStream = connection.getOutputStream();
        
        // 写入参数
        outStream.write(content.toString().getBytes("UTF-8"));
        
        // 关闭输出流
        outStream.flush();
        outStream.close();
        
        // 从服务器端读取返回的数据
        InputStream inStream = connection.getInputStream();


        // 获取响应码
        int res = connection.getResponseCode();
        // 网络连接异常
        if (res < 200 || res >= 300) {
        	
        	// Non-2xx status not already thrown by getInputStream: -17 reaches the listener as -7.
        	inStream.close();
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_FAIL, MSG_OF_CHECK, -17, fileName));
        	return;
        	
        }
        
        long totalLen = 0;
        // 从服务器端读取返回的数据
        byte _buffer[] = new byte[1024];
        int len = 0;
        StringBuilder totalStr = new StringBuilder();
        while( (len = inStream.read(_buffer, 0, 1024)) != -1 ){
        	totalLen += len;
        	totalStr.append(new String(_buffer, 0, len, "UTF-8"));
        }
		String[] downloadfiles = totalStr.toString().split(";");
        inStream.close();
        
        // 服务器返回需要更新的文件列表
        if( fileName.equalsIgnoreCase(downloadfiles[0]) ){
        	// The server lists files to update; if this file is first in the list, -18 reaches the
        	// listener as -8, meaning the local copy must be downloaded again.
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_SUCCESS, MSG_OF_CHECK, -18, fileName));
        }else{
        	// Any other answer, including an empty body, means the local file is current: -10
        	// becomes 0.
        	handler.sendMessage(handler.obtainMessage(MSG_NETWORK_SUCCESS, MSG_OF_CHECK, MSG_NETWORK_SUCCESS - 10, fileName));
        }
		
	}
	
	/**
	 * 是否存在指定ibeacon的文件，且长度与记录一致
	 * 
	 * @param key ibeacon的标识
	 * @return true - 存在，false - 不存在(不能读或其它问题)
	 * 
	 */
	public boolean checkLocalDataFile(String key){
		// True only when the file passes the read check and its size on disk equals the length
		// recorded under the same key, so a truncated or replaced file counts as missing.
		if( key == null ) return false;
        String filepath = LocationFileHelper.getBeaconFileDefaultPath(key);
        int result = LocationFileHelper.checkFilePathCanRead(filepath);
        if( result != 0 ){
        	return false;
        }
        if( mLengthInfo == null || mLengthInfo.size() == 0 ){
			return false;
		}
        File data_file = new File(filepath);
        boolean is_valid = false;
		synchronized (mLengthInfo) {
			// Locked so the lookup does not race a download thread updating the map.
			if( mLengthInfo.containsKey(key) && mLengthInfo.get(key).longValue() == data_file.length() ){
	        	is_valid = true;
	        }
		}
        return is_valid;
	}
	
	/**
	 * 是否存在索引文件，且长度与记录一致
	 * 
	 * @return true - 存在，false - 不存在(不能读或其它问题)
	 * 
	 */
	public boolean checkLocalIndexFile(){
		// 索引文件路径使用默认的路径
		String filename = LocationFileHelper.getBeaconIndexFileDefaultPath();
		int result = LocationFileHelper.checkFilePathCanRead(filename);
        if( result != 0 ){
        	return false;
        }
        if( mLengthInfo == null || mLengthInfo.size() == 0 ){
			return false;
		}
        File data_file = new File(filename);
        boolean is_valid = false;
		synchronized (mLengthInfo) {
			// The index file's length is stored under the fixed key "index", so that must be the
			// name given to syncUpdateLengthOfFile when the index is saved.
			if( mLengthInfo.containsKey("index") && mLengthInfo.get("index").longValue() == data_file.length() ){
	        	is_valid = true;
	        }
		}
        return is_valid;
	}
	
	/**
	 * Value in seconds, as used for the connect timeout.
	 */
	public int getOutTime() {
        return mOutTime;
    }
	
	/**
	 * 移除所有监听器
	 * 
	 */
	public void removeAllListener() {
		if( mListeners != null ){
			synchronized (mListeners) {
				mListeners.clear();
			}
		}
	}
	
	/**
	 * 移除指定监听器
	 * 
	 * @param listener 监听器
	 * @return true - 移除成功, false - 不能移除
	 * 
	 */
	public boolean removeListener(BeaconFileCallback listener) {
		if( mListeners == null || listener == null ){
			return false;
		}
		synchronized (mListeners) {
			if( mListeners.contains(listener) ){
				mListeners.remove(listener);
				return true;
			}else{
				return false;
			}
		}
	}
	
	public void setOutTime(int outTime) {
        // Values below 4 seconds are ignored: setOutTime(3) keeps the old value (12 by default),
        // setOutTime(20) sets 20.
        this.mOutTime = ( outTime >= 4 ? outTime : this.mOutTime );
    }
	
	/**
     * 删除本地指定ibeacon的数据文件
     * 
     * @param key ibeacon的标识
     * @return true - 删除成功，false - 没有文件不能删除
     * 
     */
	public boolean syncDeleteDataFile(String key){
		// Only the file is deleted; its length and version entries stay in the tables and on disk.
		String filepath = LocationFileHelper.getBeaconFileDefaultPath(key);
		if( filepath == null ){
			return false;
		}else{
			File file = new File(filepath);
			if( file.exists() && file.isFile() ){
				return file.delete();
			}else{
				return false;
			}
		}
		
	}
	
	/**
	 * 删除本地的索引文件
	 * 
	 * @return true - 删除成功，false - 没有文件不能删除
	 * 
	 */
	public boolean syncDeleteIndexFile(){
		String filepath = LocationFileHelper.getBeaconIndexFileDefaultPath();
		if( filepath == null ){
			return false;
		}else{
			File file = new File(filepath);
			if( file.exists() && file.isFile() ){
				return file.delete();
			}else{
				return false;
			}
		}
	}
	
	/**
	 * 从本地默认路径的Beacon数据文件读取数据到指定的ibeacon组
	 * 
	 * @param group ibeacon组
	 * @return 错误码
	 * 	0 - 读取成功
	 * 	-1 - group为null
	 * 	-2 - group的key信息为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncReadBeaconData(BluetoothPointManagerGroup group) throws IOException{
		// -1 and -2 come from this method; any other non-zero code comes from the path check in
		// syncReadBeaconDataFromFile.
		if( group == null ){
			return -1;
		}else{
			String key = group.getKey();
			if( key == null ){
				return -2;
			}
			String filepath = LocationFileHelper.getBeaconFileDefaultPath(key);
			return syncReadBeaconDataFromFile(group, filepath);
		}
	}
	
	/**
	 * 从本地指定路径的Beacon数据文件读取数据到指定的ibeacon组
	 * 
	 * @param group ibeacon组
	 * @param filepath 数据文件路径
	 * @return 错误码
	 * 	0 - 读取成功
	 * 	-1 - group为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncReadBeaconDataFromFile(BluetoothPointManagerGroup group, String filepath) throws IOException{
		if( group == null ){
			return -1;
		}else{
			// A non-zero code from LocationFileHelper is returned as is, and the file is not
			// opened.
			int result = LocationFileHelper.checkFilePathCanRead(filepath);
			if( result != 0 ){
				return result;
			}
			File file = new File(filepath);
			FileInputStream in = new FileInputStream(file);
			// The group parses the stream itself, in the format written by
			// syncWriteBeaconDataToFile through writeToStream.
			group.readFromStream(in);
			in.close();
			return 0;
		}
	}
	
	/**
	 * 读取本地默认位置的Beacon数据文件 - 对应的索引表
	 * 
	 * @return 错误码
	 * 	0 - 读取成功
	 * 	-1 - mIndexInfo为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncReadBeaconIndex() throws IOException, ClassNotFoundException{
		String filename = LocationFileHelper.getBeaconIndexFileDefaultPath();
        return syncReadBeaconIndexFromFile(filename);
	}
	
	/**
	 * 读取本地指定位置的Beacon数据文件 - 对应的索引表
	 * 
	 * @param filename 索引文件路径
	 * @return 错误码
	 * 	0 - 读取成功
	 * 	-1 - mIndexInfo为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncReadBeaconIndexFromFile(String filename) throws IOException, ClassNotFoundException{
		// An unreadable path returns the helper's code and leaves the current map unchanged.
		if( mIndexInfo == null ){
			return -1;
		}
		int result = LocationFileHelper.checkFilePathCanRead(filename);
        if( result != 0 ){
        	return result;
        }
        
        File file = new File(filename);
		FileInputStream in = new FileInputStream(file);
		ObjectInputStream objIn = new ObjectInputStream(in);
		synchronized (mIndexInfo) {
			// The whole map is replaced by the deserialized object, not merged; the cast is
			// unchecked, so a file holding another type fails only when entries are used.
			mIndexInfo = (HashMap<String, int[]>)objIn.readObject();
		}
		objIn.close();
		in.close();
		
		return 0;
	}
	
	/**
	 * 读取本地Beacon的长度信息
	 * 
	 * @return 错误码
	 * 	0 - 读取成功
	 * 	-1 - 默认路径为null或mLengthInfo为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncReadBeaconLengthInfo() throws IOException, ClassNotFoundException{
		String filepath = LocationFileHelper.getBeaconLengthInfoFileDefaultPath();
		// A null default path gives -1, the same code as a null map in the method this calls.
		return (filepath != null ? syncReadBeaconLengthInfoFromFile(filepath) : -1);
	}
	
	/**
	 * 读取本地Beacon的长度信息
	 * 
	 * @param filepath Beacon的长度信息文件路径
	 * @return 错误码
	 * 	0 - 读取成功
	 * 	-1 - mLengthInfo为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncReadBeaconLengthInfoFromFile(String filepath) throws IOException, ClassNotFoundException{
		if( mLengthInfo == null ){
			return -1;
		}
		int result = LocationFileHelper.checkFilePathCanRead(filepath);
        if( result != 0 ){
        	return result;
        }
        
        File file = new File(filepath);
		FileInputStream in = new FileInputStream(file);
		ObjectInputStream objIn = new ObjectInputStream(in);
		synchronized (mLengthInfo) {
			// As with the index, the stored map replaces the one in memory entirely.
			mLengthInfo = (HashMap<String, Long>)objIn.readObject();
		}
		objIn.close();
		in.close();
		
		return 0;
	}
	
	/**
	 * 读取本地默认位置的Beacon数据文件的版本信息
	 * 
	 * @return 错误码
	 * 	0 - 读取成功
	 * 	-1 - mVersionInfo为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncReadBeaconVersion() throws IOException, JSONException{
		String filename = LocationFileHelper.getBeaconVersionFileDefaultPath();
        return syncReadBeaconVersionFromFile(filename);
	}
	
	/**
	 * 读取本地指定位置的Beacon数据文件的版本信息
	 * 
	 * @param filename 版本文件路径
	 * @return 错误码
	 * 	0 - 读取成功
	 * 	-1 - mVersionInfo为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncReadBeaconVersionFromFile(String filename) throws IOException, JSONException{
		if( mVersionInfo == null ){
			return -1;
		}
		int result = LocationFileHelper.checkFilePathCanRead(filename);
        if( result != 0 ){
        	return result;
        }
        
        File file = new File(filename);
		FileReader in = new FileReader(file);
		BufferedReader bIn = new BufferedReader(in);
		StringBuilder sB = new StringBuilder();
		String buffer = new String();
		// Lines are joined without separators; the writer emits the JSON as one line plus a
		// newline, so this restores it exactly.
		while( (buffer = bIn.readLine()) != null ){
			sB.append(buffer);
		}
		bIn.close();
		in.close();
		
		synchronized (mVersionInfo) {
			// A malformed file throws JSONException here and leaves the previous version object in
			// place.
			mVersionInfo = new JSONObject(sB.toString());
		}
		
		return 0;
	}
	
	/**
	 * 更新指定ibeacon组在本地拥有的Beacon数据文件的索引信息
	 * 
	 * @param group ibeaocn数据组
	 * @return true - 更新成功，false - 没有更新
	 * 
	 */
	public boolean syncUpdateIndexOfGroup(BluetoothPointManagerGroup group){
		// Changes memory only; syncWriteBeaconIndex must be called to save it.
		if( mIndexInfo == null || group == null || group.getKey() == null ){
			return false;
		}
		synchronized (mIndexInfo) {
			mIndexInfo.put(group.getKey(), group.getLabel());
		}
		return true;
	}
	
	/**
	 * 更新本地指定文件的长度
	 * 
	 * @param key 文件名
	 * @param length 文件长度
	 * @return true - 更新成功，false - 没有更新
	 * 
	 */
	public boolean syncUpdateLengthOfFile(String key, long length){
		// A null key or a length of 0 is refused and leaves the map unchanged.
		if( mLengthInfo == null || key == null || length == 0 ){
			return false;
		}
		synchronized (mLengthInfo) {
			mLengthInfo.put(key, length);
		}
		return true;
	}
	
	/**
	 * 更新本地指定文件的版本
	 * 
	 * @param key 文件名
	 * @return true - 更新成功，false - 没有更新
	 * 
	 */
	public boolean syncUpdateVersionInfo(String key){
		try {
			synchronized (mVersionInfo) {
				// The version is the current time in milliseconds; like the other update methods
				// this changes memory only until syncWriteBeaconVersion runs.
				mVersionInfo.put(key, System.currentTimeMillis());
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * 更新指定ibeacon组在本地拥有的Beacon数据文件的版本信息
	 * 
	 * @param group ibeaocn数据组
	 * @return true - 更新成功，false - 没有更新
	 * 
	 */
	public boolean syncUpdateVersionOfGroup(BluetoothPointManagerGroup group){
		// Same as syncUpdateVersionInfo, but keyed by the group's key.
		if( group == null || group.getKey() == null ){
			return false;
		}
		try {
			synchronized (mVersionInfo) {
				mVersionInfo.put(group.getKey(), System.currentTimeMillis());
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 更新指定ibeacon组在本地拥有的Beacon数据文件的版本信息
	 * 
	 * @param key ibeaocn数据组的标识
	 * @return true - 更新成功，false - 没有更新
	 * 
	 */
	public boolean syncUpdateVersionOfGroup(String key){
		// Same timestamp update for a plain key, with a null check that syncUpdateVersionInfo does
		// not make.
		if( key == null ){
			return false;
		}
		try {
			synchronized (mVersionInfo) {
				mVersionInfo.put(key, System.currentTimeMillis());
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 写ibeacon数据到本地
	 * 
	 * @param group ibeacon组
	 * @return 错误码
	 * 	0 - 写入成功
	 * 	-1 - group为null
	 * 	-2 - group的key信息为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncWriteBeacon(BluetoothPointManagerGroup group) throws IOException{
		// Writes to the default data path built from the group's key, mirroring
		// syncReadBeaconData.
		if( group == null ){
			return -1;
		}else{
			String key = group.getKey();
			if( key == null ){
				return -2;
			}
			String filepath = LocationFileHelper.getBeaconFileDefaultPath(key);
			return syncWriteBeaconDataToFile(group, filepath);
		}
	}

	/**
	 * 写ibeacon数据到本地
	 * 
	 * @param group ibeacon组
	 * @param filepath 写的路径
	 * @return 错误码
	 * 	0 - 写入成功
	 * 	-1 - group为null
	 * 	其它 - 文件路径检查的错误码
	 * 
	 */
	public int syncWriteBeaconDataToFile(BluetoothPointManagerGroup group, String filepath) throws IOException{
		if( group == null ){
			return -1;
		}else{
			// The path must pass the helper's write check; otherwise its code is returned and
			// nothing is written.
			int result = LocationFileHelper.checkFilePathCanWrite(filepath);
			if( result != 0 ){
				return result;
			}
			File file = new File(filepath);
			FileOutputStream out = new FileOutputStream(file);
			group.writeToStream(out);
			out.flush();
			out.close();
		}
		return 0;
	}
	
	// 写Beacon数据索引到本地默认路径
	public int syncWriteBeaconIndex() throws IOException{
		String filename = LocationFileHelper.getBeaconIndexFileDefaultPath();
		return syncWriteBeaconIndexToFile(filename);
	}
	
	// 写Beacon数据索引到本地路径
	public int syncWriteBeaconIndexToFile(String filename) throws IOException{
		// An empty map returns -1 and writes nothing, so an existing index file is never
		// overwritten with an empty one.
		if( mIndexInfo == null || mIndexInfo.size() == 0 ){
			return -1;
		}
		int result = LocationFileHelper.checkFilePathCanWrite(filename);
		if( result != 0 ){
			return result;
		}
		File file = new File(filename);
		FileOutputStream out = new FileOutputStream(file);
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		synchronized (mIndexInfo) {
			objectOut.writeObject(mIndexInfo);
		}
		objectOut.flush();
		objectOut.close();
		out.close();
		return 0;
	}
	
	public int syncWriteBeaconLengthInfo() throws IOException{
		String filepath = LocationFileHelper.getBeaconLengthInfoFileDefaultPath();
		// A null default path gives -1 without trying to write.
		return (filepath != null ? syncWriteBeaconLengthInfoToFile(filepath) : -1);
	}
	
	public int syncWriteBeaconLengthInfoToFile(String filepath) throws IOException{
		// Same rule as the index: an empty length map is never written.
		if( mLengthInfo == null || mLengthInfo.size() == 0 ){
			return -1;
		}
		int result = LocationFileHelper.checkFilePathCanWrite(filepath);
		if( result != 0 ){
			return result;
		}
		File file = new File(filepath);
		FileOutputStream out = new FileOutputStream(file);
		ObjectOutputStream objectOut = new ObjectOutputStream(out);
		synchronized (mLengthInfo) {
			objectOut.writeObject(mLengthInfo);
		}
		objectOut.flush();
		objectOut.close();
		out.close();
		return 0;
	}
	
	public int syncWriteBeaconVersion() throws IOException{
		String filename = LocationFileHelper.getBeaconVersionFileDefaultPath();
		return syncWriteBeaconVersionToFile(filename);
	}
	
	public int syncWriteBeaconVersionToFile(String filename) throws IOException{
		// An empty version object returns -1, leaving any existing version file as it is.
		if( mVersionInfo == null || mVersionInfo.length() == 0 ){
			return -1;
		}
		int result = LocationFileHelper.checkFilePathCanWrite(filename);
		if( result != 0 ){
			return result;
		}
		File file = new File(filename);
		FileWriter out = new FileWriter(file);
		PrintWriter pW = new PrintWriter(out);
		synchronized (mVersionInfo) {
			// The JSON is written as a single line followed by a newline, which
			// syncReadBeaconVersionFromFile joins back together.
			pW.write(mVersionInfo.toString());
		}
		pW.println();
		pW.flush();
		pW.close();
		out.close();
		return 0;
	}
	
}
