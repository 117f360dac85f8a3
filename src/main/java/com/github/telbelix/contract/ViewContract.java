/*
 * Groups view-side interfaces; ActivityHost gives a presenter its activity, context, handler,
 * status controller and launch intent.
 */
package com.github.telbelix.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.github.telbelix.view.statusView.StatusController;

/**
 * 属性视图的接口
 */
public interface ViewContract {

    /**
     * BasePresenter requires its view type to implement this, and calls getIntent during
     * construction.
     */
    interface ActivityHost {
        Activity getActivity();
        Context getContext();
        //内部的Handler
        Handler getHandler();
        //状态控制器
        StatusController getStatusController();
        //传递过来的intent
        Intent getIntent();
    }
}
