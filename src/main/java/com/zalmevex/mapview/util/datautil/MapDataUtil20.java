/*
 * Loads map descriptions and map data for a list of keys from local files first, then asks a
 * server for newer copies, and reports the results through a listener. A request posted by
 * asyncGetMapData goes to a local worker thread. That thread parses the stored info and data files
 * and passes the request on to a network worker thread. The network thread fetches each key's
 * info, uses checkUpdate to decide whether to download, and rereads whatever it saved. Both
 * workers post their results to mainThreadHandler as three-element lists, and the outcome builds
 * up as bit flags in one int that reaches onRecvEnd last.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static: one handler per worker thread plus the result handler, shared by every
 * request, so requests from any caller are processed one at a time in posting order on each
 * worker.
 */
public class MapDataUtil20
{
    //用来接收子线程发送来的消息
    private static Handler mainThreadHandler = new Handler(new Handler.Callback()
    {
        // Runs on the looper of the thread that first loads this class, since the Handler was
        // built with the one-argument constructor; the class must therefore first be touched on a
        // thread that already has a Looper.
        @Override
        public boolean handleMessage(Message msg)
        {
            // Every payload is laid out as [listener, first value, second value] by the three
            // sendMessage overloads, so the casts below depend on that order.
            ArrayList arrayList = (ArrayList)msg.obj;
            OnRecvDataLitener listener = (OnRecvDataLitener)arrayList.get(0);
            // The message code picks the callback: MSG_MAIN_READ_END ends a request,
            // MSG_MAIN_RECV_INFO carries group lists and MSG_MAIN_RECV_DATA carries the processed
            // data object.
            if ( msg.what == MSG_MAIN_READ_END )
            {
                listener.onRecvEnd((ArrayList<String>)arrayList.get(1),(Integer)arrayList.get(2));
            }
            else if ( msg.what == MSG_MAIN_RECV_INFO )
            {
                listener.onRecvList((ArrayList<DataInfo>)arrayList.get(1),(ArrayList<ArrayList<DataInfo>>)arrayList.get(2));
            }
            else if ( msg.what == MSG_MAIN_RECV_DATA )
            {
                listener.onRecvData((ArrayList<DataInfo>)arrayList.get(1),arrayList.get(2));
            }
            return true;
        }
    });

    //接收和发送到本地子线程
    private static Handler localThreadHandler = null;

    //接收和发送到网络子线程
    private static Handler netThreadHandler = null;

    //创建并启动本地读取子线程和网络请求子线程
    static
    {
        // The Looper is prepared inside the new thread, so localThreadHandler stays null until
        // that thread runs; asyncGetMapData waits in a sleep loop until it is set.
        new Thread(new Runnable() {

            @Override
            public void run()
            {
                Looper.prepare();
                localThreadHandler = new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        // The payload is the six-element request list built by asyncGetMapData:
                        // listener, info file names, data file names, info URLs, data URLs, keys.
                        ArrayList list = (ArrayList)msg.obj;
                        OnRecvDataLitener listener = (OnRecvDataLitener)list.get(0);
                        ArrayList<String> infoFileNames = (ArrayList<String>)list.get(1);
                        ArrayList<String> dataFileNames = (ArrayList<String>)list.get(2);

                        //从存储中读取json文件,将文件内容变成json数组
                        ArrayList<ArrayList<DataInfo>> localInfos = getFilesInfos(infoFileNames);
                        // getFilesInfos returns null if any single info file is missing,
                        // unreadable or empty, so one absent key sends the whole request straight
                        // to the network with no local data.
                        if ( localInfos == null )
                        {
                            //如果本地没有info文件描述场景数据信息
                            sendNetData(msg.obj,localInfos,ERROR_NO_LOCAL_MESSAGE);
                            return true;
                        }

                        // A one-element array lets readLocalByInfos OR status bits into a value
                        // this handler can read back afterwards.
                        int[] flags = {0};
                        ArrayList<DataInfo> infoInfos = new ArrayList<>();  //描述group信息
                        ArrayList<ArrayList<DataInfo>> listInfos = new ArrayList<>();   //描述group下的列表信息
                        ArrayList<DataInfo> dataInfos = new ArrayList<>();  //描述data信息
                        ArrayList<MapData> mapDatas = new ArrayList<>();    //描述data对应的数据

                        //通过本地进行解析
                        boolean result = readLocalByInfos(localInfos,dataFileNames,infoInfos,listInfos,dataInfos,mapDatas,flags);
                        // If the read fails, nothing is posted: the partly filled lists are
                        // dropped and only the flags go on to the network step.
                        if ( result )
                        {
                            if ( infoInfos.size() > 0 )
                            {
                                sendMessage(listener,infoInfos,listInfos);
                            }
                            if ( dataInfos.size() > 0 )
                            {
                                // asyncRecvData runs here on the local worker thread, so heavy
                                // processing of the MapData objects stays off the result thread;
                                // its return value is passed unchanged to onRecvData.
                                Object object = listener.asyncRecvData(dataInfos,mapDatas);
                                sendMessage(listener,dataInfos,object);
                            }

                            //成功从本地获取到数据之后,启动网络线程
                            sendNetData(msg.obj,localInfos,flags[0]);
                        }
                        else
                        {
                            //从本地获取数据失败,去网络上尝试获取
                            sendNetData(msg.obj,null,(flags[0]|ERROR_NO_LOCAL_MESSAGE));
                        }
                        return true;
                    }
                });
                Looper.loop();
            }
        }).start();

        //创建网络请求子线程
        new Thread(new Runnable() {

            @Override
            public void run()
            {
                Looper.prepare();
                netThreadHandler = new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        //收到网络更新请求
                        ArrayList params = (ArrayList)msg.obj;
                        // params is [original request list, local infos or null, status flags so
                        // far], as built by sendNetData.
                        ArrayList origialParams = (ArrayList)params.get(0);
                        ArrayList<ArrayList<DataInfo>> localInfos = (ArrayList<ArrayList<DataInfo>>)params.get(1);
                        int recvResult = (Integer)params.get(2);

                        OnRecvDataLitener listener = (OnRecvDataLitener)origialParams.get(0);
                        ArrayList<String> infoFileNames = (ArrayList<String>)origialParams.get(1);
                        ArrayList<String> dataFileNames = (ArrayList<String>)origialParams.get(2);
                        ArrayList<String> infoURLs = (ArrayList<String>)origialParams.get(3);
                        ArrayList<String> dataURLs = (ArrayList<String>)origialParams.get(4);
                        ArrayList<String> dataKeys = (ArrayList<String>)origialParams.get(5);

                        //开始读取网络内容
                        int size = dataKeys.size();
                        ArrayList<String> infoNetResult = new ArrayList<>();
                        ArrayList<ArrayList<DataInfo>> netInfos = new ArrayList<>();
                        for (int i=0;i<size;i++)
                        {
                            String result = getUrlString(infoURLs.get(i));
                            // getUrlString returns null only when the response has no line; on an
                            // exception it returns an empty string, which fails JSON parsing and
                            // is caught by the empty-list check below.
                            if ( result == null )
                            {
                                // Ending early reports the flags gathered so far plus
                                // ERROR_NET_ERROR; any local data already posted stays with the
                                // listener.
                                sendMessage(listener,dataKeys,recvResult|ERROR_NET_ERROR);
                                return true;
                            }
                            ArrayList<DataInfo> dataInfo = getInfoFromJSONString(result);
                            if ( dataInfo == null || dataInfo.size() == 0 )
                            {
                                sendMessage(listener,dataKeys,recvResult|ERROR_NET_ERROR);
                                return true;
                            }
                            infoNetResult.add(result);
                            netInfos.add(dataInfo);
                        }

                        //检测本地的数据是否是最新的
                        boolean update = checkUpdate(localInfos,netInfos,dataFileNames);

                        boolean downLoadResult = false;
                        if ( update )
                        {
                            downLoadResult = downloadToLocal(netInfos,infoNetResult,infoFileNames,dataFileNames,dataURLs);
                            // Example: a local data read that set INFO_DATA_OK (0x10000) followed
                            // by a failed download ends as 0x10000|0x4|0x8 = 0x1000C.
                            if ( !downLoadResult )
                            {
                                //数据不是最新,本地没有数据,网络有数据,但是网络回去数据失败
                                recvResult |= (ERROR_NET_ERROR|ERROR_NO_NET_MESSAGE);
                            }
                        }
                        if ( update && downLoadResult )
                        {
                            //开始读取本地数据
                            ArrayList<DataInfo> updateInfoInfos = new ArrayList<>();
                            ArrayList<ArrayList<DataInfo>> updateListInfos = new ArrayList<>();
                            ArrayList<DataInfo> updateDataInfos = new ArrayList<>();
                            ArrayList<MapData> updateMapDatas = new ArrayList<>();
                            // Rereads the files just written, guided by the freshly fetched infos;
                            // a throwaway flag array keeps this pass from changing recvResult.
                            boolean localUpdateResult = readLocalByInfos(netInfos,dataFileNames,updateInfoInfos,updateListInfos,updateDataInfos,updateMapDatas,new int[1]);
                            if ( localUpdateResult )
                            {
                                // Example: a successful local read (0x10000) followed by a
                                // successful update gives 0x10000|0x80000 = 0x90000 at onRecvEnd.
                                recvResult |= INFO_IS_UPDATE;
                                if ( updateInfoInfos.size() > 0 )
                                {
                                    sendMessage(listener,updateInfoInfos,updateListInfos);
                                }
                                if ( updateDataInfos.size() > 0 )
                                {
                                    Object object = listener.asyncRecvData(updateDataInfos,updateMapDatas);
                                    sendMessage(listener,updateDataInfos,object);
                                }
                            }
                            else
                            {
                                recvResult |= ERROR_NO_NET_MESSAGE;
                            }
                        }
                        // Each return path of this handler posts exactly one MSG_MAIN_READ_END, so
                        // onRecvEnd marks the end of the request.
                        sendMessage(listener,dataKeys,recvResult);
                        return true;
                    }
                });
                Looper.loop();
            }
        }).start();
    }

    /**
     * Every constant is a distinct bit so several can be ORed into one result; for example, no
     * local info followed by a failed info fetch ends as 0x20|0x4 = 0x24.
     */
    public static final int ERROR_INFO_ERROR = 0x1;     //本地的info文件错误(文件不存在,文件格式错误等)
    public static final int ERROR_DATA_ERROR = 0x2;     //本地text文件错误(文件不存在,文件格式错误等)
    public static final int ERROR_NET_ERROR = 0x4;      //网络错误(网址格式错误,连接失败等)
    public static final int ERROR_NO_NET_MESSAGE = 0x8; //有本地数据,网络没有数据
    public static final int ERROR_NO_LOCAL_MESSAGE = 0x20;  //没有本地数据

    public static final int INFO_DATA_OK = 0x10000; //成功从本地获取到data文件
    public static final int INFO_INFO_OK = 0x20000; //成功从本地获取到info文件
    public static final int INFO_NET_OK = 0x40000;  //成功从网络获取数据
    public static final int INFO_IS_UPDATE = 0x80000;   //网络上有比本地较新的数据
    public static final int INFO_NETVERSION_OK = 0x100000;  //是不是最新的数据

    /**
     * Message codes that select which listener callback the result handler runs.
     */
    private static final int MSG_MAIN_READ_END = 0x1;   //MSG_MAIN_READ_END:最主要的接口,等到文件读取完毕之后,发送
    private static final int MSG_MAIN_RECV_INFO = 0x2;  //MSG_MAIN_RECV_INFO:将主函数中的io操作异步化,这个标志表示知道已经将所有的文件描述信息放在内存中
    private static final int MSG_MAIN_RECV_DATA = 0x3;  //MSG_MAIN_RECV_DATA:接收子线程发送过来的数据之后,通知主线程设置地图资源

    //获取文件存储的地方
    public String getMapDataPath(Context context,String name)
    {
        String path;
        File file = context.getExternalFilesDir(name);
        if ( file != null )
        {
            path = file.toString();
        }
        else
        {
            file = new File(context.getFilesDir().toString()+"/"+name);
            if ( !file.exists() )
            {
                file.mkdirs();
            }
            path = file.toString();
        }
        return path;
    }

    /**
     * @param listener  异步回调区域,用来处理返回的数据
     * @param localPath 本地存储地址
     * @param url       服务器地址
     * @param managerKey 管理者的密钥
     * @param dataKeys  服务器端上维护的文件名称,如果服务器端上传了数据,那么,这些数据是根据dataKeys来确定的
     * @return          是不是成功发送到子线程
     */
    public static boolean asyncGetMapData(OnRecvDataLitener listener,String localPath,String url,String managerKey,ArrayList<String> dataKeys)
    {
         // An empty extra adds nothing to the generated URLs.
         return asyncGetMapData(listener,localPath,url,managerKey,dataKeys,"");
    }

    /**
     * @param listener  异步回调区域,用来处理返回的数据
     * @param localPath 本地存储地址
     * @param url       服务器地址
     * @param managerKey 管理者的密钥
     * @param dataKeys  服务器端上维护的文件名称,如果服务器端上传了数据,那么,这些数据是根据dataKeys来确定的
     * @param extra     网址的拓展参数
     * @return          是不是成功发送到子线程
     */
    public static boolean asyncGetMapData(OnRecvDataLitener listener,String localPath,String url,String managerKey,ArrayList<String> dataKeys,String extra)
    {
        // A null or empty key list returns false before anything is posted, so no callbacks
        // follow.
        if ( dataKeys == null || dataKeys.size() == 0 )
        {
            return false;
        }
        ArrayList list = new ArrayList();

        ArrayList<String> infoFileNames = new ArrayList<>();
        ArrayList<String> dataFileNames = new ArrayList<>();

        ArrayList<String> infoURLs = new ArrayList<>();
        ArrayList<String> dataURLs = new ArrayList<>();

        // For each key, builds its local info path, local data path and both server URLs, so index
        // i refers to the same key in all four lists.
        for (int i=0;i<dataKeys.size();i++)
        {
            //创建获取info和data文件名的文件对象
            infoFileNames.add(getInfoFileName(localPath,dataKeys.get(i)));
            dataFileNames.add(getDataFileName(localPath,dataKeys.get(i)));

            //创建获取远端info和data的URL
            infoURLs.add(getMapInfoURL(url,managerKey,dataKeys.get(i),extra));
            dataURLs.add(getMapDataURL(url,managerKey,dataKeys.get(i),extra));
        }
        // This insertion order is the layout both worker handlers read by index; changing it
        // breaks their casts.
        list.add(listener);
        list.add(infoFileNames);
        list.add(dataFileNames);
        list.add(infoURLs);
        list.add(dataURLs);
        list.add(dataKeys);
        // Blocks the calling thread in 10 ms steps until the local worker has created its handler,
        // which happens only once per process.
        while (localThreadHandler == null)
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        localThreadHandler.sendMessage(localThreadHandler.obtainMessage(0,list));
        return true;
    }

    /**
     * Walks both lists by index, one entry per key; newInfos entries are never empty because the
     * network thread rejects empty info lists before calling this.
     */
    private static boolean checkUpdate(ArrayList<ArrayList<DataInfo>> localInfos,ArrayList<ArrayList<DataInfo>> newInfos,ArrayList<String> dataFiles)
    {
        if ( localInfos == null || localInfos.size() == 0 )
        {
            return true;
        }
        int size = localInfos.size();
        for (int i=0;i<size;i++)
        {
            ArrayList<DataInfo> local = localInfos.get(i);
            ArrayList<DataInfo> net = newInfos.get(i);
            String fileName = dataFiles.get(i);
            // The first entry of each info list is its header and decides how the rest of the list
            // is treated.
            if ( local.get(0).isData() != net.get(0).isData() || local.get(0).isGroup() != net.get(0).isGroup() )
            {
                return true;
            }
            if ( local.get(0).isGroup() )
            {
                //组列表文件
                if ( local.size() != net.size() )
                {
                    return true;
                }
                for (int j=0;j<local.size();j++)
                {
                    if ( !local.get(j).isListEquals(net.get(j)) )
                    {
                        return true;
                    }
                }
            }
            else if ( local.get(0).isData() )
            {
                //测试版本
                MapData mapData = new MapData();
                // A local data file that cannot be parsed counts as outdated so it gets downloaded
                // again.
                if ( !mapData.formatData(fileName) )
                {
                    return true;
                }
                // Example: local version 3 against server version 4 forces an update, while equal
                // versions or a newer local version do not.
                if ( mapData.version < net.get(0).version )
                {
                    return true;
                }
            }
            else
            {
                // A header that is neither data nor group always forces an update.
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the fetched info text for each key and, for data keys, streams the data file from its
     * URL; entries whose header is neither group nor data are skipped.
     */
    private static boolean downloadToLocal(ArrayList<ArrayList<DataInfo>> netInfos,ArrayList<String> infoStrings,ArrayList<String> infoFileNames,ArrayList<String> dataFileNames,ArrayList<String> dataURLs)
    {
        int size = netInfos.size();
        for (int i=0;i<size;i++)
        {
            ArrayList<DataInfo> infos = netInfos.get(i);
            String infoFileName = infoFileNames.get(i);
            String dataFileName = dataFileNames.get(i);
            String dataURL = dataURLs.get(i);
            String infoString = infoStrings.get(i);

            DataInfo dataInfo = infos.get(0);
            if ( dataInfo.isGroup() )
            {
                //保存数据到本地
                saveStringToFile(infoFileName,infoString);
            }
            else if ( dataInfo.isData() )
            {
                try
                {
                    //保存info到本地
                    saveStringToFile(infoFileName,infoString);
                    //保存data到本地
                    // The download goes to a side file that replaces the data file only once it is
                    // complete, so a failed download keeps the local data.
                    File downloadFile = new File(dataFileName+".download");
                    OutputStream outputStream = new FileOutputStream(downloadFile);
                    URL url = new URL(dataURL);
                    HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                    // Connect timeout is 6 s and read timeout 8 s; a timeout throws and returns
                    // false.
                    httpURLConnection.setConnectTimeout(6000);
                    httpURLConnection.setReadTimeout(8000);
                    InputStream inputStream = httpURLConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    while ( (length=inputStream.read(buffer)) > 0 )
                    {
                        outputStream.write(buffer,0,length);
                    }
                    outputStream.close();
                    inputStream.close();
                    // The rename must succeed for the side file to become the data file; otherwise
                    // the method reports failure.
                    if ( !downloadFile.renameTo(new File(dataFileName)) )
                    {
                        return false;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates the data directory if needed and returns its path plus the key, e.g. localPath "p"
     * and key "k" give "p/data/k".
     */
    private static String getDataFileName(String localPath,String dataKey)
    {
        File dataFile = new File(localPath+"/data");
        if ( !dataFile.exists() )
        {
            dataFile.mkdirs();
        }
        return dataFile.toString()+"/"+dataKey;
    }

    /**
     * Only the first line of the file is parsed, so the whole JSON array must be on one line; an
     * exception such as a missing file yields null.
     */
    private static ArrayList<DataInfo> getFileInfos(String fileName)
    {
        ArrayList list = null;
        try
        {
            File file = new File(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            line = reader.readLine();
            list = getInfoFromJSONString(line);
            reader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Returns a path under the external "map" directory, or under internal storage when that is
     * unavailable; the directory is not created here.
     */
    public static String getFilePath(Context context,String fileName)
    {
        File file = context.getExternalFilesDir("map");
        if ( file == null )
        {
            file = context.getFilesDir();
        }
        return file.toString()+"/"+fileName;
    }

    /**
     * Keeps one info list per file, in file order, and gives up with null on the first file that
     * yields no entries.
     */
    private static ArrayList<ArrayList<DataInfo>> getFilesInfos(ArrayList<String> fileNames)
    {
        ArrayList<ArrayList<DataInfo>> list = new ArrayList<>();
        for (int i=0;i<fileNames.size();i++)
        {
            //解析每个文件
            ArrayList<DataInfo> infos = getFileInfos(fileNames.get(i));
            if ( infos == null || infos.size() == 0 )
            {
                return null;
            }
            list.add(infos);
        }
        return list;
    }

    /**
     * Creates the info directory if needed and returns its path plus the key, e.g. "p/info/k".
     */
    private static String getInfoFileName(String localPath,String dataKey)
    {
        File infoFile = new File(localPath+"/info");
        if ( !infoFile.exists() )
        {
            infoFile.mkdirs();
        }
        return infoFile.toString()+"/"+dataKey;
    }

    /**
     * Never returns null: a parse error is printed and the entries read before it are returned, so
     * bad input gives an empty or partial list.
     */
    public static ArrayList<DataInfo> getInfoFromJSONString(String infoString)
    {
        ArrayList list = new ArrayList();
        try
        {
            JSONArray jsonArray = new JSONArray(infoString);
            for (int i=0;i<jsonArray.length();i++)
            {
                DataInfo dataInfo = new DataInfo();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Every entry needs "type", "name" and "key"; the JSON "key" field is stored in
                // dataKeys.
                dataInfo.type = jsonObject.getString("type");
                dataInfo.name = jsonObject.getString("name");
                dataInfo.dataKeys = jsonObject.getString("key");
                // Data entries also need "length" and "version", and group entries need "subKeys";
                // other types keep the defaults.
                if ( "data".equalsIgnoreCase(dataInfo.type) )
                {
                    dataInfo.length = jsonObject.getInt("length");
                    dataInfo.version = jsonObject.getLong("version");
                }
                else if ( "group".equalsIgnoreCase(dataInfo.type) )
                {
                    dataInfo.subKeys = jsonObject.getString("subKeys");
                }
                list.add(dataInfo);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Fields are appended directly to url, so url must already end where a query parameter may
     * start; url "b?" and key "k" give "b?action=getData&managerKey=M&dataKeys=k" plus extra.
     */
    private static String getMapDataURL(String url,String managerKey,String key,String extra)
    {
        return url+"action=getData&managerKey="+managerKey+"&dataKeys="+key+extra;
    }

    private static String getMapInfoURL(String url,String managerKey,String key,String extra)
    {
        // Same layout as getMapDataURL but with action=getInfo.
        return url+"action=getInfo&managerKey="+managerKey+"&dataKeys="+key+extra;
    }

    //读取网络上的文本,返回String
    private static String getUrlString(String url)
    {
        String line = "";
        try
        {
            URL infoUrl = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection)infoUrl.openConnection();
            httpURLConnection.setConnectTimeout(6000);
            httpURLConnection.setReadTimeout(8000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            line = reader.readLine();
            reader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            line = "";
        }
        return line;
    }

    //从本地数据判断加载返回的数据,添加地图以及处理
    private static boolean readLocalByInfos(ArrayList<ArrayList<DataInfo>> listFileInfos,ArrayList<String> dataFileName
            ,ArrayList<DataInfo> infoInfos,ArrayList<ArrayList<DataInfo>> listInfos,ArrayList<DataInfo> dataInfos
            ,ArrayList<MapData> mapDatas,int[] recvResult)
    {
        // Index i ties each info list to dataFileName.get(i), so both lists must follow the same
        // key order.
        for (int i=0;i<listFileInfos.size();i++)
        {
            ArrayList<DataInfo> files = listFileInfos.get(i);
            DataInfo dataInfo = files.get(0);

            if ( dataInfo.isGroup() )
            {
                //列表文件
                ArrayList<DataInfo> infos = new ArrayList<>();
                // Example: a group file [header, a, b] adds header to infoInfos and [a, b] to
                // listInfos.
                infos.addAll(files);
                infos.remove(0);
                infoInfos.add(dataInfo);
                listInfos.add(infos);
                recvResult[0] |= INFO_INFO_OK;
            }
            else if ( dataInfo.isData() )
            {
                MapData mapData = new MapData();
                //以本地有数据为主
                if ( !mapData.formatData(dataFileName.get(i)) )
                {
                    // On failure both OK bits are cleared and the method stops; entries already
                    // added to the output lists stay there.
                    recvResult[0] &= ~(INFO_DATA_OK|INFO_INFO_OK);
                    return false;
                }
                dataInfos.add(dataInfo);
                mapDatas.add(mapData);
                recvResult[0] |= INFO_DATA_OK;
            }
            else
            {
                //不应该出来的数据
                recvResult[0] &= ~(INFO_DATA_OK|INFO_INFO_OK);
                return false;
            }
        }
        return true;
    }

    private static void saveStringToFile(String fileName,String content)
    {
        File file = new File(fileName);
        try
        {
            // Overwrites any existing file using the platform default charset; exceptions are
            // printed and swallowed.
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            bufferedWriter.write(content);
            bufferedWriter.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //发送消息至主线程
    private static void sendMessage(OnRecvDataLitener listener,ArrayList<String> names,int recvResult)
    {
        ArrayList arrayList = new ArrayList();
        arrayList.add(listener);
        arrayList.add(names);
        arrayList.add(recvResult);
        mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(MSG_MAIN_READ_END,arrayList));
    }

    /**
     * Chosen when the third argument's static type is Object; it posts the processed data for
     * onRecvData.
     */
    private static void sendMessage(OnRecvDataLitener listener,ArrayList<DataInfo> dataInfos,Object object)
    {
        ArrayList arrayList = new ArrayList();
        arrayList.add(listener);
        arrayList.add(dataInfos);
        arrayList.add(object);
        mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(MSG_MAIN_RECV_DATA,arrayList));
    }

    /**
     * Chosen over the Object overload because its list-of-lists parameter is more specific; it
     * posts group lists for onRecvList.
     */
    private static void sendMessage(OnRecvDataLitener listener,ArrayList<DataInfo> dataInfos,ArrayList<ArrayList<DataInfo>> listInfos)
    {
        ArrayList arrayList = new ArrayList();
        arrayList.add(listener);
        arrayList.add(dataInfos);
        arrayList.add(listInfos);
        mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(MSG_MAIN_RECV_INFO,arrayList));
    }

    /**
     * Waits like asyncGetMapData, here for the network worker's handler, then posts [original
     * request, local infos, flags] in the layout the network handler reads.
     */
    private static void sendNetData(Object callback,ArrayList<ArrayList<DataInfo>> localInfos,int recvResult)
    {
        while (netThreadHandler == null)
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(callback);
        arrayList.add(localInfos);
        arrayList.add(recvResult);
        netThreadHandler.sendMessage(netThreadHandler.obtainMessage(0,arrayList));
    }

    /**
     * onRecvList, onRecvData and onRecvEnd run on the result handler's thread, while asyncRecvData
     * runs on whichever worker thread has just read the data, before its result is posted.
     */
    public interface OnRecvDataLitener
    {
        //收到开始请求地图信息的消息,处理io接口
        void onRecvList(ArrayList<DataInfo> infoInfos,ArrayList<ArrayList<DataInfo>> listInfos);

        //收到开始加载地图的消息,处理地图数据
        void onRecvData(ArrayList<DataInfo> dataInfos,Object extra);

        /**收到结束请求地图的消息
         *
         * @param names          地图的地址
         * @param recvResult 成功加载地图返回INFO_DATA_OK,没有获取到本地INFO文件,返回ERROR_INFO_ERROR,网络错误,返回ERROR_NET_ERROR
         */
        void onRecvEnd(ArrayList<String> names,int recvResult);

        /** 异步接口,用来处理数据
         *
         * @param dataInfos 地图数据描述
         * @param mapDatas  地图数据对象
         */
        Object asyncRecvData(ArrayList<DataInfo> dataInfos,ArrayList<MapData> mapDatas);

        /** 异步接口用来获取异步线程进度
         *
         * @param filePrecent 当前读入文件所占进度(0为刚开始,1为已结束)
         */
        void asyncProgress(float filePrecent);

        /**异步接口用来输出消息
         *
         * @param message 消息内容
         */
        void asyncStringMessage(String message);
    }

    /**
     * Describes one entry of an info file: type "data" or "group" compared without case, with
     * length and version used for data entries and subKeys used for group entries.
     */
    public static class DataInfo
    {
        public String type;

        public int length;
        public long version;
        public String name;
        public String dataKeys;
        public String subKeys;

        public boolean fileInLocal = false;

        public DataInfo()
        {

        }
        /**
         * Copies the six descriptive fields from MapDataUtil.DataInfo; fileInLocal keeps its
         * default false.
         */
        public DataInfo(MapDataUtil.DataInfo dataInfo)
        {
            this.type = dataInfo.type;
            this.length = dataInfo.length;
            this.version = dataInfo.version;
            this.name = dataInfo.name;
            this.dataKeys = dataInfo.dataKeys;
            this.subKeys = dataInfo.subKeys;
        }

        public boolean isData()
        {
            // type must be non-null, since it is dereferenced here and in isGroup.
            return type.equalsIgnoreCase("data");
        }

        public boolean isGroup()
        {
            return type.equalsIgnoreCase("group");
        }

        /**
         * Compares type, name and dataKeys without case and ignores length and version; requires
         * the exact same class, so a subclass instance never matches.
         */
        public boolean isListEquals(Object object)
        {
            if ( object == null || object.getClass() != getClass() )
            {
                return false;
            }
            DataInfo dataInfo = (DataInfo)object;
            if ( !type.equalsIgnoreCase(dataInfo.type) || !name.equalsIgnoreCase(dataInfo.name)
                    || !dataKeys.equalsIgnoreCase(dataInfo.dataKeys) )
            {
                return false;
            }
            // subKeys take part only when at least one side has them, so two entries without
            // subKeys compare equal on the other fields.
            if ( subKeys != null || dataInfo.subKeys != null )
            {
                if ( !subKeys.equalsIgnoreCase(dataInfo.subKeys) )
                {
                    return false;
                }
            }
            return true;
        }
    }
}
