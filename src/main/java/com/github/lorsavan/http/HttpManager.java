/*
 * Runs HTTP calls on one shared OkHttp client with 10 s connect and 20 s read timeouts. get and
 * post build a request and a cache key and pass them to enqueue; the answer or error is posted to
 * the main thread's handler so callbacks can touch views. With HttpCacheFeature.hasCache, each
 * successful answer is kept in memory by key and is delivered instead of a later failure.
 * downloadFile streams a body to a file and reports progress, success or error on a chosen
 * handler.
 */
package com.github.lorsavan.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GET, form POST and file download over OkHttp; answers come back on the main thread.
 */
public class HttpManager {

    private static HttpManager instance;
    private static String baseUrl;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    /**
     * OkHttp runs its callbacks on its own threads; posting through this handler moves every
     * StringCallback call onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The last answer of each url requested with {@link HttpCacheFeature#hasCache}. */
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /** The server's root, ending with "/"; set once at the app's start. */
    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public void get(String url, StringCallback callback, HttpFeature... features) {
        // For GET the url itself is the cache key.
        enqueue(new Request.Builder().url(url).build(), url, callback, features);
    }

    public void post(String url, FormBody body, StringCallback callback, HttpFeature... features) {
        // POST answers are cached per url and form values; example: url "u" with fields a=1 and
        // b=2 gives the key "u?a=1&b=2".
        StringBuilder key = new StringBuilder(url);
        for (int i = 0; i < body.size(); i++) {
            key.append(i == 0 ? '?' : '&').append(body.name(i)).append('=').append(body.value(i));
        }
        enqueue(new Request.Builder().url(url).post(body).build(), key.toString(), callback, features);
    }

    private void enqueue(Request request, final String cacheKey, final StringCallback callback, HttpFeature... features) {
        final boolean useCache = has(features, HttpCacheFeature.hasCache);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Read on the OkHttp thread before posting, so the fallback is the answer stored
                // at the time of the failure.
                final String cached = useCache ? cache.get(cacheKey) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cached != null) {
                            callback.onSuccess(call, cached);
                        } else {
                            callback.onError(call, e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                try (ResponseBody body = response.body()) {
                    // A non-2xx status goes through onFailure, so it too falls back to a cached
                    // answer; the try block closes the body on return.
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("HTTP " + response.code() + " " + call.request().url()));
                        return;
                    }
                    text = body.string();
                }
                // Written from OkHttp threads, which is why the map is a ConcurrentHashMap.
                if (useCache) {
                    cache.put(cacheKey, text);
                }
                final String answer = text;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(call, answer);
                    }
                });
            }
        });
    }

    private static boolean has(HttpFeature[] features, HttpFeature feature) {
        if (features != null) {
            for (HttpFeature f : features) {
                // Compared by identity; HttpCacheFeature values are enum constants, so each has
                // exactly one instance.
                if (f == feature) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Downloads {@code url} into {@code target}; the callbacks run on {@code handler} (the main thread if null). */
    public void downloadFile(Handler handler, String url, final File target, final DownloadCallback callback) {
        final Handler to = handler != null ? handler : mainHandler;
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                to.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + call.request().url());
                    }
                    // -1 when the response gives no length; it is passed to onProgress as is.
                    final long total = body.contentLength();
                    // getAbsoluteFile gives a relative target a parent folder that can be created.
                    File dir = target.getAbsoluteFile().getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    long done = 0;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        // The loop ends when read returns -1 at the end of the stream; each chunk
                        // is written and its running total posted as progress.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // A final copy for the Runnable, since done keeps changing.
                            final long sofar = done;
                            to.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProgress(sofar, total);
                                }
                            });
                        }
                    }
                    // Posted after the file is closed and after every progress post; the handler
                    // runs posts in order, so onSuccess comes last.
                    to.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(call, target);
                        }
                    });
                } catch (IOException e) {
                    // A bad status, a failed write or a broken stream all end here and are posted
                    // as onError on the same handler.
                    onFailure(call, e);
                }
            }
        });
    }
}
