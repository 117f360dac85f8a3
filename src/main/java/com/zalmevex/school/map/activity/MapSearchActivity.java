/*
 * Search screen of the school map: it asks MapSearchPresenter for the zone's parent departments
 * and the hot and history lists, switches between a home panel, a result list and an error image
 * as the user types, searches or goes back, and hands the chosen place back to the opening screen
 * through setResult and finish. The presenter calls back into the MapSearchInterface methods to
 * fill the grid and lists. The result list is filled by two adapters holding different bean types,
 * so onItemClick checks the item's type. Location updates and failures arrive over EventBus
 * between the register in initView and the unregister in onDestroy. The caller tells picks apart
 * by result code: 100 carries a list under "SearchBeans", 102 an "OrganizationBean" and 103 a
 * "SearchResultBean".
 */
package com.zalmevex.school.map.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lorsavan.libs.IconView;
import com.github.lorsavan.utils.GeoUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.github.lorsavan.cache.ACache;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.mapview.util.utils.URLUtil;
import com.zalmevex.mixlocation.MixLocation;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.DepartmentBean;
import com.zalmevex.school.map.bean.OrganizationBean;
import com.zalmevex.school.map.bean.SearchBean;
import com.zalmevex.school.map.bean.SearchResultBean;
import com.zalmevex.school.map.presenter.MapSearchPresenter;
import com.zalmevex.school.map.viewInterface.MapSearchInterface;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own text, click and item-click listener, so onClick and onItemClick dispatch on the
 * id of the view that fired.
 */
public class MapSearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, MapSearchInterface {


    private GridView departmentView;
    private IconView back;
    private IconView searchDel;
    private IconView searchBtn;
    private EditText editSearch;
    private RelativeLayout relaSearch;
    private ListView historyListView;
    private MapSearchPresenter presenter;
    private ListView hotListView;
    private ImageView errorImg;
    /**
     * Home panel shown while the search box is empty; its visibility also decides whether back
     * leaves the screen or only returns to it.
     */
    private LinearLayout includeLayout;
    private ListView resultListView;
    private TextView clearHistory;
    private ImageView guideImage;

    /**
     * Divider shown and hidden together with the department grid.
     */
    private View line;

    @Override
    public int getLayout() {
        return R.layout.details_search_layout;
    }

    @Override
    public BasePresenter initData() {
        // The zone id from the launching intent is set on the presenter before the department and
        // hot/history requests are issued.
        presenter = new MapSearchPresenter(this);
        Intent intent = getIntent();
        presenter.setZoneid(intent.getStringExtra("zoneid"));
        presenter.requestParentDepartments();
        presenter.getHotAndHistory();

        // Uses guideImage, departmentView and line, so initView must already have bound them. A
        // non-empty "MapSearchGuide" entry, written when the guide is tapped, keeps the guide
        // hidden on later launches.
        if (!TextUtils.isEmpty(ACache.get(getApplicationContext()).getAsString("MapSearchGuide"))) {
            guideImage.setVisibility(View.GONE);
        } else {
            guideImage.setVisibility(View.VISIBLE);
        }

        // The extra defaults to true, so a caller that omits "isShowDepartment" gets the
        // department grid and its divider.
        if (getIntent().getBooleanExtra("isShowDepartment", true)) {
            departmentView.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        } else {
            departmentView.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }


        return presenter;
    }

    @Override
    public void initView(View view) {
        hideToolBar();
        // Registered here and unregistered in onDestroy, so the two @Subscribe methods receive
        // events only while the activity exists.
        EventBus.getDefault().register(this);
        back = findViewById(R.id.back);
        searchDel = findViewById(R.id.search_del);
        searchBtn = findViewById(R.id.search_btn);
        editSearch = findViewById(R.id.search_edit);
        relaSearch = findViewById(R.id.rela_search);

        historyListView = findViewById(R.id.history_list_view);
        hotListView = findViewById(R.id.hot_list_view);
        departmentView = findViewById(R.id.department_view);
        errorImg = findViewById(R.id.error_img);
        includeLayout = findViewById(R.id.include_view);
        resultListView = findViewById(R.id.result_list_view);
        line = findViewById(R.id.line);
        clearHistory = findViewById(R.id.clear_history);
        guideImage = findViewById(R.id.guide_image);


        back.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        searchDel.setOnClickListener(this);
        // The department grid, result list and history list all share onItemClick, which tells
        // them apart by parent id.
        departmentView.setOnItemClickListener(this);
        editSearch.addTextChangedListener(this);
        resultListView.setOnItemClickListener(this);
        historyListView.setOnItemClickListener(this);
        guideImage.setOnClickListener(this);
        clearHistory.setOnClickListener(this);


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the text returns to the home panel and hides results and the error image.
        // Typing only reveals the search and delete buttons; the search itself starts from the
        // search button.
        if (TextUtils.isEmpty(s.toString())) {
            errorImg.setVisibility(View.GONE);
            searchBtn.setVisibility(View.GONE);
            searchDel.setVisibility(View.GONE);
            resultListView.setVisibility(View.GONE);
            includeLayout.setVisibility(View.VISIBLE);

        } else {
            searchBtn.setVisibility(View.VISIBLE);
            searchDel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finish();
        } else if (id == R.id.search_del) {
            editSearch.setText("");
        } else if (id == R.id.search_btn) {
            // The typed text goes to startLocation with true, while a department pick passes its
            // pid with false.
            presenter.startLocation(editSearch.getText().toString(), true);
        } else if (id == R.id.guide_image) {
            guideImage.setVisibility(View.GONE);
            // Any non-empty value works, since initData only tests for emptiness.
            ACache.get(getContext()).put("MapSearchGuide", "true");
        } else if (id == R.id.clear_history) {
            presenter.clearHistory();
            // The button is hidden at once rather than waiting for the presenter to deliver an
            // empty history through setHistory.
            clearHistory.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The keyboard is hidden before every branch, including those that finish the activity.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        //隐藏软键盘
        imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);

        int parentId = parent.getId();
        if (parentId == R.id.department_view) {
            // The cast matches the ListItemAdapter of DepartmentBean installed by showTypeView.
            ListItemAdapter<DepartmentBean> departmentBeanListItemAdapter = (ListItemAdapter<DepartmentBean>) departmentView.getAdapter();
            DepartmentBean department = departmentBeanListItemAdapter.getItem(position);
            presenter.startLocation(department.getPid(), false);
        } else if (parentId == R.id.result_list_view) {
            Intent intent = new Intent();
            ListItemAdapter adapter = (ListItemAdapter) resultListView.getAdapter();
            List<SearchBean> searchBeen = new ArrayList<>();
            // The list holds OrganizationBean rows after setResult and SearchResultBean rows after
            // setSearchReslut, so the row type picks the mapping into a SearchBean.
            if (adapter.getItem(position) instanceof OrganizationBean) {
                OrganizationBean item = (OrganizationBean) adapter.getItem(position);
                if (item != null) {
                    SearchBean searchBean = new SearchBean();
                    searchBean.setId(item.getGid());
                    searchBean.setName(item.getName());
                    searchBean.setContent(item.getContent());
                    searchBean.setAddressName(item.getAddress());
                    searchBean.setPhone(item.getTelephone());
                    if (!TextUtils.isEmpty(item.getCoordinate())) {
                        // Brackets are stripped and the rest split on the comma. For example
                        // "[120.1,30.2]" becomes "120.1,30.2", then {"120.1", "30.2"}, stored as
                        // {120.1, 30.2} in the same order.
                        String replace = item.getCoordinate().replace("[", "").replace("]", "");
                        String[] split = replace.split(",");
                        searchBean.setLocation(new double[]{Double.parseDouble(split[0]), Double.parseDouble(split[1])});
                    }
                    searchBeen.add(searchBean);
                }

            } else {
                // Any row that is not an OrganizationBean is cast to SearchResultBean. No address
                // is copied, and the phone comes from the nested organization only when one is
                // attached.
                SearchResultBean item = (SearchResultBean) adapter.getItem(position);
                if (item != null) {
                    SearchBean searchBean = new SearchBean();
                    searchBean.setContent(item.getContent());
                    searchBean.setId(item.getId());
                    searchBean.setName(item.getName());
                    if (item.getOrganizationBean() != null) {
                        searchBean.setPhone(item.getOrganizationBean().getTelephone());
                    }
                    if (!TextUtils.isEmpty(item.getCoordinate())) {
                        String replace = item.getCoordinate().replace("[", "").replace("]", "");
                        String[] split = replace.split(",");
                        searchBean.setLocation(new double[]{Double.parseDouble(split[0]), Double.parseDouble(split[1])});
                    }
                    searchBeen.add(searchBean);
                }

            }
            // Only a built bean goes into history. When the row was null, the empty list is still
            // returned with code 100.
            if (searchBeen.size() != 0) {
                presenter.addHistory(searchBeen.get(0));
            }
            intent.putExtra("SearchBeans", (Serializable) searchBeen);
            setResult(100, intent);
            finish();
        } else if (parentId == R.id.history_list_view) {
            ListItemAdapter adapter = (ListItemAdapter) historyListView.getAdapter();
            // A history pick is returned as stored and is not added to history again.
            SearchBean searchBean = (SearchBean) adapter.getItem(position);
            Intent intent = new Intent();
            List<SearchBean> searchBeen = new ArrayList<>();
            searchBeen.add(searchBean);
            intent.putExtra("SearchBeans", (Serializable) searchBeen);
            setResult(100, intent);
            finish();
        }

    }

    @Override
    public void showTypeView(List<DepartmentBean> departments) {
        ListItemAdapter adapter = new ListItemAdapter<DepartmentBean>(getContext(), R.layout.mapsearch_department_item, departments) {
            @Override
            protected void convert(ViewHolder holder, DepartmentBean bean) {
                holder.setText(R.id.name, bean.getParentDeptname());
                // The icon URL is rootURL followed by the bean's icon path.
                holder.setImageUrl(R.id.image, URLUtil.rootURL + bean.getIcon());
            }
        };
        departmentView.setAdapter(adapter);

    }

    @Override
    public void setHotList(List<String> lists) {
    }

    @Override
    public void setHistory(List<SearchBean> historyBeans) {
        // The clear button is only hidden here for an empty history; this method never makes it
        // visible.
        if (historyBeans.size() == 0) {
            clearHistory.setVisibility(View.GONE);
        }
        ListItemAdapter adapter = new ListItemAdapter<SearchBean>(getContext(), R.layout.type_search_list_item, historyBeans) {
            @Override
            protected void convert(ViewHolder holder, SearchBean bean) {
                holder.setText(R.id.title, bean.getName());
                holder.setImageResource(R.id.image, R.drawable.sj);
            }
        };
        historyListView.setAdapter(adapter);
    }

    @Override
    public void noneResult() {
        // The error image replaces both the result list and the home panel.
        errorImg.setVisibility(View.VISIBLE);
        resultListView.setVisibility(View.GONE);
        includeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back leaves only from the home panel; from results or the error image it first returns
        // to the home panel.
        if (includeLayout.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            includeLayout.setVisibility(View.VISIBLE);
          resultListView.setVisibility(View.GONE);
          errorImg.setVisibility(View.GONE);
        }

    }

    @Override
    public void setResult(List<OrganizationBean> results) {
        // Results replace the home panel. The error image is not touched here, unlike in
        // setSearchReslut.
        resultListView.setVisibility(View.VISIBLE);
        includeLayout.setVisibility(View.GONE);
        ListItemAdapter adapter = new ListItemAdapter<OrganizationBean>(getContext(), R.layout.map_search_result_item, results) {
            @Override
            protected void convert(ViewHolder holder, OrganizationBean item) {
                // A null row leaves the holder's views as they were.
                if (item != null) {
                    if (!TextUtils.isEmpty(item.getName())) {
                        holder.setText(R.id.name, item.getName());
                    } else {
                        // Empty values are written as "" so a reused row view does not keep text
                        // from an earlier item.
                        holder.setText(R.id.name, "");
                    }
                    if (!TextUtils.isEmpty(item.getAddress())) {
                        holder.setText(R.id.community, item.getAddress());
                    } else {
                        holder.setText(R.id.community, "");
                    }

                    holder.setOnClickListener(R.id.call_phone, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The phone is checked when the button is tapped: the presenter places
                            // the call, otherwise a short toast is shown.
                            if (!TextUtils.isEmpty(item.getTelephone())) {
                                presenter.callPhone(item.getTelephone());
                            } else {
                                ToastUtil.showShort(getContext(), "无电话号码");
                            }

                        }
                    });
                    // A distance is shown only when the row has a coordinate and
                    // GeoUtil.getLatlon() is non-null. The parsed parts go to GetDistance in
                    // swapped order: for "[120.1,30.2]" it receives 30.2, 120.1, then
                    // getLatlon()[0] and [1].
                    if(!TextUtils.isEmpty(item.getCoordinate())&&GeoUtil.getLatlon()!=null){
                        String replace = item.getCoordinate().replace("[", "").replace("]", "");
                        String[] split = replace.split(",");
                        String str = GeoUtil.GetDistance(Double.parseDouble(split[1]), Double.parseDouble(split[0]), GeoUtil.getLatlon()[0], GeoUtil.getLatlon()[1]);
                        holder.setText(R.id.distance, str);
                    }else{
                        // "0" is the fallback when there is no coordinate or no current position.
                        holder.setText(R.id.distance, "0");
                    }

                    holder.setOnClickListener(R.id.navigation, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is always attached, and the coordinate is checked at
                            // tap time. With one, the row is returned with code 102; without one,
                            // a toast is shown and the screen stays open.
                            if (!TextUtils.isEmpty(item.getCoordinate())) {
                                Intent intent =new Intent();
                                intent.putExtra("OrganizationBean", (Serializable) item);
                                setResult(102, intent);
                                finish();
                            }else{
                                ToastUtil.showShort(getContext(), "无导航数据");
                            }
                        }
                    });
                }
            }
        };
        resultListView.setAdapter(adapter);
    }

    @Override
    public void setSearchReslut(List<SearchResultBean> results) {
        // Unlike setResult, this also hides the error image left by an earlier noneResult.
        resultListView.setVisibility(View.VISIBLE);
        includeLayout.setVisibility(View.GONE);
        errorImg.setVisibility(View.GONE);

        ListItemAdapter adapter = new ListItemAdapter<SearchResultBean>(getContext(), R.layout.map_search_result_item, results) {
            @Override
            protected void convert(ViewHolder holder, SearchResultBean item) {
                if (item != null) {
                    if (!TextUtils.isEmpty(item.getName())) {
                        holder.setText(R.id.name, item.getName());
                    }
                    // Same distance rule and swapped argument order as the OrganizationBean rows.
                    if(!TextUtils.isEmpty(item.getCoordinate())&&GeoUtil.getLatlon()!=null){
                        String replace = item.getCoordinate().replace("[", "").replace("]", "");
                        String[] split = replace.split(",");
                        String str = GeoUtil.GetDistance(Double.parseDouble(split[1]), Double.parseDouble(split[0]), GeoUtil.getLatlon()[0], GeoUtil.getLatlon()[1]);
                        holder.setText(R.id.distance, str);
                    }else{
                        holder.setText(R.id.distance, "0");
                    }
                    if (!TextUtils.isEmpty(item.getCoordinate())) {
                        // The listener is only attached when a coordinate exists; otherwise it is
                        // cleared, so a recycled row view keeps none from an earlier item.
                        holder.setOnClickListener(R.id.navigation, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                // A tap returns the row under "SearchResultBean" with code 103,
                                // distinct from the 100 and 102 used by the other picks.
                                intent.putExtra("SearchResultBean", item);
                                setResult(103, intent);
                                finish();
                            }
                        });
                    } else {
                        holder.setOnClickListener(R.id.navigation, null);
                    }

                }
            }
        };
        resultListView.setAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLocation(MixLocation.MixLocationResult result) {
        // Delivered on the main thread. A null result is ignored; otherwise longitude goes into
        // slot 0 and latitude into slot 1.
        if (result != null) {
            locLanlat[0] = result.longitude;
            locLanlat[1] = result.latitude;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void errorLocation(ArrayList<Integer> errorCodes) {
        ToastUtil.showShort(getContext(), "定位失败");
    }

    /**
     * Starts as {0, 0} and is overwritten by each location event.
     */
    private double[] locLanlat = new double[2];

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops EventBus from delivering events to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


}
