/*
 * Shows the about screen. It displays the installed app version, passes update checks to an
 * AboutPresenter and opens the share screen. The base activity gets the layout from getLayout and
 * the presenter from initData, and initView wires the two clickable rows. aboutPresenter is
 * assigned only in initData, and the update row's click uses it.
 */
package com.zalmevex.yb.nyxy.view.main;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.SharedActivity;

import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.view.about.presenter.AboutPresenter;
import com.zalmevex.yb.nyxy.view.about.viewInterface.AboutInterface;

/**
 * 关于的界面
 *
 */

public class AboutActivity  extends BaseActivity implements View.OnClickListener ,AboutInterface.ViewInterface{
    private RelativeLayout relaShare,relaUpdate;
    private Button btnOut;
    private AboutPresenter aboutPresenter;
    private TextView versionText;

    /**
     * Looks up this app's own package in the package manager and shows its version name with a V
     * in front, so versionName 2.1 is shown as V2.1. On any exception the text keeps whatever the
     * layout gave it.
     */
    private void setText() {
        try {
            String pkName = this.getContext().getPackageName();
            String versionName = this.getContext().getPackageManager()
                    .getPackageInfo(pkName, 0).versionName;
            String versionCode = "V"+versionName;
            versionText.setText(versionCode);
        } catch (Exception e) {
        }
    }

    @Override
    public int getLayout() {
        return R.layout.fragment_about;
    }

    @Override
    public BasePresenter initData() {
        // Kept in a field as well as returned, because onClick calls update on it directly.
        aboutPresenter=new AboutPresenter(this);
        return aboutPresenter;
    }

    @Override
    public void initView(View view) {
        setTitle("关于");
        relaShare = findViewById(R.id.rela_share);
        relaShare.setOnClickListener(this);

        relaUpdate = findViewById(R.id.rela_update);
        versionText = findViewById(R.id.versionText);
        // setText runs only after versionText has been found, since it writes into that view.
        setText();
        relaUpdate.setOnClickListener(this);
    }

    @Override
    public void showShareWindows(View view) {

    }

    @Override
    public void onClick(View v) {

        // The update row hands off to the presenter, while the share row starts SharedActivity
        // without going through the presenter.
        switch (v.getId()) {
            case R.id.rela_update://更新
                aboutPresenter.update();
               break;
            case R.id.rela_share:
                // 分享
            Intent itnet = new Intent(getContext(),SharedActivity.class);
            startActivity(itnet);
            break;
        default:
            break;
        }
    }
}
