/*
 * Inflates the reload layout into a FrameLayout from every constructor and adds no behaviour of
 * its own, so callers get that layout as a ready-made view.
 */
package com.github.telbelix.view.statusView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalmevex.commons.R;

public class ReloadView extends FrameLayout {

    public ReloadView(Context context) {
        super(context);
        initView();
    }

    public ReloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Passing this view as the root attaches the inflated layout as its child.
        LayoutInflater.from(getContext()).inflate(R.layout.reload_layout, this);
    }

}
