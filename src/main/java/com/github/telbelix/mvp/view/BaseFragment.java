package com.github.telbelix.mvp.view;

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
import com.github.telbelix.view.StatusView;
import com.github.telbelix.view.statusView.SimpleStatusView;
import com.github.telbelix.view.statusView.StatusController;

/**
 * Fragment基类
 *
 */
public abstract class BaseFragment extends Fragment implements ViewContract.ActivityHost,MvpView {
	protected Handler handler;
	protected BasePresenter presenter;
	protected Context themeContext;
	protected View rootView;
	protected StatusView statusView;
	private boolean initialized = false;

	@Override
	public void OnErrorViewClick(View v) {

	}

	@Override
	public void OnReloadViewClick(View v) {

	}

	protected void onUserVisible() {
		
	}

	protected void onUserInvisible() {

	}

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
	public Context getContext() {
		// the attached context until onCreateView builds the themed one
		return themeContext != null ? themeContext : super.getContext();
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public Intent getIntent() {
		return getActivity().getIntent();
	}

	@Override
	public BasePresenter getPresenter() {
		return presenter;
	}

	@Override
	public StatusController getStatusController() {
		return getStatusView();
	}

	@Override
	public StatusView getStatusView() {
		return statusView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// presenter is normally still null here because initData runs later in onCreateView, which
		// then delivers onCreate; this covers one set earlier.
		if (presenter != null) {
			presenter.onCreate();
		}
		if (statusView != null) {
			statusView.onCreate();
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view tree is built only once and reused when the fragment's view is recreated, so
		// initView and initData do not run again.
		if (rootView == null) {
			themeContext = new ContextThemeWrapper(getActivity().getApplicationContext(), MvpConfigHolder.config.getmStyle());
			handler = new Handler();
			rootView = inflater.inflate(getLayout(), null);
			if(MvpConfigHolder.config.getStatusView()!=null && MvpConfigHolder.config.getStatusView().getNormalView()==null){
				// A configured status view is one shared instance: only the first fragment takes it
				// (it has no normal view yet); a later one gets the default, as a view has one parent.
				statusView = MvpConfigHolder.config.getStatusView();
			}else{
				statusView = new SimpleStatusView(getContext());
			}
			statusView.setNormalView(rootView);
			initView(rootView);
			setStatusViewListener();
			presenter = initData();
			// the presenter and status view exist only now, so their onCreate is delivered here
			if (presenter != null) {
				presenter.onCreate();
			}
			statusView.onCreate();
			initialized = true;
		}
		// Called on every onCreateView, including reuse of the cached rootView.
		if (presenter != null) {
			presenter.onCreateView();
		}
		// The status view wraps rootView, and it is the one returned as the fragment's view.
		return statusView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (presenter != null) {
			presenter.onDestroy();
		}
		if (statusView != null) {
			statusView.onDestroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (presenter != null) {
			presenter.onPause();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		// initialized is set once onCreateView has built the views, so the visibility callbacks run
		// only after that.
		if (initialized) {
			if (isVisibleToUser) {
				onUserVisible();
			} else {
				onUserInvisible();
			}
		}

	}

}
