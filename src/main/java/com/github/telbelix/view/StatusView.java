/*
 * A FrameLayout that stacks error, loading and reload views from a subclass with a normal content
 * view; each show method leaves exactly one of them visible. The constructors call setupViews,
 * which fetches the three views through the abstract getters before any subclass constructor body
 * has run, so those getters can rely only on state that exists at that point. setNormalView must
 * be called before any show method, because each of them sets the visibility of normalView.
 */
package com.github.telbelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.github.telbelix.view.statusView.StatusController;

public abstract class StatusView extends FrameLayout implements StatusController{

    private View errorView;
    private View loadingView;
    private View normalView;
    private View reloadView;


    public StatusView(Context context) {
        super(context);
        setupViews();
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public StatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    /**
     * During construction normalView is still null, so only the three status views are added.
     * setNormalView later clears the children and calls this again, fetching through the getters
     * once more. Listeners set on earlier results stay on the displayed views only if the getters
     * return the same instance each time.
     */
    private void setupViews(){
        errorView = getErrorView();
        loadingView = getLoadingView();
        reloadView = getReloadView();

        addView(errorView);
        addView(loadingView);
        addView(reloadView);

        if (normalView!=null) {
            addView(normalView);
            showNormalView();
        }
    }

    public abstract View getErrorView();
    public abstract View getLoadingView();
    public View getNormalView() {
        return normalView;
    }
    public abstract View getReloadView();

    public abstract void onCreate();
    public abstract void onDestroy();

    public void setNormalView(View view) {
        normalView = view;
        removeAllViews();
        setupViews();
    }
    @Override
    public void showErrorView() {
        reloadView.setVisibility(View.GONE);
        normalView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingView() {
        normalView.setVisibility(GONE);
        errorView.setVisibility(GONE);
        reloadView.setVisibility(GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNormalView() {
        reloadView.setVisibility(View.GONE);
        normalView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showReloadView() {
        reloadView.setVisibility(View.VISIBLE);
        normalView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }
}
