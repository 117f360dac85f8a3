/*
 * Base for fragments built from a layout resource. onCreateView inflates the id from initLayout,
 * binds the subclass's annotated views to it and only then calls initAllMembersView, so the bound
 * views are ready there. The attached Context is kept for subclasses.
 */
package com.zalmevex.yb.nyxy.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

/**
 * The app's tabs: the layout of {@link #initLayout()}, its views bound by Butter Knife, then
 * {@link #initAllMembersView(Bundle)}.
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;

    public abstract int initLayout();

    protected abstract void initAllMembersView(Bundle savedInstanceState);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(initLayout(), container, false);
        ButterKnife.bind(this, view);
        initAllMembersView(savedInstanceState);
        return view;
    }
}
