/*
 * The app's main screen has two parts. A grid of home modules is rebuilt on each resume from the
 * "homeItem" cache, which is seeded from resources on the first run, and it always ends with a
 * "more" entry. A tapped module either opens the function library, switches to the map tab, or
 * starts the activity whose class name is the module id, passing the map settings. The bottom
 * RadioGroup switches between the grid and tab fragments that are created once, found again by
 * tag, and only hidden or shown afterwards.
 */
package com.zalmevex.yb.nyxy;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.cache.ACache;
import com.github.lorsavan.utils.ImageLoaderUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.zalmevex.school.map.fragment.Data2DMapFragment;
import com.zalmevex.school.thematic.map.bean.MonitorTypeBean;
import com.zalmevex.yb.nyxy.modle.ServerBean;
import com.zalmevex.yb.nyxy.modle.bean.PicEntity;
import com.zalmevex.yb.nyxy.view.main.HomeMoreActivity;
import com.zalmevex.yb.nyxy.view.main.PersonFragment;
import com.zalmevex.yb.nyxy.view.main.TextFragment;
import com.zalmevex.yb.nyxy.view.monitor.MonitorChildMenuActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the home modules kept in "homeItem", and the tabs of the bottom bar.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    /** The home entry that opens the function library. */
    private static final String MORE = "more";
    /** The home entry of the campus map, which is a tab. */
    private static final String MAP = "map";

    private GridView homeGrid;
    private RadioGroup tabs;
    /**
     * Holds only the modules marked as shown, plus the trailing "more" entry, so grid positions
     * follow this list rather than the cache.
     */
    private ListItemAdapter<PicEntity> homeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        homeGrid = findViewById(R.id.home_grid);
        // A module's image is whatever string the cache holds. Seeded modules get android.resource
        // URIs built by image().
        homeAdapter = new ListItemAdapter<PicEntity>(this, R.layout.home_grid_item, new ArrayList<PicEntity>()) {
            @Override
            protected void convert(ViewHolder holder, PicEntity item) {
                holder.setText(R.id.textView, item.getName());
                ImageLoaderUtil.getInstance().setIamageLoader(MainActivity.this, (ImageView) holder.getView(R.id.imageView), item.getImg());
            }
        };
        homeGrid.setAdapter(homeAdapter);
        homeGrid.setOnItemClickListener(this);
        tabs = findViewById(R.id.main_tabs);
        tabs.setOnCheckedChangeListener(this);
        // The listener is registered first so this check runs onCheckedChanged. That method uses
        // homeGrid, so homeGrid has to be assigned before this line.
        tabs.check(R.id.tab_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the function library may have changed the modules' order and visibility
        List<PicEntity> shown = new ArrayList<>();
        // The cache is read on every resume, so the list the user sees follows what was last
        // stored.
        for (PicEntity entity : homeItems().getData()) {
            if (entity.isShow()) {
                shown.add(entity);
            }
        }
        // The "more" entry is created here each time and never written to the cache, so it always
        // appears last and the grid is never empty.
        shown.add(new PicEntity(MORE, getString(R.string.home_more), image(R.drawable.home_more), true));
        homeAdapter.replaceAll(shown);
    }

    /** The cached home modules; the first time, every module of the app, all shown. */
    @SuppressWarnings("unchecked")
    private ServerBean<List<PicEntity>> homeItems() {
        ACache cache = ACache.get(this);
        ServerBean<List<PicEntity>> items = (ServerBean<List<PicEntity>>) cache.getAsObject("homeItem");
        // A missing entry, or one whose status is not "true", is replaced by the full module list
        // from resources, all marked shown.
        if (items == null || !"true".equals(items.getStatus())) {
            List<PicEntity> modules = new ArrayList<>();
            String[] ids = getResources().getStringArray(R.array.home_module_ids);
            String[] names = getResources().getStringArray(R.array.home_module_names);
            TypedArray icons = getResources().obtainTypedArray(R.array.home_module_icons);
            // The id, name and icon arrays are read at the same index, so they must line up item
            // for item, and names must have at least as many items as ids. Each id is either a
            // fully qualified activity class name, "more" or "map", as onItemClick reads it.
            for (int i = 0; i < ids.length; i++) {
                modules.add(new PicEntity(ids[i], names[i], image(icons.getResourceId(i, 0)), true));
            }
            // A TypedArray from obtainTypedArray has to be recycled once it has been read.
            icons.recycle();
            items = new ServerBean<>();
            // Saving status "true" makes the next read take this cached list as it is.
            items.setStatus("true");
            items.setData(modules);
            cache.put("homeItem", items);
        }
        return items;
    }

    private String image(int drawable) {
        return "android.resource://" + getPackageName() + "/" + drawable;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid has no header, so the click position is the index in homeAdapter.
        PicEntity module = homeAdapter.getItem(position);
        if (MORE.equals(module.getId())) {
            startActivity(new Intent(this, HomeMoreActivity.class));
            return;
        }
        if (MAP.equals(module.getId())) {
            // The module does not open a screen; checking the tab runs onCheckedChanged, which
            // hides the grid and shows the map fragment.
            tabs.check(R.id.tab_map);
            return;
        }
        // a module is the screen of its class name, on the campus map; one that is not in this build says so
        Intent intent = new Intent().setClassName(this, module.getId())
                .putExtra("mapId", getString(R.string.map_2d_id))
                .putExtra(Data2DMapFragment.MAP_URL, getString(R.string.map_url))
                .putExtra(Data2DMapFragment.MAP_2D_ID, getString(R.string.map_2d_id))
                .putExtra(Data2DMapFragment.MAP_3D_ID, getString(R.string.map_3d_id))
                .putExtra(Data2DMapFragment.MAP_PATH, getString(R.string.map_path))
                .putExtra("MAP_MID", getString(R.string.energy_mid))
                .putExtra("TITLE", module.getName());
        if (MonitorChildMenuActivity.class.getName().equals(module.getId())) {
            // Only the monitor menu screen gets the list of kinds, built fresh from resources on
            // each tap.
            intent.putParcelableArrayListExtra("MonitorTypeBean", monitorMenu());
        }
        // A class name not declared as an activity resolves to null and produces a warning toast,
        // rather than startActivity throwing ActivityNotFoundException.
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            ToastUtil.showShortWarn(this, getString(R.string.home_no_module));
        } else {
            startActivity(intent);
        }
    }

    /** The thematic module's menu: its kinds, each with its mid, name and icon. */
    private ArrayList<MonitorTypeBean> monitorMenu() {
        ArrayList<MonitorTypeBean> menu = new ArrayList<>();
        // The three monitor menu arrays are read at the same index and must line up, with names
        // and icons at least as long as mids.
        int[] mids = getResources().getIntArray(R.array.monitor_menu_mids);
        String[] names = getResources().getStringArray(R.array.monitor_menu_names);
        String[] icons = getResources().getStringArray(R.array.monitor_menu_icons);
        for (int i = 0; i < mids.length; i++) {
            MonitorTypeBean kind = new MonitorTypeBean();
            kind.setMid(mids[i]);
            kind.setName(names[i]);
            kind.setAppIcon(icons[i]);
            menu.add(kind);
        }
        return menu;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The grid is visible only for the home tab. For other tabs it is hidden while a fragment
        // covers the content area.
        homeGrid.setVisibility(checkedId == R.id.tab_home ? View.VISIBLE : View.GONE);
        // each tab keeps its page (the map keeps its loaded campus); the home is the grid beneath them
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every fragment the manager holds is hidden first, so at most the one for the checked tab
        // is visible after the commit.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            transaction.hide(page);
        }
        if (checkedId != R.id.tab_home) {
            // A tab's fragment is tagged with its radio button id as text. A second visit finds
            // and shows the same instance, keeping its state, instead of adding a new one.
            Fragment tab = getSupportFragmentManager().findFragmentByTag(String.valueOf(checkedId));
            if (tab == null) {
                transaction.add(R.id.main_content, newTab(checkedId), String.valueOf(checkedId));
            } else {
                transaction.show(tab);
            }
        }
        transaction.commit();
    }

    private Fragment newTab(int id) {
        if (id == R.id.tab_map) {
            Bundle arguments = new Bundle();
            arguments.putString(Data2DMapFragment.MAP_URL, getString(R.string.map_url));
            arguments.putString(Data2DMapFragment.MAP_2D_ID, getString(R.string.map_2d_id));
            arguments.putString(Data2DMapFragment.MAP_3D_ID, getString(R.string.map_3d_id));
            arguments.putString(Data2DMapFragment.MAP_PATH, getString(R.string.map_path));
            Fragment map = new Data2DMapFragment();
            map.setArguments(arguments);
            return map;
        }
        // The map tab gets the map settings as arguments, tab_person gets PersonFragment, and any
        // other id gets a TextFragment with the message text.
        return id == R.id.tab_person ? PersonFragment.newInstance() : TextFragment.newInstance(getString(R.string.tab_message));
    }
}
