package com.zalmevex.yb.nyxy.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * The app's screens: the layout of {@link #initLayout()}, with its views bound by Butter Knife.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int initLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before binding, because Butter Knife looks up the bound views
        // in this content.
        setContentView(initLayout());
        ButterKnife.bind(this);
    }

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }
}
