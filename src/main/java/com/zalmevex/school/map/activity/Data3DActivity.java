/*
 * Hosts a 3D map screen with the toolbar hidden. It passes the "mapId" intent extra to a
 * Data3DMapFragment as its "zoneid" argument, along with a fixed "filePath" of "map3D", and adds
 * that fragment into the frame layout.
 */
package com.zalmevex.school.map.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.fragment.Data3DMapFragment;

public class Data3DActivity extends BaseActivity{
    @Override
    public int getLayout() {
        return R.layout.activity_3d_map;
    }

    @Override
    public BasePresenter initData() {
        Intent intent = getIntent();
        String mapId = intent.getStringExtra("mapId");
        Bundle mbundle = new Bundle();
        mbundle.putString("zoneid",mapId);
        mbundle.putString("filePath","map3D");
        Data3DMapFragment mData3DMapFragment = new Data3DMapFragment();
        // Arguments are set before the fragment is added, so they are already in place when the
        // fragment is created.
        mData3DMapFragment.setArguments(mbundle);
        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.add(R.id.frameLayout,mData3DMapFragment);
        mFragmentTransaction.commit();
        // This screen creates no presenter, so initData returns null.
        return null;
    }

    @Override
    public void initView(View view) {
        hideToolBar();
    }
}
