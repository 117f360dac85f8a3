/*
 * Shows details of one map area, identified by the polygon id in the arguments, and offers
 * navigation to it, an interaction screen and an error-correction form. initData stores the
 * arguments and the signed-in user's name and code, and it asks the presenter for details. The
 * presenter's replies come through setInfo, showLoadingView and showReloadView, which switch the
 * loading and reload panels. setInfo also records the area name, and the correction dialog opens
 * only after that name is set. changeData posts a correction straight to the server as a form,
 * with a loading dialog shown until the reply or the error arrives.
 */
package com.zalmevex.school.map.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.GeoUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.LoginBean;
import com.github.telbelix.bean.StudentBean;
import com.github.telbelix.bean.TeacherBean;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.NavigationOptionsActivity;
import com.zalmevex.school.map.activity.PutInteractionActivity;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.bean.RoomDetailBean;
import com.zalmevex.school.map.presenter.MapRoomDetailsPresenter;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.map.viewInterface.MapRoomDetailsInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图层详情
 */
public class MapRoomDetailFragment extends BaseFragment implements View.OnClickListener, MapRoomDetailsInterface {
    private TextView roomName;
    private TextView distance;
    private TextView roomType;
    private TextView roomFacilities;
    private long polygonid;
    private MapRoomDetailsPresenter presenter;
    private TextView administrator;
    private TextView phone;
    private Button sendButton;
    private ImageView btnCorrection;
    private LinearLayout ll;
    /**
     * Target coordinates from the "map" argument. Navigation treats index 0 as longitude and index
     * 1 as latitude.
     */
    private double[] map;
    /**
     * Read from the "roomName" argument; used only as the first part of the name sent with a
     * correction.
     */
    private String floorName;
    private IconView navigaImg;
    private String lou;
    private RelativeLayout relaLoading;
    private RelativeLayout relaReload;
    /**
     * Area name from the last setInfo reply. It stays null until then, which keeps the correction
     * dialog from opening.
     */
    private String name;
    /**
     * Filled in initData from the first teacher or student record, depending on user type.
     */
    private String username;
    private String usercode;

    @Override
    public int getLayout() {
        return R.layout.fragment_map_room_detail;
    }

    @Override
    public void hideReloadView() {
        relaLoading.setVisibility(View.VISIBLE);
        relaReload.setVisibility(View.GONE);
    }

    /**
     * The info request is sent before the user data is read, so the reply can come at any later
     * time. If the user type is neither "1" nor "2", username and usercode stay null (a correction
     * then sends them empty).
     */
    @Override
    public BasePresenter initData() {
        presenter = new MapRoomDetailsPresenter(this);
        Bundle bundle = getArguments();
        polygonid = bundle.getLong("polygonid", 0);
        map = bundle.getDoubleArray("map");
        floorName = bundle.getString("roomName");
        lou = bundle.getString("lou");
        presenter.requestInfo(polygonid);
        LoginBean userInfo = UserUtils.getUserInfo(getContext());
        if (userInfo != null) {
            // Type "2" takes the first teacher record and type "1" the first student record, so
            // the matching list must hold at least one entry.
            if (userInfo.getUsertype().equals("2")) {
                TeacherBean teacherBean = userInfo.getTeacherdata().get(0);
                username = teacherBean.getTeachername();
                usercode = teacherBean.getTeachercode();
            } else if (userInfo.getUsertype().equals("1")) {
                StudentBean studentBean = userInfo.getStudentdata().get(0);
                username = studentBean.getStudentname();
                usercode = studentBean.getStudentno();
            }
        }
        return presenter;
    }

    @Override
    public void initView(View view) {
        roomName = view.findViewById(R.id.room_name);
        distance = view.findViewById(R.id.distance);
        roomType = view.findViewById(R.id.room_type);
        roomFacilities = view.findViewById(R.id.room_facilities);
        administrator = view.findViewById(R.id.administrator);
        phone = view.findViewById(R.id.phone);
        sendButton = view.findViewById(R.id.send_button);
        btnCorrection = view.findViewById(R.id.imageView46);
        ll = view.findViewById(R.id.ll_prevent);
        navigaImg = view.findViewById(R.id.view9);
        sendButton.setOnClickListener(this);
        btnCorrection.setOnClickListener(this);
        this.navigaImg.setOnClickListener(this);
        this.distance.setOnClickListener(this);
        relaLoading = view.findViewById(R.id.rela_loading);
        relaReload = view.findViewById(R.id.rela_reload);
        relaReload.setOnClickListener(this);
        // Returning true consumes every touch on this layout, so touches there do not fall through
        // to views behind it.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.send_button) {
            Intent intent = new Intent(getContext(), PutInteractionActivity.class);
            intent.putExtra("polygonid", polygonid);
            startActivity(intent);
        } else if (viewId == R.id.rela_reload) {
            // Switches back to the loading panel before re-sending; the new reply again arrives
            // through the presenter's callbacks.
            showLoadingView();
            presenter.requestInfo(polygonid);
        } else if (viewId == R.id.imageView46) {
            // Before the details arrive, name is empty and this button does nothing.
            if (!TextUtils.isEmpty(name)) {
                final Dialog dialog = new Dialog(getActivity(), R.style.selectorDialog);
                View dialogView = View.inflate(getActivity().getApplicationContext(), R.layout.error_correction_dilog, null);
                dialog.setContentView(dialogView);
                TextView textView = dialogView.findViewById(R.id.tv_wei_zhi);
                textView.setText("位置：" + name);
                ImageView iv = dialogView.findViewById(R.id.iv);
                final EditText message = dialogView.findViewById(R.id.message);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button btnSubmit = dialogView.findViewById(R.id.btn_submit);
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点击提交按钮
                        if (TextUtils.isEmpty(message.getText().toString().trim())) {
                            ToastUtil.showShort(getContext(), "请输入纠错内容");
                        } else {
                            // Blank or whitespace-only input was rejected above. The trimmed text
                            // is what gets sent, and the dialog stays open until the server
                            // confirms.
                            changeData(dialog, message.getText().toString().trim());
                        }
                    }
                });
                dialog.show();
            }
        } else if (viewId == R.id.view9 || viewId == R.id.distance) {
            //导航按钮点击事件,需要进行数据封装
            NavigationBean mNavigationBean = new NavigationBean();
            LocationBean mEndLocationBean = new LocationBean();
            // The end point takes map[0] as longitude and map[1] as latitude.
            mEndLocationBean.setLon(map[0]);
            mEndLocationBean.setLat(map[1]);
            // Until setInfo fills the title the room name is empty, so a fixed label names the end
            // point instead.
            if (TextUtils.isEmpty(roomName.getText().toString())) {
                mEndLocationBean.setName("终点已选择");
            } else {
                mEndLocationBean.setName(roomName.getText().toString());
            }
            mNavigationBean.setEndLocation(mEndLocationBean);
            Intent intent = new Intent(getContext(), NavigationOptionsActivity.class);
            intent.putExtra("NavigationBean", mNavigationBean);
            // The zone id comes from a string resource, not from the area data.
            intent.putExtra("zoneid", getContext().getString(R.string.hhxy_zoneid_2d));
            getActivity().startActivity(intent);
        }
    }

    private void changeData(final Dialog dialog, String message) {
        //提交纠错
        String url = HttpManager.getBaseUrl() + "mapError_add";
        // This dialog is dismissed in both callbacks below.
        LoadingDialog.createDialog(getActivity(), "提交中...");
        // gid is the polygon id in decimal and geomtype is fixed at "2". name joins floor, lou and
        // area name with hyphens, so "F2", "B" and "Room 201" give "F2-B-Room 201". A null
        // floorName or lou appears as "null" through string concatenation. Missing user data is
        // sent as empty strings.
        FormBody body = new FormBody.Builder()
                .add("gid", polygonid + "")
                .add("geomtype", "2")
                .add("name", floorName + "-" + lou + "-" + name)
                .add("content", message)
                .add("username", username == null ? "" : username)
                .add("usercode", usercode == null ? "" : usercode)
                .build();
        HttpManager.getInstance()
                .post(url, body, new StringCallback() {
                    @Override
                    public void onError(Call call, IOException e) {
                        LoadingDialog.disMissDialog();
                        ToastUtil.showShort(getContext(), "请求失败");
                    }

                    @Override
                    public void onSuccess(Call call, String response) {
                        try {
                            // Dismissed first so the loading dialog closes even when the parsing
                            // below fails.
                            LoadingDialog.disMissDialog();
                            JSONObject object = new JSONObject(response);
                            // A missing "status" key throws JSONException, which is only logged,
                            // and the correction dialog stays open.
                            String status = object.getString("status");
                            // Only the exact string "true" counts as success and closes the
                            // correction dialog. Any other value keeps it open for another try.
                            if (status.equals("true")) {
                                dialog.dismiss();
                                ToastUtil.showShort(getContext(), "提交成功");
                            } else {
                                ToastUtil.showShort(getContext(), "提交异常请重试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void setInfo(RoomDetailBean roomDetailBean) {
        // A reply that arrives after the fragment has left its activity is skipped entirely, name
        // included, so no views are touched.
        if (getActivity() != null) {
            name = roomDetailBean.getPolygonname();
            roomName.setText(roomDetailBean.getPolygonname());
            // The distance is computed once, when the details arrive, from whatever position is
            // known at that moment.
            distance.setText(getDistance());
            roomType.setText(roomDetailBean.getCategory());
            roomFacilities.setText(roomDetailBean.getUtilities());
            administrator.setText("管理员:" + roomDetailBean.getManager());
            phone.setText("联系方式:" + roomDetailBean.getTel());
            // Only the loading panel is hidden; the reload panel keeps its current visibility.
            relaLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the target as latitude then longitude (map[1], map[0]), followed by the two entries
     * of GeoUtil.getLatlon() in their stored order. With no known position it returns "0m" without
     * calling the helper.
     */
    private String getDistance() {
        if (GeoUtil.getLatlon() != null) {
            return GeoUtil.GetDistance(map[1], map[0], GeoUtil.getLatlon()[0], GeoUtil.getLatlon()[1]);
        } else {
            return "0m";
        }
    }

    @Override
    public void showLoadingView() {
        relaLoading.setVisibility(View.VISIBLE);
        relaReload.setVisibility(View.GONE);
    }

    @Override
    public void showReloadView() {
        relaLoading.setVisibility(View.GONE);
        relaReload.setVisibility(View.VISIBLE);
    }
}
