/*
 * Contract a screen implements: layout id, presenter creation, view setup, a status view and click
 * callbacks for its reload and error states.
 */
package com.github.telbelix.contract;

import android.view.View;

import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.StatusView;

/**
 * MVP的 V 接口
 * 规定实现获取presenter以及一些状态初始化回调接口相关
 */
public interface MvpView {
    int getLayout();
    BasePresenter initData();
    void initView(View view);
    <P extends BasePresenter> P getPresenter();
    StatusView getStatusView();
    //非进入指导界面对应的状态界面的Ok按钮点击事件
    void OnReloadViewClick(View view);
    //指导进入界面对应的的状态界面按钮点击事件
    void OnErrorViewClick(View view);
}
