/*
 * Runs the in-app update check for the about screen. update builds an UpdateUtil aimed at base_url
 * plus "appVersion_update", passing the installed version code, the view's handler and this
 * presenter as listener, then starts it. The request callbacks come back to this presenter:
 * onStartRequest opens a loading dialog and onEndRequest closes it.
 */
package com.zalmevex.yb.nyxy.view.about.presenter;

import android.content.Intent;

import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.lorsavan.utils.VersionUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.update.UpdateListener;
import com.zalmevex.update.UpdateUtil;
import com.zalmevex.update.UpdateUtilBuilder;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.view.about.viewInterface.AboutInterface;

public class AboutPresenter extends BasePresenter<AboutInterface.ViewInterface> implements UpdateListener {

    public AboutPresenter(AboutInterface.ViewInterface viewInterface) {
        super(viewInterface);
    }

    @Override
    public void init(Intent intent) {

    }

    @Override
    public void onEndRequest() {
        LoadingDialog.disMissDialog();
    }

    @Override
    public void onError() {
        ToastUtil.showShort(getView().getContext(), "当前版本为最新");
    }

    @Override
    public void onProgress(long downloaded, long total) {
    }

    @Override
    public void onStartRequest() {
        LoadingDialog.createDialog(getView().getActivity(), "当前版本为最新");
    }

    @Override
    public void onSuccess() {

    }

    /**
     * Each call builds and starts a new UpdateUtil. The view must be attached, because the
     * activity, context and handler are all read from it here.
     */
    public void update() {
        UpdateUtil build = new UpdateUtilBuilder(getView().getActivity())
                .setUpdateListener(this)
                .setHandler(getView().getHandler())
                .setURL(getView().getContext().getString(R.string.base_url) + "appVersion_update")
                .setNowVersion(VersionUtil.getVersionCode(getView().getContext()))
                .build();

        build.start();
    }

}
