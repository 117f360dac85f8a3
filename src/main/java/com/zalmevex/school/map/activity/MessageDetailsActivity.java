/*
 * Shows one post and its replies. initView finds the header text views and attaches an empty reply
 * adapter to the list. initData requests the detail for the intent's id extra and fills both from
 * the JSON reply. The header views and the adapter are fields so that the asynchronous callback
 * can write into them, which requires initView to have set them before the response arrives.
 */
package com.zalmevex.school.map.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.alibaba.fastjson.JSON;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.DynamicDetailBean;
import com.zalmevex.school.map.bean.MsgDataBean;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

/**
 * 动态详情: the post "id" (a DynamicActivitiesListBean's id) with its replies.
 */
public class MessageDetailsActivity extends BaseActivity {

    private TextView name, datetime, seeNumbers, message;
    private ListItemAdapter<DynamicDetailBean> adapter;

    @Override
    public int getLayout() {
        return R.layout.activity_message_details;
    }

    @Override
    public void initView(View view) {
        setTitle("动态详情");
        name = findViewById(R.id.name);
        datetime = findViewById(R.id.datetime);
        seeNumbers = findViewById(R.id.see_numbers);
        message = findViewById(R.id.message);
        adapter = new ListItemAdapter<DynamicDetailBean>(getContext(), R.layout.message_reply_item, new ArrayList<DynamicDetailBean>()) {
            @Override
            protected void convert(ViewHolder holder, DynamicDetailBean item) {
                // A reply with no replied-to user shows only the author's name. Otherwise it reads
                // author, then 回复, then target, for example "A 回复 B".
                holder.setText(R.id.name, item.getReplyeduser() == null ? item.getUsername() : item.getUsername() + " 回复 " + item.getReplyeduser());
                holder.setText(R.id.message, item.getContent());
            }
        };
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
    }

    @Override
    public BasePresenter initData() {
        // The id extra is appended to the query exactly as given.
        String url = HttpManager.getBaseUrl() + "service/localBook!detail?id=" + getIntent().getStringExtra("id");
        HttpManager.getInstance().get(url, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                ToastUtil.showShortError(getContext(), "网络错误");
            }

            @Override
            public void onSuccess(Call call, String response) {
                MsgDataBean bean = JSON.parseObject(response, MsgDataBean.class);
                // Only the exact string "true" counts as success. Comparing from the literal side
                // means a missing status falls to the data-error toast instead of throwing.
                if ("true".equals(bean.getStatus())) {
                    name.setText(bean.getUsername());
                    datetime.setText(bean.getPosttime());
                    seeNumbers.setText("浏览:" + bean.getClicks() + "次");
                    message.setText(bean.getContent());
                    // The header and the reply list both come from the same parsed response.
                    adapter.replaceAll(bean.getData());
                } else {
                    ToastUtil.showShortError(getContext(), "数据错误");
                }
            }
        });
        // No presenter is returned. The request is started directly here.
        return null;
    }
}
