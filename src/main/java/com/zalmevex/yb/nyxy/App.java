package com.zalmevex.yb.nyxy;

import android.app.Application;

import com.github.lorsavan.http.HttpManager;
import com.github.telbelix.bean.MvpConfig;
import com.github.telbelix.bean.MvpConfigHolder;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mixlocation.MixLocationBridge;

/**
 * The app's start: the settings every screen reads.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HttpManager.setBaseUrl(getString(R.string.base_url));
        URLUtil.rootURL = getString(R.string.map_url);
        MvpConfig config = new MvpConfig();
        config.setmStyle(R.style.AppTheme);
        config.setBaseColor(R.color.colorPrimary);
        MvpConfigHolder.init(config);
        MixLocationBridge.init(this);
    }
}
