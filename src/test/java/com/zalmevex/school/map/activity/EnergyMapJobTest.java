package com.zalmevex.school.map.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.zalmevex.school.map.fragment.Data3DMapFragmentEnergy;
import com.zalmevex.stubs.server.ReplacementServer;
import com.zalmevex.yb.nyxy.MainActivity;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.Waits;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 26 from the home: the energy module opens the 3D energy map of the campus. */
@RunWith(RobolectricTestRunner.class)
public class EnergyMapJobTest {

    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
    }

    @Test
    public void theHomesEnergyModuleOpensTheCampusEnergyMap() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((GridView) home.get().findViewById(R.id.home_grid)).performItemClick(null, 1, 1);
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop().destroy();
        assertEquals(SanWeiEnergyActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SanWeiEnergyActivity> energy = Robolectric.buildActivity(SanWeiEnergyActivity.class, open).setup();
        Waits.until(() -> energy.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof Data3DMapFragmentEnergy));
        energy.pause().stop().destroy();
    }
}
