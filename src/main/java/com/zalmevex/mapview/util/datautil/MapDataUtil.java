/*
 * Fetches map info lists and map data for a key, first from cached files under a data directory
 * and then from a server, and reports the results to a listener. A request from asyncGetMapData
 * goes to a local looper thread. That thread reads the cached info file, reports any cached group
 * list or parsed data, and forwards the request to a network looper thread. The network thread
 * downloads the info line and compares it with the cache. It rewrites the cache when they differ
 * and finishes with onRecvEnd. Payloads cross threads as positional ArrayLists; asyncRecvData,
 * asyncStringMessage and asyncProgress run on the worker threads, and the onRecv methods arrive
 * through mainThreadHandler.
 */
package com.zalmevex.mapview.util.datautil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmevex.mapview.cobject.MapData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapDataUtil {

	/**
	 * Callbacks for one request. asyncRecvData runs on a worker thread, so it can do heavy layer
	 * building; the object it returns is later handed to onRecvData on the handler's looper.
	 */
	public static interface OnRecvDataLitener {

		//异步获取信息,动态更新清单
		public void onRecvList(DataInfo listInfo, ArrayList<DataInfo> list);

		//异步获取数据,添加到地图图层
		public Object asyncRecvData(DataInfo dataInfo, MapData data);

		//异步获取数据,在主线程中更新图层
		public void onRecvData(DataInfo dataInfo, Object obj);

		//异步获取信息,用于更新内容
		public void asyncStringMessage(String msg);

		//异步获取信息,更新下载进度
		public void asyncProgress(float progress);

		/**
		 * 下载以后数据更新在主线程进行
		 */
		public void onRecvEnd(String listKey, int error);
	}

	/**
	 * Codes passed as the error argument of onRecvEnd.
	 */
	public static final int ERROR_NOERROR = 0;
	public static final int ERROR_INFO_ERROR = 1;
	public static final int ERROR_DATA_ERROR = 2;
	public static final int ERROR_NET_ERROR = 3;

	/**
	 * One entry of an info list as parsed from JSON. In a list, the first entry describes the
	 * requested key itself, and for a group the following entries are its children.
	 */
	public static class DataInfo {
		public boolean fileInLocal = false; //文件是不是本地
		String type; //数据类型
		public int length;  //数据大小
		public long version; //数据版本
		public String name; //名称
		public String dataKeys; //获取数据所需要的ID
		public String subKeys; //所有的子健

		public boolean isData() {
			return type.equalsIgnoreCase("data");
		}

		public boolean isGroup() {
			return type.equalsIgnoreCase("group");
		}

		/**
		 * Only type, name, dataKeys and subKeys are compared, ignoring case, and two null subKeys
		 * count as equal. Because length, version and fileInLocal are ignored, "A,B" and "a,b"
		 * match even if the children's versions differ.
		 */
		public boolean isListEquals(Object obj) {
			if (obj == null || obj.getClass() != this.getClass())
				return false;
			DataInfo info = (DataInfo) obj;
			if (!type.equalsIgnoreCase(info.type) || !name.equalsIgnoreCase(info.name)
					|| !dataKeys.equalsIgnoreCase(info.dataKeys))
				return false;
			if (subKeys != null && info.subKeys == null)
				return false;
			if (subKeys == null && info.subKeys != null)
				return false;
			if (subKeys != null && info.subKeys != null && !subKeys.equalsIgnoreCase(info.subKeys))
				return false;
			return true;
		}

		public DataInfo() {
		};

		/**
		 * Copies the six shared fields; fileInLocal keeps its default of false.
		 */
		public DataInfo(MapDataUtil20.DataInfo info20) {
			this.type = info20.type;
			this.length = info20.length;
			this.version = info20.version;
			this.name = info20.name;
			this.dataKeys = info20.dataKeys;
			this.subKeys = info20.subKeys;
		}
	}

	/**
	 * 获得外部存储map目录下的文件路径，外部存储不可用时使用应用的私有目录
	 * 
	 * @param context
	 *            程序的context
	 * @param urlString
	 *            文件名
	 * @return 文件路径
	 */
	public static String getFilePath(Context context, String urlString) {
		// getExternalFilesDir returns null when external storage is unavailable, and then the
		// internal files directory is used. No directory is created for the file here.
		File fd = context.getExternalFilesDir("map");
		File localPath = fd;
		if (fd == null)
			localPath = context.getFilesDir();
		return localPath.toString() + "/" + urlString;
	}

	/**
	 * 获得数据目录，外部存储不可用时在应用的私有目录下创建
	 * 
	 * @param context
	 *            程序的context
	 * @param dirName
	 *            目录名
	 * @return 目录路径
	 */
	public String getMapDataPath(Context context, String dirName) {
		// Unlike getFilePath, this is an instance method, and in the internal-storage fallback it
		// creates the directory itself.
		File fd = context.getExternalFilesDir(dirName);
		if (fd == null) {
			fd = new File(context.getFilesDir().toString() + "/" + dirName);
			if (!fd.exists())
				fd.mkdirs();
		}
		return fd.toString();
	}

	// path/info 目录下的信息文件路径，目录不存在时创建
	private static String getInfoFileName(String path, String name) {
		// With path "/d" and name "k" this gives "/d/info/k", while getDataFileName gives
		// "/d/data/k", so one key names both its info file and its data file.
		File fd = new File(path + "/info");
		if (!fd.exists())
			fd.mkdirs();
		return fd.toString() + "/" + name;
	}

	private static String getDataFileName(String path, String name) {
		File fd = new File(path + "/data");
		if (!fd.exists())
			fd.mkdirs();
		return fd.toString() + "/" + name;
	}

	private static String getMapInfoURL(String server, String managerId,
			String keyString, String otherParam) {
		// The server string is prefixed verbatim, so it must already end with the query separator.
		// For example, a server ending in "?" with manager "m", key "k" and an empty otherParam
		// gives "...?action=getInfo&managerKey=m&dataKeys=k". Values are concatenated without URL
		// encoding.
		return server + "action=getInfo&managerKey=" + managerId + "&dataKeys="
				+ keyString + otherParam;
	}

	private static String getMapDataURL(String server, String managerId,
			String keyString, String otherParam) {
		return server + "action=getData&managerKey=" + managerId + "&dataKeys="
				+ keyString + otherParam;
	}

	/**
	 * Only the first line of the response is returned, so the info JSON must arrive on a single
	 * line. Any exception yields "", which later parses to an empty list and ends as
	 * ERROR_NET_ERROR.
	 */
	private static String getUrlString(String urlString) {
		String ret = "";
		try {
			URL url = new URL(urlString);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			ret = in.readLine();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			ret = "";
		}
		return ret;
	}

	/**
	 * Overwrites any existing file. Failures are only printed, so callers carry on as if the write
	 * succeeded.
	 */
	private static void saveStringToFile(String fileName,String content) {
		File file = new File(fileName);
		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			out.write(content);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Json中的Info解析成 对象
	 * 
	 * @param infoString
	 *            json 字符串
	 * @return 信息ArrayList
	 */
	public static ArrayList<DataInfo> getInfoFromJSONString(String infoString) {
		// Expects a JSON array of objects with type, name and key; "data" entries also need length
		// and version, and "group" entries need subKeys. The first parse error stops the loop, and
		// the entries added before it are still returned, so bad input gives a shorter or empty
		// list, not null.
		ArrayList<DataInfo> list = new ArrayList<DataInfo>();
		try {
			JSONArray jsonArray = new JSONArray(infoString);
			for (int i = 0; i < jsonArray.length(); i++) {
				DataInfo info = new DataInfo();
				JSONObject jsonDataContainter = jsonArray.getJSONObject(i);
				info.type = jsonDataContainter.getString("type");
				info.name = jsonDataContainter.getString("name");
				info.dataKeys = jsonDataContainter.getString("key");
				if ("data".equalsIgnoreCase(info.type)) {
					info.length = jsonDataContainter.getInt("length");
					info.version = jsonDataContainter.getLong("version");
				} else if ("group".equalsIgnoreCase(info.type))
					info.subKeys = jsonDataContainter.getString("subKeys");
				list.add(info);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 发送消息异步获取列表
	 * 
	 * @param litener
	 *            接受消息的listener
	 * @param keyString
	 *            接口所需要的，在map manager中的数据Id 信息
	 * @param dataDir
	 *            数据存放的目录
	 * @param urlServerPath
	 *            服务器所在的URL路径
	 * @param managerKey
	 *            map manager 所在的manager ID
	 * @param otherParam
	 *            其他的参数，直接拼接在URL末尾，需要以&开头
	 */
	public static void asyncGetMapData(OnRecvDataLitener litener,
			String dataDir, String urlServerPath, String managerKey,
			String keyString, String otherParam) {
		// A null key becomes "" because the key forms both file names and both URLs.
		if (keyString == null)
			keyString = "";
		// Both worker handlers read this payload by position: 0 listener, 1 info file, 2 data
		// file, 3 info URL, 4 data URL, 5 key. Reordering it breaks both.
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(litener);
		list.add(getInfoFileName(dataDir, keyString));
		list.add(getDataFileName(dataDir, keyString));
		list.add(getMapInfoURL(urlServerPath, managerKey, keyString, otherParam));
		list.add(getMapDataURL(urlServerPath, managerKey, keyString, otherParam));
		list.add(keyString);
		// The workers started in the static block assign their handlers only after preparing their
		// loopers. An early call therefore sleeps in 10 ms steps until the local handler exists.
		while (localThreadHandler == null)
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		localThreadHandler.sendMessage(localThreadHandler.obtainMessage(0, list));
	}

	/**
	 * 发送消息异步获取列表，其他参数为空
	 */
	public static void asyncGetMapData(OnRecvDataLitener litener,
			String dataDir, String urlServerPath, String managerKey,
			String keyString) {
		asyncGetMapData(litener, dataDir, urlServerPath, managerKey, keyString,"");
	}

	/**
	 * The first argument is the whole request payload (msg.obj), not the listener. The net handler
	 * unwraps it as element 0 and the local list, possibly null, as element 1.
	 */
	private static void sendNetData(Object litener,
			ArrayList<DataInfo> localList) {
		while (netThreadHandler == null)
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		ArrayList<Object> netList = new ArrayList<Object>();
		netList.add(litener);
		netList.add(localList);
		netThreadHandler.sendMessage(netThreadHandler.obtainMessage(0, netList));
	}

	/**
	 * Reads only the first line of the cached info file. A missing or unreadable file gives null,
	 * and unparseable content gives an empty list; the local handler treats both as no cache.
	 */
	private static ArrayList<DataInfo> getFileInfos(String localFile) {
		ArrayList<DataInfo> localList = null;
		try {
			File localfd = new File(localFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(localfd)));
			String infoString = reader.readLine();
			localList = getInfoFromJSONString(infoString);
			reader.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			localList = null;
		}
		return localList;
	}

	private static final int MSG_MAIN_READ_END = 1;
	private static final int MSG_MAIN_RECV_INFO = 2;
	private static final int MSG_MAIN_RECV_DATA = 3;
	private static Handler localThreadHandler = null;
	private static Handler netThreadHandler = null;

	/**
	 * The three overloads choose the message kind by static argument type: (key, error) goes to
	 * onRecvEnd, (info, ArrayList<DataInfo>) goes to onRecvList, and (info, Object) goes to
	 * onRecvData. A value whose declared type is ArrayList<DataInfo> would therefore reach
	 * onRecvList.
	 */
	private static void sendMessage(final OnRecvDataLitener litener,
			String key, int error) {
		ArrayList<Object> payload = new ArrayList<Object>();
		payload.add(litener);
		payload.add(key);
		payload.add(Integer.valueOf(error));
		mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(
				MSG_MAIN_READ_END, payload));
	}

	private static void sendMessage(final OnRecvDataLitener litener,
			DataInfo info, ArrayList<DataInfo> list) {
		ArrayList<Object> payload = new ArrayList<Object>();
		payload.add(litener);
		payload.add(info);
		payload.add(list);
		mainThreadHandler.sendMessage((mainThreadHandler.obtainMessage(
				MSG_MAIN_RECV_INFO, payload)));
	}

	private static void sendMessage(final OnRecvDataLitener litener,
			DataInfo info, Object data) {
		ArrayList<Object> payload = new ArrayList<Object>();
		payload.add(litener);
		payload.add(info);
		payload.add(data);
		mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(
				MSG_MAIN_RECV_DATA, payload));
	}

	/**
	 * Handler(Callback) binds to the looper of the thread that initializes this class, and it
	 * throws if that thread has no looper, so the class must first be loaded on a looper thread
	 * such as the main thread. The field is initialized before the static block starts the workers
	 * that post to it.
	 */
	private static Handler mainThreadHandler = new Handler(
			new Handler.Callback() {
				@SuppressWarnings("unchecked")
				@Override
				public boolean handleMessage(Message msg) {
					ArrayList<Object> data = (ArrayList<Object>) msg.obj;
					OnRecvDataLitener litener = (OnRecvDataLitener) data.get(0);
					if (msg.what == MSG_MAIN_READ_END)
						litener.onRecvEnd(data.get(1).toString(), (Integer)(data.get(2)));
					else if (msg.what == MSG_MAIN_RECV_INFO)
						litener.onRecvList((DataInfo) data.get(1),(ArrayList<DataInfo>) data.get(2));
					else if (msg.what == MSG_MAIN_RECV_DATA)
						litener.onRecvData((DataInfo) data.get(1), data.get(2));
					return true;
				}
			});

	/**
	 * 启动本地读取线程和网络读取线程
	 */
	static {
		// Each worker is a looper thread, so it handles its requests one at a time in arrival
		// order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				localThreadHandler = new Handler(new Handler.Callback() {
					@SuppressWarnings("unchecked")
					@Override
					public boolean handleMessage(Message msg) {
						ArrayList<Object> param = (ArrayList<Object>) msg.obj;
						OnRecvDataLitener litener = (OnRecvDataLitener) param.get(0);
						String localInfoFile = param.get(1).toString();
						String localDataFile = param.get(2).toString();

						ArrayList<DataInfo> localList = getFileInfos(localInfoFile);
						// 本地没有读到数据文件，直接从网络读取一遍
						if (localList == null || localList.size() == 0) {
							sendNetData(msg.obj, localList);
							return true;
						}
						// The first cached entry decides what is shown before the network check. A
						// group reports its children through onRecvList at once; data is parsed
						// from the cached data file and built through asyncRecvData on this
						// thread. Every branch forwards to the net thread, which sends the final
						// onRecvEnd.
						DataInfo info = localList.get(0);
						if (info.isGroup()) {
							ArrayList<DataInfo> dList = new ArrayList<DataInfo>();
							dList.addAll(localList);
							dList.remove(0);
							sendMessage(litener,info,dList);
							sendNetData(msg.obj, localList);
						} else if (info.isData()) {
							// A status text goes to asyncStringMessage before the cached data file
							// is parsed. If parsing fails, a second text is sent and the network
							// check still runs.
							litener.asyncStringMessage("\ufffd\ufffd\u0221\ufffd\ufffd\u037c\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd...");
							MapData data = new MapData();
							if (data.formatData(localDataFile))
								sendMessage(litener, info, litener.asyncRecvData(info, data));
							else
								litener.asyncStringMessage("\ufffd\ufffd\u0221\ufffd\ufffd\u037c\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\u02a7\ufffd\u0723\ufffd\ufffd\u04f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
							sendNetData(msg.obj, localList);
						}
						else sendNetData(msg.obj, localList);
						return true;
					}
				});
				Looper.loop();
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				netThreadHandler = new Handler(new Handler.Callback() {
					@SuppressWarnings({ "unchecked" })
					@Override
					public boolean handleMessage(Message msg) {
						ArrayList<Object> param = (ArrayList<Object>) msg.obj;
						ArrayList<Object> params = (ArrayList<Object>) param.get(0);
						ArrayList<DataInfo> localList = (ArrayList<DataInfo>) param.get(1);
						OnRecvDataLitener litener = (OnRecvDataLitener) params.get(0);
						String localInfoFile = params.get(1).toString();
						String localDataFile = params.get(2).toString();
						String urlInfoFile = params.get(3).toString();
						String urlDataFile = params.get(4).toString();
						String keyString = params.get(5).toString();

						boolean needUpdate = false;
						// getUrlString returns "" on exceptions and null only when the response
						// has no line at all. "" parses to an empty list and ends as
						// ERROR_NET_ERROR below.
						String urlString = getUrlString(urlInfoFile);
						// 网络没有读到内容，返回网络错误。
						if (urlString == null)
							sendMessage(litener, keyString, ERROR_NET_ERROR);
						// 解析读出的网络字符串
						else {
							ArrayList<DataInfo> list = getInfoFromJSONString(urlString);
							if (list != null && list.size() != 0) {
								// An update is needed when there is no cache or the first entries
								// differ in kind. It is also needed when a cached group list
								// differs in length or in any entry, or when cached data fails to
								// parse or has a lower version than the server's first entry. For
								// example, a cached version of 3 against a server version of 4
								// updates, while 4 against 4 ends with ERROR_NOERROR without a
								// download.
								if (localList == null || localList.size() == 0)
									needUpdate = true;
								else {
									// 更新类型不一样，创建方式也不一样
									if (localList.get(0).isData() != list.get(0).isData()
											|| localList.get(0).isGroup() != list.get(0).isGroup())
										needUpdate = true;
									// 组更新时逐项比较子内容
									else if (localList.get(0).isGroup()) {
										// Whole lists are compared position by position, including
										// the first entry, so reordered children also cause an
										// update.
										if (localList.size() != list.size())
											needUpdate = true;
										else
											for (int i = 0; i < localList.size(); i++)
												if (!localList.get(i).isListEquals(list.get(i))) {
													needUpdate = true;
													break;
												}
									}
									// 文件数据版本号不同，更新数据
									else if (localList.get(0).isData()) {
										// The version compared here comes from the parsed cached
										// data file, not from the cached info list.
										MapData mapData = new MapData();
										if (!mapData.formatData(localDataFile)
												|| mapData.version < list.get(0).version)
											needUpdate = true;
									}
									// 既不是组也不是数据，返回数据错误
									else {
										sendMessage(litener,keyString,ERROR_DATA_ERROR);
										return true;
									}
								}
								// 需要更新的时候
								if (needUpdate) {
									// A status text is sent through asyncStringMessage before
									// either kind of update.
									litener.asyncStringMessage("\ufffd\u04f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd..");
									// 组更新，解析以后，从新获取内容
									DataInfo info = list.get(0);
									if (info.isGroup()) {
										// The info file is written before the data download. If
										// the download fails partway, the next run has fresh info
										// but the stale data file, and the version check
										// in the data branch catches this.
										saveStringToFile(localInfoFile, urlString);
										// Copying keeps list intact while the first entry is
										// dropped, so onRecvList receives only the children. A
										// group has no data file, so the request then ends with no
										// error.
										ArrayList<DataInfo> dList = new ArrayList<DataInfo>(list);
										dList.remove(0);
										sendMessage(litener,info, dList);
										sendMessage(litener, keyString, ERROR_NOERROR);
									}
									// 数据更新
									else if (info.isData()) {
										try {
											saveStringToFile(localInfoFile, urlString);
											// 读取数据
											// The download goes to a side file that replaces the
											// data file only once it is complete, so a failed
											// download keeps the local data.
											File localfd = new File(localDataFile + ".download");
											OutputStream out = new FileOutputStream(localfd);
											URL url = new URL(urlDataFile);
											InputStream in = url.openStream();
											// Progress is the bytes read so far divided by the
											// length in the server info. For example, a length of
											// 4096 and one 1024-byte read report 0.25.
											// asyncProgress runs on this network thread.
											int read, all = 0;
											byte[] buffer = new byte[1024];
											while ((read = in.read(buffer)) > 0) {
												all += read;
												litener.asyncProgress((float) all / info.length);
												out.write(buffer, 0, read);
											}
											out.close();
											in.close();
											// 读取文件
											MapData data = new MapData();
											// renameTo signals failure by returning false rather
											// than throwing, and parsing runs only after a
											// successful rename. If either step fails, the request
											// ends with ERROR_NET_ERROR.
											if (localfd.renameTo(new File(localDataFile)) && data.formatData(localDataFile)) {
												sendMessage(litener, info, litener.asyncRecvData(info, data));
												sendMessage(litener, keyString, ERROR_NOERROR);
											} else
												sendMessage(litener, keyString,ERROR_NET_ERROR);
										}
										catch (Exception e) {
											// Exceptions from opening the URL or from reading or
											// writing the streams also end the request with
											// ERROR_NET_ERROR.
											e.printStackTrace();
											sendMessage(litener, keyString, ERROR_NET_ERROR);
										}
									} else
										sendMessage(litener, keyString,ERROR_DATA_ERROR);
								} 
								else
									sendMessage(litener, keyString,ERROR_NOERROR);
							} 
							else
								sendMessage(litener, keyString,ERROR_NET_ERROR);
						}
						return true;
					}
				});
				Looper.loop();
			}
		}).start();

	}
}
