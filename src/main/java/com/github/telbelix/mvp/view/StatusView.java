/*
 * Abstract FrameLayout that stacks an error, loading and reload view from the subclass with an
 * optional normal (content) view, and switches which one is visible. setNormalView rebuilds the
 * children from scratch. Each show method makes one child VISIBLE and the other three GONE.
 * Subclasses also supply the onCreate and onDestroy hooks that the base screens forward.
 */
package com.github.telbelix.mvp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.github.telbelix.view.statusView.StatusController;

public abstract class StatusView extends FrameLayout implements StatusController{
    private View normalView,loadingView,errorView,reloadView;

    public StatusView(Context context) {
        super(context);
        initChildViews();
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildViews();
    }

    public StatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildViews();
    }
    /**
     * Runs from the constructors, before subclass fields are initialized, so the get*View
     * overrides run on a partly built subclass; normalView is still null then and is added only
     * when setNormalView calls this again.
     */
    private void initChildViews(){
        errorView =getErrorView();
        loadingView = getLoadingView();
        reloadView = getReloadView();
        addView(errorView);
        addView(loadingView);
        addView(reloadView);
        // Added last, the normal view sits on top of the three state views.
        if (normalView!=null){
            addView(normalView);
            showNormalView();
        }
    }

    public abstract View getErrorView();

    public abstract View getLoadingView();

    public View getNormalView(){
        return normalView;
    }

    public abstract View getReloadView();

    public abstract void onCreate();

    public abstract void onDestroy();

    public void setNormalView(View normalView){
        this.normalView=normalView;
        // Every child is removed and then re-added; the get*View methods are called again. A null
        // argument leaves only the three state views.
        removeAllViews();
        initChildViews();
    }
    /**
     * Every show method touches all four views, so normalView must be set first.
     */
    public void showErrorView(){
        reloadView.setVisibility(GONE);normalView.setVisibility(GONE);errorView.setVisibility(VISIBLE);loadingView.setVisibility(GONE);
    }
    public void showLoadingView(){
        normalView.setVisibility(GONE);errorView.setVisibility(GONE);reloadView.setVisibility(GONE);loadingView.setVisibility(VISIBLE);

    }
    public void showNormalView(){
        reloadView.setVisibility(GONE);normalView.setVisibility(VISIBLE);errorView.setVisibility(GONE);loadingView.setVisibility(GONE);
    }
    public void showReloadView(){
        reloadView.setVisibility(VISIBLE);normalView.setVisibility(GONE);errorView.setVisibility(GONE);loadingView.setVisibility(GONE);
    }
}
