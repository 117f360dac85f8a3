/*
 * Runs once at process start, before any screen. It sets the HTTP base URL, the map's root URL,
 * the school gate location, the MVP framework's theme and colour, and the mixed-location bridge.
 * All of these values come from app resources.
 */
package com.zalmevex.yb.nyxy;

import android.app.Application;

import com.github.lorsavan.http.HttpManager;
import com.github.telbelix.bean.MvpConfig;
import com.github.telbelix.bean.MvpConfigHolder;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mixlocation.MixLocationBridge;
import com.zalmevex.school.map.utils.Utils;

/**
 * The app's start: the settings every screen reads.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HttpManager.setBaseUrl(getString(R.string.base_url));
        URLUtil.rootURL = getString(R.string.map_url);
        // Only the first two items of the array are used, each parsed as a double in the order
        // setSchoolGateLocation takes them. Fewer items or text that is not a number throws here
        // and stops the app from starting.
        String[] gate = getResources().getStringArray(R.array.school_gate);
        Utils.getInstance().setSchoolGateLocation(Double.parseDouble(gate[0]), Double.parseDouble(gate[1]));
        MvpConfig config = new MvpConfig();
        config.setmStyle(R.style.AppTheme);
        config.setBaseColor(R.color.colorPrimary);
        MvpConfigHolder.init(config);
        MixLocationBridge.init(this);
    }
}
