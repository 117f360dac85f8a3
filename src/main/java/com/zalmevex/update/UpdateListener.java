package com.zalmevex.update;

/**
 * Hears the steps of an update check.
 */
public interface UpdateListener {

    void onStartRequest();

    void onEndRequest();

    void onError();

    /**
     * downloaded counts up toward total, and both are in the same unit.
     */
    void onProgress(long downloaded, long total);

    void onSuccess();
}
