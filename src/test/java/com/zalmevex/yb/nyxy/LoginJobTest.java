/*
 * Robolectric tests that drive LoginActivity's form against the local server that
 * ReplacementServer.start() brings up once for the class. login() fills both fields, taps the
 * button and drains the main looper. Each test then checks the result by reading the latest toast
 * through Waits, or by waiting for the activity to finish and reading the intent it started. The
 * second test points the static URLUtil.rootURL elsewhere for one attempt and restores it in a
 * finally block, so later attempts and tests see the original root.
 */
package com.zalmevex.yb.nyxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.view.login.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log in from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Runs once before either test, so every login that sends a request finds the server
     * listening.
     */
    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /**
     * Shared by both tests; activity must already be set up so the three views exist.
     */
    private static void login(LoginActivity activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(name);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_login_btn).performClick();
        // Butter Knife takes the next tap only after the looper has run
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyWarnsWrongFailsRightOpensMainAndIsRemembered() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // This result is asserted straight away, without Waits.until, so the warning for an empty
        // name must already be shown once login() has idled the looper.
        login(activity, "", "x");
        assertEquals("用户名或者密码不能为空", Waits.toast());

        login(activity, "20230001", "wrong");
        // The failure toast only appears after the network answer is posted back to the main
        // looper, so the test polls for up to ten seconds.
        Waits.until(() -> "登录失败".equals(Waits.toast()));
        // A failed login must start no screen at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        login(activity, "20230001", "campus123");
        // Finishing is the sign of success; only after it is the started intent read and checked.
        Waits.until(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A fresh LoginActivity must show the name and password of the last successful login in
        // its fields.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("20230001", ((EditText) again.findViewById(R.id.login_username)).getText().toString());
        assertEquals("campus123", ((EditText) again.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void anAnswerThatIsNoJsonFailsTheLogin() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        // the thematic-map account logs in at the map server; here that answers with a web page
        String root = URLUtil.rootURL;
        // rootURL is a static field, so the change reaches every request built from it until the
        // finally block puts the old root back, even if the wait times out.
        URLUtil.rootURL = root + "notice?id=1&path=";
        try {
            login(activity, "zhuantitu", "123456");
            Waits.until(() -> "登录失败".equals(Waits.toast()));
        } finally {
            URLUtil.rootURL = root;
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the map server itself checks the account's password
        login(activity, "zhuantitu", "123456");
        Waits.until(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
