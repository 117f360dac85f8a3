/*
 * A FrameLayout that inflates the loading layout into itself and drives its progress bar:
 * startProgress turns indeterminate mode on, cancelProgress turns it off, and removeProgress
 * detaches the bar for good.
 */
package com.github.telbelix.mvp.view.statusView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalmevex.commons.R;

public class LoadingView extends FrameLayout{

    /**
     * Null once removeProgress has run, and every method checks it first.
     */
    private ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
        initLayout();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.loading_layout,this);
        progressBar = findViewById(R.id.progressBar);
    }

    public void cancelProgress() {
       if(progressBar!=null)
        progressBar.setIndeterminate(false);
    }

    /**
     * After removal the field is null, so startProgress and cancelProgress do nothing and a second
     * removeProgress does nothing either.
     */
    public void removeProgress() {
        if (progressBar!=null) {
            removeView(progressBar);
            progressBar = null;
        }
    }

    public void startProgress() {
        if (progressBar!=null)
        progressBar.setIndeterminate(true);
    }
}
