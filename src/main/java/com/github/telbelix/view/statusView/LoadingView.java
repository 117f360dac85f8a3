/*
 * Inflates a loading layout holding a ProgressBar and lets callers start its spinning, stop it, or
 * detach the bar for good. Once the bar is removed the field is null, and the other two calls do
 * nothing.
 */
package com.github.telbelix.view.statusView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalmevex.commons.R;

public class LoadingView extends FrameLayout {

    private ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.loading_layout, this);
        progressBar=findViewById(R.id.progressBar);
    }
    public void cancelProgress(){
        if(progressBar!=null){
            // Turning indeterminate mode off stops the spinning but keeps the bar in place, so
            // startProgress can resume it.
            progressBar.setIndeterminate(false);
        }
    }
    public void removeProgress(){
        if(progressBar!=null){
            removeView(progressBar);
            // Clearing the field makes removal final, so no later call can restart the bar.
            progressBar=null;
        }
    }

    public void startProgress(){
        if(progressBar!=null){
            progressBar.setIndeterminate(true);
        }
    }

}
