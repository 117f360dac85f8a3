/*
 * Queries paged energy statistics for one room between two chosen dates and lists them in a
 * sliding ScrollLayout sheet. The start and end fields each open a date picker, and both share one
 * listener steered by pickingStart. The whole button checks the dates and requests page 1; later
 * pages load when ContentListView reports the bottom, until page reaches count, the total page
 * number from the last reply. Replies go through showData, which builds a new adapter for page 1
 * and appends otherwise. The sheet's scroll progress drives the toolbar's visibility and
 * background alpha.
 */
package com.zalmevex.school.map.energyconsumption;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.alibaba.fastjson.JSON;
import com.github.lorsavan.base.BaseActivity;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.zalmevex.library.touchslide.DensityUtil;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.map.bean.TestBean21;
import com.zalmevex.school.map.bean.TotalBeen;
import com.zalmevex.school.map.bean.TotalChildrenBeen;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.map.utils.Utils;
import com.zalmevex.school.map.view.scrolllayout.ScrollLayout;
import com.zalmevex.school.map.view.scrolllayout.content.ContentListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.FormBody;

/**
 * ContentListView calls scrollBottomState when the list is pulled to its end; onClick serves the
 * again, whole, start and end views.
 */
public class PowerStatisticsActivity extends BaseActivity implements View.OnClickListener, ContentListView.MyPullUpListViewCallBack {
    private RelativeLayout rl_toolbar;
    private TextView tv_name;
    private ScrollLayout mScrollLayout;
    /**
     * pickingStart records which date field the shared DateSet listener writes into. It is set just
     * before each picker is shown.
     */
    private boolean pickingStart = false; // 设置标识为  true 时为开始时间 设置
    private TextView start_tv;
    private TextView end_tv;
    private String room_name;  //房间名
    private String metertype;
    private List<TestBean21> data = new ArrayList<TestBean21>();
    private Button again;
    private Button whole;
    private String polygonid;
    private Context context;
    private Calendar calendar;
    private String company;
    private ContentListView listView;
    private TextView tv_day;
    private ListItemAdapter<TotalChildrenBeen> quickAdapter;
    /**
     * page is 1-based. count stays 0 until a reply arrives, so pulling up before any query skips
     * loading and only shows the all-shown notice.
     */
    private int page = 1;
    private int count = 0;
    private int pageSize = 10;//一页展示多少数据
    /**
     * Stops the all-shown toast from repeating on each pull; showData clears it whenever a page
     * arrives.
     */
    private boolean allShownNoticed = false; //是否已提示数据已全部呈现
    private ContentListView my_list;
    private boolean keepToolbarOpaque = false;

    private ScrollLayout.OnScrollChangedListener mOnScrollChangedListener = new ScrollLayout.OnScrollChangedListener() {
        public void onScrollProgressChanged(float progress) {
            if (progress >= 0) {
                // Progress is scaled to 0..255: 0.8 gives 204, which is at least 190, so the
                // toolbar hides; 0.5 gives 127, so it stays visible with alpha 128.
                int mProgress = (int) (progress * 255);
                if (mProgress < 190) {
                    rl_toolbar.setVisibility(View.VISIBLE);
                } else {
                    rl_toolbar.setVisibility(View.GONE);
                }
                // Clamped to the alpha range, so progress above 1.0 still gives alpha 0 rather
                // than a negative value.
                if (mProgress > 255) {
                    mProgress = 255;
                } else if (mProgress < 0) {
                    mProgress = 0;
                }
                // keepToolbarOpaque is set in onCreate so that the first progress callback leaves the
                // toolbar fully opaque instead of faded. After that first callback it is cleared.
                if (keepToolbarOpaque) {
                    keepToolbarOpaque = false;
                    rl_toolbar.getBackground().setAlpha(255);
                } else {
                    rl_toolbar.getBackground().setAlpha(255 - mProgress);
                }

            }
        }

        @Override
        public void onChildScroll(int top) {
        }

        // When the sheet settles in EXIT it is moved back to open, so a swipe out does not leave
        // the list out of view.
        public void onScrollFinished(ScrollLayout.Status currentStatus) {
            if (currentStatus.equals(ScrollLayout.Status.EXIT)) {
                mScrollLayout.setToOpen();
            }
        }

    };
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activty_power_statics, R.color.white);
        context = this;
        keepToolbarOpaque = true;
        initView();
    }

    /**
     * With both dates cleared, the whole button shows the pick-a-date prompt until new dates are
     * chosen.
     */
    private void Reset() {
        end_tv.setText("");
        start_tv.setText("");
        mScrollLayout.setVisibility(View.GONE);

    }

    /**
     * metertype must be present in the Intent, since equals is called on it; "50107" selects the
     * electricity title. The sheet can travel from 40dp down to the screen height minus 215dp and
     * exits at 50dp. It starts in EXIT and hidden until showData finds rows.
     */
    private void initView() {
        metertype = getIntent().getStringExtra("metertype");
        polygonid = getIntent().getStringExtra("polygonid");
        room_name = getIntent().getStringExtra("room_name");
        if (metertype.equals("50107")) {
            setTitle("用电统计");
        } else {
            setTitle("用水统计");
        }
        calendar = Calendar.getInstance(Locale.CHINA);
        rl_toolbar = findViewById(R.id.rl_toolbar);
        tv_name = findViewById(R.id.tv_name);
        listView = findViewById(R.id.my_list);
        mScrollLayout = findViewById(R.id.scroll_down_layout);
        again = findViewById(R.id.again);
        whole = findViewById(R.id.whole);
        start_tv = findViewById(R.id.start_tv);
        end_tv = findViewById(R.id.end_tv);
        tv_day = findViewById(R.id.tv_day);
        tv_name.setText(room_name);
        again.setOnClickListener(this);
        whole.setOnClickListener(this);
        start_tv.setOnClickListener(this);
        end_tv.setOnClickListener(this);
        mScrollLayout.setVisibility(View.GONE);
        mScrollLayout.setOnScrollChangedListener(mOnScrollChangedListener);
        mScrollLayout.setMinOffset(DensityUtil.dip2px(this, 40));
        mScrollLayout.setMaxOffset(Utils.getScreenHeight(this) - DensityUtil.dip2px(this, 215));
        mScrollLayout.setExitOffset(DensityUtil.dip2px(this, 50));
        mScrollLayout.setEnable(true);
        mScrollLayout.setIsSupportExit(true);
        mScrollLayout.setAllowHorizontalScroll(true);
        mScrollLayout.setToExit();
        listView.setMyPullUpListViewCallBack(this);
    }

    /**
     * The page-1 test matters because onClick resets page to 1 for each new query, which replaces
     * the old adapter instead of appending. An empty first page shows "no data" and hides the
     * sheet; an empty later page appends nothing.
     */
    private void showData(List<TotalChildrenBeen> list) {
        allShownNoticed = false;
        if (quickAdapter != null && page != 1) {
            quickAdapter.addAll(list);
        } else {
            if (list.size() == 0) {
                ToastUtil.showShort(context, "没有数据");
                mScrollLayout.setVisibility(View.GONE);
            } else {
                mScrollLayout.setVisibility(View.VISIBLE);
                quickAdapter = new ListItemAdapter<TotalChildrenBeen>(context, R.layout.item_power_statistics, list) {
                    @Override
                    protected void convert(ViewHolder holder, TotalChildrenBeen item) {

                        if (metertype.equals("50107")) {
                            holder.setVisible(R.id.tv_im, true);
                            holder.setVisible(R.id.tv_im2, false);
                        } else {
                            holder.setVisible(R.id.tv_im, false);
                            holder.setVisible(R.id.tv_im2, true);
                        }
                        holder.setText(R.id.tv_day, item.getDatetime());
                        // company is read when the row is bound, not when the adapter is built.
                        holder.setText(R.id.tv_du, item.getValue() + company);
                        holder.setText(R.id.tv_money, "￥" + item.getTotalPrice());
                    }
                };
                listView.setAdapter(quickAdapter);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        allShownNoticed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the shared toolbar background to alpha 225 of 255 while the screen is paused.
        rl_toolbar.getBackground().setAlpha(225);
    }

    @Override
    public void scrollBottomState() {
        if (page < count) {
            page = page + 1;
            // EnergyInfo takes the end date before page and the start date after it.
            EnergyInfo(polygonid, end_tv.getText().toString().trim(),
                    page, start_tv.getText().toString().trim(), pageSize);
        } else if (!allShownNoticed) {
            allShownNoticed = true;
            ToastUtil.showShort(context, "数据已全部呈现");
        }
    }

    /**
     * tv_day shows "start--end". The loading dialog opened here is closed in both callbacks.
     */
    public void EnergyInfo(String id, String flishTime, int page, String startTime, int pageSize) {
        tv_day.setText(startTime + "--" + flishTime);
        LoadingDialog.createDialog(this, "获取数据中");
        RequestBean bean = new RequestBean("YOUR_KEY");
        // The signed content joins end date, id, page, pageSize and start date in that order,
        // matching the form fields sent below.
        bean.setContent(flishTime + id + page + pageSize + startTime, UserUtils.getUserCode(getContext()));

        String url = URLUtil.rootURL + "zhuantitu/app/energy_meterStatistics";
        FormBody body = new FormBody.Builder()
                .add("secret", bean.toDesString())
                .add("flishTime", flishTime)
                .add("page", page + "")
                .add("startTime", startTime)
                .add("id", id)
                .add("pageSize", pageSize + "")
                .build();

        StringCallback callback = new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShort(getContext(), "网络错误");
                LoadingDialog.disMissDialog();
            }

            @Override
            public void onSuccess(Call call, String json) {
                LoadingDialog.disMissDialog();
                try {
                    TotalBeen been = JSON.parseObject(json, TotalBeen.class);
                    // showData runs before count is updated, so the total page number from this
                    // reply first applies at the next bottom event.
                    if (been.getStatus().equals("true")) {
                        showData(been.getData());
                        company = been.getUnit();
                        // Only NumberFormatException is caught, which covers a total-page value
                        // that is not a number.
                        count = Integer.parseInt(been.getTotalPage());
                    } else {
                        ToastUtil.showShort(getContext(), "没有数据");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        };

        HttpManager.getInstance().post(url, body, callback);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.again) {
            Reset();
        } else if (viewId == R.id.whole) {
            // The prompt shows only when both fields are empty; with one filled, the pair goes
            // straight to CompareDate.
            if (TextUtils.isEmpty(start_tv.getText().toString().trim()) && TextUtils.isEmpty(end_tv.getText().toString().trim())) {
                ToastUtil.showShort(context, "请选择查询日期");
            } else {
                // A false result from CompareDate shows the end-must-be-later message and sends
                // nothing.
                if (!Utils.getInstance().CompareDate(start_tv.getText().toString().trim(), end_tv.getText().toString().trim())) {
                    ToastUtil.showShort(context, "结束时间应大于开始时间");
                } else {
                    // A new query always starts again from page 1, which makes showData build a
                    // fresh adapter.
                    page = 1;
                    EnergyInfo(polygonid, end_tv.getText().toString().trim(),
                            page, start_tv.getText().toString().trim(), pageSize);
                }
            }
        } else if (viewId == R.id.end_tv) {
            // The flag must be set before the dialog opens, because the shared DateSet listener
            // reads it to choose the field.
            pickingStart = false;
            // The picker opens at calendar's value, and DateSet updates it, so each picker starts
            // at the date last picked.
            new DatePickerDialog(context, DateSet, calendar.get(Calendar.YEAR), // 传入年份
                    calendar.get(Calendar.MONTH), // 传入月份
                    calendar.get(Calendar.DAY_OF_MONTH)// 传入天数
            ).show();
        } else if (viewId == R.id.start_tv) {
            pickingStart = true;
            new DatePickerDialog(context, DateSet, calendar.get(Calendar.YEAR), // 传入年份
                    calendar.get(Calendar.MONTH), // 传入月份
                    calendar.get(Calendar.DAY_OF_MONTH)// 传入天数
            ).show();
        }
    }

    /**
     * Writes yyyy-MM-dd into the chosen field. monthOfYear is 0-based: 8 becomes "09" and 9
     * becomes "10"; day 5 becomes "05".
     */
    DatePickerDialog.OnDateSetListener DateSet = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String s_year = year + "-";
            String s_month = "";
            if (monthOfYear < 9) {
                s_month = "0" + (monthOfYear + 1);
            } else {
                s_month = (monthOfYear + 1) + "";
            }
            String s_day = "";
            if (dayOfMonth < 10) {
                s_day = "0" + (dayOfMonth);
            } else {
                s_day = (dayOfMonth) + "";
            }
            if (pickingStart) {
                start_tv.setText(s_year + s_month + "-" + s_day);
            } else {
                end_tv.setText(s_year + s_month + "-" + s_day);
            }
        }
    };

}
