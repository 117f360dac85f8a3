/*
 * Tests the room details panel against the replacement server. The panel is hosted with the
 * arguments a room opened from the 2D map gets, and its fields fill from the server's answer. Its
 * navigate and post buttons start NavigationOptionsActivity and PutInteractionActivity. Its report
 * button opens the error dialog, which is refused when empty, accepted for a logged-in student,
 * and refused for user type "3". An unknown polygon id shows the reload view and not the loading
 * view.
 */
package com.zalmevex.school.map.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.lorsavan.utils.GeoUtil;
import com.github.telbelix.bean.LoginBean;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.NavigationOptionsActivity;
import com.zalmevex.school.map.activity.PutInteractionActivity;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A room's details panel. */
@RunWith(RobolectricTestRunner.class)
public class MapRoomDetailFragmentTest {

    /**
     * Runs once before any test in the class; every panel below waits on data that this server is
     * expected to answer with.
     */
    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /** Room {@code id} on floor 1F (data/campus.json), with the arguments the 2D map gives a room it opens. */
    private static MapRoomDetailFragment room(long id) {
        Bundle args = new Bundle();
        args.putLong("polygonid", id);
        // The order here is {lon, lat}: the navigation check below reads the end location back as
        // lon 113.9987, lat 33.00965.
        args.putDoubleArray("map", new double[]{113.9987, 33.00965});
        args.putString("roomName", "101教室");
        args.putString("lou", "1F");
        // Panels.host returns only once the fragment's view exists, so callers can look up views
        // at once but must still wait for server data.
        return Panels.host(new MapRoomDetailFragment(), args);
    }

    private static String text(View root, int id) {
        // The id must name a TextView or a subclass, or the cast throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsNavigatePostAndReport() {
        // The user is saved before hosting, so the report below runs as a student (usertype "1").
        Panels.logIn(RuntimeEnvironment.getApplication());
        // Same longitude and 0.00085 degrees further north than the room centre, which is about
        // 94.6 m at roughly 111.3 km per degree of latitude.
        GeoUtil.setLatlon(new double[]{113.9987, 33.0105});
        MapRoomDetailFragment panel = room(10001001L);
        View view = panel.getView();
        // The name arriving marks the server answer as applied, so the fields after it are read
        // without waiting again.
        Waits.until(() -> text(view, R.id.room_name).equals("101教室"));
        assertEquals("多媒体教室", text(view, R.id.room_type));
        assertEquals("投影仪、空调、120座", text(view, R.id.room_facilities));
        assertEquals("管理员:王老师", text(view, R.id.administrator));
        assertEquals("联系方式:0396-1234501", text(view, R.id.phone));
        assertEquals(94.6, Double.parseDouble(text(view, R.id.distance)), 0.1);
        // The loading overlay is hidden once the details are shown.
        assertEquals(View.GONE, view.findViewById(R.id.rela_loading).getVisibility());

        Activity host = panel.getActivity();
        view.findViewById(R.id.view9).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only the
        // next start.
        Intent navigate = shadowOf(host).getNextStartedActivity();
        assertEquals(NavigationOptionsActivity.class.getName(), navigate.getComponent().getClassName());
        assertEquals("1000", navigate.getStringExtra("zoneid"));
        // The end location carries the room name and the "map" argument's coordinates.
        LocationBean end = ((NavigationBean) navigate.getSerializableExtra("NavigationBean")).getEndLocation();
        assertEquals("101教室", end.getName());
        assertEquals(113.9987, end.getLon(), 1e-9);
        assertEquals(33.00965, end.getLat(), 1e-9);

        view.findViewById(R.id.send_button).performClick();
        Intent post = shadowOf(host).getNextStartedActivity();
        assertEquals(PutInteractionActivity.class.getName(), post.getComponent().getClassName());
        // The writer is told which polygon the post belongs to; the default 0 would mean the extra
        // was missing.
        assertEquals(10001001L, post.getLongExtra("polygonid", 0));

        view.findViewById(R.id.imageView46).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_submit).performClick();
        // Empty text is refused with a toast, and the dialog is left open.
        assertEquals("请输入纠错内容", Waits.toast());
        ((EditText) dialog.findViewById(R.id.message)).setText("管理员电话换了");
        dialog.findViewById(R.id.btn_submit).performClick();
        Waits.until(() -> "提交成功".equals(Waits.toast()));
        // A successful report closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aReportOfAUserNeitherTeacherNorStudentIsRefused() {
        LoginBean visitor = new LoginBean();
        visitor.setUsertype("3");
        // Replaces the saved user with one of type "3" that has no student data.
        UserUtils.saveUserInfo(RuntimeEnvironment.getApplication(), visitor);
        GeoUtil.setLatlon(new double[]{113.9987, 33.0105});
        View view = room(10001001L).getView();
        Waits.until(() -> text(view, R.id.room_name).equals("101教室"));
        view.findViewById(R.id.imageView46).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message)).setText("管理员电话换了");
        dialog.findViewById(R.id.btn_submit).performClick();
        Waits.until(() -> "提交异常请重试".equals(Waits.toast()));
        // A refused report keeps the dialog open, so the text can be sent again.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void anUnknownRoomOffersReload() {
        // An id that the campus data lacks: the panel ends on its reload view.
        MapRoomDetailFragment panel = room(10001099L);
        View view = panel.getView();
        Waits.until(() -> view.findViewById(R.id.rela_reload).getVisibility() == View.VISIBLE);
        // Loading and reload are never shown together.
        assertEquals(View.GONE, view.findViewById(R.id.rela_loading).getVisibility());
    }
}
