/*
 * A FrameLayout that inflates a drag handle and a content container, and resizes the container's
 * layout height as the handle is dragged. On release it animates the height to maxHeight, to the
 * stored middle height or to zero, and reports to the OnSlideListener. The content is a Fragment
 * put into the container by a fragment transaction. Drags are ignored until that fragment's view
 * is in the container.
 */
package com.zalmevex.library.touchslide;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalmevex.library.R;

public class TouchSlideView extends FrameLayout implements View.OnTouchListener {

	/**
	 * Stays -1 until a release happens while both a listener and a fragment are set; after that it
	 * holds TOP, CENTER or BOTTOM.
	 */
	private int status = -1;
	private int touchViewHeight = 0;
	/**
	 * Target height for a release above the handle; zero until setMaxHeight is called.
	 */
	private int maxHeight = 0;
	/**
	 * Resting height for the CENTER case; only the end callback of setContentViewHeight writes it.
	 */
	private int contentViewHeight = 0;
	private LinearLayout touchView;
	private LinearLayout contentView;
	private OnSlideListener slideListener;
	private Fragment fragment;

	public TouchSlideView(Context context) {
		super(context);
		init();
	}

	public TouchSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TouchSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * All three constructors run this, so the inflated layout has to contain touch_view and
	 * content_view.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_touch_slide, this);
		touchView = findViewById(R.id.touch_view);
		touchView.setOnTouchListener(this);
		contentView = findViewById(R.id.content_view);
		touchViewHeight = touchView.getMeasuredHeight();
	}

	public Fragment getFragment() {
		return fragment;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public int getStatus() {
		return status;
	}

	public void hideTouchView() {
		touchView.setVisibility(GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the gesture unconsumed while no content is attached.
		if (contentView.getChildCount() == 0) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				// The y is relative to the handle, so a finger above it is negative and the height
				// grows: height 300 with y -20 becomes 320.
				int moveY = (int) event.getY();
				// A move that would leave a height of zero or less is dropped. The listener gets
				// the new height before it is applied.
				if (contentView.getLayoutParams().height - moveY > 0) {
					if (slideListener != null && fragment != null)
						slideListener.onSlide(fragment, contentView.getLayoutParams().height - moveY);
					contentView.getLayoutParams().height = contentView.getLayoutParams().height - moveY;
					contentView.requestLayout();
				}
				break;
			// The target is chosen from height minus y. Negative y goes to maxHeight; a result
			// above contentViewHeight goes to it; a positive one goes to zero; otherwise nothing
			// happens. With height 400, contentViewHeight 300 and y 50 the result is 350, so it
			// animates 350 to 300 as CENTER.
			case MotionEvent.ACTION_UP:
				int y = (int) event.getY();
				if (y < 0) {
					// status changes only when the listener is called, and that call comes before
					// the animation starts.
					if (slideListener != null && fragment != null) {
						status = OnSlideListener.TOP;
						slideListener.onSlideEnd(fragment, status);
					}
					setHideView(contentView.getLayoutParams().height - y, maxHeight);
				} else {
					if (contentView.getLayoutParams().height - y > contentViewHeight) {
						if (slideListener != null && fragment != null) {
							status = OnSlideListener.CENTER;
							slideListener.onSlideEnd(fragment, status);
						}
						setHideView(contentView.getLayoutParams().height - y, contentViewHeight);
					} else {
						if (contentView.getLayoutParams().height - y > 0) {
							if (slideListener != null && fragment != null) {
								status = OnSlideListener.BOTTOM;
								slideListener.onSlideEnd(fragment, status);
							}
							setHideView(contentView.getLayoutParams().height - y, 0);
						}
					}
				}
				break;
		}
		return true;
	}

	public void removeContentView(FragmentActivity fragmentActivity) {
		// Views are cleared at once while the fragment removal commits asynchronously; clearing
		// the reference stops later slide callbacks.
		contentView.removeAllViews();
		if (fragment != null) {
			FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
		fragment = null;
	}

	public void setContentView(FragmentActivity fragmentActivity, Fragment fragment) {
		// Stored first so callbacks can pass it; the replace targets the container inflated in
		// init.
		this.fragment = fragment;
		contentView.removeAllViews();
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_view, fragment);
		ft.commit();
	}

	/**
	 * Animates from the current layout height over 500 ms and does nothing without layout params.
	 * contentViewHeight takes the new value only at the end, so a release mid-animation uses the
	 * old one.
	 */
	public void setContentViewHeight(final int height) {
		if (contentView.getLayoutParams() != null) {
			ValueAnimator animator = ValueAnimator.ofInt(contentView.getLayoutParams().height, height);
			animator.setDuration(500);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int animatedValue = (int) animation.getAnimatedValue();
					contentView.getLayoutParams().height = animatedValue;
					contentView.requestLayout();
				}
			});
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					contentViewHeight = height;
				}

				/**
				 * <p>Notifies the cancellation of the animation. This callback is not invoked
				 * for animations with repeat count set to INFINITE.</p>
				 *
				 * @param animation The animation which was canceled.
				 */
				@Override
				public void onAnimationCancel(Animator animation) {

				}

				/**
				 * <p>Notifies the repetition of the animation.</p>
				 *
				 * @param animation The animation which was repeated.
				 */
				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			animator.start();
		}
	}

	/**
	 * Forwards its values to ValueAnimator.ofInt, so two values animate from the first to the
	 * second over 500 ms, each frame written into the container's height.
	 */
	public void setHideView(int... values) {
		ValueAnimator animator = ValueAnimator.ofInt(values);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int animatedValue = (int) animation.getAnimatedValue();
				contentView.getLayoutParams().height = animatedValue;
				contentView.requestLayout();
			}
		});
		animator.setDuration(500);
		animator.start();
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void setOnSlideListener(OnSlideListener slideListener) {
		this.slideListener = slideListener;
	}

	public void showTouchView() {
		touchView.setVisibility(VISIBLE);
	}
}
