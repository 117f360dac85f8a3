/*
 * Shows total electricity and water usage for one building and links to a detailed statistics
 * page. initData reads the building id and name from the arguments and calls EnergyInfo, which
 * sends a GET request and, on success, fills eight text views through setInfo. hasEnergyData
 * records whether the last load produced data. It decides whether the statistics button opens
 * HydropowerStatisticsActivty or only shows a toast. Loading, reload and no-data overlays are
 * toggled to match the request state, and tapping the reload overlay repeats the request.
 */
package com.zalmevex.school.map.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.map.bean.TotalEnergyBeen;
import com.zalmevex.school.map.energyconsumption.HydropowerStatisticsActivty;
import com.zalmevex.school.map.utils.UserUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;

public class MapEnergyConsumption extends BaseFragment implements View.OnClickListener {
    private LinearLayout ll;
    /**
     * Value slots filled by setInfo in pairs, electricity then water, for today (tv1/tv2),
     * yesterday, month and year (tv7/tv8).
     */
    private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8;

    private TextView tv;
    private TextView roomName;
    private TextView roomFacilities;
    private TextView administrator;
    private Button sendButton;
    private RelativeLayout no_data;

    private RelativeLayout relaLoading;
    private RelativeLayout relaReload;
    private Button distance;
    private long polygonid;
    private double[] map;
    private String name;
    /**
     * Set true only after setInfo returns for a true status, and set false on a network error or a
     * false status.
     */
    private boolean hasEnergyData = false;


    @Override
    public int getLayout() {
        return R.layout.fragment_total_energy;
    }

    /**
     * Used when the server returns a false status: hides the loading and reload overlays and shows
     * the no-data overlay.
     */
    private void show() {
        relaLoading.setVisibility(View.GONE);
        relaReload.setVisibility(View.GONE);
        no_data.setVisibility(View.VISIBLE);
    }


    public void EnergyInfo(long id) {
        RequestBean requestBean = new RequestBean("YOUR_REQUEST_KEY");
        // The id is sent twice: inside the secret that RequestBean builds together with the user
        // code, and as the buildid query parameter.
        requestBean.setContent(id + "", UserUtils.getUserCode(getContext()));
        // e.g. id 42 gives "…energy_bulidTotalStatistics?buildid=42&secret=" followed by the
        // toDesString() output.
        String url = URLUtil.rootURL+"zhuantitu/app/energy_bulidTotalStatistics?buildid=" + id + "&secret=" + requestBean.toDesString();
        new FormBody.Builder()
                .add("secret", requestBean.toDesString())
                .add("buildid", id + "")
                .build();
        // Both callbacks change views directly.
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                showReloadView();
                ToastUtil.showShort(getContext(), "网络错误");
                hasEnergyData = false;
            }

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // Parsing, setInfo and the error branch all run inside this try, so a
                    // malformed body or an empty period list is printed and swallowed. Because the
                    // flag is set only after setInfo returns, hasEnergyData then keeps its
                    // previous value.
                    TotalEnergyBeen totalEnergy = JSON.parseObject(response, TotalEnergyBeen.class);
                    if (totalEnergy.isStatus()) {
                        setInfo(totalEnergy);
                        hasEnergyData = true;
                    } else {
                        // The body is parsed again as a generic object to read errorContent.
                        // show() runs after showReloadView, so the final state hides the reload
                        // overlay and shows the no-data overlay, with the server message in tv.
                        JSONObject object = JSON.parseObject(response);
                        tv.setText(object.get("errorContent").toString());
                        showReloadView();
                        hasEnergyData = false;
                        show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes the same visibility change as showLoadingView: loading overlay on, reload overlay off.
     */
    public void hideReloadView() {
        relaLoading.setVisibility(View.VISIBLE);
        relaReload.setVisibility(View.GONE);
    }

    @Override
    public BasePresenter initData() {
        Bundle bundle = getArguments();
        polygonid = bundle.getLong("polygonid", 0);
        map = bundle.getDoubleArray("map");
        // When the argument is missing, this default name is used as the title.
        name = bundle.getString("name", "1号教学楼");
        roomName.setText(name);
        distance.setText("能耗总量统计");

        // The request starts as soon as data setup runs. The loading overlay is later cleared by
        // setInfo, show() or showReloadView.
        EnergyInfo(polygonid);
        return presenter;
    }

    @Override
    public void initView(View view) {
        distance = view.findViewById(R.id.distance);
        ll = view.findViewById(R.id.ll);
        roomName = view.findViewById(R.id.room_name);
        tv1 = view.findViewById(R.id.tv1);
        tv2 = view.findViewById(R.id.tv2);
        tv3 = view.findViewById(R.id.tv3);
        tv4 = view.findViewById(R.id.tv4);
        tv5 = view.findViewById(R.id.tv5);
        tv6 = view.findViewById(R.id.tv6);
        tv7 = view.findViewById(R.id.tv7);
        tv8 = view.findViewById(R.id.tv8);
        roomFacilities = view.findViewById(R.id.room_facilities);
        administrator = view.findViewById(R.id.administrator);
        sendButton = view.findViewById(R.id.send_button);
        no_data = view.findViewById(R.id.no_data);
        relaLoading = view.findViewById(R.id.rela_loading);
        relaReload = view.findViewById(R.id.rela_reload);
        tv = view.findViewById(R.id.tv);
        sendButton.setOnClickListener(this);
        relaReload.setOnClickListener(this);
        distance.setOnClickListener(this);
        // Returning true marks every touch on this container as handled, so the events stop here
        // and are not passed back up to its parents.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rela_reload) {
            // Tapping the reload overlay swaps it for the loading overlay before repeating the
            // request for the same polygonid.
            showLoadingView();
            EnergyInfo(polygonid);
        } else if (id == R.id.distance) {
            // While hasEnergyData is false, whether from an error or a failed status, a toast is shown in
            // place of the statistics page.
            if (hasEnergyData) {
                // Only reached after a successful load; the id is passed as a string under
                // "buildid".
                Intent intent=new Intent(getContext(), HydropowerStatisticsActivty.class);
                intent.putExtra("buildid",polygonid+"");
                intent.putExtra("name",name);
                startActivity(intent);
            } else {
                ToastUtil.showShort(getContext(), "当前建筑暂无能耗设备");
            }
        }

    }

    public void setInfo(TotalEnergyBeen totalEnergy) {
        // The callback can arrive after the fragment has been detached; in that case no views are
        // touched.
        if (getActivity() != null) {
            if (null != totalEnergy) {
                // Every period list must hold at least one entry, since only index 0 is read; an
                // empty list throws, and the exception is caught in onSuccess.
                String electricunit = totalEnergy.getElectricunit();
                String waterunit = totalEnergy.getWaterunit();
                administrator.setText("本月统计:");
                // Each line shows a grey label, the value in orange for electricity or blue for
                // water, and a grey unit; tv1 alone has no space between value and unit.
                tv1.setText(Html.fromHtml("<font color=#424242>用电</font> <font color=#fc8661>" + totalEnergy.getToday().get(0).getElectricValue() + "</font><font color=#424242>" + totalEnergy.getElectricunit() + "</font>"));
                tv2.setText(Html.fromHtml("<font color=#424242>用水</font> <font color=#71b9ff>" + totalEnergy.getToday().get(0).getWaterValue() + "</font> <font color=#424242>" + totalEnergy.getWaterunit() + "</font>"));
                tv3.setText(Html.fromHtml("<font color=#424242>用电</font> <font color=#fc8661>" + totalEnergy.getYesterday().get(0).getElectricValue() + "</font> <font color=#424242>" + totalEnergy.getElectricunit() + "</font>"));
                tv4.setText(Html.fromHtml("<font color=#424242>用水</font> <font color=#71b9ff>" + totalEnergy.getYesterday().get(0).getWaterValue() + "</font> <font color=#424242>" + waterunit + "</font>"));
                tv5.setText(Html.fromHtml("<font color=#424242>用电</font> <font color=#fc8661>" + totalEnergy.getMonth().get(0).getElectricValue() + "</font> <font color=#424242>" + electricunit + "</font>"));
                tv6.setText(Html.fromHtml("<font color=#424242>用水</font> <font color=#71b9ff>" + totalEnergy.getMonth().get(0).getWaterValue() + "</font> <font color=#424242>" + waterunit + "</font>"));
                tv7.setText(Html.fromHtml("<font color=#424242>用电</font> <font color=#fc8661>" + totalEnergy.getYear().get(0).getElectricValue() + "</font> <font color=#424242>" + electricunit + "</font>"));
                tv8.setText(Html.fromHtml("<font color=#424242>用水</font> <font color=#71b9ff>" + totalEnergy.getYear().get(0).getWaterValue() + "</font> <font color=#424242>" + waterunit + "</font>"));

            }
            // Reached even when totalEnergy is null, so the loading overlay is cleared whenever
            // the fragment is attached.
            relaLoading.setVisibility(View.GONE);
        }
    }

    public void showLoadingView() {
        relaLoading.setVisibility(View.VISIBLE);
        relaReload.setVisibility(View.GONE);
    }

    /**
     * Shown on a network error; tapping it retries through onClick.
     */
    public void showReloadView() {
        relaLoading.setVisibility(View.GONE);
        relaReload.setVisibility(View.VISIBLE);
    }

}
