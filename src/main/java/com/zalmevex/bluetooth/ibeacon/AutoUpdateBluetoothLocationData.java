/*
 * Checks a server for newer beacon location files and swaps them in locally. autoUpdate takes the
 * manager's version JSON and posts it from a worker thread; the reply, a semicolon-separated list
 * of names, goes to a main-thread handler, which starts one download thread per plain name. Each
 * download drops an 8-byte little-endian length header, writes the rest to an auto-update path
 * and, if the length matches, reports back to the handler. The handler stops location, moves the
 * file into place, records its length and version, then resumes location if it was running.
 * mVersionInfo is the state these steps share.
 */
package com.zalmevex.bluetooth.ibeacon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateBluetoothLocationData {
    //beacon版本信息

    JSONObject mVersionInfo = new JSONObject();

    //多线程用到的handler创建于主线程
    //内部类的继承一定要非Static
    Handler mMainHandler =new Handler(Looper.getMainLooper()){
        // Runs on the main looper, so completions from parallel download threads are handled one
        // at a time and never overlap a file swap.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_UPDATE_ARRAY:
                    // The array built by checkAllVersion's split on ';'.
                    final String[] files=(String[])msg.obj;
                    String defaultUrl=LocationFileHelper.getDefaultUrl();
                    for (final String singleName:files){
                        // Rejects names with a separator, a NUL, "." or "..", so only a single
                        // file name reaches the path helpers.
                        if (!isPlainFileName(singleName)) {
                            continue;
                        }
                        Log.i("蓝牙定位数据自动更新：需要更新的有：",singleName);
                        final String downloadBeaconFileParms=LocationFileHelper.getDownloadBeaconFileParms(singleName);
                        final String downloadBeaconFileName=LocationFileHelper.getAutoUpdateBeaconFileDefaultPath(singleName);
                        //这里启动下载任务
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // One thread per file, so downloads may run at the same time;
                                    // each reports back through mMainHandler.
                                    downloadFile(mMainHandler,defaultUrl,downloadBeaconFileParms,downloadBeaconFileName);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;
                case MSG_DOWNLOAD_COMPLETE:
                    //监听到下载完成
                    //根据名称拼写 源和目的地址
                    String downloadCompleteName=(String)msg.obj;
                    if (isOpenDebugInfo) {
                        Log.i("蓝牙定位数据自动更新：", "准备替换" + downloadCompleteName);
                    }
                    //拼写目的名称
                    String targetName=LocationFileHelper.getBeaconFileDefaultPath(downloadCompleteName);
                    //先停止定位，记录之前是否在定位
                    Boolean isLocatingOld=BeaconLocation.getInstance().isLocating();
                    // Stopping comes before the delete and move below, so location never runs
                    // while the target file is missing.
                    BeaconLocation.getInstance().stopLocation();
                    //删除掉正在使用的文件
                    LocationFileHelper.deleteFileAtPath(targetName);

                    String autoUpdateNewName=LocationFileHelper.getAutoUpdateBeaconFileDefaultPath(downloadCompleteName);
                    //大小信息
                    File autoUpdateNewFile=new File(autoUpdateNewName);
                    // Read before renameTo, because afterwards autoUpdateNewFile's path no longer
                    // exists and length() would return 0.
                    long currentFileLength=autoUpdateNewFile.length();
                    File targetFile=new File(targetName);
                    // If the move fails, no length or version is recorded, so the file is
                    // downloaded again on the next check.
                    if (!autoUpdateNewFile.renameTo(targetFile)) {
                        // The old target was already deleted, yet location is resumed here too if
                        // it had been running.
                        if (isLocatingOld) {
                            BeaconLocation.getInstance().startRealLocation();
                        }
                        break;
                    }
                    if (isOpenDebugInfo) {
                        Log.i("蓝牙定位数据自动更新：","准备更新本地版本，长度信息"+downloadCompleteName);
                    }

                    // Length is recorded and written before the version. A failed write is only
                    // printed, and the in-memory update stays.
                    LocationFileManager.getIntance().syncUpdateLengthOfFile(downloadCompleteName,currentFileLength);
                    try {
                        LocationFileManager.getIntance().syncWriteBeaconLengthInfo();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    LocationFileManager.getIntance().syncUpdateVersionInfo(downloadCompleteName);
                    try {
                        LocationFileManager.getIntance().syncWriteBeaconVersion();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Resumes only if location was running before the swap.
                    if (isLocatingOld) {
                        //之前在定位则恢复定位
                        BeaconLocation.getInstance().startRealLocation();
                    }
                    break;
            }
        }
    };

    /**
     * Message codes shared by the handler and the worker threads that post to it.
     */
    private static final int MSG_UPDATE_ARRAY=1;
    private static final int MSG_DOWNLOAD_COMPLETE=2;
    /**
     * Gates every Log.i call in this class; true unless changed.
     */
    boolean  isOpenDebugInfo=true;

    //文件名只能是单独的名称，不能带目录
    private static boolean isPlainFileName(String name) {
        if (name == null || name.equals(".") || name.equals("..")) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }
    //校验并解析
    private long byteArrayToLong(byte[] b) {
        // Reads 8 bytes as a little-endian long, so {0x10,0,0,0,0,0,0,0} gives 16. More than 8
        // bytes overflow the buffer and fewer underflow it, so callers pass exactly 8. Calling
        // flip and clear through Buffer keeps the call valid on runtimes where ByteBuffer does not
        // override them.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(b);
        ((Buffer) bb).flip();
        long value = bb.getLong();
        ((Buffer) bb).clear();
        return value;
    }

    //线程请求管理库版本信息
    /**
     *同步读取数据
     * @param handler 主线程已有Handler，子线程向主线程汇报工作
     * @param defaultUrl 默认Url
     * @param defaultParms 默认请求parms参数
     * @throws IOException
     */
    //目前使用的是HttpUrlConnection
    private void checkAllVersion(Handler handler, String defaultUrl, String defaultParms) throws IOException {
        // Any null argument ends the check quietly, and nothing is sent to the handler.
        if (handler==null||defaultUrl==null||defaultParms==null){
            if (isOpenDebugInfo) {
                Log.i("蓝牙定位数据自动更新：", "有参数为null，不能进行版本检测任务");
            }
            return;
        }
        // Plain concatenation, so defaultParms must already be a ready query string.
        URL url = new URL(defaultUrl + defaultParms);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Output must be enabled before getOutputStream can send the POST body.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.connect();
        String parms = mVersionInfo.toString();
        //参数写入
        OutputStream out = conn.getOutputStream();
        // The whole version JSON goes as one form field, without URL encoding.
        String postparms = "VersionInfo=" + parms;
        out.write(postparms.getBytes("UTF-8"));
        out.flush();
        out.close();
        //返回结果读取
        InputStream is = conn.getInputStream();
        // HttpURLConnection's getInputStream throws IOException for statuses of 400 and above,
        // which reaches the caller's catch, so the else branch below sees only other non-2xx
        // codes.
        int responseCode = conn.getResponseCode();
        byte[] buf = new byte[1024];
        int len = 0;
        long count = 0;
        StringBuilder response = new StringBuilder();
        //Note: 合法性判断
        if (responseCode >= 200&&responseCode<300) {
            while ((len = is.read(buf, 0, 1024)) != -1) {
                count += len;
                response.append(new String(buf,0,len,"UTF-8"));
            }
            String resultInfo=response.toString();
            //分隔字符 找出所有存在的
            String [] updateFiles=resultInfo.split(";");
            is.close();
            //有要更新的beacon文件
            if (updateFiles.length>0&&count>0){
                if (isOpenDebugInfo) {
                    Log.i("蓝牙定位数据自动更新:需要更新的数据有",resultInfo);
                }
                // The names are handed to the main thread, which starts the downloads.
                handler.sendMessage(handler.obtainMessage(MSG_UPDATE_ARRAY, updateFiles));
            }else{
                if (isOpenDebugInfo) {
                    Log.i("蓝牙定位数据自动更新：", "没有数据需要更新");
                }
            }
        }else{
            if (isOpenDebugInfo) {
                Log.i("蓝牙定位数据自动更新：","服务器状态错误，检测任务失败");
            }
            is.close();
            return;
        }
    }

    /**
     * 下载单独的文件
     * @param handler 主线程已有Handler，子线程向主线程汇报工作
     * @param defaultUrl 默认Url
     * @param defaultParms 默认请求文件名参数
     * @param defaultTargetPath 默认完整文件名
     * @throws IOException 网络连接 文件读取失败的异常
     */
    private void downloadFile(Handler handler, String defaultUrl, String defaultParms, String defaultTargetPath) throws IOException{
        // Any null argument ends the download quietly, and no completion is reported.
        if (handler==null||defaultUrl==null||defaultParms==null||defaultTargetPath==null){
            if (isOpenDebugInfo) {
                Log.i("蓝牙定位数据自动更新：", "有参数为null，无法进行下载任务");
            }
            return;
        }
        StringBuilder downSB=new StringBuilder();
        downSB.append(defaultUrl);
        downSB.append(defaultParms);
        File targetFile = new File(defaultTargetPath);
        if (!targetFile.exists()){
            // An empty file exists at the target path even if the request below fails.
            targetFile.createNewFile();
        }
        String downloadName=targetFile.getName();
        if (isOpenDebugInfo) {
            Log.i("蓝牙定位数据自动更新：","开始下载:"+downloadName);
            Log.i("蓝牙定位数据自动更新：","下载路径:"+defaultTargetPath);
        }
        // The reported name is everything after the first comma, with later commas kept: "x,y,z"
        // gives "y,z", and a name without a comma gives "".
        String [] nameParts=downloadName.split(",");
        StringBuilder usedName=new StringBuilder();
        for (int i=1;i<nameParts.length;i++) {
            usedName.append(nameParts[i]);
            if (i != (nameParts.length - 1)) {
                usedName.append(",");
            }
        }
        URL url = new URL(downSB.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.connect();
        // As in checkAllVersion, error statuses of 400 and above throw here and never reach the
        // else branch.
        InputStream is = conn.getInputStream();
        int responseCode = conn.getResponseCode();
        //合法性检测
        if (responseCode >= 200&&responseCode<300) {
            // Truncates any earlier partial download at this path.
            FileOutputStream fos = new FileOutputStream(targetFile);
            byte[] buf = new byte[1024];
            int len = 0;
            int count = 0;
            int offset=0;
            //跳过前八个字节判断，写到新的文件中
            byte []  sizeNum=new byte[8];
            int readSizeNum=0;
            // Fewer than 8 bytes are gathered before the header check, and one read returns at
            // most 1024, so the buffer holds any reads until the header is complete.
            ByteBuffer byteBuffer = ByteBuffer.allocate(1024 + 8);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            while ((len = is.read(buf, 0, 1024)) != -1) {
                count += len;
                //数据量不够，读8个字节
                if (readSizeNum==0) {
                    if (len>0) {
                        byteBuffer.put(buf,0,len);
                    }
                    if (byteBuffer.position() >= 8) {// 凑齐八个字节
                        ((Buffer) byteBuffer).flip();
                        byteBuffer.get(sizeNum, 0, 8);
                        offset = byteBuffer.limit() - 8;
                        //多余八个字节直接写，如果有则写到新文件
                        if (offset > 0) {
                            byte[] writeExcess = new byte[offset];
                            byteBuffer.get(writeExcess, 0, offset);
                            fos.write(writeExcess, 0, offset);
                        }
                        ((Buffer) byteBuffer).clear();//清除
                        // From here on, every read is written straight to the file.
                        readSizeNum=1;
                    }
                }else{
                    fos.write(buf, 0, len);
                }
            }
            is.close();
            fos.flush();
            fos.close();
            //校验数据长度
            long headerNum=byteArrayToLong(sizeNum);
            // A valid file carries a header equal to the payload length: 508 bytes received need a
            // header of 500. On either failure the written file is kept and no message is sent.
            if (count==0){
                if (isOpenDebugInfo) {
                    //数据0即不存在
                    Log.i("蓝牙定位数据自动更新：", "服务器没有数据，下载文件名：" + downloadName);
                }
            }else if(headerNum!=(count-8)){
                if (isOpenDebugInfo) {
                    Log.i("蓝牙定位数据自动更新：", "数据下载不完整，下载文件名：" + downloadName);
                }
            } else {
                if (isOpenDebugInfo) {
                    Log.i("蓝牙定位数据自动更新：", "下载成功，下载文件名：" + downloadName);
                }
                //发送成功信号
                handler.sendMessage(mMainHandler.obtainMessage(MSG_DOWNLOAD_COMPLETE, usedName.toString()));
                // Success is the only path that notifies the handler, with the name after the
                // first comma.
                return;
            }

        }else{
            // Only non-2xx statuses below 400 get here. No data is written and no message is sent.
            is.close();
            if (isOpenDebugInfo) {
                Log.i("蓝牙定位数据自动更新：", "服务器状态错误，下载文件名：" + downloadName);
            }
        }
    }

    /**
     * 公开的业务流程
     * 读取版本信息，发送检测请求
     */
    public void autoUpdate(){
        // The lock covers only the reference read. mVersionInfo then points at the manager's own
        // JSONObject, so later changes to it show here too.
        synchronized (LocationFileManager.getIntance().mVersionInfo) {
            mVersionInfo = LocationFileManager.getIntance().mVersionInfo;
        }
        //有正常的本地版本信息才检测
        if (mVersionInfo==null||mVersionInfo.length()==0){
            // Without local version info there is nothing to compare, so no request is made.
            if (isOpenDebugInfo) {
                Log.i("蓝牙定位数据自动更新：", "没有本地版本信息，不进行自动更新");
            }
            return;
        }
        // Network calls run off the main thread, since Android forbids network access there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isOpenDebugInfo) {
                    Log.i("蓝牙定位数据自动更新：","准备向服务器检测版本");
                }
                try {
                    checkAllVersion(mMainHandler,LocationFileHelper.getDefaultUrl(),LocationFileHelper.getCheckVersionParms());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 同步读取本地文件
     */
    public int syncReadBeaconVersionFromFile(String path) throws IOException, JSONException {
        // Returns -1 if there is no object; nonzero codes from the path check are passed through
        // as they are.
        if (mVersionInfo==null){
            return -1;
        }
        int resultCode=LocationFileHelper.checkFilePathCanRead(path);
        if (resultCode==0) {
            File file = new File(path);
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder jsonStr=new StringBuilder();
            String line=new String();

            // readLine strips line breaks, so the lines are joined straight into one JSON string.
            while ((line = bufferedReader.readLine()) != null) {
                jsonStr.append(line);
            }
            bufferedReader.close();
            fileReader.close();
            // The reference is replaced, so mVersionInfo stops sharing the object taken from
            // LocationFileManager in autoUpdate.
            mVersionInfo = new JSONObject(jsonStr.toString());
            return 0;
        }else{
            //路径检测异常
            return resultCode;
        }
    }

    /**
     * 同步写到本地文件
     */
    public int syncWriteBeaconVersionToFile(String path) throws IOException {
        // An empty object also gives -1, so an empty version file is never written.
        if (mVersionInfo==null||mVersionInfo.length()==0){
            return -1;
        }
        int resultCode=LocationFileHelper.checkFilePathCanWrite(path);
        if (resultCode==0) {
            File file = new File(path);
            // FileWriter replaces any existing content at path.
            FileWriter fw = new FileWriter(file);
            PrintWriter pw = new PrintWriter(fw);
            String parms = mVersionInfo.toString();
            pw.write(parms);
            // The trailing newline is harmless, since syncReadBeaconVersionFromFile drops line
            // breaks when reading.
            pw.println();
            pw.flush();
            pw.close();
            fw.close();
            return 0;
        }else{
            //路径检测异常
            return resultCode;
        }
    }
}
