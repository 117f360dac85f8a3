/*
 * Callbacks for a draggable panel: onSlide gets the new panel height during a drag, and onSlideEnd
 * gets TOP, BOTTOM or CENTER on release.
 */
package com.zalmevex.library.touchslide;

import android.support.v4.app.Fragment;

public interface OnSlideListener {
    /**
     * 顶部
     */
    static final int TOP = 1;
    /**
     * 底部
     */
    static final int BOTTOM = 2;
    /**
     * 中间
     */
    static final int CENTER = 3;

    /**
     * 上下滑动事件监听
     */
    void onSlide(Fragment fragment, int top);

    /**
     * 上下滑动停止事件监听
     */
    void onSlideEnd(Fragment fragment, int status);
}
