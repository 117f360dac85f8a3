/*
 * Frame layout that swaps a location icon for a spinning loading indicator while locating is in
 * progress. One repeating animator rotates the loading view. showProgress hides the icon, shows
 * the loading view and its background, and starts the animator; hideProgress reverses the views
 * and cancels the animator.
 */
package com.zalmevex.school.map.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zalmevex.school.map.R;

public class LocationButton extends FrameLayout {
    private  View location;
    private  View loading;
    private View loadBackgroud;
    public LocationButton(Context context) {
        super(context);
        init();
    }
    public LocationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public LocationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /**
     * Created in init, which every constructor calls, so it exists before showProgress or
     * hideProgress can run.
     */
    ValueAnimator animator;
    private void init() {
        // Inflating with this as the parent attaches the layout as children, so the findViewById
        // calls below search inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.location_button_layout, this);
        location = findViewById(R.id.map_location);
        loading = findViewById(R.id.map_loading);
        loadBackgroud=findViewById(R.id.map_loading_bg);
        animator = ValueAnimator.ofInt(0, 360);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value runs from 0 to 360, which is used directly as degrees of
                // rotation.
                loading.setRotation((int) valueAnimator.getAnimatedValue());
            }
        });
        animator.setDuration(1000);
        // One full turn per second, repeated until it is cancelled in hideProgress.
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * 隐藏正在定位
     */
    public  void hideProgress() {
        location.setVisibility(VISIBLE);
        loading.setVisibility(GONE);
        loadBackgroud.setVisibility(GONE);
        if (animator.isRunning()) {
            animator.cancel();
        }
    }

    /**
     * 显示正在定位
     */
    public  void showProgress() {
        location.setVisibility(GONE);
        loading.setVisibility(VISIBLE);
        loadBackgroud.setVisibility(VISIBLE);
        animator.start();
    }
}
