/*
 * Checks that DetailActivity and DeliteActivity show a place's introduction: for a real id the
 * text comes back from the replacement server, and for id "0" the caller's own text is shown. Each
 * test builds the screen from an Intent made by intro() and, where the server is involved, polls
 * with Waits.until until the text view is filled, because the answer arrives after setup returns.
 * When there is no introduction or the id is unknown, DetailActivity writes a placeholder into its
 * text view, while DeliteActivity shows it as a toast and leaves the view empty.
 */
package com.zalmevex.school.map.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.zalmevex.school.map.R;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A place's introduction, from the server by its id or from the caller (id "0"). */
@RunWith(RobolectricTestRunner.class)
public class IntroductionJobTest {

    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    /**
     * Puts the id, the title and the caller's text on the Intent under the keys "id", "title" and
     * "delite"; the text is passed even when empty, as the server cases do.
     */
    private static Intent intro(Class<?> screen, String id, String title, String text) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("id", id).putExtra("title", title).putExtra("delite", text);
    }

    private static TextView text(android.app.Activity activity) {
        return (TextView) activity.findViewById(R.id.textView);
    }

    @Test
    public void showsTheServersTextOfABuildingOrTheCallersText() {
        final DetailActivity building = Robolectric.buildActivity(DetailActivity.class,
                intro(DetailActivity.class, "1002", "图书馆", "")).setup().get();
        // Waits because the server's text is set only after setup has returned, so an immediate
        // read would find an empty view.
        Waits.until(() -> text(building).length() > 0);
        assertEquals("图书馆一层为阅览室，二层为自习室，每天8:00至22:00开放。", text(building).getText().toString());

        // With id "0" the test does not wait, so the caller's text must already be in the view
        // once setup returns.
        DetailActivity given = Robolectric.buildActivity(DetailActivity.class,
                intro(DetailActivity.class, "0", "南门", "学校正门")).setup().get();
        assertEquals("学校正门", text(given).getText().toString());
    }

    @Test
    public void aBuildingWithoutIntroductionOrAnUnknownIdSaysSo() {
        final DetailActivity none = Robolectric.buildActivity(DetailActivity.class,
                intro(DetailActivity.class, "1003", "食堂", "")).setup().get();
        Waits.until(() -> text(none).length() > 0);
        assertEquals("暂无简介", text(none).getText().toString());

        final DetailActivity unknown = Robolectric.buildActivity(DetailActivity.class,
                intro(DetailActivity.class, "4711", "?", "")).setup().get();
        Waits.until(() -> text(unknown).length() > 0);
        assertEquals("暂无简介", text(unknown).getText().toString());

        // DeliteActivity toasts instead
        DeliteActivity delite = Robolectric.buildActivity(DeliteActivity.class,
                intro(DeliteActivity.class, "4711", "?", "")).setup().get();
        // Only the toast shows the message here, so the test polls for it and then checks that the
        // text view stayed empty.
        Waits.until(() -> "暂无简介".equals(Waits.toast()));
        assertEquals("", text(delite).getText().toString());
    }
}
