/*
 * A ListView that reports reaching its end. Its constructor installs a scroll listener that calls
 * the registered callback whenever scrolling stops with the last row on screen. The callback is
 * set afterwards and can be swapped or cleared at any time, and the ScrollLayout given to
 * setTopShadowView is only stored here.
 */
package com.zalmevex.school.map.view.scrolllayout.content;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalmevex.school.map.view.scrolllayout.ScrollLayout;

/**
 * The list inside a {@link ScrollLayout}; it tells its callback when the list has reached its bottom.
 */
public class ContentListView extends ListView {

    public interface MyPullUpListViewCallBack {
        void scrollBottomState();
    }

    private MyPullUpListViewCallBack callBack;
    private ScrollLayout topShadowView;

    public ContentListView(Context context) {
        this(context, null);
    }

    public ContentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A later setOnScrollListener call on this view would replace this listener and end the
        // bottom reports.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checking only for the idle state makes a fling past the end report once, after
                // it settles. The getCount() > 0 test keeps an empty list from matching, because
                // there the last visible position and getCount() - 1 would both be -1.
                if (scrollState == SCROLL_STATE_IDLE && callBack != null && getCount() > 0
                        && getLastVisiblePosition() == getCount() - 1) {
                    callBack.scrollBottomState();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setTopShadowView(ScrollLayout topShadowView) {
        this.topShadowView = topShadowView;
    }

    public void setMyPullUpListViewCallBack(MyPullUpListViewCallBack callBack) {
        this.callBack = callBack;
    }
}
