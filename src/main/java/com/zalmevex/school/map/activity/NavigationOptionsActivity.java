/*
 * Lets the user pick a start point, an end point and a walking or driving mode, then hands the
 * route to ChooseLocationActivity. onCreate runs initView, which registers on EventBus and
 * measures the panel, then initData, which builds NavigationPresenter and asks it for this zone's
 * history. When a NavigationBean extra arrives, initData also fills the end point and starts
 * MixLocation to fill the start. Start and end beans live in the presenter's NavigationBean; the
 * text fields only mirror them, and each path here updates both. startAnimator grows the history
 * list and panel on entry and shrinks them on exit, and isFinish makes the end of that exit
 * animation close the activity.
 */
package com.zalmevex.school.map.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.StatusBarCompat;
import com.github.telbelix.view.statusView.StatusController;
import com.zalmevex.mixlocation.MixLocation;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.presenter.NavigationPresenter;
import com.zalmevex.school.map.utils.Utils;
import com.zalmevex.school.map.viewInterface.NavigationInterface;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationOptionsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,NavigationInterface {
    private boolean TAG_firstLayoutTop ;
    private TextView back;
    private IconView walk_img, drive_img;
    private ImageView exchange_iv;
    private TextView choose_tv;
    private EditText editMyLocation, editEndLocation;
    private ListView resultListView;
    private LinearLayout linearLayout;
    /**
     * Holds the incoming NavigationBean extra; only its end location is used.
     */
    private NavigationBean navigationBean;
    /**
     * Passed to the history calls and to every child activity.
     */
    private String zoneid;
    private NavigationPresenter presenter;

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        // Returns the application context rather than this activity; toasts and child intents here
        // are built from it.
        return getApplicationContext();
    }

    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    public StatusController getStatusController() {
        return null;
    }

    /**
     * Must run after initView, since it writes to editEndLocation and the mode icons. Walking is
     * the starting mode: its icon is disabled and white, and the label shows the walking text.
     */
    public BasePresenter initData() {
        presenter = new NavigationPresenter(this);
        zoneid = getIntent().getStringExtra("zoneid");
        presenter.getHistory(zoneid);
        if (getIntent().getSerializableExtra("NavigationBean") != null) {
            navigationBean = (NavigationBean) getIntent().getSerializableExtra("NavigationBean");
            // The dialog stays up until getLocation or errorLocation dismisses it.
            LoadingDialog.createDialog(getActivity(), "定位中");
            MixLocation.getInstance().startMixLocation();
            editEndLocation.setText(navigationBean.getEndLocation().getName());
            presenter.getNavigationBean().setEndLocation(navigationBean.getEndLocation());
        }
        walk_img.setClickable(false);
        drive_img.setClickable(true);
        drive_img.setTextColor(getResources().getColor(R.color.navigation_color));
        walk_img.setTextColor(getResources().getColor(R.color.white));
        choose_tv.setText("走路去");
        return presenter;
    }


    /**
     * Set true only on the way out, so the same animators that play on entry close the activity
     * when they end on exit.
     */
    private boolean isFinish=false;
    @Override
    public void onBackPressed() {
        isFinish=true;
        // The reverse of the entrance: list height goes from screen height minus panel height down
        // to 0, and panel height from its measured value down to 0.
        startAnimator(Utils.getScreenHeight(this)-linearLayout.getMeasuredHeight(),0,linearLayout.getMeasuredHeight(),0);
    }

    /**
     * What 1 stops MixLocation; the location handlers post it rather than stopping inline, so the
     * stop runs after the current event has been handled. Every message is reported as handled.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    MixLocation.getInstance().stopMixLocation();
                    break;
            }
            return true;
        }
    });


    public void initView() {
        EventBus.getDefault().register(this);
        walk_img = findViewById(R.id.walk_img);
        drive_img = findViewById(R.id.drive_img);
        exchange_iv = findViewById(R.id.exchange_iv);
        choose_tv = findViewById(R.id.choose_tv);
        editMyLocation = findViewById(R.id.my_location);
        editEndLocation = findViewById(R.id.end_location);
        back = findViewById(R.id.black_tv);
        resultListView = findViewById(R.id.result_list_view);
        linearLayout = findViewById(R.id.linearLayout);
        // measure(0, 0) passes an UNSPECIFIED spec, so getMeasuredHeight gives the panel's natural
        // height before any layout pass; startAnimator relies on that height.
        linearLayout.measure(0, 0);
        walk_img.setOnClickListener(this);
        back.setOnClickListener(this);
        drive_img.setOnClickListener(this);
        editEndLocation.setOnClickListener(this);
        editMyLocation.setOnClickListener(this);
        choose_tv.setOnClickListener(this);
        exchange_iv.setOnClickListener(this);
        resultListView.setOnItemClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.exchange_iv) {
            // The swap moves the texts and the start and end beans together, so the fields keep
            // matching the presenter's bean; start "A" and end "B" become start "B" and end "A".
            String location = editMyLocation.getText().toString();
            editMyLocation.setText(editEndLocation.getText());
            editEndLocation.setText(location);
            LocationBean locationBean = presenter.getNavigationBean().getEndLocation();
            presenter.getNavigationBean().setEndLocation(presenter.getNavigationBean().getStartLocation());
            presenter.getNavigationBean().setStartLocation(locationBean);
        } else if (id == R.id.drive_img) {
            // The chosen mode's icon is disabled and drawn white while the other is re-enabled in
            // the navigation colour, so each tap can only switch modes.
            drive_img.setClickable(false);
            walk_img.setClickable(true);
            drive_img.setTextColor(getResources().getColor(R.color.white));
            walk_img.setTextColor(getResources().getColor(R.color.navigation_color));
            presenter.getNavigationBean().setCarNagrtive(true);
            choose_tv.setText("开车去");
        } else if (id == R.id.walk_img) {
            walk_img.setClickable(false);
            drive_img.setClickable(true);
            drive_img.setTextColor(getResources().getColor(R.color.navigation_color));
            walk_img.setTextColor(getResources().getColor(R.color.white));
            presenter.getNavigationBean().setCarNagrtive(false);
            choose_tv.setText("走路去");
        } else if (id == R.id.my_location) {
            // Request codes 0 and 1 are not checked on return; onActivityResult goes by the result
            // code.
            startActivityForResult(new Intent(getContext(), InputPositionActivity.class).putExtra("isStart", true).putExtra("zoneid", zoneid), 0);
        } else if (id == R.id.end_location) {
            startActivityForResult(new Intent(getContext(), InputPositionActivity.class).putExtra("isStart", false).putExtra("zoneid", zoneid), 1);
        } else if (id == R.id.choose_tv) {
            // Both points must be set before the history entry is added and the route opened;
            // otherwise only a toast shows.
            if (presenter.getNavigationBean().getEndLocation() != null && presenter.getNavigationBean().getStartLocation() != null) {
                presenter.addHistory(zoneid);
                Intent intent = new Intent(getContext(), ChooseLocationActivity.class);
                intent.putExtra("NavigationBean", presenter.getNavigationBean());
                intent.putExtra("zoneId", zoneid);
                intent.putExtra("isNaviga", true);
                startActivity(intent);
            } else {
                ToastUtil.showShort(getContext(), "请输入起始点和终点");
            }
        } else if (id == R.id.black_tv) {
            isFinish=true;
            startAnimator(Utils.getScreenHeight(this)-linearLayout.getMeasuredHeight(),0,linearLayout.getMeasuredHeight(),0);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on resultCode: 100 fills the start, 101 fills the end, and any other result,
        // such as a cancel, changes nothing.
        switch (resultCode) {
            case 100:
                LocationBean locationBean = (LocationBean) data.getSerializableExtra("LocationBean");
                editMyLocation.setText(locationBean.getName());
                presenter.getNavigationBean().setStartLocation(locationBean);
                break;
            case 101:
                LocationBean endLocationBean = (LocationBean) data.getSerializableExtra("LocationBean");
                editEndLocation.setText(endLocationBean.getName());
                presenter.getNavigationBean().setEndLocation(endLocationBean);
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLocation(MixLocation.MixLocationResult event) {
        LoadingDialog.disMissDialog();
        // Stopping location goes through the handler; on a null event the dialog closes and
        // location stops, but the start point stays unset.
        handler.sendEmptyMessage(1);
        if (event == null) return;
        editMyLocation.setText("我的位置");
        // The start point gets the fix's longitude and latitude under a fixed display name.
        LocationBean locationBean = new LocationBean();
        locationBean.setLon(event.longitude);
        locationBean.setLat(event.latitude);
        locationBean.setName("我的位置");
        presenter.getNavigationBean().setStartLocation(locationBean);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void errorLocation(ArrayList<Integer> event) {
        handler.sendEmptyMessage(1);
        LoadingDialog.disMissDialog();
        ToastUtil.showShort(getContext(), "定位失败,请手动选择起点");
    }


    /**
     * With no thread mode given, EventBus calls this on the posting thread. isStart picks which
     * point is replaced, and the field shows a fixed label, not the point's name.
     */
    @Subscribe
    public void onEvent(LocationBean locationBean) {
        if (locationBean.isStart()) {
            editMyLocation.setText("起点已选择");
            presenter.getNavigationBean().setStartLocation(locationBean);
        } else {
            editEndLocation.setText("终点已选择");
            presenter.getNavigationBean().setEndLocation(locationBean);
        }
    }

    @Override
    public void setHistory(List<NavigationBean> history) {
        // Each history row shows its start and end names, so every entry must carry both
        // locations.
        ListItemAdapter adapter=new ListItemAdapter<NavigationBean>(getContext(),R.layout.navigation_history_item,history) {
            @Override
            protected void convert(ViewHolder holder, NavigationBean t) {
                holder.setText(R.id.start_location,t.getStartLocation().getName());
                holder.setText(R.id.end_location,t.getEndLocation().getName());
            }
        };
        resultListView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is caught and printed, leaving the activity shown with
        // whatever was set up by then.
        try {
            setContentView(R.layout.activity_my_position);
            StatusBarCompat.compat(this, getResources().getColor(R.color.base_color));
            initView();
            initData();
            startAnimator(0,Utils.getScreenHeight(this)-linearLayout.getMeasuredHeight(),0,linearLayout.getMeasuredHeight()); //入场的动画
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The guard lets super.onDestroy run even if unregistering throws.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // History taps go straight to the route screen with the stored entry, skipping the
        // start-and-end check that choose_tv makes.
        if (parent.getId() == R.id.result_list_view) {
            ListItemAdapter adapter=(ListItemAdapter) resultListView.getAdapter();
            Intent intent = new Intent(getContext(), ChooseLocationActivity.class);
            intent.putExtra("NavigationBean",(NavigationBean) adapter.getItem(position));
            intent.putExtra("zoneId", zoneid);
            intent.putExtra("isNaviga", true);
            startActivity(intent);
        }
    }

    /**
     * Needs four values: list height from data[0] to data[1] and panel height from data[2] to
     * data[3], both over 1000 ms and run together. With a 1920-pixel screen and a 400-pixel panel,
     * entry moves the list from 0 to 1520 and the panel from 0 to 400; exit runs the reverse.
     */
    public void startAnimator(int... data){
        ValueAnimator valueAnimator = ValueAnimator.ofInt(data[0], data[1]);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();

                // Each frame writes the height into the existing layout params and asks for a new
                // layout.
                resultListView.getLayoutParams().height=currentValue;
                resultListView.requestLayout();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
                                      @Override
                                      public void onAnimationEnd(Animator animation) {
                                          super.onAnimationEnd(animation);
                                          if (isFinish){
                                              finish();
                                          }
                                      }
                                  }
        );
        valueAnimator.start();

        ValueAnimator zhongjian = ValueAnimator.ofInt(data[2],data[3]);
        zhongjian.setDuration(1000);
        zhongjian.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                linearLayout.getLayoutParams().height=currentValue;
                linearLayout.requestLayout();
            }
        });
        zhongjian.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isFinish){
                    finish();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        zhongjian.start();
    }
}
