/*
 * Base presenter holding an ActivityHost view and a lifecycle code.
 */
package com.github.telbelix.presenter;

import android.content.Intent;

import com.github.telbelix.contract.ViewContract;

public abstract class BasePresenter<V extends ViewContract.ActivityHost> {

  protected V mView;
  protected int viewLife;

  public BasePresenter(V mView) {
    this.mView = mView;
    // init runs inside the constructor, before subclass fields are initialised; a null view throws
    // NullPointerException here.
    init(getView().getIntent());
  }

  public V getView(){
    return mView;
  }

  public abstract void init(Intent intent);

  // ==================================生命周期管理=====================================

  public void onCreate() {
    // viewLife codes: 0 after onCreate, 1 after onPause, 2 after onDestroy, 3 after onCreateView.
    viewLife = 0;
  }

  public void onDestroy() {
    viewLife = 2;
  }

  public void onPause() {
    viewLife = 1;
  }

  public void onCreateView() {
    viewLife = 3;
  }

}
