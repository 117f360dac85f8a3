/*
 * Supplies StatusView with lazily built error, loading and reload views, creating each one once
 * and reusing it afterwards. Fetching the error or reload view stops the loading bar, while
 * fetching the loading view starts it, so the bar spins only while loading is the chosen state.
 * onDestroy stops and detaches the bar, but all three views stay cached.
 */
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
        if(loadingView!=null){
            loadingView.cancelProgress();
            // After removal no bar is left, so a later getLoadingView returns the cached view with
            // nothing to spin.
            loadingView.removeProgress();
        }
    }

    ErrorView errorView;
    @Override
    public View getErrorView() {
        if (errorView == null) {
            // Built on first use only; later calls return the same instance.
            errorView = new ErrorView(getContext());
        }
        if(loadingView!=null){
            loadingView.cancelProgress();
        }
        return errorView;
    }

    LoadingView loadingView;
    @Override
    public View getLoadingView() {
        if (loadingView == null) {
            loadingView = new LoadingView(getContext());
        }
        loadingView.startProgress();
        return loadingView;
    }
    ReloadView reloadView;
    @Override
    public View getReloadView() {
        if (reloadView == null) {
            reloadView = new ReloadView(getContext());
        }
        if(loadingView!=null){
            loadingView.cancelProgress();
        }
        return reloadView;
    }
}
