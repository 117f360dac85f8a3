package com.github.lorsavan.http;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;

/**
 * A GET whose answer is sent to a handler: {@code what} with the text as {@code obj}, or -1 when it failed.
 */
public class HttpHelper {

    private static HttpHelper instance;

    public static synchronized HttpHelper getInstance() {
        if (instance == null) {
            instance = new HttpHelper();
        }
        return instance;
    }

    public void getHttp(Context context, String url, final Handler handler, final int what) {
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                // Failures use what -1 with the exception's message as obj, which may be null.
                handler.obtainMessage(-1, e.getMessage()).sendToTarget();
            }

            @Override
            public void onSuccess(Call call, String response) {
                // Both messages are sent from the main thread, where HttpManager delivers answers.
                handler.obtainMessage(what, response).sendToTarget();
            }
        });
    }
}
