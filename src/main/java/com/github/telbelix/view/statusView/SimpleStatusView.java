package com.github.telbelix.view.statusView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.telbelix.view.StatusView;

public class SimpleStatusView extends StatusView {

    public SimpleStatusView(Context context) {
        super(context);
    }

    public SimpleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void showLoadingView() {
        // getErrorView and getReloadView stop the bar, so it is started again as loading shows
        getLoadingView();
        super.showLoadingView();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        // removeProgress takes the bar out for good, so a later getLoadingView returns this same
        // view without a bar.
        if(loadingView3!=null){
            loadingView3.cancelProgress();
            loadingView3.removeProgress();
        }
    }

    ErrorView errorView3;
    @Override
    public View getErrorView() {
        // Each status view is created once and reused on later calls.
        if (errorView3 == null) {
            errorView3 = new ErrorView(getContext());
        }
        // Showing the error or reload view stops the loading bar's animation, and getLoadingView
        // starts it again.
        if(loadingView3!=null){
            loadingView3.cancelProgress();
        }
        return errorView3;
    }

    LoadingView loadingView3;
    @Override
    public View getLoadingView() {
        if (loadingView3 == null) {
            loadingView3 = new LoadingView(getContext());
        }
        loadingView3.startProgress();
        return loadingView3;
    }
    ReloadView reloadView3;
    @Override
    public View getReloadView() {
        if (reloadView3 == null) {
            reloadView3 = new ReloadView(getContext());
        }
        if(loadingView3!=null){
            loadingView3.cancelProgress();
        }
        return reloadView3;
    }
}
