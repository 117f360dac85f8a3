/*
 * Base fragment that builds its page once, on the first onCreateView. That call creates a themed
 * context and a Handler, inflates getLayout, wraps it in a status view, runs initView, wires
 * status-view clicks, takes the presenter from initData and forwards lifecycle calls to the
 * presenter and the status view. onCreateView returns the status view, not the page layout, and
 * later calls hand back the same instance. setUserVisibleHint turns visibility changes into
 * canVisible and noneVisible calls once the page exists.
 */
package com.github.telbelix.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.telbelix.bean.MvpConfigHolder;
import com.github.telbelix.contract.MvpView;
import com.github.telbelix.contract.ViewContract;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.statusView.StatusController;
import com.github.telbelix.view.statusView.SimpleStatusView;

public abstract class BaseFragment extends Fragment implements ViewContract.ActivityHost, MvpView {

    protected Context mContext;
    /**
     * Set when the first onCreateView finishes building the page, and never reset.
     */
    private boolean isCreate = false;
    /**
     * Null until the first onCreateView creates it.
     */
    protected Handler mHandler;

    protected View mView;
    protected BasePresenter presenter;
    protected StatusView statusView;


    //重新加载时调用此方法
    @Override
    public void OnReloadViewClick(View reloadView) {}
    //错误反馈时调用此方法
    @Override
    public void OnErrorViewClick(View errorView) {}

    /**
     * Hook run when the fragment becomes visible to the user after its page is built; it is empty
     * by default.
     */
    protected void canVisible() {}

    @Override
    public Context getContext() {
        // the attached context until onCreateView builds the themed one
        return mContext != null ? mContext : super.getContext();
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Reads the intent of the hosting activity.
     */
    @Override
    public Intent getIntent() {
        return getActivity().getIntent();
    }

    @Override
    public BasePresenter getPresenter() {
        return presenter;
    }

    /**
     * 获取状态控制器
     */
    @Override
    public StatusController getStatusController() {
        return getStatusView();
    }

    @Override
    public StatusView getStatusView() {
        return statusView;
    }

    /**
     * Counterpart of canVisible, run when the fragment becomes hidden.
     */
    protected void noneVisible() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (presenter!=null) {
            presenter.onCreate();
        }

        if (statusView!=null) {
            statusView.onCreate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The guard keeps the page, presenter and status view across repeated onCreateView calls.
        // initView, initData and both onCreate callbacks therefore run once per fragment instance,
        // while presenter.onCreateView runs on every call.
        if (mView==null) {
            // The theme wraps the application context, not the activity.
            mContext = new ContextThemeWrapper(getActivity().getApplicationContext(), MvpConfigHolder.config.getmStyle());
            mHandler = new Handler();
            mView = inflater.inflate(getLayout(),null);
            if (MvpConfigHolder.config.getStatusView()!=null && MvpConfigHolder.config.getStatusView().getNormalView()==null) {
                // A status view from the shared config is a single instance: only the first fragment
                // takes it (it has no normal view yet); a later one gets the default, as a view may
                // have only one parent.
                statusView = MvpConfigHolder.config.getStatusView();
            } else {
                statusView = new SimpleStatusView(getContext());
            }

            statusView.setNormalView(mView);
            initView(mView);
            setStatusViewListener();
            // The presenter and status view exist only after onCreate has run, so their onCreate
            // is delivered here.
            presenter = initData();
            if (presenter!=null) {
                presenter.onCreate();
            }
            statusView.onCreate();
            isCreate = true;

        }
        if (presenter!=null) {
            presenter.onCreateView();
        }
        // Returned as the fragment's root, so the page layout sits inside the status view that
        // received it through setNormalView.
        return statusView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter!=null) {
            presenter.onDestroy();
        }
        if (statusView!=null) {
            statusView.onDestroy();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter!=null) {
            presenter.onPause();
        }
    }

    /**
     * Clicks are forwarded to OnReloadViewClick and OnErrorViewClick, which do nothing unless
     * overridden. The listeners go on whatever views the status view's getters return at this
     * moment.
     */
    protected void setStatusViewListener() {
        getStatusView().getReloadView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnReloadViewClick(v);
            }
        });
        getStatusView().getErrorView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnErrorViewClick(v);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isCreate is set once onCreateView has built the views, so these callbacks fire only after
        // that.
        if (isCreate) {
            if (isVisibleToUser) {
                canVisible();
            } else {
                noneVisible();
            }

        }
    }
}
