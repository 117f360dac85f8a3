/*
 * A FrameLayout whose only content is the reload layout, inflated into itself by every
 * constructor; it keeps no state and adds no methods of its own.
 */
package com.github.telbelix.mvp.view.statusView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalmevex.commons.R;

public class ReloadView extends FrameLayout{
    public ReloadView(Context context) {
        super(context);
        initLayout();
    }

    public ReloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ReloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.reload_layout,this);
    }
}
