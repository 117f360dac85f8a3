/*
 * Shows a titled text description for the item named by the "id" intent extra. An id of "0" means
 * the text already came in the "delite" extra and is shown as is. Any other id sends a GET to the
 * transparent-polygon endpoint. Its JSON reply is parsed into an OrganizationBean, and the content
 * is shown only when status is "true". A loading dialog covers the request and is dismissed in
 * both callbacks. On a network error or any other status, a short error toast appears and the text
 * view keeps its layout text.
 */
package com.zalmevex.school.map.activity;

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

public class DeliteActivity extends BaseActivity{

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
        // The id is compared as a string, so only exactly "0" skips the network request.
        if(id.equals("0")){
            textView.setText(getIntent().getStringExtra("delite"));
        }else{
            LoadingDialog.createDialog(this,"加载中");
            // For example, id "12" requests URLUtil.rootURL followed by
            // "map3D_getTransparentPolygonById?gid=12".
            String url= URLUtil.rootURL+"map3D_getTransparentPolygonById?gid="+id;
            HttpManager.getInstance().get(url, new StringCallback() {
                @Override
                public void onError(Call call, IOException e) {
                    LoadingDialog.disMissDialog();
                    ToastUtil.showShortError(DeliteActivity.this,"暂无简介");
                }

                @Override
                public void onSuccess(Call call, String response) {
                    LoadingDialog.disMissDialog();
                    OrganizationBean organizationBean = JSON.parseObject(response, OrganizationBean.class);
                    // Status is carried as text and matched against the literal "true", not read
                    // as a boolean.
                    if (organizationBean.getStatus().equals("true")){
                        textView.setText(organizationBean.getContent());
                    }else{
                        ToastUtil.showShortError(DeliteActivity.this,"暂无简介");
                    }

                }
            });
        }
    }

}
