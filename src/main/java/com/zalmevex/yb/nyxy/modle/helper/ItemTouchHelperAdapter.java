package com.zalmevex.yb.nyxy.modle.helper;

/**
 * A list that its rows can be dragged in.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called on every step of a drag with adapter positions, not just once when the drop happens.
     */
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
