/*
 * Serializable bag for a base colour, a style number and a StatusView, which MvpConfigHolder.init
 * stores for framework setup.
 */
package com.github.telbelix.bean;

import com.github.telbelix.view.StatusView;

import java.io.Serializable;

/**
 * Mvp的配置，供框架内部初始化使用
 */
public class MvpConfig implements Serializable{

    /**
     * Both ints start at -1 until a setter runs; the getmStyle accessor keeps the field's m
     * prefix.
     */
    private int baseColor = -1;

    private int mStyle = -1;

    private StatusView statusView;

    public int getBaseColor() {
        return baseColor;
    }

    public StatusView getStatusView() {
        return statusView;
    }

    public int getmStyle() {
        return mStyle;
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
    }

    public void setStatusView(StatusView statusView) {
        this.statusView = statusView;
    }

    public void setmStyle(int mStyle) {
        this.mStyle = mStyle;
    }

}
