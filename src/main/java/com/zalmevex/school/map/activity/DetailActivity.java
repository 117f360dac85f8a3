/*
 * Shows a titled description for the item named by the "id" intent extra, using the same layout
 * and request as the sibling description screen. Id "0" shows the "delite" extra directly. Any
 * other id loads the item from the transparent-polygon endpoint behind a loading dialog. Only a
 * network failure produces a toast. A reply with a status other than "true", or with empty
 * content, writes a placeholder text into the view, so the screen never stays blank after a reply.
 */
package com.zalmevex.school.map.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.OrganizationBean;

import java.io.IOException;

import okhttp3.Call;

public class DetailActivity extends BaseActivity{


    String id;
    TextView textView;
    @Override
    public int getLayout() {
        return R.layout.activity_delite;
    }

    @Override
    public BasePresenter initData() {
        return null;
    }

    @Override
    public void initView(View view) {
        id=getIntent().getStringExtra("id");
        setTitle(getIntent().getStringExtra("title"));
        textView = findViewById(R.id.textView);
        // "0" marks text supplied by the caller, so no request is made.
        if(id.equals("0")){
            textView.setText(getIntent().getStringExtra("delite"));
        }else{
            LoadingDialog.createDialog(this,"加载中");
            String url= URLUtil.rootURL+"map3D_getTransparentPolygonById?gid="+id;
            HttpManager.getInstance().get(url, new StringCallback() {
                @Override
                public void onError(Call call, IOException e) {
                    LoadingDialog.disMissDialog();
                    ToastUtil.showShortError(DetailActivity.this,"网络错误");
                }

                @Override
                public void onSuccess(Call call, String response) {
                    LoadingDialog.disMissDialog();
                    OrganizationBean organizationBean = JSON.parseObject(response, OrganizationBean.class);
                    if (organizationBean.getStatus().equals("true")){
                        // TextUtils.isEmpty treats both null and "" as empty, so a missing content
                        // field also gets the placeholder.
                        if (TextUtils.isEmpty(organizationBean.getContent())){
                            textView.setText("暂无简介");
                        }else {
                            textView.setText(organizationBean.getContent());
                        }

                    }else{
                        textView.setText("暂无简介");
                    }

                }
            });
        }
    }

}
