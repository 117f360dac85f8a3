/*
 * Places the panel by vertical translation at one of three positions and records which one. Each
 * move is instant: every public move method calls moveTo with a target top and the new status, and
 * moveTo then notifies the listener. The offsets are read at call time, so they must be set before
 * the first move.
 */
package com.zalmevex.school.map.view.scrolllayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Bottom sheet over the screen: it stands open (top at the min offset), closed (top at the max
 * offset) or exited (only the exit offset shows), and tells its listener where it went.
 */
public class ScrollLayout extends FrameLayout {

    public enum Status {
        EXIT, OPENED, CLOSED
    }

    public interface OnScrollChangedListener {
        void onScrollProgressChanged(float currentProgress);

        void onScrollFinished(Status currentStatus);

        void onChildScroll(int top);
    }

    private OnScrollChangedListener listener;
    private int minOffset;
    private int maxOffset;
    private int exitOffset;
    private boolean enable = true;
    private boolean supportExit;
    private boolean allowHorizontalScroll;
    /**
     * The status starts as CLOSED, although no translation is applied until the first move.
     */
    private Status status = Status.CLOSED;

    public ScrollLayout(Context context) {
        super(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    public void setMinOffset(int minOffset) {
        this.minOffset = minOffset;
    }

    public void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void setExitOffset(int exitOffset) {
        this.exitOffset = exitOffset;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setIsSupportExit(boolean supportExit) {
        this.supportExit = supportExit;
    }

    public void setAllowHorizontalScroll(boolean allowHorizontalScroll) {
        this.allowHorizontalScroll = allowHorizontalScroll;
    }

    public Status getCurrentStatus() {
        return status;
    }

    public void setToOpen() {
        moveTo(minOffset, Status.OPENED);
    }

    public void setToClosed() {
        moveTo(maxOffset, Status.CLOSED);
    }

    public void setToExit() {
        if (supportExit) {
            // Places the top so that only exitOffset pixels stay visible. Before layout, when the
            // height is 0, it falls back to the closed offset. Nothing happens unless exit support
            // was enabled.
            moveTo(getHeight() > 0 ? getHeight() - exitOffset : maxOffset, Status.EXIT);
        }
    }

    private void moveTo(int top, Status to) {
        setTranslationY(top);
        // The status changes before the listener runs, so getCurrentStatus inside a callback
        // already returns the new value.
        status = to;
        if (listener != null) {
            float range = maxOffset - minOffset;
            // Progress is 1 at minOffset (open) and 0 at maxOffset (closed), clamped to the range
            // -1 to 1. For example, min 100, max 500 and top 300 give (500 - 300) / 400 = 0.5. A
            // range of 0 or less reports 0.
            listener.onScrollProgressChanged(range <= 0 ? 0 : Math.max(-1f, Math.min(1f, (maxOffset - top) / range)));
            // The listener hears progress first, then the child scroll with the new top, then the
            // finish.
            listener.onChildScroll(top);
            listener.onScrollFinished(to);
        }
    }
}
