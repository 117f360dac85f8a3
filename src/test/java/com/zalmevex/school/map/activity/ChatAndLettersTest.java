/*
 * Robolectric checks of ChatInterfaceActivity and MyPrivateletterActivity against the replacement
 * server. Each case logs a user in by storing a user code and a parsed LoginBean through
 * UserUtils, then opens screens with intents and waits on their lists, because loads are
 * asynchronous. The cases cover the chat history, with its header, time gaps, paging upward and
 * sending; a user who refuses letters; a sent letter topping the receiver's letter list, opened
 * from the home grid, and its unread count clearing after reading; and letter-list paging after a
 * failure, a reload and an appended page.
 */
package com.zalmevex.school.map.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.github.lorsavan.http.HttpManager;
import com.github.telbelix.bean.LoginBean;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.MainActivity;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The chat with another user, and the private letters that lead to it. */
@RunWith(RobolectricTestRunner.class)
public class ChatAndLettersTest {

    /**
     * Started once for the class; the screens' requests and the direct URL below both reach it.
     */
    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /** The user is logged in, as the login screen leaves it: the user's code and record cached. */
    private static void login(String usercode, String record) {
        UserUtils.setUserCodePassWord(RuntimeEnvironment.getApplication(), usercode, "x");
        // The record is parsed into LoginBean with fastjson, so its keys must match LoginBean's
        // fields.
        UserUtils.saveUserInfo(RuntimeEnvironment.getApplication(), JSON.parseObject(record, LoginBean.class));
    }

    @Before
    public void liMing() {
        // Default user for each case: a student with a photo. Cases that need another user log in
        // again.
        login("20230001", "{\"usertype\":\"1\",\"studentdata\":[{\"studentname\":\"李明\",\"photo\":\"photo/20230001.png\"}]}");
    }

    private static ChatInterfaceActivity chat(String other, String name) {
        // Opened through the helper in NearbyListsTest, with the other user's code and display
        // name as extras.
        return NearbyListsTest.open(ChatInterfaceActivity.class, new Intent().putExtra("other", other).putExtra("otherName", name));
    }

    private static ListAdapter rows(ListView list) {
        // The chat list has a header, so its adapter is a HeaderViewListAdapter. Message rows are
        // read from the wrapped adapter, where index 0 is the first message rather than the
        // header.
        return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view for index i instead of finding one on screen, so any row can be
        // checked whether it is visible or not.
        return rows(list).getView(i, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theHistoryGrowsByOlderMessagesAndASentMessageIsKept() {
        ChatInterfaceActivity activity = chat("T1001", "王老师");
        ListView list = activity.findViewById(R.id.chat_list);
        Waits.until(() -> list.getAdapter() != null);
        assertEquals(1, list.getHeaderViewsCount());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("姓名：王老师", text(header, R.id.textView01));
        assertEquals("部门：信息中心", text(header, R.id.textView02));
        assertEquals(10, rows(list).getCount());
        // Index 9 is the last of the 10 loaded rows, the newest. A received message shows only its
        // incoming container.
        View newest = row(list, 9);
        assertEquals("记得提前十分钟到", text(newest, R.id.chatfrom_content));
        assertEquals(View.GONE, newest.findViewById(R.id.chart_to_container).getVisibility());
        // a time shows only 5 minutes or more after the one before: 09:03, 09:20, 09:21
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.chat_time).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.chat_time).getVisibility());

        // A pull from the top loads older messages ahead of the first row: 10 becomes 12, and the
        // new row 0 is the oldest.
        NearbyListsTest.pull(activity, SwipyRefreshLayoutDirection.TOP);
        Waits.until(() -> rows(list).getCount() == 12);
        assertEquals("李明同学，数据结构的作业收到了", text(row(list, 0), R.id.chatfrom_content));
        NearbyListsTest.pull(activity, SwipyRefreshLayoutDirection.TOP);
        // A second top pull finds nothing older and reports that in a toast.
        assertEquals("没有数据啦", Waits.toast());

        ((EditText) activity.findViewById(R.id.ed_meaage)).setText("周五见\"老师\"");
        // Sending appends at once as row 12 of 13, and the message's double quotes are shown as
        // single quotes.
        activity.findViewById(R.id.send_sms).performClick();
        assertEquals(13, rows(list).getCount());
        assertEquals("周五见'老师'", text(row(list, 12), R.id.chatto_content));

        // Reopening the chat loads the latest 10 again: the sent message is now row 9, the newest,
        // shown only as outgoing.
        ListView again = chat("T1001", "王老师").findViewById(R.id.chat_list);
        Waits.until(() -> again.getAdapter() != null);
        View sent = row(again, 9);
        assertEquals("周五见'老师'", text(sent, R.id.chatto_content));
        assertEquals(View.GONE, sent.findViewById(R.id.chart_from_container).getVisibility());
    }

    @Test
    public void aUserWhoRefusesLettersLocksTheInput() {
        ChatInterfaceActivity activity = chat("zhuantitu", "专题图");
        // The input is locked only after the server answers, so the wait is on the lock view.
        Waits.until(() -> activity.findViewById(R.id.fl).getVisibility() == View.VISIBLE);
        assertFalse(activity.findViewById(R.id.send_sms).isEnabled());
        assertEquals("对方已关闭私信", ((EditText) activity.findViewById(R.id.ed_meaage)).getText().toString());
        ListView list = activity.findViewById(R.id.chat_list);
        Waits.until(() -> list.getAdapter() != null);
        // no photo shown, so no header; the one letter it sent is there
        assertEquals(0, list.getHeaderViewsCount());
        assertEquals("欢迎使用校园地图", text(list.getAdapter().getView(0, null, list), R.id.chatfrom_content));
    }

    @Test
    public void aNewLetterTopsTheListFromHomeAndReadingItClearsItsCount() throws Exception {
        // Logged in as the user from the previous case, who now sends a letter to the teacher.
        login("zhuantitu", "{\"usertype\":\"2\",\"teacherdata\":[{\"teachername\":\"专题图\"}]}");
        ChatInterfaceActivity write = chat("T1001", "王老师");
        Waits.until(() -> ((ListView) write.findViewById(R.id.chat_list)).getAdapter() != null);
        ((EditText) write.findViewById(R.id.ed_meaage)).setText("会议改到三点");
        write.findViewById(R.id.send_sms).performClick();
        // The teacher's dynamic-message list is polled straight from the server until it holds the
        // letter. That way the send has reached the server before the teacher logs in.
        URL letters = new URL("http://127.0.0.1:" + ReplacementServer.PORT + "/service/message!dynamic?usercode=T1001&page=1&pageSize=10");
        Waits.until(() -> {
            try (InputStream in = letters.openStream()) {
                return new String(ReplacementServer.readAll(in), StandardCharsets.UTF_8).contains("会议改到三点");
            } catch (IOException e) {
                // An I/O failure ends the wait as a failure instead of another try.
                throw new AssertionError(e);
            }
        });

        login("T1001", "{\"usertype\":\"2\",\"teacherdata\":[{\"teachername\":\"王老师\",\"photo\":\"photo/T1001.png\"}]}");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((GridView) home.get().findViewById(com.zalmevex.yb.nyxy.R.id.home_grid)).performItemClick(null, 3, 3);
        // Home grid item 3 starts the letter list. Its intent is replayed in a new controller
        // after the home activity is torn down.
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();
        assertEquals(MyPrivateletterActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MyPrivateletterActivity> controller = Robolectric.buildActivity(MyPrivateletterActivity.class, open).setup();
        ListView list = controller.get().findViewById(R.id.list);
        Waits.until(() -> list.getAdapter() != null);
        // Two conversations, newest first: the letter just sent, with an unread count of 1, then
        // the student's.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("专题图", text(first, R.id.name));
        assertEquals("会议改到三点", text(first, R.id.message));
        assertEquals("1", text(first, R.id.unread));
        assertEquals("李明", text(list.getAdapter().getView(1, null, list), R.id.name));

        // A bottom pull asks for the next page; the server has none, and the toast reports it.
        NearbyListsTest.pull(controller.get(), SwipyRefreshLayoutDirection.BOTTOM);
        assertEquals("没有数据了", Waits.toast());

        // Opening the top conversation starts a chat with its sender, whose history is then
        // loaded.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("zhuantitu", chat.getStringExtra("other"));
        ListView history = Robolectric.buildActivity(ChatInterfaceActivity.class, chat).setup().get().findViewById(R.id.chat_list);
        Waits.until(() -> history.getAdapter() != null);

        // Resuming reloads the list. The first row's unread count is hidden, while the second
        // row's, never read, still shows.
        controller.pause().resume();
        Waits.until(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.unread).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.unread).getVisibility());
    }

    /** A page a row long: a top pull reloads, a failed next page is asked again, back from a chat page 1 shows. */
    @Test
    public void lettersReloadAndPageAfterAFailureAndAChat() {
        ActivityController<MyPrivateletterActivity> controller = Robolectric.buildActivity(MyPrivateletterActivity.class).setup();
        MyPrivateletterActivity letters = controller.get();
        ListView list = letters.findViewById(R.id.list);
        SwipyRefreshLayout layout = letters.findViewById(R.id.swipyrefreshlayout);
        Waits.until(() -> list.getAdapter() != null);
        // A page size of 1, set by reflection, makes each page one row, so paging can be seen with
        // two conversations.
        ReflectionHelpers.setField(letters, "pageSize", 1);
        NearbyListsTest.pull(letters, SwipyRefreshLayoutDirection.TOP);
        // Refreshing stopping means the reload has finished: one row, the newest.
        Waits.until(() -> !layout.isRefreshing());
        assertEquals(1, list.getAdapter().getCount());
        String latest = text(list.getAdapter().getView(0, null, list), R.id.name);

        String server = HttpManager.getBaseUrl();
        // With nothing listening at this base URL the next-page request fails. The real base URL
        // is restored right after.
        HttpManager.setBaseUrl("http://127.0.0.1:1/");
        NearbyListsTest.pull(letters, SwipyRefreshLayoutDirection.BOTTOM);
        Waits.until(() -> !layout.isRefreshing());
        assertEquals("数据请求失败", Waits.toast());
        HttpManager.setBaseUrl(server);
        // The retry asks for the same page, so the count reaches 2 with no page skipped.
        NearbyListsTest.pull(letters, SwipyRefreshLayoutDirection.BOTTOM);
        Waits.until(() -> list.getAdapter().getCount() == 2);

        // Kept to detect the reload on resume, which installs a new adapter.
        ListAdapter paged = list.getAdapter();
        controller.pause().resume();
        Waits.until(() -> list.getAdapter() != paged);
        // Back from a chat, the list shows page 1 again, starting with the same newest row.
        assertEquals(latest, text(list.getAdapter().getView(0, null, list), R.id.name));
    }

    @Test
    public void aRowOfAnAppendedPageOpensItsOwnChat() {
        MyPrivateletterActivity letters = Robolectric.buildActivity(MyPrivateletterActivity.class).setup().get();
        ListView list = letters.findViewById(R.id.list);
        Waits.until(() -> list.getAdapter() != null);
        // The activity's handler is fed a page answer directly. Message code 3 is handled as a
        // next page to append, as the count going from 2 to 3 shows.
        Handler handler = ReflectionHelpers.getField(letters, "handler");
        handler.obtainMessage(3, "{\"status\":\"true\",\"hasnext\":\"0\",\"data\":[{\"userid\":\"T2002\",\"username\":\"赵老师\"}]}").sendToTarget();
        Waits.until(() -> list.getAdapter().getCount() == 3);
        // Position 2 is the appended row. The click must open that row's user, with its own code
        // and name.
        list.performItemClick(null, 2, 2);
        Intent chat = shadowOf(letters).getNextStartedActivity();
        assertEquals("T2002", chat.getStringExtra("other"));
        assertEquals("赵老师", chat.getStringExtra("otherName"));
    }
}
