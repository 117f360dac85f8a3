/*
 * Builds file locations under one app-specific data folder and assembles query strings for a
 * location service whose base address is kept here. setContext must run first, because it fills
 * the shared static SDPATH that every path getter reads; until then, or after it fails, those
 * getters return null. The query builders need no setup and join fixed keys with caller values
 * into strings that begin with "?". The file check methods report their outcome as 0 on success or
 * a negative code.
 */
package com.zalmevex.bluetooth.ibeacon;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;

public class LocationFileHelper {
	/**
	 * Base service address returned by getDefaultUrl; setDefaultUrl can replace it at any time,
	 * including with null.
	 */
	private static String LOCALURL = "http://location.example/LocationService/servlet/LocationServlet";
	/**
	 * Data folder path ending in "/", so names are appended directly; null until setContext
	 * succeeds and reset to null whenever it fails.
	 */
	private static String SDPATH;



	/**
	 * 方法用于获取beacon数据文件夹
	 */
	public static String getBeaconDataDirDefaultPath() {
		return SDPATH;
	}
	
	/**
	 * 方法用于获取beacon索引文件的默认位置
	 * 
	 * @return 文件路径 字符串
	 */
	public static String getBeaconIndexFileDefaultPath() {
		if (SDPATH == null) {
			return null;
		}
		// For a folder "/x/BluetoothLocationData/" this gives "/x/BluetoothLocationData/index".
		return SDPATH + "index";
	}

	/**
	 * 方法用于获取beacon版本文件的默认位置
	 * 
	 * @return 文件路径 字符串
	 */
	public static String getBeaconVersionFileDefaultPath() {
		if (SDPATH == null) {
			return null;
		}
		return SDPATH + "version";
	}

	/**
	 * 方法用于获取beacon数据记录长度信息文件的默认位置
	 * 
	 * @return 文件路径 字符串
	 */
	public static String getBeaconLengthInfoFileDefaultPath() {
		if (SDPATH == null) {
			return null;
		}
		return SDPATH + "length";
	}

	/**
	 * 方法用于获取beacon数据文件的默认位置
	 * 
	 * @param fileName
	 *            - 文件名称 字符串
	 * @return 文件路径 字符串
	 */
	public static String getBeaconFileDefaultPath(String fileName) {
		if (SDPATH == null || fileName == null) {
			return null;
		}
		return SDPATH + fileName;
	}
	
	public static String getAutoUpdateBeaconFileDefaultPath(String fileName) {
		if (SDPATH == null || fileName == null) {
			return null;
		}
		// The prefix is joined straight onto the name, so "a.dat" becomes SDPATH + "temp,a.dat" in
		// the same folder as the regular data files.
		return SDPATH + "temp," + fileName;
	}

	
	/**
	 * 方法用于删除指定路径的文件
	 */
	public static void deleteFileAtPath(String path){
		if(path == null){
			return;
		}
		File file = new File(path);
		// Directories and missing paths are left alone, and the result of delete() is ignored, so
		// callers get no sign of failure.
		if(file.exists()&&file.isFile()){
			file.delete();
		}
	}
	
	/**
	 * 方法用于检查指定路径的文件是否存在可读
	 */
	public static int checkFilePathCanRead(String path){
		if(path == null){
			return -2;//指定文件为空
		}
		File file = new File(path);
		if(file.exists()){
			if(!file.isFile()){
				return -3;
			}else if(file.length() == 0){
				return -4;
			}else if(!file.canRead()){
				return -5;
			}
		}else{
			return -4;
		}
		return 0;
	}

	/**
	 * 方法用于检查指定路径文件是否存在可写
	 */
	public static int checkFilePathCanWrite(String path){
		if(path == null){
			return -2;//指定文件为空
		}
		File file = new File(path);
		if(file.exists()){//文件存在
			if(!file.isFile()){
				return -3;//指定文件不是一个文件
			}
		}else{//文件不存在
			// A missing file is created empty here, so a successful check leaves a new empty file
			// on disk.
			try {
				if(!file.createNewFile()){
					return -4;//空文件创建不成功
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -4;//空文件创建失败
			}
		}
		if(!file.canWrite()){
			return -5;//空文件不可写
		}
		return 0;
	}
	/**
	 * 方法用于获取检查版本信息需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getCheckVersionParms() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=check");
		strBuf.append("&DataType=beacon");
		strBuf.append("&FileName=version");
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	/**
	 * 方法用于根据指定文件名称获取下载beacon文件需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getDownloadBeaconFileParms(String fileName) {
		if (fileName == null)
			return null;
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=download");
		strBuf.append("&DataType=beacon");
		// The name is appended exactly as given, with no URL encoding, so it must already be safe
		// to use in a query string.
		strBuf.append("&FileName=");
		strBuf.append(fileName);
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	/**
	 * 方法用于获取下载beacon索引文件需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getDownloadBeaconIndexParms() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=download");
		strBuf.append("&DataType=beacon");
		strBuf.append("&FileName=index");
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	/**
	 * 方法用于根据指定文件名称获取上传beacon文件需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getUploadBeaconFileParms(String fileName) {
		if (fileName == null)
			return null;
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=upload");
		strBuf.append("&DataType=beacon");
		strBuf.append("&FileName=");
		strBuf.append(fileName);
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	/**
	 * 方法用于根据指定文件名称获取合并beacon文件需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getJoinBeaconFileParms(String fileName) {
		if (fileName == null)
			return null;
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=join");
		strBuf.append("&DataType=beacon");
		strBuf.append("&FileName=");
		strBuf.append(fileName);
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}
	
	/**
	 * 方法用于获取检查wifi版本信息需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getCheckWifiVersionParms() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=check");
		strBuf.append("&DataType=wifi");
		strBuf.append("&FileName=version");
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	/**
	 * 方法用于根据指定文件名称获取下载wifi文件需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getDownloadWifiFileParms(String fileName) {
		if (fileName == null)
			return null;
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=download");
		strBuf.append("&DataType=wifi");
		strBuf.append("&FileName=");
		strBuf.append(fileName);
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	/**
	 * 方法用于获取下载wifi索引文件需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getDownloadWifiIndexParms() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=download");
		strBuf.append("&DataType=wifi");
		strBuf.append("&FileName=index");
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	/**
	 * 方法用于根据指定文件名称获取上传wifi文件需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getUploadWifiFileParms(String fileName) {
		if (fileName == null)
			return null;
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=upload");
		strBuf.append("&DataType=wifi");
		strBuf.append("&FileName=");
		strBuf.append(fileName);
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	/**
	 * 方法用于根据指定文件名称获取合并wifi文件需要的参数 *
	 * 
	 * @return 字符串
	 */
	public static String getJoinWifiFileParms(String fileName) {
		if (fileName == null)
			return null;
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=join");
		strBuf.append("&DataType=wifi");
		strBuf.append("&FileName=");
		strBuf.append(fileName);
		strBuf.append("&System=andriod");
		return strBuf.toString();
	}

	
	/**
	 * 方法用于根据指定用户mac地址和时间戳获取用户当前位置的参数
	 * */
	public static String getRjApLocationParmsByUserMac(String userMac,long timeStamp){
		if(userMac==null){
			return null;
		}
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("?Action=ap");
		strBuf.append("&Usermac=");
		strBuf.append(userMac);
		strBuf.append("&Timestamp=");
		// The long is written in decimal, so 1500 appends "&Timestamp=1500".
		strBuf.append(timeStamp);
		return strBuf.toString();
	}
	
	/**
	 * 方法用于获取默认接口url地址 路径字符串
	 */
	public static String getDefaultUrl() {
		return LOCALURL;
	}

	/**
	 * 用于设置上下文，为了接下来所有文件位置的构建
	 */
	public static void setContext(Context context) {
		if(context == null){
			return;
		}
		// Uses the first external files dir, which is app-specific and needs no storage
		// permission; with shared storage unavailable there is none and the path stays unset.
		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		if (dirs.length == 0 || dirs[0] == null) {
			SDPATH = null;
			return;
		}
		// The folder is named inside the first external files directory, for example
		// "<dir>/BluetoothLocationData".
		File locationInfoDir = new File(
				dirs[0].getPath()+"/BluetoothLocationData");
		if (!locationInfoDir.exists()) {// 判断文件夹是否存在
			if (!locationInfoDir.mkdirs()) {// 如果不存在则建立文件夹,失败标志位
				SDPATH = null;
				return;
			}
		}else{//文件位置上存在，但不是目录
			if(!locationInfoDir.isDirectory()){
				// A plain file blocking the folder name is removed so that a directory can be made
				// there; if mkdirs then fails, the path is cleared.
				locationInfoDir.delete();
				if (!locationInfoDir.mkdirs()) {
					SDPATH = null;
					return;
				}
			}
		}
		// The trailing "/" lets every getter build a path by simple concatenation.
		SDPATH = locationInfoDir.toString() + "/";
	}

	/**
	 * 方法用于修改服务接口url地址
	 * 
	 * @param url
	 *            - 字符串
	 */
	public static void setDefaultUrl(String url) {
		LOCALURL = url;
	}
	
	
}
