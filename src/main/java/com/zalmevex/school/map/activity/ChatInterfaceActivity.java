/*
 * Runs a one-to-one chat screen with another user, whose code and name arrive as intent extras.
 * onCreate calls initView, which wires the views and starts OtherInfor; that fetch chains into
 * chatContent(0), and xianshi then builds the profile header and the list adapter. Pulling down
 * from the top refetches a larger window through chatContent(1), and the send button echoes the
 * text into the list before sendOut posts it. GetState runs alongside and locks the input area
 * when the other user does not accept messages. The message list infos is shared by the fetch
 * callbacks, the adapter and the send handler.
 */
package com.zalmevex.school.map.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.github.lorsavan.utils.ImageLoaderUtil;
import com.github.telbelix.bean.LoginBean;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.ChatInfo;
import com.zalmevex.school.map.bean.ChatListBeen;
import com.zalmevex.school.map.bean.Entity;
import com.zalmevex.school.map.bean.OtherInformation;
import com.zalmevex.school.map.bean.Pasbenn;
import com.zalmevex.school.map.utils.UserUtils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import okhttp3.Call;

/**
 * 消息交流界面.
 */
public class ChatInterfaceActivity extends BaseActivity implements View.OnClickListener {


    private ListView chat_list;
    /**
     * Backing list for the adapter; chatContent clears and refills it on each successful fetch,
     * and onClick appends to it locally.
     */
    private LinkedList<ChatInfo> infos = new LinkedList<>();
    /**
     * Stays at 1 in this class, so paging works by growing pageSize and refetching from the start
     * rather than by moving to a later page.
     */
    private int page = 1;
    /**
     * Grows by 10 on each top pull, so the second load asks for 20 messages, the third for 30, and
     * so on.
     */
    private int pageSize = 10;
    private SimpleDateFormat sd;


    private String other;//对方usercode
    private String otherName;//对方姓名
    private String userCode;//本人usercode
    private String headUrl;//本人头像URL
    private String otherHeadUrl;//对方头像URL
    /**
     * Starts empty, so the first top pull is allowed even before a response arrives; the server
     * value "0" stops further pulls.
     */
    private String haxNext = "";
    /**
     * Filled from each chat response and sent back only on refresh fetches (type 1), never on the
     * first load.
     */
    private String messageid = "";
    private OtherInformation otherInformation;
    private Context context;
    String reply;
    private Button sendBtn;
    private EditText message;
    private SwipyRefreshLayout srf;
    ListItemAdapter<ChatInfo> quickAdapter;
    ImageView headImage;
    private RelativeLayout ll;
    private FrameLayout fl;


    /**
     * 查看是否被屏蔽的方法.
     */
    private void GetState() {
        String url = HttpManager.getBaseUrl() + "service/userCenter!getPrivilege?usercode=" + other;
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {


            }

            @Override
            public void onSuccess(Call call, String s) {
                Pasbenn pas = JSON.parseObject(s, Pasbenn.class);
                // Only a "true" status with accept equal to 0 changes the UI; any other reply, and
                // any network error, leaves the input usable.
                if (pas.getStatus().equals("true")) {
                    if (pas.getAccept() == 0) {
                        ll.setEnabled(false);
                        fl.setVisibility(View.VISIBLE);
                        // Alpha 200 of 255 makes the overlay mostly opaque so the locked input row
                        // shows through dimly.
                        fl.getBackground().setAlpha(200);
                        message.setFocusable(false);
                        sendBtn.setEnabled(false);
                        // The notice is written into the input box itself; since the box is no
                        // longer focusable, the user cannot replace it.
                        message.setText("对方已关闭私信");
                    }

                }

            }
        });


    }

    /**
     * 获取对方用户信息的方法.
     */
    private void OtherInfor(String other) {
        // This dialog stays open until chatContent's callback dismisses it; if this profile
        // request itself fails, only a toast is shown.
        LoadingDialog.createDialog(this, "加载中");
        String url = HttpManager.getBaseUrl() + "service/userCenter!getUser?usercode=" + other;
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShort(context, "数据获取失败");

            }

            @Override
            public void onSuccess(Call call, String s) {

                // The parsed profile is kept in a field because xianshi reads it later to build
                // the list header and the other user's avatar.
                otherInformation = JSON.parseObject(s, OtherInformation.class);
                if (otherInformation.getStatus().equals("true")) {

                    // The conversation is loaded only after the profile succeeds, so the header
                    // and the list are built together on first display.
                    chatContent(0);
                    // The refresh layout was made non-focusable in initView and gets focus back
                    // only now that data exists.
                    srf.setFocusable(true);
                }

            }
        });


    }

    /**
     * 获取对话内容的方法.
     */
    private void chatContent(final int type) {
        // Type 0 sends an empty messageid for the first load, and type 1 resends the id stored
        // from the last response when loading older messages.
        String url = type == 0 ? (HttpManager.getBaseUrl() + "service/message!withSomeone?usercode=" + userCode + "&other=" + other + "&page=" + page + "&pageSize=" + pageSize + "&messageid=") :
                (HttpManager.getBaseUrl() + "service/message!withSomeone?usercode=" + userCode + "&other=" + other + "&page=" + page + "&pageSize=" + pageSize + "&messageid=" + messageid)
                ;

        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShort(context, "数据获取失败");

                LoadingDialog.disMissDialog();
                if (srf != null)
                    srf.setRefreshing(false);
            }

            @Override
            public void onSuccess(Call call, String s) {
                try {
                    if (srf != null)
                        srf.setRefreshing(false);
                    // The dialog is dismissed on both the success and error paths, because both
                    // the first load and the refreshes go through this method.
                    LoadingDialog.disMissDialog();
                    ChatListBeen been = JSON.parseObject(s, ChatListBeen.class);

                    if (been.getStatus().equals("true")) {
                        // Both values are overwritten on every successful response, so the next
                        // top pull uses the latest paging state.
                        messageid = been.getMessageid();
                        haxNext = been.getHasnext();
                        // Because page stays 1 and pageSize only grows, each response holds the
                        // whole visible window, so the list is rebuilt rather than prepended to.
                        infos.clear();

                        // A message whose sender equals our usercode becomes a right-side entry
                        // (fromOrTo 1); every other message becomes a left-side entry (fromOrTo
                        // 0).
                        for (int i = 0; i < been.getData().size(); i++) {
                            //根据发送人区分自己和对方的消息
                            if (been.getData().get(i).getSender().equals(userCode)) {
                                //判断发送对象是否是自己，是则显示在右边
                                infos.add(getChatInfoTo(been.getData().get(i).getMessage(), been.getData().get(i).getPosttime()));
                            } else {
                                //判断发送对象不是自己，则是对方，显示在左边
                                infos.add(getChatInfoFrom(been.getData().get(i).getMessage(), been.getData().get(i).getPosttime()));
                            }
                        }
                        // On a refresh (pageSize above 10 with an adapter already built), the data
                        // is swapped in place. With pageSize 20, selecting index 10 keeps the ten
                        // messages that were just loaded above the current view.
                        if (quickAdapter != null && pageSize > 10) {
                            quickAdapter.replaceAll(infos);
                            chat_list.setSelection(pageSize - 10);
                        } else {
                            // On the first load, or if no adapter exists yet, the header and
                            // adapter are built from scratch.
                            xianshi(otherInformation);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * 判断两个时间之间是否相差5分钟.
     */
    public static boolean compare_date(String time1, String time2) {
        // Returns true when the two times are at least five minutes apart, and also when either
        // string fails to parse, so the time label is then shown.
        boolean istrue = true;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        try {
            Date dt1 = df.parse(time1);
            Date dt2 = df.parse(time2);
            if (dt1.getTime() > dt2.getTime()) {
                // Integer division by 300000 ms (five minutes): 10:00 against 10:04 gives
                // 240000/300000 = 0, so false; 10:00 against 10:05 gives 1, so true.
                if ((dt1.getTime() - dt2.getTime()) / 300000 <= 0) {
                    istrue = false;

                } else {
                    istrue = true;
                }
            } else if (dt1.getTime() <= dt2.getTime()) {

                // Same test with the operands swapped, so the order of the two arguments does not
                // matter.
                if ((dt2.getTime() - dt1.getTime()) / 300000 <= 0) {
                    istrue = false;

                } else {
                    istrue = true;
                }

            }
        } catch (ParseException exception) {
            exception.printStackTrace();
        }
        return istrue;
    }


    /**
     * 对话对方时产生的数据.
     */
    private ChatInfo getChatInfoFrom(String fromContent, String time) {
        ChatInfo info = new ChatInfo();
        info.content = fromContent;
        // The adapter draws fromOrTo 0 on the left with the other user's avatar and 1 on the right
        // with our own.
        info.fromOrTo = 0;
        info.time = time;
        return info;
    }


    /**
     * 对话自己时产生的数据.
     */
    private ChatInfo getChatInfoTo(String tomeContent) {
        ChatInfo info = new ChatInfo();
        info.content = tomeContent;
        info.fromOrTo = 1;
        // Used for locally echoed messages, stamped with the current time in the same minute
        // format that compare_date parses.
        info.time = sd.format(new Date());
        return info;
    }

    /**
     * 对话自己时产生的数据.
     */
    private ChatInfo getChatInfoTo(String tomeContent, String time) {
        ChatInfo info = new ChatInfo();
        info.content = tomeContent;
        info.fromOrTo = 1;
        info.time = time;
        return info;
    }

    /**
     * 获取本人头像.
     */
    private void initData() {

        LoginBean userInfo = UserUtils.getUserInfo(context);

        if (userInfo != null) {
            // Usertype "2" takes the first teacher record's photo and "1" the first student
            // record's; any other type leaves headUrl unset.
            if (userInfo.getUsertype().equals("2")) {//老师
                headUrl = userInfo.getTeacherdata().get(0).getPhoto();
            } else if (userInfo.getUsertype().equals("1")) {//学生
                headUrl = userInfo.getStudentdata().get(0).getPhoto();
            }
        }

    }

    private void initView() {


        chat_list = findViewById(R.id.chat_list);
        other = getIntent().getStringExtra("other");
        otherName = getIntent().getStringExtra("otherName");
        ll = findViewById(R.id.ll);
        fl = findViewById(R.id.fl);
        setTitle(otherName);
        userCode = UserUtils.getUserCode(context);
        sendBtn = findViewById(R.id.send_sms);
        message = findViewById(R.id.ed_meaage);
        srf = findViewById(R.id.swipyrefreshlayout);
        sendBtn.setOnClickListener(this);
        // Focus is withheld until OtherInfor succeeds.
        srf.setFocusable(false);
        srf.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {

                if (swipyRefreshLayoutDirection == SwipyRefreshLayoutDirection.TOP) {
                    // Only a top pull loads history; pulls from the bottom do nothing here.
                    if (!haxNext.equals("0")) {
                        // The larger size must be set before chatContent(1) builds its URL, and
                        // chatContent's success branch relies on it exceeding 10 to take the
                        // refresh path.
                        pageSize = pageSize + 10;
                        chatContent(1);

                    } else {
                        srf.setRefreshing(false);
                        ToastUtil.showShort(context, "没有数据啦");
                    }

                }

            }
        });
        // Uses the other usercode read from the intent a few lines above, so it must run after
        // those extras are read.
        OtherInfor(other);


    }

    /**
     * 发送消息的方法.
     */
    private void sendOut(final String msg) {

        // Only the content is URL-encoded; the usercodes are inserted as they are.
        String url = HttpManager.getBaseUrl() + "service/message!send?usercode=" + userCode + "&other=" + other + "&content=" + Uri.encode(msg);

        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShort(context, "未知错误");
            }

            @Override
            public void onSuccess(Call call, String s) {

                // The message was already added to the list in onClick, so this callback leaves
                // the list unchanged.
                if (!TextUtils.isEmpty(s)) {
                    Entity entity = JSON.parseObject(s, Entity.class);

                    if (entity.equals("true")) {


                    }
                }

            }
        });
    }


    /**
     * 展示信息的方法.
     */
    private void xianshi(OtherInformation otherInformation) {

        if (otherInformation != null) {
            View view = getLayoutInflater().inflate(R.layout.chat_lv_head_item, null);

            otherHeadUrl = otherInformation.getHead();
            headImage = view.findViewById(R.id.tou_xiang);
            ImageLoaderUtil.getInstance().setRadiusIamageLoader(getActivity(), headImage, otherInformation.getHead());
            // Each profile entry at index 0 to 3 fills and reveals its own text view; entries
            // beyond the fourth have no case and are not shown.
            for (int i = 0; i < otherInformation.getData().size(); i++) {
                switch (i) {
                    case 0:
                        TextView tv_01 = view.findViewById(R.id.textView01);
                        tv_01.setVisibility(View.VISIBLE);
                        tv_01.setText(otherInformation.getData().get(0).toString());
                        break;
                    case 1:
                        TextView tv_02 = view.findViewById(R.id.textView02);
                        tv_02.setVisibility(View.VISIBLE);
                        tv_02.setText(otherInformation.getData().get(1).toString());
                        break;
                    case 2:
                        TextView tv_03 = view.findViewById(R.id.textView03);
                        tv_03.setVisibility(View.VISIBLE);
                        tv_03.setText(otherInformation.getData().get(2).toString());
                        break;
                    case 3:
                        TextView tv_04 = view.findViewById(R.id.textView04);
                        tv_04.setVisibility(View.VISIBLE);
                        tv_04.setText(otherInformation.getData().get(3).toString());
                        break;

                }
            }
            // The header is attached only when the other user has a non-empty avatar URL;
            // otherwise the inflated view is dropped.
            if (!TextUtils.isEmpty(otherHeadUrl)) {
                chat_list.addHeaderView(view);//适配头信息
            }

        }
        quickAdapter = new ListItemAdapter<ChatInfo>(context, R.layout.chat_lv_item, infos) {
            @Override
            protected void convert(ViewHolder holder, ChatInfo item) {

                // For rows after the first, the time label appears only when this message is at
                // least five minutes from the previous row in infos, which groups close messages
                // under one stamp.
                if (holder.getPosition() > 0) {
                    ChatInfo chatInfo = infos.get(holder.getPosition() - 1);
                    boolean onTime = compare_date(chatInfo.time, item.time);
                    if (onTime) {
                        holder.setVisible(R.id.chat_time, true);
                        holder.setText(R.id.chat_time, item.time);
                    } else {
                        holder.setVisible(R.id.chat_time, false);
                    }
                } else {
                    // The first row always sets its time text and does not change visibility.
                    holder.setText(R.id.chat_time, item.time);
                }


                if (item.fromOrTo == 0) {
                    holder.setVisible(R.id.chart_to_container, false);
                    holder.setVisible(R.id.chart_from_container, true);
                    holder.setText(R.id.chatfrom_content, item.content);
                    ImageView fromIcon = (ImageView) holder.getView()
                            .findViewById(R.id.chatfrom_icon);
                    ImageLoaderUtil.getInstance().setRadiusIamageLoader(getActivity(), fromIcon, otherHeadUrl);

                } else {
                    holder.setVisible(R.id.chart_to_container, true);
                    holder.setVisible(R.id.chart_from_container, false);
                    holder.setText(R.id.chatto_content, item.content);
                    ImageView toIcon = (ImageView) holder.getView()
                            .findViewById(R.id.chatto_icon);
                    // Our own avatar is a relative path from the login data, so the base URL is
                    // prepended; the other user's head URL is used as received.
                    ImageLoaderUtil.getInstance().setRadiusIamageLoader(getActivity(), toIcon, HttpManager.getBaseUrl() + headUrl);
                }
            }
        };
        chat_list.setAdapter(quickAdapter);
        // Scrolls to the newest message at the end of the list.
        chat_list.setSelection(infos.size() - 1);

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.send_sms) {
            // Double quotes are turned into single quotes before the text is shown or sent.
            reply = message.getText().toString().replaceAll("\"", "'");
            if (!TextUtils.isEmpty(reply)) {
                // The message is shown at once with the local time, before the server has answered
                // sendOut.
                infos.add(getChatInfoTo(reply));
                if (quickAdapter != null) {
                    quickAdapter.add(getChatInfoTo(reply));
                    quickAdapter.notifyDataSetChanged();
                    chat_list.setSelection(infos.size() - 1);
                }
                sendOut(reply);

            } else {
                ToastUtil.showShort(context, "请输入内容");
            }
            // The input is cleared whether or not anything was sent.
            message.setText("");


        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_chat_interface, R.color.hui_cd);
        context = this;
        initView();
        // Created after initView, so only code that runs later (the send handler's local
        // timestamp) uses it.
        sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        initData();
        // Runs last, so the locking views it changes are already bound by initView.
        GetState();

    }

}
