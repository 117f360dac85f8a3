/*
 * Collects update settings through chained setters, each returning the builder, and copies them
 * into a new UpdateUtil in build(). isShowError starts as true and the version as 0, so unless
 * setNowVersion is called, any server versionCode above 0 offers an update.
 */
package com.zalmevex.update;

import android.app.Activity;
import android.os.Handler;

public class UpdateUtilBuilder {
    private Handler handler;
    private String url;
    private long versionCode;
    private String host;
    private UpdateListener updateListener;
    private boolean isShowError = true;
    private Activity activity;

    /**
     * The activity is the only value taken up front; UpdateUtil uses it for dialogs, toasts and
     * the download directory.
     */
    public UpdateUtilBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call returns a fresh UpdateUtil; later setter calls on the builder do not reach ones
     * already built.
     */
    public UpdateUtil build() {
        UpdateUtil update = new UpdateUtil();
        update.setUpdateListener(updateListener);
        update.setUrl(url);
        update.setHandler(handler);
        update.setActivity(activity);
        update.setVersionCode(versionCode);
        update.setHost(host);
        update.setShowError(isShowError);
        return update;
    }

    //        是否提示错误
    public UpdateUtilBuilder isShowError(boolean isShowError) {
        this.isShowError = isShowError;
        return this;
    }

    public UpdateUtilBuilder setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public UpdateUtilBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    //    当前版本号
    public UpdateUtilBuilder setNowVersion(long versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    //    更新URL
    public UpdateUtilBuilder setURL(String url) {
        this.url = url;
        return this;
    }

    //更新监听
    public UpdateUtilBuilder setUpdateListener(UpdateListener listener) {
        updateListener = listener;
        return this;
    }
}
