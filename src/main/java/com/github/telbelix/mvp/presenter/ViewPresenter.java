/*
 * Base presenter tied to one view. The constructor stores the view, then calls init with the
 * view's launch Intent. The lifecycle methods record a stage in viewLife: 0 created, 1 paused, 2
 * destroyed, 3 view created.
 */
package com.github.telbelix.mvp.presenter;

import android.content.Intent;

import com.github.telbelix.contract.ViewContract;

/**
 * MVP视图P
 */
public abstract class ViewPresenter<V extends ViewContract.ActivityHost> {
	protected V mView;// 视图
	protected int viewLife = 0;

	/**
	 * 亲们，自己创建实例吧
	 * 
	 * @param v 关联的视图
	 */
	public ViewPresenter(V v) {
		this.mView = v;
		// init runs inside this super constructor, so it sees subclass fields before their own
		// initializers have run.
		init(getView().getIntent());
	}

	/**
	 * 获得关联的视图
	 * 
	 * @return 关联的视图
	 */
	public V getView() {
		return mView;
	}

	/**
	 * 初始化方法
	 */
	public abstract void init(Intent intent);

	public void onCreate() {
		viewLife = 0;
	}

	public void onCreateView() {
		viewLife = 3;
	}

	public void onDestroy() {
		viewLife = 2;
	}

	public void onPause() {
		viewLife = 1;
	}
}
