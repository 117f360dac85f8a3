package com.github.lorsavan.http;

import java.io.IOException;

import okhttp3.Call;

/**
 * The answer of a request, delivered on the main thread.
 */
public interface StringCallback {

    /**
     * Called when the request fails and no cached answer is available to fall back on.
     */
    void onError(Call call, IOException e);

    void onSuccess(Call call, String response);
}
