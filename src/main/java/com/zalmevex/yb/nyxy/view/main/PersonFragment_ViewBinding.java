/*
 * Wires PersonFragment's views. The constructor finds three required views and stores them in the
 * fragment's fields. It also puts click listeners on the notice, dynamic and setting views, and
 * each listener calls target.OnClick. unbind undoes all of this and can be called only once.
 */
package com.zalmevex.yb.nyxy.view.main;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalmevex.yb.nyxy.R;

public class PersonFragment_ViewBinding<T extends PersonFragment> implements Unbinder {
  protected T target;

  private View noticeView;
  private View dynamicView;
  private View settingView;

  /**
   * Each findRequired call names the field or method it serves, and that name is used in the error
   * raised when the view is missing.
   */
  public PersonFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.userName = Utils.findRequiredViewAsType(source, R.id.user_name_major, "field 'userName'", TextView.class);
    target.userCode = Utils.findRequiredViewAsType(source, R.id.user_code, "field 'userCode'", TextView.class);
    target.relativeLayout = Utils.findRequiredViewAsType(source, R.id.linear_user, "field 'relativeLayout'", RelativeLayout.class);
    noticeView = Utils.findRequiredView(source, R.id.notice, "method 'OnClick'");
    // DebouncingOnClickListener drops repeat clicks that arrive too close together, so a double
    // tap does not open the screen twice.
    noticeView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.OnClick(clickedView);
      }
    });
    dynamicView = Utils.findRequiredView(source, R.id.dynamic, "method 'OnClick'");
    dynamicView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.OnClick(clickedView);
      }
    });
    settingView = Utils.findRequiredView(source, R.id.setting, "method 'OnClick'");
    settingView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.OnClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.userName = null;
    target.userCode = null;
    target.relativeLayout = null;

    // The listeners are removed before the references are dropped, so the views stop holding the
    // fragment.
    noticeView.setOnClickListener(null);
    noticeView = null;
    dynamicView.setOnClickListener(null);
    dynamicView = null;
    settingView.setOnClickListener(null);
    settingView = null;

    this.target = null;
  }
}
