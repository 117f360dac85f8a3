/*
 * Base activity that hosts each screen in a shared layout with a toolbar. onCreate wraps the
 * activity in a themed context, sets the base layout, sets up the toolbar, and adds a status view
 * to the base linear layout with the inflated getLayout page as its normal view. It then runs
 * initView, wires status-view clicks, takes the presenter from initData and forwards lifecycle
 * calls to the presenter and the status view. Toolbar helpers keep a centered title and one tagged
 * view per left, center and right slot.
 */
package com.github.telbelix.view;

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
import com.github.telbelix.view.statusView.StatusController;
import com.github.telbelix.view.statusView.SimpleStatusView;
import com.zalmevex.commons.R;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity
        implements ViewContract.ActivityHost, MvpView {

    private LinearLayout mLinearLayout;
    private TextView toolbarTitle;
    private StatusView statusView;
    protected Handler mHandler = new Handler();
    protected BasePresenter presenter;
    protected Context mContext;
    /**
     * The inflated page layout; once it is set, findViewById searches only inside it.
     */
    private View mView;

    /**
     * Tags that mark the toolbar's left, center and right slot views, so a later call can find and
     * replace them.
     */
    protected final String LEFT = "left";
    protected final String CENTER = "center";
    protected final String RIGHT = "right";

    /**
     * Must run after initToolBar and before initView: base_linear_layout is looked up while mView
     * is still null, so the lookup reaches the activity content, and mView is assigned only
     * afterwards.
     */
    private void initMView() {
        mLinearLayout = findViewById(R.id.base_linear_layout);
        // A status view from the shared config is a single instance: only the first screen takes it
        // (it has no normal view yet); a later screen gets the default one, as a view has one parent.
        StatusView statusView = MvpConfigHolder.config.getStatusView();
        if (statusView!=null && statusView.getNormalView()==null) {
            //如果用户提供了状态view，把他设置进去
            this.statusView = statusView;
            statusView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLinearLayout.addView(statusView);

        } else {
            //如果用户没提供，给一个默认实现的视图
            if (this.statusView == null) {
                this.statusView = new SimpleStatusView(getContext());
                this.statusView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mLinearLayout.addView(this.statusView);
            }
        }
        // Inflated with the themed context and no parent; setNormalView below places it inside the
        // status view.
        mView = View.inflate(mContext, getLayout(), null);
        mView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.statusView.setNormalView(mView);
    }

    //初始化toolbar
    private void initToolBar(){
        // This runs before initMView assigns mView, so the lookup searches the activity content
        // where the toolbar lives.
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.keyboard_arrow_left);
        toolbar.setBackgroundColor(getResources().getColor(MvpConfigHolder.config.getBaseColor()));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //重新加载时调用此方法
    @Override
    public void OnReloadViewClick(View reloadView) {}
    //错误反馈时调用此方法
    @Override
    public void OnErrorViewClick(View errorView) {}

    /**
     * Before the page layout exists, the activity's own lookup is used. Afterwards ids resolve
     * only inside the page, so views of the base layout, such as the toolbar, can no longer be
     * found this way.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        if (mView!=null) {
            return mView.findViewById(id);
        }
        return super.findViewById(id);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Returns the themed wrapper around the activity, and it is null until onCreate runs.
     */
    @Override
    public Context getContext() {
        return mContext;
    }

    private Toolbar toolbar;

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * This is an unchecked cast, so a presenter of another type fails with ClassCastException
     * where the caller stores the result, not here.
     */
    @Override
    public <P extends BasePresenter> P getPresenter() {
        return (P) presenter;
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

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * toolbar is assigned in onCreate, so this method and showToolBar need onCreate to have run
     * first.
     */
    public void hideToolBar() {
        toolbar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Translucent status and navigation bars are requested only on API 19 and 20.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // getContext returns this wrapper, so it is null before this line. The default status view
        // and the page layout are built with it afterwards, and the presenter is created only once
        // the views and listeners exist.
        mContext = new ContextThemeWrapper(this, MvpConfigHolder.config.getmStyle());
        setContentView(R.layout.base_activity_layout);
        StatusBarCompat.compat(this,getResources().getColor(MvpConfigHolder.config.getBaseColor()));
        initToolBar();
        initMView();
        initView(mView);
        setStatusViewListener();
        presenter = initData();
        if (presenter!=null) {
            presenter.onCreate();
        }
        if (statusView!=null) {
            statusView.onCreate();
        }

    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // presenter is assigned later in onCreate, so calls that arrive before initData returns
        // find no presenter, unless setPresenter ran earlier.
        if (presenter!=null) {
            presenter.onCreateView();
        }

        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter!=null) {
            presenter.onDestroy();
        }
        if (statusView!=null) {
            statusView.onDestroy();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (presenter!=null) {
            presenter.onPause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void setPresenter(BasePresenter basePresenter) {
        this.presenter = basePresenter;
    }

    /**
     * Clicks are forwarded to OnReloadViewClick and OnErrorViewClick, which are empty unless a
     * subclass overrides them. Each listener goes on whatever view the getter returns at this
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
    public void setTitle(CharSequence charSequence) {
        // The title TextView is made once, tagged CENTER and added centered on the toolbar; later
        // calls only change its text. Because it carries the CENTER tag, setToolbarCenterView
        // removes it.
        if (toolbarTitle == null) {
            TextView textView = new TextView(getContext());
            textView.setTag(CENTER);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(Color.WHITE);
            // With one argument setTextSize takes scaled pixels, so 20 means 20sp.
            textView.setTextSize(20);
            toolbarTitle = textView;
            toolbar.addView(toolbarTitle);
        }
        toolbarTitle.setText(charSequence);
    }

    /**
     * colorid is a color resource id, and nothing happens until setTitle has created the title
     * view.
     */
    public void setToolBarTitleColor(int colorid) {
        if (toolbarTitle!=null) {
            toolbarTitle.setTextColor(getResources().getColor(colorid));
        }
    }

    public void setToolbarCenterView(View centerview) {
        // Each slot holds at most one view: the view with this tag is removed before the new one
        // is added under the same tag.
        View view = toolbar.findViewWithTag(CENTER);
        if (view!=null) {
            toolbar.removeView(view);
        }
        centerview.setTag(CENTER);
        // Adding gives the view Toolbar.LayoutParams, made from its own params or default ones
        // when it has none.
        toolbar.addView(centerview);
        ((Toolbar.LayoutParams) centerview.getLayoutParams()).gravity = Gravity.CENTER;
    }

    public void setToolbarLeftView(View leftview){
        View view = toolbar.findViewWithTag(LEFT);
        if (view!=null) {
            toolbar.removeView(view);
        }
        leftview.setTag(LEFT);
        // The view must not already have a parent, since it is added to the toolbar directly.
        toolbar.addView(leftview);
        ((Toolbar.LayoutParams) leftview.getLayoutParams()).gravity = Gravity.LEFT;
    }

    public void setToolbarRightView(View rightview){
        View view = toolbar.findViewWithTag(RIGHT);
        if (view!=null) {
            toolbar.removeView(view);
        }
        rightview.setTag(RIGHT);
        toolbar.addView(rightview);
        ((Toolbar.LayoutParams) rightview.getLayoutParams()).gravity = Gravity.RIGHT;
    }

    public void showToolBar() {
        toolbar.setVisibility(View.VISIBLE);
    }
}
