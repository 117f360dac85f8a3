/*
 * A fragment that shows one large, centred text label taken from its arguments and opens
 * SharedActivity when the label is tapped. newInstance stores the title in the arguments Bundle,
 * which the framework keeps when it recreates the fragment, and onCreateView reads it back.
 */
package com.zalmevex.yb.nyxy.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.SharedActivity;

public class TextFragment extends Fragment {

    public static final String BUNDLE_TITLE = "title";
    /**
     * Used only when no arguments were set, for example when the fragment is made with the plain
     * constructor.
     */
    private String mTitle = "DefaultValue";

    public static TextFragment newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TITLE, title);
        TextFragment f = new TextFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString(BUNDLE_TITLE);
        }
        // The TextView is built in code and returned as the fragment's whole view, so no layout
        // file is used.
        TextView tv = new TextView(getActivity());
        tv.setText(mTitle);
        tv.setTextSize(30.0f);
        tv.setPadding(50,50,50,50);
        tv.setGravity(Gravity.CENTER);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itnet = new Intent(getActivity(),SharedActivity.class);
                startActivity(itnet);
            }
        });
        return tv;
    }
}
