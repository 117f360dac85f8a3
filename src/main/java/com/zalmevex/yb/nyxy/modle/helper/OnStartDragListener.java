/*
 * Callback a row uses to ask that its view holder begin a drag.
 */
package com.zalmevex.yb.nyxy.modle.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Starts dragging a row.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
