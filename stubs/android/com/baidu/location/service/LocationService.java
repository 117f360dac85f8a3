/*
 * STAND-IN for the Baidu location demo's LocationService wrapper and the SDK's LocationClient
 * behind it (the SDK is served by no registry): once started, it reports every scan span the
 * device position that Android's LocationManager holds (GPS first when the option allows it,
 * then network), in the option's coordinate type; with no position it reports
 * TypeCriteriaException, as the SDK does when it has nothing to locate with.
 */
package com.baidu.location.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.zalmevex.school.map.utils.Gps;

import java.util.ArrayList;
import java.util.List;

public class LocationService {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            BDLocation location = locate();
            for (BDLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void registerListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        stop();
        started = true;
        handler.post(report);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(report);
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location found = null;
        int type = BDLocation.TypeCriteriaException;
        try {
            if (manager != null && option.openGps) {
                // Reads only each provider's cached last fix, so the position may be stale or
                // missing; the Baidu SDK requests a fresh fix itself.
                found = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                type = BDLocation.TypeGpsLocation;
            }
            if (manager != null && found == null) {
                found = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                type = BDLocation.TypeNetWorkLocation;
            }
        } catch (SecurityException e) {
            found = null;
        }
        if (found == null) {
            result.setLocType(BDLocation.TypeCriteriaException);
            return result;
        }
        double lat = found.getLatitude();
        double lon = found.getLongitude();
        // Only "gcj02" is converted here, so "bd09ll" gives plain WGS-84, whereas the SDK returns
        // Baidu's BD-09 coordinates for it.
        if ("gcj02".equalsIgnoreCase(option.coorType)) {
            Gps gcj = CoordinateTransformUtil.gps84_To_Gcj02(lat, lon);
            lat = gcj.getWgLat();
            lon = gcj.getWgLon();
        }
        // No address is filled in even when isNeedAddress is set, unlike the SDK, which honours
        // that option.
        result.setLocType(type);
        result.setLatitude(lat);
        result.setLongitude(lon);
        result.setSpeed(found.getSpeed());
        result.setRadius(found.getAccuracy());
        result.setDirection(found.getBearing());
        return result;
    }
}
