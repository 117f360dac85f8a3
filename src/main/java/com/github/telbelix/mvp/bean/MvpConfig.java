/*
 * Settings bag read through MvpConfigHolder.config: BaseActivity uses mStyle as the theme of its
 * wrapped context, baseColor as a color resource id for toolbar and status bar, and statusView as
 * an optional shared StatusView. Both ints start at -1 until their setters run.
 */
package com.github.telbelix.mvp.bean;

import com.github.telbelix.view.StatusView;

import java.io.Serializable;

public class MvpConfig implements Serializable {
	private int mStyle = -1;
	private StatusView statusView;
	private int baseColor = -1;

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
