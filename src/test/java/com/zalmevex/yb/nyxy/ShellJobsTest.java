/*
 * Robolectric tests of the app's shell screens against the local server: the home grid and its
 * function library, the message tab's share, status-view configuration, profile and logout, paged
 * notices, and the about screen's update check. next() chains screens by taking the intent the
 * current activity started, asserting its target class and building that activity from it, so
 * extras reach the new screen. idle() drains the main looper after taps whose effects are posted,
 * and homeNames() reads the home labels straight from the grid adapter. Asynchronous answers are
 * awaited through Waits.until, which fails after ten seconds.
 */
package com.zalmevex.yb.nyxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.SharedActivity;

import com.github.telbelix.bean.MvpConfigHolder;
import com.github.telbelix.view.StatusView;
import com.github.telbelix.view.statusView.SimpleStatusView;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.zalmevex.school.map.activity.WebActivity;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.modle.helper.ItemTouchHelperAdapter;
import com.zalmevex.yb.nyxy.view.login.LoginActivity;
import com.zalmevex.yb.nyxy.view.main.AboutActivity;
import com.zalmevex.yb.nyxy.view.main.HomeMoreActivity;
import com.zalmevex.yb.nyxy.view.main.NoticeActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, profile, notices, about and update, function library and share. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Started once for the whole class; several tests load data from it.
     */
    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /**
     * Runs everything already posted to the main looper, such as fragment transactions and dialog
     * clicks, without advancing time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so a second call on the same
     * activity sees the next one; if nothing was started the intent is null and getComponent
     * throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Cells are built through getView(i, null, grid) instead of read from on-screen children, so
     * the names are available without a layout pass; each cell must contain R.id.textView.
     */
    private static List<String> homeNames(MainActivity main) {
        GridView grid = main.findViewById(R.id.home_grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView)).getText().toString());
        }
        return names;
    }

    @Test
    public void homeFollowsTheFunctionLibraryAndTheMessageTabShares() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Five entries in this order; position 4, the last, is the entry that opens the function
        // library.
        assertEquals(List.of("校园地图", "能耗地图", "专题图", "私信", "更多"), homeNames(main));

        GridView grid = main.findViewById(R.id.home_grid);
        grid.performItemClick(null, 4, 4);
        HomeMoreActivity more = next(main, HomeMoreActivity.class);
        RecyclerView list = more.findViewById(R.id.id_recyclerview);
        // A RecyclerView creates no rows until it is measured and laid out; measure(0, 0) is an
        // unspecified size, and 320x480 gives room for the first rows.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        // Tapping the first row unticks the first function, which is why it is missing from the
        // grid checked after resume.
        list.getChildAt(0).findViewById(R.id.linearLayout).performClick();
        ItemTouchHelperAdapter drag = (ItemTouchHelperAdapter) list.getAdapter();
        // Three moves of one step each carry the item at position 3 to the top: 3 to 2, 2 to 1, 1
        // to 0, so the fourth function ends up first.
        drag.onItemMove(3, 2);
        drag.onItemMove(2, 1);
        drag.onItemMove(1, 0);

        // Pausing and resuming makes the home re-read the library: the unticked first entry is
        // gone and the moved one leads, leaving four cells.
        controller.pause().resume();
        assertEquals(List.of("私信", "能耗地图", "专题图", "更多"), homeNames(main));

        main.findViewById(R.id.tab_message).performClick();
        idle();
        // The message tab's fragment view is a single TextView; idle() first lets the fragment
        // transaction run.
        TextView text = (TextView) main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
        assertEquals("消息", text.getText().toString());
        text.performClick();
        // Building SharedActivity runs its onCreate, which starts a chooser wrapping a SEND intent
        // under EXTRA_INTENT with the app's share text.
        SharedActivity share = next(main, SharedActivity.class);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowTappedAfterADragTogglesTheFunctionNowInItsPlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridView) main.findViewById(R.id.home_grid)).performItemClick(null, 4, 4);
        RecyclerView list = next(main, HomeMoreActivity.class).findViewById(R.id.id_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        // the second row dragged to the top (its row keeps its binding) and then tapped there
        ((ItemTouchHelperAdapter) list.getAdapter()).onItemMove(1, 0);
        // Both check states are read after the move and before the tap, so the assertions compare
        // against the state at the new positions.
        boolean moved = checked(list, 0), other = checked(list, 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearLayout).performClick();
        // Only the row now at position 0 may flip; the row at position 1 must keep its state.
        assertEquals(!moved, checked(list, 0));
        assertEquals(other, checked(list, 1));
    }

    /**
     * Lays the list out again before each lookup, because findViewHolderForAdapterPosition returns
     * null for a position without a bound row, which would make this throw.
     */
    private static boolean checked(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        return ((CheckBox) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkBox)).isChecked();
    }

    @Test
    public void aConfiguredStatusViewLetsTheNextScreensOpenAndTheContentLivesInItsScreen() {
        // MvpConfigHolder.config is static, so the configured view stays set for the screens
        // opened afterwards in this test.
        StatusView configured = new SimpleStatusView(RuntimeEnvironment.getApplication());
        MvpConfigHolder.config.setStatusView(configured);
        NoticeActivity notices = Robolectric.setupActivity(NoticeActivity.class);
        assertSame(configured, notices.getStatusView());
        ListView list = (ListView) notices.findViewById(R.id.listView);
        // inflated in the screen's own context: declared click handlers and dialogs find the screen
        assertSame(notices, ((ContextWrapper) list.getContext()).getBaseContext());
        // The first page of notices holds ten items, which arrive asynchronously.
        Waits.until(() -> list.getAdapter().getCount() == 10);

        list.performItemClick(null, 0, 0);
        WebActivity page = next(notices, WebActivity.class);
        // A single view instance is given to one screen only: the web page and a second notices
        // screen each get a different one, while the first keeps it.
        assertNotSame(configured, page.getStatusView());
        NoticeActivity again = Robolectric.setupActivity(NoticeActivity.class);
        assertNotSame(configured, again.getStatusView());
        assertSame(configured, notices.getStatusView());
    }

    @Test
    public void profileShowsTheUserAndLogsOutAfterConfirming() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_username)).setText("20230001");
        ((EditText) login.findViewById(R.id.login_password)).setText("campus123");
        // Logs in through the form so the profile has a stored user to show.
        login.findViewById(R.id.login_login_btn).performClick();
        Waits.until(login::isFinishing);
        MainActivity main = next(login, MainActivity.class);

        // The person tab shows the name and the code prefixed by its label, both from the login
        // answer.
        main.findViewById(R.id.tab_person).performClick();
        idle();
        assertEquals("李明", ((TextView) main.findViewById(R.id.user_name_major)).getText().toString());
        assertEquals("学号:20230001", ((TextView) main.findViewById(R.id.user_code)).getText().toString());

        // Reading the notice intent here also removes it, so the later assertNull checks only what
        // the cancel button started.
        main.findViewById(R.id.notice).performClick();
        assertEquals(NoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        idle();
        main.findViewById(R.id.setting).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling starts nothing and keeps the user logged in.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.setting).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(UserUtils.getUserCode(main));
        assertNull(UserUtils.getUserPassword(main));
    }

    @Test
    public void noticesLoadPageByPageAndOpenTheirPage() {
        NoticeActivity notices = Robolectric.setupActivity(NoticeActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.listView);
        Waits.until(() -> list.getAdapter().getCount() == 10);
        // The refresh listener is not exposed, so it is read from the layout's mListener field and
        // called directly instead of simulating a pull.
        SwipyRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(notices.findViewById(R.id.refresh_view), "mListener");
        // Pulling at the bottom appends the next page: the count goes from 10 to 12, so that page
        // holds two items.
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        Waits.until(() -> list.getAdapter().getCount() == 12);
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // A third page has nothing, so the no-more-data toast is expected right after the call,
        // without waiting.
        assertEquals("已无更多数据!", Waits.toast());
        // Pulling at the top reloads from the first page and replaces the list, so the count drops
        // back to 10.
        pull.onRefresh(SwipyRefreshLayoutDirection.TOP);
        Waits.until(() -> list.getAdapter().getCount() == 10);

        list.performItemClick(null, 0, 0);
        WebActivity page = next(notices, WebActivity.class);
        String url = shadowOf((android.webkit.WebView) page.findViewById(com.zalmevex.school.map.R.id.webView)).getLastLoadedUrl();
        // The page opened for the first notice is loaded from base_url followed by the notice path
        // and its id; the URL is the failure message if the check fails.
        assertTrue(url, url.startsWith(RuntimeEnvironment.getApplication().getString(R.string.base_url) + "notice?id="));
    }

    @Test
    public void aboutShowsTheVersionDownloadsANewerOneAndSharesElseSaysItIsTheLatest() throws Exception {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());

        // The update check is asynchronous; the wait ends only when the newest dialog is the
        // offer, which contains versionName.
        about.findViewById(R.id.rela_update).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.versionName) != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("2.0", ((TextView) offer.findViewById(R.id.versionName)).getText().toString());
        offer.findViewById(R.id.ok).performClick();
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity still returns it.
        Waits.until(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // a content uri the installer may read (a file:// uri would throw on Android 7 and later)
        assertEquals("content", install.getData().getScheme());
        // The file delivered through the install URI must equal the one the server holds, compared
        // as UTF-8 text.
        assertEquals(Files.readString(new File(ReplacementServer.DATA_DIR, "campus-map-2.0.apk").toPath()),
                new String(ReplacementServer.readAll(about.getContentResolver().openInputStream(install.getData())), StandardCharsets.UTF_8));

        about.findViewById(R.id.rela_share).performClick();
        assertEquals(SharedActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // With the installed versionCode raised to 2, the same check must end in the
        // latest-version toast instead of an offer.
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionCode = 2;
        idle();
        about.findViewById(R.id.rela_update).performClick();
        Waits.until(() -> "当前版本为最新".equals(Waits.toast()));
    }
}
