/*
 * Displays a page in an embedded WebView, titled with the intent's title extra and loading its
 * linkUrl extra.
 */
package com.zalmevex.school.map.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.map.R;

/**
 * A web page: "linkUrl" under the title "title".
 */
public class WebActivity extends BaseActivity {

    @Override
    public int getLayout() {
        return R.layout.activity_web;
    }

    @Override
    public BasePresenter initData() {
        return null;
    }

    @Override
    public void initView(View view) {
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.webView);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("linkUrl"));
    }
}
