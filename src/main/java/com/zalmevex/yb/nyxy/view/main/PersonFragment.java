/*
 * Shows the signed-in user's name and student number, read from the cached "userBean", and offers
 * entries for notices, about and sign-out. PersonFragment_ViewBinding fills the @BindView fields
 * and forwards clicks on the three entries to OnClick. initAllMembersView reads those bound fields
 * to fill in the user details.
 */
package com.zalmevex.yb.nyxy.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.thematic.map.utils.Utils;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.base.BaseFragment;
import com.zalmevex.yb.nyxy.view.login.LoginActivity;
import com.zalmevex.yb.nyxy.view.login.bean.UserInfoBean;

public class PersonFragment extends BaseFragment {


    /**
     * Filled by PersonFragment_ViewBinding, so these fields must stay non-private.
     */
    @BindView(R.id.user_name_major)
    TextView userName;
    @BindView(R.id.user_code)
    TextView userCode;

    @BindView(R.id.linear_user)
    RelativeLayout relativeLayout;

    public static PersonFragment newInstance() {
        return new PersonFragment();
    }


    /**
     * R.id.dynamic opens AboutActivity. R.id.setting asks for confirmation before signing out.
     */
    @OnClick({R.id.notice, R.id.dynamic, R.id.setting})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.notice:
                Intent intentNotice = new Intent(getContext(), NoticeActivity.class);
                startActivity(intentNotice);
                break;
            case R.id.dynamic:
                Intent intent = new Intent(getContext(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.setting:
                final NormalDialog dialog = new NormalDialog(context);
                dialog.content("是否确定退出登录?")
                        .btnText("取消", "确定")
                        .title("温馨提示")
                        .show();
                // The first button (取消) only closes the dialog. The second clears the saved user
                // code and password, opens LoginActivity and finishes the host activity, so
                // pressing back does not return here.
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                                UserUtils.clearCodePassWord(getContext());
                                Intent intent = new Intent(getContext(), LoginActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        });

                break;
            default:
                break;
        }

    }

    @Override
    public int initLayout() {
        return R.layout.fragment_person;
    }

    @Override
    protected void initAllMembersView(Bundle savedInstanceState) {

        // When the saved user code is "zhuantitu", the user row is hidden.
        if (UserUtils.getUserCode(getContext()).equals("zhuantitu")) {
            relativeLayout.setVisibility(View.GONE);
        }
        // Expects a UserInfoBean to have been cached under "userBean" before this fragment is
        // shown, since its name and account are read straight away.
        UserInfoBean userInfoBean = (UserInfoBean) Utils.getInstance().aCache(getContext()).getAsObject("userBean");

        userName.setText(userInfoBean.getName());
        userCode.setText("学号:" + userInfoBean.getSsoAccount());

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
