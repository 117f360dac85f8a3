/*
 * Shows three nearby sections (courses, facilities and people) filled from lists passed in the
 * fragment arguments, and turns taps into screen launches. initData reads the argument lists and
 * the polygon id, hides each section whose list is null or empty, and fills the others through the
 * setNear* methods. Those methods write to views that initView assigns, so initView must run
 * before initData. polygonid is the only state the click handlers share: each "see more" link
 * forwards it to a full-list screen. Tapping a course or facility opens a location screen built
 * from the item's floor, coordinates and name.
 */
package com.zalmevex.school.map.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.utils.ViewHeightUtils;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.activity.ChatInterfaceActivity;
import com.zalmevex.school.map.activity.NearCourseListActivity;
import com.zalmevex.school.map.activity.NearFacilitiesListActivity;
import com.zalmevex.school.map.activity.NearPeopleListActivity;
import com.zalmevex.school.map.activity.seeLocationActivity;
import com.zalmevex.school.map.bean.NearCourseBean;
import com.zalmevex.school.map.bean.NearFacilitiyBean;
import com.zalmevex.school.map.bean.NearPeopleBean;
import com.zalmevex.school.map.presenter.NearByPresenter;
import com.zalmevex.school.map.viewInterface.NearByInterface;

import java.util.ArrayList;
import java.util.List;

public class MapNearByFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, NearByInterface {

    /**
     * Created in initData and handed back to the base class as its presenter.
     */
    private NearByPresenter presenter;
    private ListView listNearCourse;
    private GridView gridNearFacilities;
    private ListView listNearPeople;
    private TextView seeMoreCourse;
    private TextView seeMoreFacilities;
    private TextView seeMorePeople;
    private LinearLayout linearCourse;
    private LinearLayout linearFacilities;
    private LinearLayout linearPeople;
    /**
     * Polygon id from the arguments, 0 when the key is absent; it is passed unchanged to every
     * "see more" screen.
     */
    private long polygonid;

    @Override
    public int getLayout() {
        return R.layout.fragment_map_nearby;
    }

    @Override
    public void hideCourseList() {
        this.linearCourse.setVisibility(View.GONE);
    }

    @Override
    public void hideNearFacilities() {
        this.linearFacilities.setVisibility(View.GONE);
    }

    @Override
    public void hidePeople() {
        this.linearPeople.setVisibility(View.GONE);
    }

    @Override
    public BasePresenter initData() {
        presenter = new NearByPresenter(this);
        Bundle bundle = getArguments();
        // Keys "nearby", "point" and "user" hold the course, facility and people lists, and any of
        // them may be absent, which gives null.
        ArrayList<NearCourseBean> nearCourses = bundle.getParcelableArrayList("nearby");
        ArrayList<NearFacilitiyBean> nearFacilities = bundle.getParcelableArrayList("point");
        ArrayList<NearPeopleBean> nearPeople = bundle.getParcelableArrayList("user");
        this.polygonid = bundle.getLong("polygonid", 0);
        // An empty list hides its section but still gets an adapter, while a null list only hides
        // the section and leaves the view without one. The two blocks below follow the same
        // pattern.
        if (nearCourses != null) {
            if (nearCourses.size() == 0) {
                hideCourseList();
            }
            setNearCourseList(nearCourses);
        } else {
            hideCourseList();
        }
        if (nearFacilities != null) {
            if (nearFacilities.size() == 0) {
                hideNearFacilities();
            }
            setNearFacilities(nearFacilities);
        } else {
            hideNearFacilities();
        }
        if (nearPeople != null) {
            if (nearPeople.size() == 0) {
                hidePeople();
            }
            setNearPeople(nearPeople);
        } else {
            hidePeople();
        }
        return presenter;
    }

    @Override
    public void initView(View view) {
        listNearCourse = view.findViewById(R.id.near_course);
        gridNearFacilities = view.findViewById(R.id.near_facilities);
        listNearPeople = view.findViewById(R.id.near_people);
        seeMoreCourse = view.findViewById(R.id.see_more_course);
        seeMoreFacilities = view.findViewById(R.id.see_more_facilities);
        seeMorePeople = view.findViewById(R.id.see_more_people);
        // All three links share onClick, which tells them apart by view id.
        seeMorePeople.setOnClickListener(this);
        seeMoreFacilities.setOnClickListener(this);
        seeMoreCourse.setOnClickListener(this);
        linearCourse = view.findViewById(R.id.linear_course);
        linearFacilities = view.findViewById(R.id.linear_facilities);
        linearPeople = view.findViewById(R.id.linear_people);
        // The three lists share onItemClick, which branches on the parent's id.
        listNearCourse.setOnItemClickListener(this);
        gridNearFacilities.setOnItemClickListener(this);
        listNearPeople.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.see_more_course) {
            // Each screen gets the same "polygonid" extra, so all three full lists are scoped to
            // the same area.
            startActivity(new Intent(getContext(), NearCourseListActivity.class).putExtra("polygonid", polygonid));
        } else if (viewId == R.id.see_more_facilities) {
            startActivity(new Intent(getContext(), NearFacilitiesListActivity.class).putExtra("polygonid", polygonid));
        } else if (viewId == R.id.see_more_people) {
            startActivity(new Intent(getContext(), NearPeopleListActivity.class).putExtra("polygonid", polygonid));
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from the list, not the tapped row, because one handler serves every list.
        int viewId = parent.getId();
        if (viewId == R.id.near_course) {
            // This cast matches the adapter type set in setNearCourseList; the facilities branch
            // below casts to the ArrayAdapter set in setNearFacilities.
            NearCourseBean courseItem = (NearCourseBean) ((ListItemAdapter) parent.getAdapter()).getItem(position);
            Intent courseIntent = new Intent(getContext(), seeLocationActivity.class);
            courseIntent.putExtra("floor", courseItem.getFloor());
            // Lonlat is a "lon,lat" string split at the comma, so "113.6,34.7" gives {113.6, 34.7}
            // with longitude first. A value without a comma, or with a part that is not a number,
            // throws here.
            courseIntent.putExtra("map", new double[]{Double.parseDouble(courseItem.getLonlat().split(",")[0]), Double.parseDouble(courseItem.getLonlat().split(",")[1])});
            courseIntent.putExtra("name", courseItem.getCoursename());
            startActivity(courseIntent);
        } else if (viewId == R.id.near_facilities) {
            NearFacilitiyBean facilitiesItem = (NearFacilitiyBean) ((ArrayAdapter) parent.getAdapter()).getItem(position);
            Intent facilitiesIntent = new Intent(getContext(), seeLocationActivity.class);
            facilitiesIntent.putExtra("floor", facilitiesItem.getFloor());
            facilitiesIntent.putExtra("map", new double[]{Double.parseDouble(facilitiesItem.getLonlat().split(",")[0]), Double.parseDouble(facilitiesItem.getLonlat().split(",")[1])});
            facilitiesIntent.putExtra("name", facilitiesItem.getPointname());
            startActivity(facilitiesIntent);
        } else if (viewId == R.id.near_people) {
        }
    }

    @Override
    public void setNearCourseList(List<NearCourseBean> list) {
        // Anonymous ListItemAdapter subclass whose convert fills one course row from one bean.
        ListItemAdapter adapter = new ListItemAdapter<NearCourseBean>(getContext(), R.layout.near_course_item, list) {
            @Override
            protected void convert(ViewHolder viewHolder, NearCourseBean item) {
                viewHolder.setText(R.id.name, item.getCoursename());
                viewHolder.setText(R.id.location, item.getClassroom());
                viewHolder.setText(R.id.datetime, item.getTime());
                viewHolder.setText(R.id.term, item.getSemaster());
            }
        };
        listNearCourse.setAdapter(adapter);
        ViewHeightUtils.setListViewHeightBasedOnChildren(listNearCourse);
    }

    @Override
    public void setNearFacilities(List<NearFacilitiyBean> list) {
        // With a plain text layout, ArrayAdapter shows each bean through its toString. Unlike the
        // two lists, this grid's height is not recomputed after the adapter is set.
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.near_facilities_textview, list);
        gridNearFacilities.setAdapter(adapter);
    }

    @Override
    public void setNearPeople(List<NearPeopleBean> list) {
        ListItemAdapter adapter = new ListItemAdapter<NearPeopleBean>(getContext(), R.layout.near_people_item, list) {
            @Override
            protected void convert(ViewHolder viewHolder, NearPeopleBean item) {
                viewHolder.setText(R.id.name, item.getUsername());
                // Gender codes 1, 2 and 3 are handled. Any other value sets nothing on the sex
                // view.
                if (item.getGender() == 1) {
                    viewHolder.setText(R.id.sex, getResources().getString(R.string.icon_man));
                    viewHolder.setTextColor(R.id.sex, Color.parseColor("#55abe3"));
                } else if (item.getGender() == 2) {
                    viewHolder.setText(R.id.sex, getResources().getString(R.string.icon_woman));
                    viewHolder.setTextColor(R.id.sex, Color.parseColor("#f79494"));
                } else if (item.getGender() == 3) {
                    viewHolder.setText(R.id.sex, "");
                }
                // A people row opens a chat through this listener on its container rather than
                // through onItemClick. The bean's user id and name are sent as "other" and
                // "otherName".
                viewHolder.setOnClickListener(R.id.rl, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ChatInterfaceActivity.class);
                        intent.putExtra("other", item.getUserid());
                        intent.putExtra("otherName", item.getUsername());
                        startActivity(intent);
                    }
                });
            }
        };
        listNearPeople.setAdapter(adapter);
        ViewHeightUtils.setListViewHeightBasedOnChildren(listNearPeople);
    }
}
