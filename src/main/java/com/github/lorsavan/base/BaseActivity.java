package com.github.lorsavan.base;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.zalmevex.commons.R;

/**
 * A screen under a toolbar with a back arrow: {@link #setContentLayout(int)} puts its layout below it.
 */
public class BaseActivity extends AppCompatActivity {

    public void setContentLayout(int layoutRes) {
        setContentLayout(layoutRes, android.R.color.white);
    }

    /** The layout below the toolbar, on the background colour {@code colorRes}. */
    public void setContentLayout(int layoutRes, int colorRes) {
        // This replaces the whole content view, so each call starts again from the base layout.
        setContentView(R.layout.base_activity_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.keyboard_arrow_left);
        setSupportActionBar(toolbar);
        // The arrow only finishes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LinearLayout content = findViewById(R.id.base_linear_layout);
        // colorRes is a colour resource id, not a colour value.
        content.setBackgroundColor(getResources().getColor(colorRes));
        // With a root given, the layout is attached as a child of the LinearLayout below the
        // toolbar.
        View.inflate(this, layoutRes, content);
    }

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }
}
