/*
 * Android service whose onBind returns null, so no client can bind to it.
 */
package com.zalmevex.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * <p>
 * 更新服务
 * <p>
 */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
