/*
 * Keeps WiFi location data files in step with a server. autoUpdate copies the local version JSON
 * from WifiFileManager and, on a new thread, POSTs it to the check URL; the answer is a
 * semicolon-separated list of files to refresh. mMainHandler, on the main looper, starts one
 * download thread per name. Each download strips an 8-byte little-endian length header from the
 * stream, checks the byte count and reports back. The main handler then pauses WiFi location,
 * swaps the file in, records the new version and length, and resumes location if it was running.
 */
package com.zalmevex.wifilocation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalmevex.bluetooth.ibeacon.LocationFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动更新WIFI地图数据
 * <p/>
 */
public class AutoUpdateWifiLocationData {

    /**
     * Carries a String[] of names from the version check to the main thread.
     */
    private static final int MSG_UPDATE_ARRAY = 1;
    /**
     * Carries one name from a finished, length-checked download.
     */
    private static final int MSG_DOWNLOAD_COMPLETE = 2;

    /**
     * Snapshot of WifiFileManager's version info, rebuilt by autoUpdate and sent as the POST body.
     * While it is empty, autoUpdate skips the check.
     */
    JSONObject mWifiVersionInfo = new JSONObject();

    /**
     * 主线程的Handler，主要是处理更新，以及通知成功的操作
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This runs on the main looper, so completion messages from parallel download threads
            // are handled one after another, and two swaps never interleave here.
            switch (msg.what) {
                case MSG_UPDATE_ARRAY:
                    final String[] needUpdate = (String[]) msg.obj;
                    final String url = LocationFileHelper.getDefaultUrl();
                    // Downloads run in parallel, each into its own temporary path. An IOException
                    // inside a thread is only printed, and that file is not replaced this round.
                    for (String newVersionFileStr : needUpdate) {
                        Log.i("需要更新的有：", newVersionFileStr);
                        final String parms = LocationFileHelper.getDownloadWifiFileParms(newVersionFileStr);
                        final String path = WifiFileManager.getAutoUpdateWifiDataFilePath(newVersionFileStr);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    realDownloadFile(mMainHandler, url, parms, path);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;

                /**
                 * 文件数据下载完成，更新本地版本记录，以及文件内容
                 */
                case MSG_DOWNLOAD_COMPLETE:
                    String downLoadFile = (String) msg.obj;
                    if (isOpenDebugInfo) {
                        Log.i("AutoBle:", "准备替换"+downLoadFile);
                    }

                    // The live data file is resolved from the name that the download reported.
                    String wifiDataFilePath = WifiFileManager.getWifiDataFilePath(downLoadFile);
                    // The running state is taken before stopping, so location restarts only if it
                    // was active, both after a failed rename and after success.
                    Boolean wifiIsRunning = WifiLocation.getInstance().isLocating();
                    WifiLocation.getInstance().stopLocation();
                    // Deleting first makes the rename a plain move, since File.renameTo's handling
                    // of an existing target depends on the platform.
                    LocationFileHelper.deleteFileAtPath(wifiDataFilePath);
                    // 替换对应的压缩包文件
                    String tmpFilePath = WifiFileManager.getAutoUpdateWifiDataFilePath(downLoadFile);
                    File file = new File(tmpFilePath);
                    // Length is read before the rename: afterwards the temporary path no longer
                    // exists, and length() would return 0.
                    long fileLength = file.length();
                    File targetFile = new File(wifiDataFilePath);
                    // 替换失败时不更新版本和长度，下次检测时重新下载
                    if (!file.renameTo(targetFile)) {
                        if (wifiIsRunning) {
                            WifiLocation.getInstance().startLocation();
                        }
                        break;
                    }
                    if (isOpenDebugInfo) {
                        Log.i("AutoBle:", "准备更新本地版本，长度信息"+downLoadFile);
                    }
                    // 更新版本号信息
                    WifiFileManager.getInstance().updateVersion(downLoadFile);
                    try {
                        WifiFileManager.getInstance().writeVersionToFile();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                    // 更新长度信息
                    WifiFileManager.getInstance().updateLengthInfo(downLoadFile, fileLength);

                    try {
                        WifiFileManager.getInstance().writeLengthInfoToFile();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }

                    if (wifiIsRunning) {
                        WifiLocation.getInstance().startLocation();
                    }


                    break;
                default:

                    break;

            }
        }
    };

    /**
     * Turns on the class's debug logging; it starts true.
     */
    boolean isOpenDebugInfo = true;

    /**
     * 把字节转化成long，适合小端的读写
     */

    private long byteArrayToLong(byte[] bytes) {
        // Expects exactly 8 bytes, lowest first: 00 04 00 00 00 00 00 00 gives 1024. Fewer bytes
        // leave getLong short and throw BufferUnderflowException; more overflow put.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(bytes);
        ((Buffer) bb).flip();
        long rev = bb.getLong();
        ((Buffer) bb).clear();
        return rev;
    }

    /**
     * Blocking POST to url+parms with the body VersionInfo=<json>. A null argument only logs and
     * returns, and network errors propagate as IOException to the calling thread.
     */
    private void realCheckAllVersion(final Handler handler, String url, String parms)
            throws IOException {

        if (handler == null || url == null || parms == null) {
            if (isOpenDebugInfo) {
                Log.i("WIFI自动更新:", "有参数为null，无法进行版本检测");
            }
            return;
        }

        url = url + parms;

        URL url_ = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url_.openConnection();
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setConnectTimeout(12000);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
        httpURLConnection.setRequestProperty("Charset", "UTF-8");

        httpURLConnection.connect();

        StringBuilder versionParm = new StringBuilder();

        versionParm.append("VersionInfo=");

        // The JSON is serialized under its own lock, so a concurrent change to the same object
        // cannot tear the body.
        synchronized (mWifiVersionInfo) {

            versionParm.append(mWifiVersionInfo.toString());

        }

        // The body is written and closed before the response is read; getInputStream then
        // completes the exchange.
        OutputStream out = httpURLConnection.getOutputStream();

        out.write(versionParm.toString().getBytes("UTF-8"));

        out.flush();

        out.close();

        InputStream is = httpURLConnection.getInputStream();
        int statusCode = httpURLConnection.getResponseCode();

        // Any 2xx status counts as success; other statuses only close the stream and log.
        if (statusCode >= 200 && statusCode < 300) {

            byte[] inData = new byte[1024];
            int count;

            long fileLength = 0;

            StringBuilder stringBuilder = new StringBuilder();

            // fileLength counts the raw bytes received, so an empty body can be told apart from
            // one that names files.
            while ((count = is.read(inData, 0, inData.length)) != -1) {

                fileLength += count;

                stringBuilder.append(new String(inData, 0, count, "UTF-8"));

            }

            // split drops trailing empty strings, yet an empty body still yields one element:
            // "a;b;" gives [a, b], while "" gives [""]. The byte count below is therefore the real
            // emptiness check.
            String[] needUpdate = stringBuilder.toString().split(";");

            is.close();

            if (needUpdate.length > 0 && fileLength > 0) {

                // The names go to the main thread, which starts the downloads.
                mMainHandler.sendMessage(mMainHandler.obtainMessage(MSG_UPDATE_ARRAY, needUpdate));

            } else {

                if (isOpenDebugInfo) {
                    Log.i("WIFI自动更新：", "没有需要更新的数据");
                }

            }

        } else {
            is.close();
            if (isOpenDebugInfo) {
                Log.i("WIFI自动更新：", "版本检测时服务器状态错误");
            }
            // 服务器状态错误
        }

    }

    /**
     * Stream layout: 8 bytes of little-endian payload length, then the payload, which is written
     * to path. Only a payload whose size matches that length is reported as MSG_DOWNLOAD_COMPLETE.
     */
    private void realDownloadFile(final Handler handler, String url, String parms, String path)
            throws IOException {

        if (handler == null || url == null || parms == null || path == null) {
            if (isOpenDebugInfo) {
                Log.i("WIFI自动更新", "有参数为null，无法进行下载任务");
            }

            return;
        }

        url = url + parms;
        File file = new File(path);
        // On a 2xx answer, FileOutputStream truncates the file, so leftovers of an earlier attempt
        // do not mix with new data.
        if (!file.exists()) {
            file.createNewFile();
        }

        String tmpFileName = file.getName();

        if (isOpenDebugInfo) {
            Log.i("AutoBle:", "开始下载:"+tmpFileName);
            Log.i("AutoBle:", "下载路径:"+path);
        }


        // serverName is the file name without its first comma-separated segment, rejoined with
        // commas: "x,y,z" gives "y,z". That name is what the completion message carries.
        String[] tmpFileNames = tmpFileName.split(",");

        StringBuilder serverName = new StringBuilder();

        for (int i = 1; i < tmpFileNames.length; i++) {
            serverName.append(tmpFileNames[i]);
            if (i != tmpFileNames.length - 1) {
                serverName.append(",");
            }

        }

        URL url_ = new URL(url);

        HttpURLConnection httpURLConnection = (HttpURLConnection) url_.openConnection();
        httpURLConnection.setConnectTimeout(12000);
        httpURLConnection.connect();

        InputStream inputStream = httpURLConnection.getInputStream();

        int statusCode = httpURLConnection.getResponseCode();
        if (statusCode >= 200 && statusCode < 300) {

            FileOutputStream fos = new FileOutputStream(file);


            int tmpCopyRet;

            long readCount = 0;

            // 下载长度信息
            boolean needToReadLength = true;

            // Holds the header; it stays all zero if the stream ends before 8 bytes arrive.
            byte[] saveFileLengthBytes = new byte[8];

            // 首次读取不足8字节时，下一次读取最多1024字节，缓冲区要能一起放下
            ByteBuffer byteBuffer = ByteBuffer.allocate(1024 + 8);

            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            byte[] tmpReadData = new byte[1024];

            // readCount includes the 8 header bytes, which the final check subtracts.
            while ((tmpCopyRet = inputStream.read(tmpReadData, 0, tmpReadData.length)) != -1) {

                readCount += tmpCopyRet;

                if (!needToReadLength) {

                    // 写入文件数据
                    fos.write(tmpReadData, 0, tmpCopyRet);
                } else {
                    if (tmpCopyRet > 0) {
                        byteBuffer.put(tmpReadData, 0, tmpCopyRet);
                    }

                    // 读取长度数据
                    if (byteBuffer.position() >= saveFileLengthBytes.length) {

                        needToReadLength = false;
                        ((Buffer) byteBuffer).flip();

                        byteBuffer.get(saveFileLengthBytes, 0, saveFileLengthBytes.length);

                        // After flip, the limit is the number of bytes held, so this count is the
                        // payload that arrived with the header.
                        int remainCount = byteBuffer.limit() - saveFileLengthBytes.length;

                        if (remainCount > 0) {
                            byte[] remainDataBuffers = new byte[remainCount];

                            byteBuffer.get(remainDataBuffers, 0, remainCount);

                            fos.write(remainDataBuffers, 0, remainCount);

                        }

                        ((Buffer) byteBuffer).clear();

                    }

                }
            }

            // 关闭所有的流，防止数据未被写入
            inputStream.close();

            fos.flush();

            fos.close();

            // If fewer than 8 bytes arrived, this decodes the zeroed header as 0.
            long fileReadLength = byteArrayToLong(saveFileLengthBytes);

            // Three outcomes. Nothing received. A header that disagrees with the bytes after it: 5
            // bytes give 0 against -3, and 1032 bytes with header 1000 give 1000 against 1024. Or
            // a match, such as header 1024 with 1032 bytes. Only a match sends a message;
            // otherwise the live data is left alone.
            if (readCount == 0) {
                // 没有传输数据
                if (isOpenDebugInfo) {
                    Log.i("WIFI自动更新", "更新下载时，服务器没有文件数据"+tmpFileName);
                }
            } else if (fileReadLength != readCount - saveFileLengthBytes.length) {
                // 传输数据出错
                if (isOpenDebugInfo) {
                    Log.i("WIFI自动更新", "更新下载时，数据传输不完整"+tmpFileName);
                }
            } else {
                // 传输成功
                if (isOpenDebugInfo) {
                    Log.i("WIFI自动更新", "数据下载成功，准备替换"+tmpFileName);
                }

                // sendMessage retargets the message to mMainHandler, whichever handler built it,
                // so the swap runs on the main thread.
                mMainHandler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_COMPLETE, serverName.toString()));
            }

        } else {
            inputStream.close();
            // 服务器状态错误
            if (isOpenDebugInfo) {
                Log.i("WIFI自动更新", "更新下载时，服务器状态错误"+tmpFileName);
            }
        }

    }

    /**
     * 自动更新接口
     */
    public void autoUpdate() {

        // The copy is made by serializing and re-parsing under WifiFileManager's lock, so the
        // check thread works on its own object while the shared one may change.
        synchronized (WifiFileManager.getInstance().mWifiVersionInfo) {
            try {
                this.mWifiVersionInfo = new JSONObject(WifiFileManager.getInstance().mWifiVersionInfo.toString());
            } catch (JSONException e) {
                // On a parse failure, mWifiVersionInfo keeps its previous value, which at first is
                // the empty object.
                if (isOpenDebugInfo) {
                    Log.i("WIFI自动更新:", "赋值本地版本信息出现异常");
                }
            }
        }

        // With no local versions there is nothing to compare, so no request is made.
        if (mWifiVersionInfo != null && mWifiVersionInfo.length() != 0) {
            // The check runs on a new thread because Android forbids network calls on the main
            // thread.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    if (isOpenDebugInfo) {
                        Log.i("WIFI自动更新：", "准备向服务器检测版本");
                    }

                    try {
                        realCheckAllVersion(mMainHandler, LocationFileHelper.getDefaultUrl(),
                                LocationFileHelper.getCheckWifiVersionParms());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        } else {
            if (isOpenDebugInfo) {
                Log.i("WIFI自动更新:", "没有本地版信息，不进行版本检测");
            }
        }

    }

}
