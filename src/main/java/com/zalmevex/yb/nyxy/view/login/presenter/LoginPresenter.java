/*
 * Sends the typed username and password as a form POST, turns the JSON reply into a UserInfoBean
 * and reports back to the login view. login picks the endpoint, shows a loading dialog and hands a
 * callback to HttpManager; both callback branches dismiss the dialog first. A reply counts as
 * success only when it parses and its status is true. In that case the bean is cached under the
 * key "userBean", a LoginBean parsed from the same text goes to UserUtils, and the view's
 * loginSuccess runs; any other outcome shows the "登录失败" warning.
 */
package com.zalmevex.yb.nyxy.view.login.presenter;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.github.lorsavan.http.HttpCacheFeature;
import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.http.StringCallback;
import com.github.lorsavan.libs.LoadingDialog;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.bean.LoginBean;
import com.github.telbelix.presenter.BasePresenter;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.thematic.map.utils.Utils;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.view.login.bean.UserInfoBean;
import com.zalmevex.yb.nyxy.view.login.viewInterface.LoginInterface;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.FormBody;

import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LoginPresenter extends BasePresenter<LoginInterface.ViewInterface> {

    private String service = "http://my.school.example";

    public LoginPresenter(LoginInterface.ViewInterface viewInterface) {
        super(viewInterface);
    }

    @Override
    public void init(Intent intent) {

    }

    /**
     * Expects both arguments to be non-empty, which LoginActivity.onClick checks before calling.
     * They are final because the anonymous callback still reads them when the response arrives, to
     * pass them to loginSuccess.
     */
    public void login(final String username, final String password) {

        LoadingDialog.createDialog(getView().getActivity(), "登录中");

        String url;

        // the thematic-map account logs in at the map server, which checks its password
        if (username.equals("zhuantitu")) {
            // Taken only when the username equals "zhuantitu" exactly; the comparison is
            // case-sensitive, so any other spelling goes to the base_url endpoint.
            url = URLUtil.rootURL + "zhuantitu/login";
        } else {
            // Default endpoint: the R.string.base_url resource with "login_cheackUser" appended,
            // the same base that the about screen's update check builds on.
            url = getView().getContext().getString(R.string.base_url) + "login_cheackUser";
        }

        // Both values go as form-encoded parameters named username and password. FormBody
        // URL-encodes them, so spaces or symbols in a password arrive unchanged.
        FormBody body = new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build();
        // HttpCacheFeature.noCache is passed because a login answer depends on the credentials
        // just sent.
        HttpManager.getInstance().post(url, body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                // The dialog opened at the top of login is closed on the failure path too, so it
                // never stays over the screen.
                LoadingDialog.disMissDialog();
                ToastUtil.showShortWarn(getView().getContext(), "登录失败");
            }

            @Override
            public void onSuccess(Call call, final String info) {
                LoadingDialog.disMissDialog();

                UserInfoBean userInfoBean = null;
                try {
                    // A JSONException leaves userInfoBean null, and the check below then treats
                    // the reply like a false status.
                    userInfoBean = JSON.parseObject(info, UserInfoBean.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // an empty or non-JSON answer is a failed login
                if (userInfoBean != null && userInfoBean.isStatus()) {
                    // Caching happens only after status is true, so a failed attempt never
                    // overwrites an earlier "userBean" entry.
                    Utils.getInstance().aCache(getView().getContext()).put("userBean", userInfoBean);
                    // The same reply text is parsed a second time, into the shared LoginBean type,
                    // and handed to UserUtils.
                    UserUtils.saveUserInfo(getView().getContext(), JSON.parseObject(info, LoginBean.class));
                    // The view receives the credentials here; LoginActivity stores them with
                    // UserUtils and opens the main screen.
                    getView().loginSuccess(username, password);

                } else
                    ToastUtil.showShortWarn(getView().getContext(), "登录失败");
            }
        }, HttpCacheFeature.noCache);
    }

    private void getST(String url) {
        FormBody body = new FormBody.Builder()
                .add("service", service)
                .build();
        HttpManager.getInstance().post(url, body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                LoadingDialog.disMissDialog();
                ToastUtil.showShortWarn(getView().getContext(), "网络错误");
            }

            @Override
            public void onSuccess(Call call, String s) {
                requestInfo(s);
            }
        }, HttpCacheFeature.noCache);
    }

    private String htmlDecode(String html) {
        return Jsoup.parse(html).getElementsByTag("form").attr("action");
    }

    private void requestInfo(String ticket) {
        FormBody body = new FormBody.Builder()
                .add("ticket", ticket)
                .add("service", service)
                .build();
        HttpManager.getInstance().post("http://203.0.113.10:8080/login_cheackUser", body, new StringCallback() {
            @Override
            public void onError(Call call, IOException e) {
                LoadingDialog.disMissDialog();
                ToastUtil.showShortWarn(getView().getContext(), "网络错误");
            }

            @Override
            public void onSuccess(Call call, String s) {
                LoadingDialog.disMissDialog();

                saveUserInfo(s);
            }
        });
    }

    private void saveUserInfo(String xml) {
        DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = df.newDocumentBuilder();
            // 解析xml，返回Document对象
            Document document = db.parse(new InputSource(new StringReader(xml)));
            // 获得cas:attributes节点的集合
            NodeList nodeList = document.getElementsByTagName("cas:attributes");
            NodeList childNodes = nodeList.item(0).getChildNodes();
            UserInfoBean userInfoBean = new UserInfoBean();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
