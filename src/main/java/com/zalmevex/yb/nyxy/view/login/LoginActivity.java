/*
 * Login screen: the button handler checks that both fields are filled and passes them to
 * LoginPresenter, which calls back loginSuccess once the server accepts them. Credentials that
 * UserUtils saved on an earlier success are read in initData and put back into the fields, so a
 * returning user can log in with one tap.
 */
package com.zalmevex.yb.nyxy.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.view.statusView.StatusController;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.yb.nyxy.MainActivity;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.base.BaseActivity;
import com.zalmevex.yb.nyxy.view.login.presenter.LoginPresenter;
import com.zalmevex.yb.nyxy.view.login.viewInterface.LoginInterface;

public class LoginActivity extends BaseActivity implements LoginInterface.ViewInterface {

    @BindView(R.id.login_username)
    EditText loginUsername;
    @BindView(R.id.login_password)
    EditText loginPassword;
    @BindView(R.id.login_login_btn)
    Button loginLoginBtn;

    private LoginPresenter presenter;

    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    public StatusController getStatusController() {
        return null;
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_user_login;
    }

    @Override
    public void loginSuccess(String username, String password) {
        // Saves the accepted credentials first so initData can prefill them on the next launch.
        // Then finish removes the login screen, so Back from MainActivity does not return here.
        UserUtils.setUserCodePassWord(getContext(), username, password);
        startActivity(new Intent(getContext(), MainActivity.class));
        finish();
    }

    @Override
    public void showError(String title, String message) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }

    private void initData() {
        presenter = new LoginPresenter(this);
        String username = UserUtils.getUserCode(getContext());
        String password = UserUtils.getUserPassword(getContext());
        // Prefills only when both stored values are non-empty; if just one was saved, both fields
        // stay blank.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            loginUsername.setText(username);
            loginPassword.setText(password);
        }
    }

    @OnClick(R.id.login_login_btn)
    public void onClick() {
        String username = loginUsername.getText().toString();
        String password = loginPassword.getText().toString();
        // TextUtils.isEmpty rejects only null or zero-length text, so a value made of spaces still
        // goes to the server.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
            ToastUtil.showShortWarn(getContext(), "用户名或者密码不能为空");
            return;
        }
        presenter.login(username, password);

    }
}
