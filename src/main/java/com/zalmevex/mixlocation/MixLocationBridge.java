/*
 * Connects the MixLocation singleton to the rest of the app through one static callback. Each
 * position result updates GeoUtil's coordinates and key and is then posted on the default
 * EventBus. Error lists are posted unchanged. init sets the context and the server URL, then
 * registers the callback.
 */
package com.zalmevex.mixlocation;

import android.content.Context;

import com.github.lorsavan.utils.GeoUtil;
import com.zalmevex.yb.nyxy.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * 把综合定位接到各界面：界面在EventBus上等 {@link MixLocation.MixLocationResult} 和错误列表
 * (ArrayList&lt;Integer&gt;，依次为蓝牙、wifi、百度、AP的错误码)，并从 GeoUtil 读当前位置。
 * 在应用启动时调用一次 {@link #init(Context)}。
 */
public class MixLocationBridge {

    private static final MixLocation.MixLocationCallback CALLBACK = new MixLocation.MixLocationCallback() {
        @Override
        public void onGetMixLocationResult(MixLocation.MixLocationResult result, MixLocation.LocationWay way) {
            // GeoUtil receives the pair in longitude, latitude order.
            GeoUtil.setLatlon(new double[]{result.longitude, result.latitude});
            GeoUtil.setKey(result.key);
            EventBus.getDefault().post(result);
        }

        // Map-key callbacks are ignored here. GeoUtil takes its key from each result instead.
        @Override
        public void onGetMixLocationMapKey(String key, MixLocation.LocationWay way) {
        }

        @Override
        public void onGetMixLocationError(ArrayList<Integer> errors) {
            EventBus.getDefault().post(errors);
        }
    };

    /**
     * 设置上下文和定位服务器地址（设置项 location_url），并登记向EventBus和GeoUtil输出的回调。
     */
    public static void init(Context context) {
        MixLocation.setContext(context);
        MixLocation.setBeaconLocationUrl(context.getString(R.string.location_url));
        MixLocation.getInstance().addListener(CALLBACK);
    }
}
