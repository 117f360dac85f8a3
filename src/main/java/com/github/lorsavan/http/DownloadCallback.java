package com.github.lorsavan.http;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

/**
 * The progress and end of a download, delivered through the handler given to the download.
 */
public interface DownloadCallback {

    /**
     * It may follow some onProgress calls when the download fails midway.
     */
    void onError(Call call, IOException e);

    /** {@code downloaded} bytes so far of {@code total} (-1 when the server does not tell). */
    void onProgress(long downloaded, long total);

    void onSuccess(Call call, File file);
}
