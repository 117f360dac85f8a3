/*
 * A screen listing the posts attached to one map area, identified by the "polygonid" argument,
 * next to the area's name and its distance from the current location. initData reads the arguments
 * and creates a MapDynamicPresenter bound to this fragment. The DynamicInterface callbacks then
 * fill or extend the list, and swiping down or up asks that presenter for the first or the next
 * page. The send button opens a posting screen, and the list is reloaded when that screen returns.
 * The correction icon opens a dialog whose text is posted together with the area id, the area name
 * and the signed-in user's name and code. A "menuStatus" EventBus message shows or hides the send
 * button.
 */
package com.zalmevex.school.map.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.GeoUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.LoginBean;
import com.github.telbelix.bean.StudentBean;
import com.github.telbelix.bean.TeacherBean;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.MessageDetailsActivity;
import com.zalmevex.school.map.activity.PutInteractionActivity;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;
import com.zalmevex.school.map.presenter.MapDynamicPresenter;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.map.viewInterface.DynamicInterface;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.FormBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MapRoomInteractionFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DynamicInterface, SwipyRefreshLayout.OnRefreshListener {

    @Override
    public int getLayout() {
        return R.layout.map_room_info;
    }

    /**
     * Filled and wired in initView, and read by the click, refresh and presenter callbacks below.
     */
    private ListView listView;
    private FloatingActionButton btnSend;
    private ListItemAdapter<DynamicActivitiesListBean> adapter;
    private RelativeLayout relaLoading;
    private RelativeLayout relaHead;
    private RelativeLayout relaReload;
    /**
     * Area id taken from the arguments (0 when absent). It is handed to the presenter and the
     * posting screen, and sent as "gid" with a correction.
     */
    private long polygonid;
    private TextView distance;
    private TextView roomName;
    private MapDynamicPresenter presenter;
    private SwipyRefreshLayout swipyRefreshLayout;
    private ImageView btnCorrection;
    /**
     * Trimmed room name read back from roomName in initData. The correction dialog opens only when
     * it is non-empty, and it is sent as the "name" field.
     */
    private String name;
    /**
     * Set only for user type "2" or "1" in initData. It stays null otherwise, and changeData then
     * sends an empty string.
     */
    private String username;
    private String usercode;


    @Override
    public void initView(View view) {
        // The refresh layout reports both swipe directions to onRefresh.
        swipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        swipyRefreshLayout.setOnRefreshListener(this);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        roomName = view.findViewById(R.id.room_name);
        distance = view.findViewById(R.id.distance);
        relaReload = view.findViewById(R.id.rela_reload);
        relaReload.setOnClickListener(this);
        relaLoading = view.findViewById(R.id.rela_loading);
        //禁用顶层手势
        relaHead = view.findViewById(R.id.rela_head);
        btnCorrection = view.findViewById(R.id.imageView46);
        // Returning true marks every touch as handled, so nothing on the header passes the gesture
        // on.
        relaHead.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        btnSend = view.findViewById(R.id.send_button);
        btnSend.setOnClickListener(this);
        btnCorrection.setOnClickListener(this);

        // The adapter starts with an empty list, and rows arrive only through initDynamicList and
        // addDynamicList. A row with 12 clicks shows "浏览:12次".
        adapter = new ListItemAdapter<DynamicActivitiesListBean>(getContext(), R.layout.map_dynamic_item, new ArrayList<DynamicActivitiesListBean>()) {
            @Override
            protected void convert(ViewHolder holder, DynamicActivitiesListBean item) {
                holder.setText(R.id.name, item.getUsername());
                holder.setText(R.id.see_numbers, "浏览:" + item.getClicks() + "次");
                holder.setText(R.id.datetime, item.getPosttime());
                holder.setText(R.id.message, item.getContent());
            }
        };
        listView.setAdapter(adapter);
    }


    /**
     * Expects arguments holding "polygonid", a two-element "map" array and "name". It runs again
     * from the reload view, which creates a new presenter and requests the first page again.
     */
    @Override
    public BasePresenter initData() {
        Bundle bundle = getArguments();
        polygonid = bundle.getLong("polygonid", 0);
        presenter = new MapDynamicPresenter(this);
        presenter.setPolygonid(polygonid);

        // The first page is requested before the header texts are filled, so the network call
        // starts as early as possible.
        presenter.requestInitDynamicList();
        double[] map = bundle.getDoubleArray("map");
        // "map" is the bubble's {lat, lon}; GetDistance takes (lat1, lon1, lon2, lat2). getLatlon()
        // is called without a null check here, unlike in MessageInteractionFragment.setDistance.
        String disString = GeoUtil.GetDistance(GeoUtil.getLatlon()[1], GeoUtil.getLatlon()[0], map[1], map[0]);
        distance.setText(disString);
        roomName.setText(bundle.getString("name"));
        // Reading the text back turns a missing "name" argument into an empty string, which keeps
        // the correction dialog from opening.
        name = roomName.getText().toString().trim();
        LoginBean userInfo = UserUtils.getUserInfo(getContext());
        if (userInfo!=null){
            // Usertype "2" takes the first teacher record and "1" takes the first student record.
            // Any other type leaves username and usercode untouched.
            if (userInfo.getUsertype().equals("2")){
                TeacherBean teacherBean = userInfo.getTeacherdata().get(0);
                username = teacherBean.getTeachername();
                usercode = teacherBean.getTeachercode();
            }else if (userInfo.getUsertype().equals("1")){
                StudentBean studentBean = userInfo.getStudentdata().get(0);
                username = studentBean.getStudentname();
                usercode = studentBean.getStudentno();
            }
        }
        return presenter;
    }

    /**
     * Request code 1091 matches the one used when opening PutInteractionActivity. The first page
     * is reloaded whatever resultCode says.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1091) {
            presenter.requestInitDynamicList();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.send_button) {
            startActivityForResult(new Intent(getContext(), PutInteractionActivity.class).putExtra("polygonid", polygonid), 1091);
        } else if (id == R.id.rela_reload) {
            // Brings the loading view back and hides the reload view before the data is requested
            // again.
            relaLoading.setVisibility(View.VISIBLE);
            relaReload.setVisibility(View.GONE);
            initData();
        } else if (id == R.id.imageView46) {
            // With an empty name, the correction icon does nothing.
            if (!TextUtils.isEmpty(name)){
                final Dialog dialog = new Dialog(getActivity(), R.style.selectorDialog);
                View dialogView = View.inflate(getActivity().getApplicationContext(), R.layout.error_correction_dilog, null);
                TextView tvWeiZhi = dialogView.findViewById(R.id.tv_wei_zhi);
                ImageView iv = dialogView.findViewById(R.id.iv);
                final EditText message = dialogView.findViewById(R.id.message);
                Button submit = dialogView.findViewById(R.id.btn_submit);
                tvWeiZhi.setText("位置："+name);
                iv.setOnClickListener(new View.OnClickListener() {//关闭dialog
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank or all-space input only shows a toast. The dialog stays open until
                        // a submit is answered with status "true".
                        if (TextUtils.isEmpty(message.getText().toString().trim())){
                            ToastUtil.showShort(getContext(),"请输入纠错内容");
                        }else{
                            changeData(dialog,message.getText().toString().trim());//上传数据
                        }
                    }
                });
                dialog.setContentView(dialogView);
                dialog.show();
            }
        }
    }
    /**
     * Posts a correction and keeps the dialog open on failure, so the user can submit again. The
     * loading dialog shown here is dismissed in both callbacks.
     */
    private void changeData(final Dialog dialog, String content) {
        // The endpoint is the HttpManager base URL followed by "mapError_add". geomtype is always
        // sent as "0", and gid is the polygon id as text, for example 57 becomes "57".
        String feedBackUrl =  HttpManager.getBaseUrl() + "mapError_add";
        LoadingDialog.createDialog(getActivity(),"提交中...");
        // username and usercode come from initData and depend on the user type; without one they
        // go empty.
        FormBody bodyPost = new FormBody.Builder()
                .add("gid",polygonid+"")
                .add("geomtype","0")
                .add("name",name)
                .add("content",content)
                .add("username",username == null ? "" : username)
                .add("usercode",usercode == null ? "" : usercode)
                .build();
        HttpManager.getInstance().post(feedBackUrl, bodyPost, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                LoadingDialog.disMissDialog();
                ToastUtil.showShort(getContext(),"请求失败");
            }

            @Override
            public void onSuccess(Call call, String msg) {
                // The loading dialog is dismissed before parsing, so it also closes when the JSON
                // is malformed.
                try {
                    LoadingDialog.disMissDialog();
                    // Only the string "true" in "status" counts as success. Any other value keeps
                    // the dialog open and shows a retry toast.
                    if (new JSONObject(msg).getString("status").equals("true")){
                        dialog.dismiss();
                        ToastUtil.showShort(getContext(),"提交成功");
                    }else{
                        ToastUtil.showShort(getContext(),"提交异常请重试");
                    }
                }catch (JSONException e){
                    // A response that is not JSON, or that lacks "status", is only logged, so no
                    // toast appears.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The detail screen receives the id of the post in the clicked row.
        Intent intent = new Intent(getView().getContext(), MessageDetailsActivity.class);
        intent.putExtra("id", adapter.getItem(position).getId());
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy lets getMenuStatus receive events for
        // the fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initDynamicList(List<DynamicActivitiesListBean> dynamicActivitiesListBeen) {
        // A first page replaces every row, while addDynamicList appends a following page. Both end
        // the swipe spinner.
        adapter.replaceAll(dynamicActivitiesListBeen);
        stopRefresh();
    }

    @Override
    public void addDynamicList(List<DynamicActivitiesListBean> dynamicActivitiesListBeen) {
        adapter.addAll(dynamicActivitiesListBeen);
        stopRefresh();
    }

    @Override
    public void showLoadingView() {
        relaLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() {
        relaLoading.setVisibility(View.GONE);
    }

    @Override
    public void showReloadView() {
        relaReload.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopRefresh() {
        swipyRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // Pulling from the top reloads the first page, and pulling from the bottom loads the next
        // one.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            presenter.requestInitDynamicList();
        } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
            presenter.requestAddDynamicList();
        }
    }
    /**
     * Runs on the main thread. Only messages whose data bundle has "message" set to "menuStatus"
     * are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMenuStatus(Message msg) {
        String message = msg.getData().getString("message", "");
        if (message.equals("menuStatus")) {
            // what 1 shows the send button, while 2 and 3 hide it. Any other value leaves it as it
            // is.
            if (msg.what == 1) {
                btnSend.setVisibility(View.VISIBLE);
            } else if (msg.what == 2) {
                btnSend.setVisibility(View.GONE);
            } else if (msg.what == 3) {
                btnSend.setVisibility(View.GONE);
            }
        }
    }
}
