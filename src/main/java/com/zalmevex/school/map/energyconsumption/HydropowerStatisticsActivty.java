/*
 * Screen that asks the server for a building's daily electricity or water use over a chosen date
 * range and set of floors, and lists the answer in a pull-up panel. The date fields open one
 * shared picker, and its listener fills whichever field pickingStart names. Each meter button
 * checks the dates and floors, builds the floor id text with ReturnFloor, resets paging and calls
 * EnergyInfo. On success EnergyInfo hands the rows to initData, which builds or extends the list,
 * and scrollBottomState asks for later pages until page reaches count. Tapping a row opens
 * LegendDataActivity with that day's figures.
 */
package com.zalmevex.school.map.energyconsumption;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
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

public class HydropowerStatisticsActivty extends BaseActivity implements View.OnClickListener,ContentListView.MyPullUpListViewCallBack{

    private Button whole;
    private Context context;
    private ScrollLayout mScrollLayout;
    private ContentListView my_list;
    private Button water_btn,dian_btn;
    private GridView gridView;
    private TextView display_tv,tv_day;
    private RelativeLayout rltoolbar;
    private List<TestBean21> data=new ArrayList<>();
    /**
     * Floor grid model: load fills it once with 1F to 6F and then a select-all entry at index 6,
     * and the grid adapter draws from this list.
     */
    private List<FloorBeen> listData=new ArrayList<>();
    private ListItemAdapter<FloorBeen> floorAdapter;
    private ListItemAdapter<TotalChildrenBeen> quickAdapter;
    private TextView start_tv,end_tv;
    private TextView tv_name;
    private String buildid;
    private boolean pickingStart=false;
    /**
     * Space-separated labels of the chosen floors, rebuilt by each ReturnFloor call; the scroll
     * listener shows them in display_tv while the panel is below the hide threshold.
     */
    private StringBuffer selectedFloors;
    private Calendar calendar;
    private boolean isElectricity=true;
    /**
     * page is the page last asked for, and count is the total page count from the last successful
     * answer. count starts at 0, so a pull-up before any successful query only shows the all-shown
     * toast.
     */
    private int page=1;
    private int count=0;
    /**
     * Limits the all-shown toast to one per batch of rows: initData clears it and
     * scrollBottomState sets it.
     */
    private boolean allShownNoticed=false;
    private boolean keepToolbarOpaque=false;
    private List<TotalChildrenBeen> dayRows=new ArrayList<>();
    /**
     * pt is the floor id text of the last query without its trailing comma, reused by later pages
     * and passed on by row taps; company is the unit text from the answer, appended to each value.
     */
    private String pt,company;
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){

            }
        }
    };
    /**
     * Clears every flag, select-all included, and redraws the grid so each box is unticked; the
     * whole button calls it.
     */
    private void ResetChoose(){
        for (int i=0;i<listData.size();i++){
            listData.get(i).setChose(false);
        }
        floorAdapter.notifyDataSetChanged();
    }
    //返回选中楼层
    private String ReturnFloor(){
        // Builds both outputs in one pass. The returned text gets "10001", the list index and a
        // comma for each chosen floor, and selectedFloors gets the label. With 1F and 3F chosen
        // (indexes 0 and 2) it returns "100010,100012," and selectedFloors becomes "1F 3F ". The
        // select-all entry is skipped, so an empty return means no real floor is chosen.
        selectedFloors.setLength(0);
        StringBuffer buffer=new StringBuffer();
        for (int i=0;i<listData.size();i++){
            if (listData.get(i).getFloor().equals("全选")) {
            }else {
                if (listData.get(i).isChose()){
                    buffer.append("10001"+i+",");
                    selectedFloors.append(listData.get(i).getFloor()+" ");
                }
            }
        }
        return buffer.toString();
    }
    /**
     * Sets every flag, select-all included, and redraws the grid so convert ticks each box again.
     */
    private void chooseAll(){
        for (int i=0;i<listData.size();i++){
            listData.get(i).setChose(true);
        }
        floorAdapter.notifyDataSetChanged();
    }
    /**
     * Hides the floor summary bar once the panel has risen far enough, and otherwise fades its
     * background as the panel moves.
     */
    private ScrollLayout.OnScrollChangedListener mOnScrollChangedListener=new ScrollLayout.OnScrollChangedListener() {
        @Override
        public void onScrollProgressChanged(float progress) {
            if (progress >= 0) {
                // progress is scaled to 0..255 and the bar hides from 190 up. For example,
                // progress 0.8 gives 204 and hides it, while 0.5 gives 127.5, keeps it shown and
                // sets alpha 255 - 127 = 128.
                float result =progress * 255;
                if (result>=190){
                    display_tv.setText("");
                    rltoolbar.setVisibility(View.GONE);
                }else{
                    display_tv.setText(selectedFloors.toString());
                    rltoolbar.setVisibility(View.VISIBLE);
                }
                // Clamped so that progress above 1 still gives setAlpha a value no greater than
                // 255.
                if (result > 255) {
                    result = 255;
                } else if (result < 0) {
                    result = 0;
                }
                // keepToolbarOpaque is set in onCreate, so the first progress callback after creation
                // forces a fully opaque toolbar and then clears the flag.
                if (keepToolbarOpaque){
                    keepToolbarOpaque=false;
                    rltoolbar.getBackground().setAlpha(255);
                }else{
                    rltoolbar.getBackground().setAlpha(255 - (int) result);
                }
            }

        }

        @Override
        public void onScrollFinished(ScrollLayout.Status status) {
            // The panel is not left in the exit position: finishing a scroll at EXIT snaps it back
            // open.
            if (status.equals(ScrollLayout.Status.EXIT)) {
                mScrollLayout.setToOpen();
            }
        }

        @Override
        public void onChildScroll(int top) {
        }
    };
    /**
     * Runs for each successful page. The rows are added to dayRows before the adapter decision, so
     * on page 1 the new adapter is built over a list that already holds this page.
     */
    private void initData(List<TotalChildrenBeen> data){
        my_list.setTopShadowView(mScrollLayout);
        allShownNoticed=false;
        // dayRows always accumulates every page the adapter is built from; clicks read the
        // adapter's rows, which stay shown when a new query that cleared dayRows fails.
        dayRows.addAll(data);
        // Later pages append to the existing adapter; page 1 or a missing adapter rebuilds it from
        // dayRows.
        if (quickAdapter!=null&&page!=1){
            quickAdapter.addAll(data);
        }else{
            // An empty first page hides the panel and shows a no-data toast, while an empty later
            // page just appends nothing.
            if (data.size()==0){
                mScrollLayout.setVisibility(View.GONE);
                ToastUtil.showShort(context,"没有数据");
            }else{
                mScrollLayout.setVisibility(View.VISIBLE);
                quickAdapter=new ListItemAdapter<TotalChildrenBeen>(context,R.layout.item_floor_energy_choose,dayRows) {

                    @Override
                    protected void convert(ViewHolder helper, TotalChildrenBeen item) {
                        // isElectricity is true for the electricity query and false for water, and
                        // picks which icon the row shows.
                        if (isElectricity){
                            helper.setVisible(R.id.tv_im,true);
                            helper.setVisible(R.id.tv_im2,false);
                        }else{
                            helper.setVisible(R.id.tv_im,false);
                            helper.setVisible(R.id.tv_im2,true);
                        }
                        helper.setText(R.id.tv_day,item.getDatetime());
                        helper.setText(R.id.tv_du,item.getValue()+company);
                        helper.setText(R.id.tv_money,"￥"+item.getTotalPrice());
                    }
                };
                my_list.setAdapter(quickAdapter);
                // A row tap sends the building, the tapped row's date, price and value with unit,
                // the floor ids of the last query and the meter flag; the floorid extra is always
                // the fixed text "100010".
                my_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent=new Intent(context,LegendDataActivity.class);
                        intent.putExtra("buildid",buildid);
                        intent.putExtra("datetime",quickAdapter.getItem(i).getDatetime());
                        intent.putExtra("floorid","100010");
                        intent.putExtra("name",tv_name.getText().toString().trim());
                        intent.putExtra("price",quickAdapter.getItem(i).getTotalPrice());
                        intent.putExtra("value",quickAdapter.getItem(i).getValue()+company);
                        intent.putExtra("pt",pt);
                        intent.putExtra("flag",isElectricity);
                        startActivity(intent);
                    }
                });
            }
        }
    }
    /**
     * Must run after setContentLayout, because it looks up every view. It creates selectedFloors
     * before the scroll listener that reads it is attached, takes buildid and the name from the
     * launching intent, and ends by filling the floor grid.
     */
    private void initView(){
        setTitle("能耗统计");
        selectedFloors=new StringBuffer();
        buildid=getIntent().getStringExtra("buildid");
        // One calendar serves both pickers, so a picker opens on the date last picked, whichever
        // field that date went to.
        calendar = Calendar.getInstance(Locale.CHINA);
        whole= findViewById(R.id.whole);
        rltoolbar= findViewById(R.id.ll_hide);
        display_tv= findViewById(R.id.display_tv);
        gridView= findViewById(R.id.my_gridview);
        dian_btn= findViewById(R.id.dian_btn);
        tv_day= findViewById(R.id.tv_day);
        dian_btn.setOnClickListener(this);
        my_list= findViewById(R.id.my_list);
        mScrollLayout= findViewById(R.id.scroll_down_layout);
        tv_name= findViewById(R.id.tv_name);
        start_tv= findViewById(R.id.start_tv);
        end_tv= findViewById(R.id.end_tv);
        water_btn= findViewById(R.id.water_btn);
        water_btn.setOnClickListener(this);
        // The panel starts hidden and in the exit position; initData shows it once rows arrive.
        mScrollLayout.setVisibility(View.GONE);
        mScrollLayout.setOnScrollChangedListener(mOnScrollChangedListener);
        mScrollLayout.setMinOffset(DensityUtil.dip2px(this, 40));
        mScrollLayout.setMaxOffset(Utils.getScreenHeight(this) - DensityUtil.dip2px(this, 310));
        mScrollLayout.setExitOffset(DensityUtil.dip2px(this,50));
        mScrollLayout.setEnable(true);
        mScrollLayout.setIsSupportExit(true);
        mScrollLayout.setAllowHorizontalScroll(false);
        start_tv.setOnClickListener(this);
        end_tv.setOnClickListener(this);
        whole.setOnClickListener(this);
        tv_name.setText(getIntent().getStringExtra("name"));
        mScrollLayout.setToExit();
        my_list.setMyPullUpListViewCallBack(this);
        load();
    }
    /**
     * Appends seven entries on each call, so it runs only once, from initView; the grid adapter
     * reads listData, so flag changes appear after notifyDataSetChanged.
     */
    private void load(){
        for (int i=0;i<6;i++){
            listData.add(new FloorBeen((i+1)+"F", false));
        }
        listData.add(new FloorBeen("全选",false));
        floorAdapter=new ListItemAdapter<FloorBeen>(context,R.layout.floor_selection_item,listData) {

            @Override
            protected void convert(final ViewHolder helper, final FloorBeen item) {
                // Ticking select-all marks every floor, and unticking it changes nothing. Any
                // other box sets its own entry by the row's position. Each change restores both
                // meter buttons' unselected look.
                CheckBox checkBox= helper.getView().findViewById(R.id.cbx);
                helper.setText(R.id.tv_floor,item.getFloor());
                helper.setChecked(R.id.cbx,item.isChose());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (item.getFloor().equals("全选")){
                            if(isChecked){
                                chooseAll();
                            }
                        }else{
                            if(isChecked){
                                listData.get(helper.getPosition()).setChose(true);
                            }else{
                                listData.get(helper.getPosition()).setChose(false);
                            }
                        }
                        reduction();
                    }
                });
            }
        };
        gridView.setAdapter(floorAdapter);
    }
    /**
     * Restores the unselected background on both meter buttons; the floor boxes and the date
     * picker call it whenever the choice changes.
     */
    private void reduction(){
        dian_btn.setBackgroundResource(R.drawable.powe_btn_selector);
        water_btn.setBackgroundResource(R.drawable.powe_btn_selector);
    }

    /**
     * 查询能耗信息
     */
    public void EnergyInfo(final String buildId, final String finishTime, final String floorIds, final String metertype, final int page, final String startTime){
        // startTime is the start date and finishTime the end date; both go into the header as
        // "start--end".
        tv_day.setText(startTime+"--"+finishTime);
        // Posts one page of the query. The form carries the raw values plus a "secret" made from
        // their plain concatenation and the user code, and the end date goes under the field name
        // flishTime. The page parameter shadows the field, so the error handler writes back
        // through the outer class. The bar's alpha is set to 225 while loading.
        rltoolbar.getBackground().setAlpha(225);
        LoadingDialog.createDialog(this, "获取数据中");
        RequestBean bean=new RequestBean("CHANGEME");
        bean.setContent(buildId+finishTime+floorIds+metertype+page+startTime, UserUtils.getUserCode(getContext()));
        String url= URLUtil.rootURL+"zhuantitu/app/energy_bulidStatistics";
        FormBody body=new FormBody.Builder().add("secret", bean.toDesString())
                .add("buildid", buildId)
                .add("flishTime", finishTime)
                .add("floorids", floorIds)
                .add("metertype", metertype)
                .add("page", page + "")
                .add("startTime", startTime)
                .build();
        HttpManager.getInstance().post(url, body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShort(getContext(), "网络错误");
                LoadingDialog.disMissDialog();
                // A further page that failed is asked again by the next pull-up.
                if (page > 1) {
                    HydropowerStatisticsActivty.this.page = page - 1;
                }
            }

            @Override
            public void onSuccess(Call call, String result) {
                // Both callbacks close the loading dialog first, so it does not stay open on any
                // outcome.
                LoadingDialog.disMissDialog();
                try {
                    TotalBeen total= JSON.parseObject(result,TotalBeen.class);
                    // getStatus is compared as the text "true"; a missing status, missing data or
                    // an answer that is not JSON throws into the catch below.
                    if (total.getStatus().equals("true")){
                        initData(total.getData());
                        company= total.getUnit();
                        // count comes from totalPage as text. A non-numeric value throws into the
                        // catch after initData has already shown the rows and company has been
                        // set.
                        count=Integer.parseInt(total.getTotalPage());
                    }else{
                        // A status other than "true" hides the panel; dayRows stays as the button
                        // handler left it, emptied.
                        mScrollLayout.setVisibility(View.GONE);
                        ToastUtil.showShort(getContext(),"没有数据");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    DatePickerDialog.OnDateSetListener DateSet=new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int cheoseYear, int cheoseMonth,
                              int cheoseDay) {
            // The picked date is stored so the next picker, for either field, opens on it.
            calendar.set(calendar.YEAR,cheoseYear);
            calendar.set(calendar.MONTH,cheoseMonth);
            calendar.set(calendar.DAY_OF_MONTH,cheoseDay);
            String mYear=""+cheoseYear;
            String mMonth;
            String mDay;
            // The picker's month is zero-based: cheoseMonth 8 becomes "09" and 9 becomes "10".
            // Days below 10 get a leading zero, so 2 March gives "-03-02".
            if (cheoseMonth<9){
                mMonth="0"+(cheoseMonth+1);
            }else{
                mMonth=""+(cheoseMonth+1);
            }

            if (cheoseDay<10){
                mDay="0"+cheoseDay;
            }else{
                mDay=""+cheoseDay;
            }
            // pickingStart records which field opened the picker: true for the start date, false for
            // the end date.
            if (pickingStart){
                start_tv.setText(mYear + "-" + mMonth + "-" + mDay);
            }else{
                end_tv.setText(mYear + "-" + mMonth + "-" + mDay);
            }
            reduction();
        }
    };
    @Override
    public void onClick(View v) {
        // Both meter branches check in the same order: dates, then their order through
        // CompareDate, then floors. The date check fails only when both fields are empty, so a
        // single empty field goes on to CompareDate. Only when all checks pass do they reset
        // paging, empty dayRows and query.
        int id=v.getId();
        if (id==R.id.dian_btn){
                // The other meter's highlight is cleared even when the checks below fail.
                water_btn.setBackgroundResource(R.drawable.powe_btn_selector);
                if(TextUtils.isEmpty(start_tv.getText().toString().trim())&&TextUtils.isEmpty(end_tv.getText().toString().trim())){
                    ToastUtil.showShort(getContext(),"请选择查询日期");
                }else{
                    if (!Utils.getInstance().CompareDate(start_tv.getText().toString().trim(),end_tv.getText().toString().trim())){
                        ToastUtil.showShort(context,"结束时间应大于开始时间");
                    }else{
                        String chosenIds=ReturnFloor();
                        if (TextUtils.isEmpty(chosenIds)){
                            ToastUtil.showShort(getContext(),"请选择楼层");
                        }else{
                            try {
                                // Drops the trailing comma, so "100010,100012," becomes
                                // "100010,100012".
                                pt=chosenIds.substring(0,chosenIds.length()-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isElectricity=true;
                            // A new query restarts paging, and dayRows is emptied so initData
                            // rebuilds the list from page 1.
                            page=1;
                            dian_btn.setBackgroundResource(R.drawable.power_btn_selector);
                            dayRows.clear();
                            // "50107" is sent as metertype when isElectricity is true; the water
                            // branch sends "50205" instead.
                            EnergyInfo(buildid,end_tv.getText().toString().trim(),pt,"50107",page,start_tv.getText().toString().trim());
                        }
                    }
                }
        }else if (id==R.id.water_btn){
                dian_btn.setBackgroundResource(R.drawable.powe_btn_selector);
                if(TextUtils.isEmpty(start_tv.getText().toString().trim())&&TextUtils.isEmpty(end_tv.getText().toString().trim())){
                    ToastUtil.showShort(context,"请选择查询日期");
                }else{
                    if (!Utils.getInstance().CompareDate(start_tv.getText().toString().trim(),end_tv.getText().toString().trim())) {
                        ToastUtil.showShort(context,"结束时间应大于开始时间");
                    }else{
                        String chosenIds=ReturnFloor();
                        if (TextUtils.isEmpty(chosenIds)){
                            ToastUtil.showShort(context,"请选择楼层");
                        }else{
                            try {
                                pt=chosenIds.substring(0,chosenIds.length()-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            page=1;
                            isElectricity=false;
                            water_btn.setBackgroundResource(R.drawable.power_btn_selector);
                            dayRows.clear();
                            EnergyInfo(buildid,end_tv.getText().toString().trim(),pt,"50205",page,start_tv.getText().toString().trim());
                        }
                    }
                }
        }else if (id==R.id.whole){
                // The whole button clears every floor choice; it does not select all.
                ResetChoose();
        }else if (id==R.id.start_tv){
                // pickingStart is set before the dialog opens so that DateSet writes to the field
                // that was tapped.
                pickingStart=true;
                new DatePickerDialog(context,DateSet,calendar.get(calendar.YEAR),calendar.get(calendar.MONTH)
                        ,calendar.get(calendar.DATE)).show();
        }else if (id==R.id.end_tv){
                pickingStart=false;
                new DatePickerDialog(context,DateSet,calendar.get(calendar.YEAR),calendar.get(calendar.MONTH)
                        ,calendar.get(calendar.DATE)).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activty_hydropower_statistics);
        context=this;
        // Must be set before initView attaches the scroll listener, so that the first progress
        // callback sees it.
        keepToolbarOpaque=true;
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        allShownNoticed=false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bar's alpha goes back to 225 on pause, the same value EnergyInfo sets before
        // loading.
        rltoolbar.getBackground().setAlpha(225);
    }

    @Override
    public void scrollBottomState() {
        // Loads the next page with the same meter type as the last query, chosen by isElectricity;
        // it stops once page reaches the server's total.
        if (page<count){
            // page is raised before the request. For example, with page 2 and count 3 a pull-up
            // asks for page 3, and after that pull-ups only show the all-shown toast, once until
            // initData runs again.
            page++;
            if (isElectricity){
                EnergyInfo(buildid,end_tv.getText().toString().trim(),pt,"50107",page,start_tv.getText().toString().trim());
            }else{
                EnergyInfo(buildid,end_tv.getText().toString().trim(),pt,"50205",page,start_tv.getText().toString().trim());
            }
        }else{
            if (!allShownNoticed){
                allShownNoticed=true;
                ToastUtil.showShort(context,"数据已全部呈现");
            }
        }
    }
}
