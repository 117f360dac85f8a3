/*
 * Declares the four states a status view can be switched between.
 */
package com.github.telbelix.view.statusView;

public interface StatusController {
    /**显示原始界面*/
    void showNormalView();
    /**显示加载进度界面*/
    void showLoadingView();
    /**显示加载错误界面*/
    void showErrorView();
    /**显示重新加载的界面*/
    void showReloadView();
}
