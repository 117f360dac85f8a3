/*
 * Supplies StatusView with error, loading and reload views that are created on first request and
 * cached, so every later call returns the same instance. The getters also drive the loading view:
 * the error and reload getters call its cancelProgress, and the loading getter calls
 * startProgress. When they run in a row, as StatusView does in the order error, loading, reload,
 * the last call is cancelProgress.
 */
package com.github.telbelix.mvp.view.statusView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.telbelix.view.StatusView;

public class SimpleStatusView extends StatusView{

    /**
     * These fields have no initializers, so the views created while the StatusView constructor
     * calls the getters survive once that constructor returns.
     */
    com.github.telbelix.view.statusView.LoadingView loadingView;
    com.github.telbelix.view.statusView.ErrorView errorView;
    com.github.telbelix.view.statusView.ReloadView reloadView;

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
    public View getErrorView() {
        if (errorView==null) {
            errorView = new com.github.telbelix.view.statusView.ErrorView(getContext());
        }
        if (loadingView!=null) {
            loadingView.cancelProgress();
        }
        return errorView;
    }

    @Override
    public View getLoadingView() {
        if (loadingView==null) {
            loadingView = new com.github.telbelix.view.statusView.LoadingView(getContext());
        }
        loadingView.startProgress();
        return loadingView;
    }

    @Override
    public View getReloadView() {
        if (reloadView==null){
            reloadView = new com.github.telbelix.view.statusView.ReloadView(getContext());
        }
        if (loadingView!=null) {
            loadingView.cancelProgress();
        }
        return reloadView;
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

    /**
     * Stops and then removes the loading view's progress bar, but only if the loading view was
     * ever created.
     */
    @Override
    public void onDestroy() {
        if (loadingView!=null) {
            loadingView.cancelProgress();
            loadingView.removeProgress();
        }
    }
}
