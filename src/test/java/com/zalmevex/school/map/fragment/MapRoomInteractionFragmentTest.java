/*
 * Tests the room panel that a map bubble opens, together with the two activities it starts. The
 * panel shows its name and distance from the arguments. It loads posts from the server five to a
 * page, with further pages brought by bottom pulls. Writing goes through a real
 * PutInteractionActivity built from the intent the panel started, and the panel reloads its list
 * when that activity's result comes back. Opening a row starts MessageDetailsActivity. Failure
 * cases cover a load-more against an unreachable base URL, a report from user type "3", and a post
 * of only spaces.
 */
package com.zalmevex.school.map.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lorsavan.http.HttpManager;
import com.github.lorsavan.utils.GeoUtil;
import com.github.telbelix.bean.LoginBean;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.MessageDetailsActivity;
import com.zalmevex.school.map.activity.PutInteractionActivity;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The room panel a bubble of the 2D map opens. */
@RunWith(RobolectricTestRunner.class)
public class MapRoomInteractionFragmentTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class; the post lists and reports in every test come from it.
        ReplacementServer.start();
    }

    /** The panel as a bubble of room 101 (data/campus.json: its centre 113.9987, 33.00965) opens it. */
    private static MapRoomInteractionFragment bubble() {
        Bundle args = new Bundle();
        args.putLong("polygonid", 10001001L);
        // Unlike the detail panel, this "map" array is {lat, lon}; the distance check below still
        // gives 94.6 m for the same position.
        args.putDoubleArray("map", new double[]{33.00965, 113.9987});
        // The name goes under "name" here, not "roomName".
        args.putString("name", "101教室");
        // Returns once the fragment's view exists; the post list still loads afterwards.
        return Panels.host(new MapRoomInteractionFragment(), args);
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void namePostsPagesWriteOpenAndReport() {
        Panels.logIn(RuntimeEnvironment.getApplication());
        // 0.00085 degrees due north of the room: 94.6 m
        GeoUtil.setLatlon(new double[]{113.9987, 33.0105});
        MapRoomInteractionFragment panel = bubble();
        android.view.View view = panel.getView();
        // The name is asserted before any wait, so it comes from the arguments and not from the
        // server.
        assertEquals("101教室", text(view, R.id.room_name));
        assertEquals(94.6, Double.parseDouble(text(view, R.id.distance)), 0.1);

        ListView list = view.findViewById(R.id.listView);
        // The first page holds five posts.
        Waits.until(() -> list.getAdapter().getCount() == 5);
        assertEquals("明早八点考试，请提前到", ((DynamicActivitiesListBean) list.getAdapter().getItem(0)).getContent());
        // A bottom pull asks for the next page, which adds one post (5 + 1 = 6).
        panel.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        Waits.until(() -> list.getAdapter().getCount() == 6);
        // A further pull after the last page gives the no-next-page toast and adds nothing.
        panel.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        assertEquals("无下一页", Waits.toast());

        // write a post: refused empty, sent filled; back on the panel it heads the list
        Activity host = panel.getActivity();
        view.findViewById(R.id.send_button).performClick();
        Intent put = shadowOf(host).getNextStartedActivity();
        assertEquals(PutInteractionActivity.class.getName(), put.getComponent().getClassName());
        // Built from the very intent the panel started, so the writer gets the same polygon id
        // extra.
        PutInteractionActivity writer = Robolectric.buildActivity(PutInteractionActivity.class, put).setup().get();
        writer.findViewById(R.id.put).performClick();
        // Empty text is refused locally with a toast, and the writer stays open.
        assertEquals("发送内容不能为空", Waits.toast());
        ((EditText) writer.findViewById(R.id.message)).setText("下午的课改到202");
        writer.findViewById(R.id.put).performClick();
        // A successful send finishes the writer.
        Waits.until(writer::isFinishing);
        assertEquals("发送成功", Waits.toast());
        // Even a RESULT_CANCELED with no data makes the panel reload its list.
        shadowOf(host).receiveResult(put, Activity.RESULT_CANCELED, null);
        // The reload starts again from the first page, so the count drops from 6 back to 5, and
        // the new post heads it.
        Waits.until(() -> list.getAdapter().getCount() == 5
                && "下午的课改到202".equals(((DynamicActivitiesListBean) list.getAdapter().getItem(0)).getContent()));
        // The author is the student that Panels.logIn saved.
        assertEquals("李明", ((DynamicActivitiesListBean) list.getAdapter().getItem(0)).getUsername());

        // open a post: the post, its views counted, its replies
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), open.getComponent().getClassName());
        MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class, open).setup().get();
        Waits.until(() -> text(details.getWindow().getDecorView(), R.id.message).equals("明早八点考试，请提前到"));
        // The details screen loads the post, its view count and its replies from the server.
        assertEquals("浏览:3次", text(details.getWindow().getDecorView(), R.id.see_numbers));
        ListView replies = (ListView) details.findViewById(R.id.listView);
        assertEquals(2, replies.getAdapter().getCount());
        // The second reply row is shown in reply-to form, naming both users.
        assertEquals("王老师 回复 李明", text(replies.getAdapter().getView(1, null, replies), R.id.name));

        // report a map error: refused empty, accepted filled
        view.findViewById(R.id.imageView46).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's location line is built from the panel's "name" argument.
        assertEquals("位置：101教室", text(dialog.getWindow().getDecorView(), R.id.tv_wei_zhi));
        dialog.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入纠错内容", Waits.toast());
        // The empty report is refused, and the dialog stays open.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.message)).setText("门牌号写错了");
        dialog.findViewById(R.id.btn_submit).performClick();
        Waits.until(() -> "提交成功".equals(Waits.toast()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLoadOfMorePostsThatFailsIsToldAndTheNextTryBringsThatPage() {
        Panels.logIn(RuntimeEnvironment.getApplication());
        GeoUtil.setLatlon(new double[]{113.9987, 33.0105});
        MapRoomInteractionFragment panel = bubble();
        ListView list = panel.getView().findViewById(R.id.listView);
        Waits.until(() -> list.getAdapter().getCount() == 5);
        // The real base URL is kept so that the finally block can put it back for the retry and
        // for later tests.
        String server = HttpManager.getBaseUrl();
        try {
            // Port 1 on the local host has no server, so the request fails at connect.
            HttpManager.setBaseUrl("http://127.0.0.1:1/");   // nothing listens there
            panel.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
            Waits.until(() -> "网络错误".equals(Waits.toast()));
        } finally {
            HttpManager.setBaseUrl(server);
        }
        // The failed pull did not advance the page, so this retry brings the page that failed and
        // the count passes 5.
        panel.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        Waits.until(() -> list.getAdapter().getCount() > 5);
    }

    @Test
    public void aPostKeepsWhatAUrlReservesAndAReportOfAnotherKindOfUserIsRefused() {
        Context app = RuntimeEnvironment.getApplication();
        Panels.logIn(app);
        GeoUtil.setLatlon(new double[]{113.9987, 33.0105});
        // room 102 (data/campus.json) has no posts yet
        PutInteractionActivity writer = Robolectric.buildActivity(PutInteractionActivity.class,
                new Intent(app, PutInteractionActivity.class).putExtra("polygonid", 10001002L)).setup().get();
        ((EditText) writer.findViewById(R.id.message)).setText("3&4节 #2 改到 202");
        writer.findViewById(R.id.put).performClick();
        Waits.until(writer::isFinishing);

        LoginBean visitor = new LoginBean();
        visitor.setUsertype("3");
        // The user is changed only after the post, so the post goes out as a student and the
        // report as type "3".
        UserUtils.saveUserInfo(app, visitor);
        Bundle args = new Bundle();
        args.putLong("polygonid", 10001002L);
        // The "map" array is {lat, lon}, as for the bubble.
        args.putDoubleArray("map", new double[]{33.00965, 113.9993});
        args.putString("name", "102教室");
        MapRoomInteractionFragment panel = Panels.host(new MapRoomInteractionFragment(), args);
        ListView list = panel.getView().findViewById(R.id.listView);
        // Room 102 now holds only the post sent above.
        Waits.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("3&4节 #2 改到 202", ((DynamicActivitiesListBean) list.getAdapter().getItem(0)).getContent());

        panel.getView().findViewById(R.id.imageView46).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.message)).setText("门牌号写错了");
        dialog.findViewById(R.id.btn_submit).performClick();
        Waits.until(() -> "提交异常请重试".equals(Waits.toast()));
        // The refused report keeps the dialog open.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aPostOfSpacesIsRefusedByTheServer() {
        Panels.logIn(RuntimeEnvironment.getApplication());
        PutInteractionActivity writer = Robolectric.buildActivity(PutInteractionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PutInteractionActivity.class).putExtra("polygonid", 10001001L)).setup().get();
        ((EditText) writer.findViewById(R.id.message)).setText("   ");
        writer.findViewById(R.id.put).performClick();
        Waits.until(() -> "发送内容不能为空".equals(Waits.toast()));
        // Runs anything still queued on the main looper, so a pending finish would have taken
        // effect before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(writer.isFinishing());
    }
}
