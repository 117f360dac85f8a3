package com.zalmevex.yb.nyxy.view.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevex.school.thematic.map.activity.MonitorActivity;
import com.zalmevex.school.thematic.map.bean.MonitorTypeBean;
import com.zalmevex.yb.nyxy.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: a thematic module's menu lists its kinds and opens the map of the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class MonitorChildMenuJobTest {

    @Test
    public void listsTheMenuAndOpensTheMapOfTheTappedItem() {
        ArrayList<MonitorTypeBean> menu = new ArrayList<>();
        MonitorTypeBean camera = new MonitorTypeBean();
        camera.setMid(302);
        camera.setName("视频监控");
        camera.setAppIcon("icon/camera.png");
        menu.add(camera);
        Intent intent = new Intent().putParcelableArrayListExtra("MonitorTypeBean", menu)
                .putExtra("MAP_2D_ID", "1000").putExtra("MAP_PATH", "campus").putExtra("TITLE", "专题图");
        MonitorChildMenuActivity activity = Robolectric.buildActivity(MonitorChildMenuActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("视频监控", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView)).getText().toString());

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("302", opened.getStringExtra("ID"));
        assertEquals("1000", opened.getStringExtra("MAP_2D_ID"));
        assertTrue(opened.getBooleanExtra("isShowInfo", false));
    }
}
