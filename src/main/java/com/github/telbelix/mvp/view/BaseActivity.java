/*
 * Base screen for the MVP views. onCreate builds a themed context from MvpConfig and sets a fixed
 * base layout holding a toolbar and a linear layout. It wraps the subclass layout from getLayout
 * in a StatusView, calls the subclass hooks initView and initData, and forwards lifecycle events
 * to the presenter and status view. The toolbar's left, center and right slots each hold one view,
 * found by tag.
 */
package com.github.telbelix.mvp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.telbelix.bean.MvpConfigHolder;
import com.github.telbelix.contract.MvpView;
import com.github.telbelix.contract.ViewContract;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.StatusBarCompat;
import com.github.telbelix.view.StatusView;
import com.github.telbelix.view.statusView.SimpleStatusView;
import com.github.telbelix.view.statusView.StatusController;
import com.zalmevex.commons.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Activity基类
 *
 */
public abstract class BaseActivity extends AppCompatActivity implements ViewContract.ActivityHost, MvpView {

	protected Context mContext;
	private LinearLayout mLinearLayout;
	private View mView;
	/**
	 * Created while the activity is constructed, so it posts to the thread that built the
	 * activity, normally the main thread.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * Tags marking the toolbar slots; adding a view to a slot first removes the view that carries
	 * the same tag.
	 */
	protected final String LEFT = "left";
	protected final String CENTER = "center";
	protected final String RIGHT = "right";
	private TextView toolbarTitle;
	private Toolbar toolbar;
	protected BasePresenter presenter;
	private StatusView statusView;

	private void initMView() {

		mLinearLayout = (LinearLayout) findViewById(R.id.base_linear_layout);
		// A configured StatusView instance is shared: only the first screen takes it (it has no
		// normal view yet); a later screen gets the default one, as a view has only one parent.
		StatusView statusView = MvpConfigHolder.config.getStatusView();
		if (statusView != null && statusView.getNormalView() == null) {
			statusView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mLinearLayout.addView(statusView);
			this.statusView = statusView;
		} else {
			// The field is null on this first pass, so the default SimpleStatusView is created and
			// added once per activity.
			if (this.statusView == null) {
				this.statusView = new SimpleStatusView(getContext());
				this.statusView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mLinearLayout.addView(this.statusView);
			}
		}
		// Inflated with the themed context and no parent, so the root's own layout_width/height
		// are not applied; the next line gives it full-size params instead.
		mView = View.inflate(mContext, getLayout(), null);
		mView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// setNormalView rebuilds the status view's children with this layout on top and makes it
		// the visible one.
		this.statusView.setNormalView(mView);
	}

	private void initToolBar() {
		// Runs before initMView sets mView; after that, findViewById would search only the
		// subclass layout and miss the toolbar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.keyboard_arrow_left);
		// The configured value is used as a color resource id; the same color tints the status bar
		// in onCreate.
		toolbar.setBackgroundColor(getResources().getColor(MvpConfigHolder.config.getBaseColor()));
		// Keeps the built-in title empty; visible titles come from setTitle's centered TextView.
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arrow drawn by setNavigationIcon closes the screen.
				finish();
			}
		});

	}

	/**
	 * Empty hooks for subclasses; setStatusViewListener routes error and reload clicks here.
	 */
	@Override
	public void OnErrorViewClick(View v) {

	}

	@Override
	public void OnReloadViewClick(View v) {

	}

	@Override
	public View findViewById(int id) {
		// Once the subclass layout exists, every lookup goes into it alone, so views of the base
		// layout are no longer found.
		return mView != null ? mView.findViewById(id) : super.findViewById(id);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Context getContext() {
		// The theme wrapper rather than the activity itself, and null before onCreate assigns it.
		return mContext;
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * The caller picks P; if the presenter is another type, the failure shows up as a
	 * ClassCastException where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <P extends BasePresenter> P getPresenter() {
		return (P) presenter;

	}

	@Override
	public StatusController getStatusController() {
		// StatusView implements StatusController, so the same object serves both getters.
		return getStatusView();
	}

	@Override
	public StatusView getStatusView() {
		return statusView;
	}

	public Toolbar getToolbar() {

		return toolbar;
	}

	public void hideToolBar() {
		toolbar.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// API 19 and 20 only: translucent status and navigation bars there, while newer versions
		// are left to StatusBarCompat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		// The theme wrapper is around the Activity, so the content layout's views (inflated with it)
		// reach the screen: declared click handlers, dialogs and the compat widgets.
		mContext = new ContextThemeWrapper(this, MvpConfigHolder.config.getmStyle());
		// The order below matters: the base layout must exist for initToolBar, initMView must set
		// mView and statusView before initView and the listeners, and initData comes last so the
		// presenter sees a built screen.
		setContentView(R.layout.base_activity_layout);
		StatusBarCompat.compat(this, getResources().getColor(MvpConfigHolder.config.getBaseColor()));
		initToolBar();
		initMView();
		initView(mView);
		setStatusViewListener();
		// initData may return null; every later presenter call checks for that.
		presenter = initData();
		if (presenter != null) {
			presenter.onCreate();
		}

		if (statusView != null) {
			statusView.onCreate();
		}

	}

	/**
	 * This is the Activity's per-view inflater hook, so it can run many times. Presenter is null
	 * until initData returns, so views inflated before that do not reach presenter.onCreateView.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {

		if (presenter != null) {
			presenter.onCreateView();
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onDestroy() {
		// The presenter and status view are told after the framework's own teardown.
		super.onDestroy();
		if (presenter != null) {
			presenter.onDestroy();
		}

		if (statusView != null) {

			statusView.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to the Umeng analytics agent, paired with onResume below.
		MobclickAgent.onPause(this);
		if (presenter != null) {
			presenter.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Replaces the presenter from initData; later lifecycle calls go to this one, but its onCreate
	 * is not called for it.
	 */
	public void setPresenter(BasePresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * Protected so subclasses can wire the reload and error views differently; by default clicks
	 * go to the two overridable hooks.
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
	public void setTitle(CharSequence title) {

		// The TextView is created on the first call only: white, 20 sp, centered, and tagged
		// CENTER, so setToolbarCenterView removes it from the toolbar.
		if (toolbarTitle == null) {
			toolbarTitle = new TextView(getContext());
			toolbarTitle.setTag(CENTER);
			Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;
			toolbarTitle.setLayoutParams(layoutParams);
			toolbarTitle.setTextColor(Color.WHITE);
			toolbarTitle.setTextSize(20);

			toolbar.addView(toolbarTitle);
		}

		toolbarTitle.setText(title);
	}

	public void setToolBarTitleColor(int resId) {

		// Does nothing until setTitle has created the title view; resId is a color resource.
		if (toolbarTitle != null) {
			toolbarTitle.setTextColor(getResources().getColor(resId));
		}
	}

	/**
	 * The toolbar gives the view its own Toolbar.LayoutParams as it adds it (from the view's params,
	 * or default ones when it has none).
	 */
	public void setToolbarCenterView(View view) {

		// findViewWithTag also checks the toolbar itself and all its descendants.
		View oldCenterView = toolbar.findViewWithTag(CENTER);
		if (oldCenterView != null) {

			toolbar.removeView(oldCenterView);
		}
		view.setTag(CENTER);
		toolbar.addView(view);
		((Toolbar.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;

	}

	public void setToolbarLeftView(View view) {
		// Same replace-by-tag scheme as the center slot, with left gravity.
		View oldlLeftView = toolbar.findViewWithTag(LEFT);
		if (oldlLeftView != null) {
			toolbar.removeView(oldlLeftView);
		}
		view.setTag(LEFT);
		toolbar.addView(view);
		((Toolbar.LayoutParams) view.getLayoutParams()).gravity = Gravity.LEFT;
	}

	public void setToolbarRightView(View view) {
		// Same replace-by-tag scheme, with right gravity.
		View oldrightView = toolbar.findViewWithTag(RIGHT);
		if (oldrightView != null) {
			toolbar.removeView(oldrightView);
		}
		view.setTag(RIGHT);
		toolbar.addView(view);
		((Toolbar.LayoutParams) view.getLayoutParams()).gravity = Gravity.RIGHT;
	}

	/**
	 * Counterpart of hideToolBar; both use the toolbar found in initToolBar.
	 */
	public void showToolBar() {
		toolbar.setVisibility(View.VISIBLE);
	}
}
