/*
 * Checks a server for a newer app version and walks the user through downloading and installing
 * it. start() fetches the configured url and parses the JSON answer. When the server's versionCode
 * is above the local one, showUpdateDialog shows the content, post time and version name.
 * Confirming passes downUrl to showProgressgressDialog, which downloads to a single APK file and
 * then opens the system installer. The activity, handler and url must be set before start(), as
 * UpdateUtilBuilder.build does; the optional listener hears when the check starts, ends and fails.
 */
package com.zalmevex.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lorsavan.http.DownloadCallback;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {
    public final String TAG = "UpdateUtil";

    private String host;
    private Activity activity;
    /**
     * Read only when the server's version is not newer: if true, a toast says the version is
     * current. Failed requests never read it.
     */
    private boolean isShowError;
    private String url;
    /**
     * Passed to HttpManager.downloadFile; start() makes no request while it is null.
     */
    private Handler handler;
    /**
     * Local version. An update is offered only when the server's versionCode is strictly greater:
     * 12 against 13 shows the dialog, while 13 against 13 only reaches the up-to-date branch.
     */
    private long versionCode;
    /**
     * Null until the first download builds it; after that it is reused, so each download writes to
     * the same updata.apk.
     */
    private File pathFile;
    private UpdateListener updateListener;


    /**
     * 显示提示是否更新的对话框
     */
    private void showUpdateDialog(final JSONObject jsonObject) throws JSONException {

        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        View dialogContentView = View.inflate(getActivity().getApplicationContext(), R.layout.update_dialog_layout, null);
        dialog.setContentView(dialogContentView);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        TextView datatime = dialogContentView.findViewById(R.id.datatime);
        TextView message = dialogContentView.findViewById(R.id.message);
        TextView ok = dialogContentView.findViewById(R.id.ok);
        TextView cannel = dialogContentView.findViewById(R.id.cannel);
        TextView versionName = dialogContentView.findViewById(R.id.versionName);

        // Each getString throws JSONException when its key is missing; the exception leaves before
        // the dialog is shown and reaches the catch in start, which calls onError.
        message.setText(jsonObject.getString("content"));
        datatime.setText(jsonObject.getString("postTime"));
        versionName.setText(jsonObject.getString("versionName"));
        // A needUpdate of "Y" makes the update mandatory: the cancel button is hidden and the
        // dialog cannot be dismissed with back, leaving only the upgrade button. Any other value
        // keeps the layout's texts and the cancel option.
        if (jsonObject.getString("needUpdate").equals("Y")) {
            ok.setText("立即升级");
            cannel.setVisibility(View.GONE);
            dialog.setCancelable(false);
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // downUrl is read only on confirmation, after the dialog is already dismissed;
                    // if the key is absent, the stack trace is printed and no download starts.
                    showProgressgressDialog(jsonObject.getString("downUrl"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        cannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        // A network answer can arrive after the user has left, and a dialog cannot be shown on a
        // finishing activity's window.
        if (!getActivity().isFinishing()) {
            dialog.show();
        }
    }


    /**
     * 显示下载进度条
     */
    private void showProgressgressDialog(String url) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        View dialogContentView = View.inflate(getActivity().getApplicationContext(), R.layout.update_progress, null);
        dialog.setContentView(dialogContentView);
        final ProgressBar progressBar = dialogContentView.findViewById(R.id.progressBar);
        final TextView Textprogress = dialogContentView.findViewById(R.id.progress);
        // Cancelling only hides the dialog. The download keeps running, and its callbacks still
        // toast, dismiss and launch the installer.
        dialog.setCancelable(true);
        dialog.show();
        if (pathFile == null)
            pathFile = new File(getActivity().getExternalFilesDir(null) + "/updata.apk");
        // Downloads url into pathFile; the callbacks below close the dialog on error or success
        // and update the bar and text while bytes arrive.
        HttpManager.getInstance().downloadFile(getHandler(), url, pathFile, new DownloadCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShort(getActivity().getApplicationContext(), "下载出错");
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onProgress(long downLoadSize, long sumSize) {
                DecimalFormat df = new DecimalFormat("0.00");
                // The float division avoids integer truncation to 0: 5242880 of 10485760 bytes
                // gives 50. With 1048576 bytes per Mb, the text reads 5.00Mb/10.00Mb.
                progressBar.setProgress((int) (downLoadSize / (float) sumSize * 100F));
                Textprogress.setText(df.format(downLoadSize / 1048576.0) + "Mb/" + df.format(sumSize / 1048576.0) + "Mb");
            }


            @Override
            public void onSuccess(Call call, File file) {
                ToastUtil.showShort(getActivity().getApplicationContext(), "下载成功");
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The package-archive MIME type makes the system's installer handle the file, and
                // the read grant lets it open this app's content uri.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // handed to the installer through the app's FileProvider: a file:// uri may not leave the app
                Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().startActivity(intent);
            }


        });


    }

    public void destory() {
    }

    /**
     * 获得activity
     */
    public Activity getActivity() {
        return activity;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * 获得主机地址
     */
    public String getHost() {
        return host;
    }

    /**
     * 获得更新事件监听
     */
    public UpdateListener getUpdateListener() {
        return updateListener;
    }

    /**
     * 获得URL
     */
    public String getUrl() {
        return url;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public boolean isShowError() {
        return isShowError;
    }

    /**
     * 设置activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 设置主机地址
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * 设置是否提示错误
     */
    public void setShowError(boolean showError) {
        isShowError = showError;
    }

    /**
     * 设置更新事件
     */
    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * 设置请求的URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * 开始更新检测
     */
    public void start() {
        // Without a non-empty url and a handler, start only logs an error; no request is made and
        // the listener hears nothing.
        if (!TextUtils.isEmpty(url) && handler != null) {
            if (updateListener != null) {
                updateListener.onStartRequest();
            }
            HttpManager.getInstance().get(url, new StringCallback() {
                @Override
                public void onError(Call call, IOException e) {
                    // A network failure gives the listener onEndRequest and then onError; no toast
                    // is shown, whatever isShowError holds.
                    if (updateListener != null) {
                        updateListener.onEndRequest();
                        updateListener.onError();
                    }
                }

                @Override
                public void onSuccess(Call call, String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (versionCode < jsonObject.getLong("versionCode")) {
                            if (updateListener != null) {
                                updateListener.onEndRequest();
                            }
                            showUpdateDialog(jsonObject);
                        } else {
                            if (updateListener != null) {
                                updateListener.onEndRequest();
                            }
                            if(isShowError){
                                ToastUtil.showShort(getActivity().getApplicationContext(),"当前版本为最新");
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, a missing versionCode or a missing dialog field ends
                        // here with onError.
                        e.printStackTrace();
                        if (updateListener != null) {
                            updateListener.onError();
                        }
                    } finally {
                        if (updateListener != null) {
                            updateListener.onEndRequest();
                        }
                    }
                }
            });


        } else {
            Log.e(TAG, "请增加更新地址和handler");
        }
    }
}
