/*
 * Connects LoginActivity's annotated fields to views found in the given source and routes the
 * login button's clicks to target.onClick. The constructor fills the three fields and sets the
 * listener; unbind undoes both and may run only once.
 */
package com.zalmevex.yb.nyxy.view.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalmevex.yb.nyxy.R;

public class LoginActivity_ViewBinding<T extends LoginActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can detach the click listener from the same button later.
   */
  private View view2131558657;

  public LoginActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.loginUsername = Utils.findRequiredViewAsType(source, R.id.login_username, "field 'loginUsername'", EditText.class);
    target.loginPassword = Utils.findRequiredViewAsType(source, R.id.login_password, "field 'loginPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.login_login_btn, "field 'loginLoginBtn' and method 'onClick'");
    target.loginLoginBtn = Utils.castView(view, R.id.login_login_btn, "field 'loginLoginBtn'", Button.class);
    view2131558657 = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, which keeps a
    // double tap from calling onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.loginUsername = null;
    target.loginPassword = null;
    target.loginLoginBtn = null;

    // Removing the listener means the button no longer holds the anonymous listener that reaches
    // the activity through target.
    view2131558657.setOnClickListener(null);
    view2131558657 = null;

    this.target = null;
  }
}
