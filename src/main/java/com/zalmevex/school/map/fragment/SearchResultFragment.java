/*
 * Displays a list of search results passed in through the arguments. Each row shows the result's
 * name and address, its distance from a given location, and a button that opens the phone dialer
 * with the result's number.
 */
package com.zalmevex.school.map.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.adapter.helper.ListItemAdapter;
import com.adapter.helper.ViewHolder;
import com.github.lorsavan.utils.GeoUtil;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseFragment;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.SearchBean;

import java.util.List;

public class SearchResultFragment extends BaseFragment {

    @Override
    public int getLayout() {
        return R.layout.fragment_search_result;
    }

    private ListView listView;
    private ListItemAdapter<SearchBean> adapter;

    @Override
    public void initView(View view) {
        listView = view.findViewById(R.id.listView);

    }

    @Override
    public BasePresenter initData() {
        Bundle bundle = getArguments();
        // Expects a serialized List<SearchBean> under "SearchBeans" and the reference location
        // under "bdLocation". If the list is absent, no adapter is set.
        setOrganizationList((List<SearchBean>) bundle.getSerializable("SearchBeans"), bundle.getDoubleArray("bdLocation"));
        return presenter;
    }

    private void setOrganizationList(List<SearchBean> searchBeanList, final double[] locLatlon) {
        if (searchBeanList != null) {
            // The adapter uses the list from the arguments.
            adapter = new ListItemAdapter<SearchBean>(getContext(), R.layout.map_search_result_item, searchBeanList) {
                @Override
                protected void convert(ViewHolder holder, final SearchBean item) {
                    // Empty fields clear the text, so a recycled row keeps nothing of an earlier item.
                    if (item != null) {
                        if (!TextUtils.isEmpty(item.getName())) {
                            holder.setText(R.id.name, item.getName());
                        } else {
                            holder.setText(R.id.name, "");
                        }
                        if (!TextUtils.isEmpty(item.getAddressName())) {
                            holder.setText(R.id.community, item.getAddressName());
                        } else {
                            holder.setText(R.id.community, "");
                        }
                        // A distance is shown only when both the item and the reference location
                        // have coordinates. The item passes index 1 first and the reference passes
                        // index 0 first.
                        if (item.getLocation() != null && locLatlon != null) {
                            String distance = GeoUtil.GetDistance(item.getLocation()[1], item.getLocation()[0], locLatlon[0], locLatlon[1]);
                            holder.setText(R.id.distance, distance);
                        } else {
                            holder.setText(R.id.distance, "");
                        }
                        holder.setOnClickListener(R.id.call_phone, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_DIAL only opens the dialer with the number filled in, and
                                // does not place the call. An empty number shows a toast instead.
                                if (!TextUtils.isEmpty(item.getPhone())) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.getPhone()));
                                    // Starts the dialer in a new task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    ToastUtil.showShort(getContext(), "无电话号码");
                                }
                            }
                        });
                    }
                }
            };
            listView.setAdapter(adapter);
        }
    }
}
