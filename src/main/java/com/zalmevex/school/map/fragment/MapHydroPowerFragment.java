/*
 * Shows the details of one energy meter and links to a usage statistics page for supported meter
 * types. initData reads the meter id from the arguments, and GetData posts it to the meter-detail
 * endpoint with an encoded secret. A response whose status is the string "true" is rendered by
 * setInfo, any other status shows the no-data overlay, and a network error shows the reload
 * overlay. setInfo also stores metertype and labels the statistics button, and onClick later reads
 * both. initData returns no presenter because this fragment makes its requests itself.
 */
package com.zalmevex.school.map.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.ErSheBieBeen;
import com.zalmevex.school.map.bean.RequestBean;
import com.zalmevex.school.map.energyconsumption.PowerStatisticsActivity;
import com.zalmevex.school.map.utils.UserUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;

public class MapHydroPowerFragment extends BaseFragment implements View.OnClickListener {
    private TextView room_name;
    private Button distance;
    private IconView tu_biao;
    /**
     * Label/value pairs: odd-numbered fields get fixed captions and even-numbered fields get meter
     * values; tv8 is emptied for every known meter type.
     */
    private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8;
    private RelativeLayout no_data;

    private RelativeLayout relaLoading;
    private RelativeLayout relaReload;
    private TextView tv9, tv10, tv11, tv12;
    private long polygonid;
    /**
     * Assigned only in setInfo and read in onClick; until a successful response has been shown it
     * holds null.
     */
    private String metertype;

    @Override
    public int getLayout() {
        return R.layout.framgent_water_power;
    }

    /**
     * Same request shape as the building query, but sent as a POST form with the fields secret and
     * id; e.g. id 7 posts id=7 along with the toDesString() result.
     */
    private void GetData(long id) {
        RequestBean requestBean = new RequestBean("YOUR_REQUEST_KEY");
        requestBean.setContent(id + "", UserUtils.getUserCode(getContext()));
        String url = URLUtil.rootURL+"zhuantitu/app/energy_meterDetail";
        FormBody body = new FormBody.Builder()
                .add("secret", requestBean.toDesString())
                .add("id", id + "")
                .build();
        HttpManager.getInstance().post(url, body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShort(getContext(), "失败了");
                showReloadView();
            }

            @Override
            public void onSuccess(Call call, String response) {
                // The status comes back as a string, so only the exact text "true" counts as
                // success.
                ErSheBieBeen meter = JSON.parseObject(response, ErSheBieBeen.class);
                if (meter.getStatus().equals("true")) {
                    setInfo(meter);
                } else {
                    show();
                }
            }
        });
    }

    /**
     * Hides the loading and reload overlays and shows the no-data overlay.
     */
    private void show() {

        relaLoading.setVisibility(View.GONE);
        relaReload.setVisibility(View.GONE);
        no_data.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the same visibility change as showLoadingView.
     */
    public void hideReloadView() {
        relaLoading.setVisibility(View.VISIBLE);
        relaReload.setVisibility(View.GONE);
    }

    @Override
    public BasePresenter initData() {
        polygonid = getArguments().getLong("polygonid", 0);

        // Loading starts at once; the loading overlay is later cleared by setInfo, show() or
        // showReloadView.
        GetData(polygonid);
        return null;
    }

    @Override
    public void initView(View view) {
        room_name = view.findViewById(R.id.room_name);
        distance = view.findViewById(R.id.distance);
        tv1 = view.findViewById(R.id.tv1);
        tv2 = view.findViewById(R.id.tv2);
        tv3 = view.findViewById(R.id.tv3);
        tv4 = view.findViewById(R.id.tv4);
        tv5 = view.findViewById(R.id.tv5);
        tv6 = view.findViewById(R.id.tv6);
        tv7 = view.findViewById(R.id.tv7);
        tv8 = view.findViewById(R.id.tv8);
        tv9 = view.findViewById(R.id.tv9);
        tv10 = view.findViewById(R.id.tv10);
        tv11 = view.findViewById(R.id.tv11);
        tv12 = view.findViewById(R.id.tv12);
        tu_biao = view.findViewById(R.id.tu_biao);
        no_data = view.findViewById(R.id.no_data);

        relaLoading = view.findViewById(R.id.rela_loading);
        relaReload = view.findViewById(R.id.rela_reload);
        distance.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.distance) {
            // Nothing happens while the button label is blank; setInfo gives it a label for meter
            // types 50107, 50205 and 50101.
            if (!TextUtils.isEmpty(distance.getText().toString().trim())) {
                // Meter type 50101 has no statistics page yet
                if (!metertype.equals("50101")) {
                    // The statistics page receives the meter type, the id as a string and the room
                    // name currently shown.
                    Intent intent = new Intent(getContext(), PowerStatisticsActivity.class);
                    intent.putExtra("metertype", metertype);
                    intent.putExtra("polygonid", polygonid + "");
                    intent.putExtra("room_name", room_name.getText().toString().trim());
                    startActivity(intent);
                } else {
                    ToastUtil.showShort(getContext(), "当前还不支持流量查询");
                }
            }
        }

    }

    public void setInfo(ErSheBieBeen meter) {
        // The callback can arrive after the fragment has been detached; in that case no views are
        // touched.
        if (getActivity() != null) {
            room_name.setText(meter.getName());

            tv1.setText("从属建筑:");
            tv2.setText(meter.getBuildName());

            tv3.setText("监测时间:");
            tv4.setText(meter.getMonitorTime());

            tv5.setText("当前状态:");
            tv6.setText(meter.getMeterstatus());

            tv9.setText("设备地址:");
            tv10.setText(meter.getAddress());

            tv11.setText("设备类型:");
            tv12.setText(meter.getMetertypeName());
            // Stored for every response, including meter types that none of the branches below
            // handle.
            metertype = meter.getMetertype();

            // Each known type gets its own button label and tv7 caption, and tv8 is emptied. Any
            // other type leaves both as set in the layout.
            if (meter.getMetertype().equals("50107")) {
                distance.setText("用电统计");
                tv7.setText("有功电度:");
                tv8.setText("");
            } else if (meter.getMetertype().equals("50205")) {
                distance.setText("用水统计");
                tv7.setText("流        量:");
                tv8.setText("");
            } else if (meter.getMetertype().equals("50101")) {
                distance.setText("流量统计");
                tv7.setText("流        量:");
                tv8.setText("");
            }
            // Cleared on every call made while the fragment is attached, whatever the meter type.
            relaLoading.setVisibility(View.GONE);
        }
    }

    public void showLoadingView() {
        relaLoading.setVisibility(View.VISIBLE);
        relaReload.setVisibility(View.GONE);
    }

    public void showReloadView() {
        relaLoading.setVisibility(View.GONE);
        relaReload.setVisibility(View.VISIBLE);
    }

}
