/*
 * Feeds an ExpandableListView a two-level list built from the MonitorMarkBean list given to the
 * constructor. Each bean becomes a group row showing its name and an arrow that reflects whether
 * the group is expanded. Each entry of that bean's child list becomes a child row showing the
 * child's name. Counts, lookups and views are all read straight from the shared list whenever the
 * list view asks, so the list's contents at that moment decide what is shown.
 */
package com.zalmevex.school.thematic.map.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.github.lorsavan.libs.IconView;
import com.zalmevex.school.thematic.map.R;
import com.zalmevex.school.thematic.map.bean.MonitorMarkBean;
import com.zalmevex.school.thematic.map.bean.MonitorMarkChildBean;

import java.util.List;

public class MonitorMarkAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Only the reference is stored, so changes the owner makes to this list show up the next time
     * the list view queries the adapter.
     */
    private List<MonitorMarkBean> markBeanList;

    public MonitorMarkAdapter(Context context, List<MonitorMarkBean> markBeanList) {
        this.context = context;
        this.markBeanList = markBeanList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return markBeanList.get(groupPosition).getChild().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the positions themselves, so child 2 of any group has id 2.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View childView = View.inflate(context, R.layout.monitor_video_child_item, null);
        // The cast holds because getChild returns an element of the group's
        // List<MonitorMarkChildBean>.
        MonitorMarkChildBean markChildBean = (MonitorMarkChildBean) getChild(groupPosition, childPosition);
        TextView markName = childView.findViewById(R.id.mark_name);
        // A null or empty name skips setText, so the TextView keeps the text from its layout.
        if (!TextUtils.isEmpty(markChildBean.getName())) {
            markName.setText(markChildBean.getName());
        }
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Relies on getChild never returning null; MonitorMarkBean starts with an empty list, so a
        // fresh group reports 0 children.
        return markBeanList.get(groupPosition).getChild().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return markBeanList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return markBeanList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView = View.inflate(context, R.layout.monitor_video_parent_item, null);
        MonitorMarkBean monitorMarkBean = (MonitorMarkBean) getGroup(groupPosition);
        TextView roomName = groupView.findViewById(R.id.room_name);
        IconView arrowView = groupView.findViewById(R.id.iconView);
        if (!TextUtils.isEmpty(monitorMarkBean.getName())) {
        roomName.setText(monitorMarkBean.getName());
        }
        // Collapsed groups get the right-pointing arrow glyph and expanded ones the downward
        // glyph, set as the IconView's text from string resources.
        if (!isExpanded) {
        arrowView.setText(R.string.icon_large_arrow_right);
        } else {
        arrowView.setText(R.string.icon_large_arrow_bottom);
        }
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
