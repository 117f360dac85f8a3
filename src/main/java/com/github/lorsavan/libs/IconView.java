/*
 * A text view that renders glyphs from an icon font. When it has a url attribute, it looks for a
 * cached font file in the app's private font directory. If that file is present and non-empty, it
 * loads it; otherwise it starts a download whose success callback later applies the fetched font.
 * Whenever no typeface was loaded during construction, the bundled asset font is set, so the view
 * has an icon font until a download replaces it.
 */
package com.github.lorsavan.libs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.lorsavan.http.DownloadCallback;
import com.github.lorsavan.http.HttpManager;
import com.zalmevex.commons.R;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

public class IconView extends TextView implements DownloadCallback {

    private String url;
    private File file;
    private Handler handler = new Handler();
    private Typeface typeface;

    public IconView(Context context) {
        super(context);
        initFromAttributes(null);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(attrs);
    }

    private void initFromAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IconView);
            url = typedArray.getString(R.styleable.IconView_url);
            if (!TextUtils.isEmpty(url)) {
                // Mode 0 is a private directory. Every IconView with a url uses the same cached
                // file name, so once a non-empty file exists it is loaded whatever url the view
                // was given.
                File dirFile = getContext().getDir("font", 0);
                file = new File(dirFile, "iconfont.ttf");
                if (!file.exists() || file.length() == 0L) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "https://" + url;
                    }
                    HttpManager.getInstance().downloadFile(handler, url, file, this);
                } else {
                    typeface = Typeface.createFromFile(file);
                    setTypeface(typeface);
                }
            }
        }

        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "font/iconfont.ttf");
            setTypeface(typeface);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onError(Call call, IOException e) {

    }

    @Override
    public void onProgress(long downloaded, long total) {

    }

    @Override
    public void onSuccess(Call call, File result) {
        // An empty result is ignored, which leaves the asset font in place.
        if (result.exists() && result.length() != 0L) {
            typeface = Typeface.createFromFile(file);
            setTypeface(typeface);
            requestLayout();
            invalidate();
        }
    }
}
