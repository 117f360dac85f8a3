/*
 * Helpers shared by the panel tests. host attaches a fragment to a fresh AppCompatActivity inside
 * a TouchSlideView, as the 2D map does, and waits until the fragment's view exists. logIn saves a
 * student user and the login code and password through UserUtils.
 */
package com.zalmevex.school.map.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.github.telbelix.bean.LoginBean;
import com.github.telbelix.bean.StudentBean;
import com.zalmevex.library.touchslide.TouchSlideView;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.yb.nyxy.Waits;

import java.util.Collections;

import org.robolectric.Robolectric;

/** Test helpers: a panel hosted as the 2D map hosts it (in its TouchSlideView), and a logged-in student. */
final class Panels {

    private Panels() {
    }

    static <F extends Fragment> F host(F panel, Bundle args) {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        TouchSlideView slide = new TouchSlideView(activity);
        activity.setContentView(slide);
        // Arguments are set before the fragment is attached, so they are present when it builds
        // its view.
        panel.setArguments(args);
        slide.setContentView(activity, panel);
        // The slide's content is given a fixed height of 1200.
        slide.setContentViewHeight(1200);
        // Callers get the fragment only after getView() is non-null, so they can look up views at
        // once.
        Waits.until(() -> panel.getView() != null);
        return panel;
    }

    /** What the login saves for student 20230001 (data/users.json). */
    static void logIn(Context context) {
        StudentBean student = new StudentBean();
        student.setStudentname("李明");
        student.setStudentno("20230001");
        LoginBean user = new LoginBean();
        // Type "1" with one student record; the tests that save type "3" instead get their reports
        // refused.
        user.setUsertype("1");
        user.setStudentdata(Collections.singletonList(student));
        UserUtils.saveUserInfo(context, user);
        // The login code and password are saved alongside the user info.
        UserUtils.setUserCodePassWord(context, "20230001", "campus123");
    }
}
