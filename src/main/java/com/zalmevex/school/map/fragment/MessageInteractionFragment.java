/*
 * A screen for one map area that shows its name and its distance from the current location, and
 * opens navigation to it. It then builds one tab and one page for each module the server marks as
 * displayed. initData asks a MessageInteractionPresenter for the module layout using the area id
 * and the user code. The presenter answers in setInterationModel, which fills tabs and
 * fragmentList in the same loop and then installs the tab grid and the pager. Each tab holds a
 * selection flag at index 2, and grid clicks and pager scrolls both rewrite these flags to keep
 * the underline on the current page.
 */
package com.zalmevex.school.map.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.utils.GeoUtil;
import com.github.lorsavan.utils.ImageLoaderUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.NavigationOptionsActivity;
import com.zalmevex.school.map.adapter.FragmentListPageAdapter;
import com.zalmevex.school.map.bean.DynamicActivitiesListBean;
import com.zalmevex.school.map.bean.LocationBean;
import com.zalmevex.school.map.bean.NavigationBean;
import com.zalmevex.school.map.bean.NearCourseBean;
import com.zalmevex.school.map.bean.NearFacilitiyBean;
import com.zalmevex.school.map.bean.NearPeopleBean;
import com.zalmevex.school.map.presenter.MessageInteractionPresenter;
import com.zalmevex.school.map.utils.UserUtils;
import com.zalmevex.school.map.viewInterface.MessageInteractionInterface;

import java.util.ArrayList;
import java.util.List;

public class MessageInteractionFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, MessageInteractionInterface {

    @Override
    public int getLayout() {
        return R.layout.fragment_map_info_show;
    }

    private GridView modelGridView;
    private ViewPager mViewPager;
    /**
     * Pages of the pager, added in the order the server lists its modules.
     */
    private List<Fragment> fragmentList;
    private MessageInteractionPresenter presenter;
    private RelativeLayout relaHead;
    private RelativeLayout relaLoading;
    private RelativeLayout relaReload;
    /**
     * Each entry is {name, icon URL, flag}. The flag "1" marks the selected tab and draws its
     * bottom line, and "0" marks the others.
     */
    private List<String[]> tabs;
    private TextView distance;
    private TextView textName;
    private long polygonid;
    private IconView navigaImg;
    /**
     * Area coordinates from the "map" argument. onClick uses index 0 as the longitude and index 1
     * as the latitude of the navigation target.
     */
    private double[] map;

    @Override
    public void initView(View view) {
        modelGridView = view.findViewById(R.id.model_list_view);
        modelGridView.setOnItemClickListener(this);
        mViewPager = view.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(this);
        textName = view.findViewById(R.id.name);
        relaLoading = view.findViewById(R.id.rela_loading);
        relaReload = view.findViewById(R.id.rela_reload);
        navigaImg = view.findViewById(R.id.view7);
        distance = view.findViewById(R.id.distance);
        relaReload.setOnClickListener(this);
        navigaImg.setOnClickListener(this);
        distance.setOnClickListener(this);
        //禁用顶层手势
        relaHead = view.findViewById(R.id.rela_head);
        // Returning true consumes every touch on the header.
        relaHead.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public BasePresenter initData() {
        presenter = new MessageInteractionPresenter(this);
        // Sized for the three module kinds that setInterationModel knows about: dynamic, activity
        // and nearby.
        fragmentList = new ArrayList<>(3);
        tabs = new ArrayList<>(3);
        Bundle bundle = getArguments();
        polygonid = bundle.getLong("polygonid", 0);
        // Defaults to an empty string. The server's "polygonname" later replaces it in
        // setInterationModel.
        String name = bundle.getString("name", "");
        textName.setText(name);
        setDistance(bundle);
        // The answer arrives in setInterationModel, or through the loading and reload callbacks
        // below.
        presenter.requestModelInfo(polygonid, UserUtils.getUserCode(getContext()));
        return presenter;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Requests the module layout again. The tabs and pages built so far are kept.
        if (id == R.id.rela_reload) {
            relaReload.setVisibility(View.GONE);
            presenter.requestModelInfo(polygonid, UserUtils.getUserCode(getContext()));
        } else if (id == R.id.view7 || id == R.id.distance) {
            NavigationBean navigationBean = new NavigationBean();
            LocationBean endLocation = new LocationBean();
            endLocation.setLon(map[0]);
            endLocation.setLat(map[1]);
            if (TextUtils.isEmpty(textName.getText().toString())) {
                endLocation.setName("终点已选择");
            } else {
                endLocation.setName(textName.getText().toString());
            }
            navigationBean.setEndLocation(endLocation);
            Intent intent = new Intent(getContext(), NavigationOptionsActivity.class);
            intent.putExtra("NavigationBean", navigationBean);
            // The zone id comes from a string resource, not from the area.
            intent.putExtra("zoneid", getContext().getString(R.string.hhxy_zoneid_2d));
            getActivity().startActivity(intent);
        }
    }

    /**
     * Builds tabs and pages from the server's "data" array. Only entries with display == 1 are
     * used, and their "enname" picks the page type. The dynamic tab is created already selected
     * ("1"), and the others start unselected.
     */
    @Override
    public void setInterationModel(JSONObject jsonObject) {
        textName.setText(jsonObject.getString("polygonname"));
        JSONArray array = jsonObject.getJSONArray("data");
        ArrayList<NearCourseBean> nearCourseBeen = null;
        ArrayList<NearFacilitiyBean> nearFacilitiyBen = null;
        ArrayList<NearPeopleBean> nearPeopleBeen = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            if (object.getIntValue("display") == 1) {
                if (object.getString("enname").equals("dynamic")) {
                    tabs.add(new String[]{object.getString("name"), object.getString("icon"), "1"});
                    // A "childData" array is re-serialized and parsed into
                    // DynamicActivitiesListBean objects. "hasNext" is passed on to the page, and a
                    // missing value gives 0.
                    setDynamicFragment(JSON.parseObject(object.getJSONArray("childData").toJSONString(), new TypeReference<ArrayList<DynamicActivitiesListBean>>() {
                    }), object.getIntValue("hasNext"));
                }
                if (object.getString("enname").equals("activity")) {
                    tabs.add(new String[]{object.getString("name"), object.getString("icon"), "0"});
                    setActivityFragment(JSON.parseObject(object.getJSONArray("childData").toJSONString(), new TypeReference<ArrayList<DynamicActivitiesListBean>>() {
                    }), object.getIntValue("hasNext"));
                }
                if (object.getString("enname").equals("nearby")) {
                    // The nearby module is read by position. Entry 0 holds courses under
                    // "childData", while entries 1 and 2 hold facilities and people under "data".
                    // At least three entries are expected.
                    JSONArray data = object.getJSONArray("childData");
                    nearCourseBeen = JSON.parseObject(data.getJSONObject(0).getJSONArray("childData").toJSONString(), new TypeReference<ArrayList<NearCourseBean>>() {
                    });
                    nearFacilitiyBen = JSON.parseObject(data.getJSONObject(1).getJSONArray("data").toJSONString(), new TypeReference<ArrayList<NearFacilitiyBean>>() {
                    });
                    nearPeopleBeen = JSON.parseObject(data.getJSONObject(2).getJSONArray("data").toJSONString(), new TypeReference<ArrayList<NearPeopleBean>>() {
                    });
                    tabs.add(new String[]{object.getString("name"), object.getString("icon"), "0"});
                    // The page is added at the tab's place, so tabs and pages keep one order.
                    setNeabyFragment(nearCourseBeen, nearFacilitiyBen, nearPeopleBeen);
                }
            }
        }
        // The grid and the pager are installed only after every module has been read, so each one
        // sees the complete lists.
        setTabs();
        setViewPagers();
    }

    /**
     * Marks only the clicked tab as selected, redraws the grid and moves the pager. Clicking
     * position 1 of three tabs gives the flags "0", "1", "0".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItemAdapter<String[]> adapter = (ListItemAdapter) parent.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String[] tab = adapter.getItem(i);
            if (i == position) {
                tab[2] = "1";
            } else {
                tab[2] = "0";
            }
        }
        // notifyDataSetInvalidated forces every cell to redraw, so each underline follows its new
        // flag.
        adapter.notifyDataSetInvalidated();
        mViewPager.setCurrentItem(position);
    }

    /**
     * During a drag, ViewPager reports the leftmost visible page as position, so the underline
     * stays on that page until the scroll passes the next one.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Reads the adapter installed by setTabs.
        ListItemAdapter<String[]> adapter = (ListItemAdapter) modelGridView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            String[] tab = adapter.getItem(i);
            if (i == position) {
                tab[2] = "1";
            } else {
                tab[2] = "0";
            }
        }
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Selection is handled in onPageScrolled, so nothing is done here.
     */
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The child fragment manager places the pages inside this fragment's lifecycle.
     */
    private void setViewPagers() {
        FragmentListPageAdapter adapter = new FragmentListPageAdapter(getChildFragmentManager(), fragmentList);
        mViewPager.setAdapter(adapter);
    }

    /**
     * Skipped when the fragment has no activity, for example if the response arrives after
     * detaching. In that case no tab grid appears.
     */
    private void setTabs() {
        if (getActivity() != null) {
            ListItemAdapter<String[]> adapter = new ListItemAdapter<String[]>(getContext(), R.layout.map_model_item, tabs) {
                @Override
                protected void convert(ViewHolder holder, String[] item) {
                    holder.setText(R.id.item_name, item[0]);
                    // The tab icon is loaded from the URL at index 1, in the context of this
                    // fragment.
                    ImageLoaderUtil.getInstance().setIamageLoader(MessageInteractionFragment.this, ((ImageView) holder.getView(R.id.item_image)), item[1]);
                    if (item[2].equals("0")) {
                        holder.setVisible(R.id.bottom_line, false);
                    } else {
                        holder.setVisible(R.id.bottom_line, true);
                    }
                }
            };
            // There is one column per tab, so all tabs share a single row.
            modelGridView.setNumColumns(tabs.size());
            modelGridView.setAdapter(adapter);
        }
    }

    /**
     * Also stores the coordinates for onClick. Without a current location, the distance is shown
     * as "0m".
     */
    private void setDistance(Bundle bundle) {
        map = bundle.getDoubleArray("map");
        if (GeoUtil.getLatlon() != null) {
            String disString = GeoUtil.GetDistance(map[1], map[0], GeoUtil.getLatlon()[0], GeoUtil.getLatlon()[1]);
            distance.setText(disString);
        } else {
            distance.setText("0m");
        }

    }

    /**
     * A null list produces no page, although its tab has already been added. Each page receives
     * the area id, hasNext and the parsed list.
     */
    private void setDynamicFragment(ArrayList<DynamicActivitiesListBean> dynamicActivitiesListBeen, int hasNext) {
        if (dynamicActivitiesListBeen != null) {
            MapDynamicFragment mapDynamicFragment = new MapDynamicFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("polygonid", polygonid);
            bundle.putInt("hasNext", hasNext);
            bundle.putParcelableArrayList("dynamic", dynamicActivitiesListBeen);
            mapDynamicFragment.setArguments(bundle);
            fragmentList.add(mapDynamicFragment);
        }
    }

    private void setActivityFragment(ArrayList<DynamicActivitiesListBean> dynamicActivitiesListBeen, int hasNext) {
        if (dynamicActivitiesListBeen != null) {
            MapActivitiesFragment mapActivitiesFragment = new MapActivitiesFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("polygonid", polygonid);
            bundle.putInt("hasNext", hasNext);
            bundle.putParcelableArrayList("activity", dynamicActivitiesListBeen);
            mapActivitiesFragment.setArguments(bundle);
            fragmentList.add(mapActivitiesFragment);
        }
    }

    /**
     * The page is created when at least one of the three lists is non-null. Null lists are put
     * into the bundle as they are.
     */
    private void setNeabyFragment(ArrayList<NearCourseBean> nearCourseBean, ArrayList<NearFacilitiyBean> nearFacilitiyBean, ArrayList<NearPeopleBean> nearPeopleBeen) {
        if (nearCourseBean != null || nearFacilitiyBean != null || nearPeopleBeen != null) {
            MapNearByFragment mapNearByFragment = new MapNearByFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("nearby", nearCourseBean);
            bundle.putParcelableArrayList("point", nearFacilitiyBean);
            bundle.putParcelableArrayList("user", nearPeopleBeen);
            bundle.putLong("polygonid", polygonid);
            mapNearByFragment.setArguments(bundle);
            fragmentList.add(mapNearByFragment);
        }
    }

    @Override
    public void showLoadingView() {
        relaLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoadingView() {
        relaLoading.setVisibility(View.GONE);
    }

    @Override
    public void showReloadPage() {
        relaReload.setVisibility(View.VISIBLE);
    }
}
