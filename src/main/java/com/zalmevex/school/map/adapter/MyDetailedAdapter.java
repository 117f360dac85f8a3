/*
 * Feeds an expandable list where each group is one EnergyBeen, holding a floor code, and each
 * child is one entry of that group's getBeens() list, shown as name, value with unit, and total
 * price. All counts and views index into the one shared list, so the list and every group's inner
 * list must be non-null. Rows are inflated once and then reused through holder objects kept as
 * view tags. appedData swaps in a new list and makes the view rebind.
 */
package com.zalmevex.school.map.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.github.lorsavan.libs.IconView;
import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.EnergyBeen;

import java.util.List;

public class MyDetailedAdapter extends BaseExpandableListAdapter {
    /**
     * The outer index is the group position and the inner index, through getBeens, is the child
     * position. A null list makes getGroupCount throw.
     */
    private List<EnergyBeen> list;
    private Context context;
    private boolean isElectricity;  // true代表电量,false代表水量

    /**
     * The Boolean is unboxed into isElectricity, so passing null throws NullPointerException here.
     */
    public MyDetailedAdapter(Context context, List<EnergyBeen> list, Boolean isElectricity) {
        this.list = list;
        this.context = context;
        this.isElectricity = isElectricity;
    }
    /**
     * Replaces the list reference rather than adding to it. notifyDataSetChanged then makes the
     * view re-read its counts and rebind the visible rows.
     */
    public void appedData(List<EnergyBeen> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // icon and five text views are cached once in a holder. Otherwise the holder comes back
        // from the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_floor_energy_children, null);
            holder = new ChildViewHolder();
            holder.iconView = (IconView) convertView.findViewById(R.id.tu_biao);
            holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
            holder.tv_2 = (TextView) convertView.findViewById(R.id.tv_2);
            holder.tv_3 = (TextView) convertView.findViewById(R.id.tv_3);
            holder.tv_4 = (TextView) convertView.findViewById(R.id.tv_4);
            holder.tv_line = (TextView) convertView.findViewById(R.id.tv_line);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        holder.tv_1.setText(list.get(groupPosition).getBeens().get(childPosition).getName());
        // The value is followed directly by the unit with no space, e.g. 12.5 and kWh show as
        // 12.5kWh.
        holder.tv_3.setText(list.get(groupPosition).getBeens().get(childPosition).getValue() + list.get(groupPosition).getBeens().get(childPosition).getUnit());
        // Prefixes the total with the yuan sign, e.g. 30 shows as ￥30.
        holder.tv_4.setText("￥"+list.get(groupPosition).getBeens().get(childPosition).getTotalPrice());
        // The label reads electricity usage or water usage, and the icon text comes from a string
        // resource.
        if (isElectricity) {
            holder.tv_2.setText("用电量:");
            holder.iconView.setText(R.string.dian);
        } else {
            holder.tv_2.setText("用水量:");
            holder.iconView.setText(R.string.water);
        }
        // Hides the divider under the last child, e.g. with 3 children only childPosition 2 hides
        // it. The else branch must turn it back on, because a recycled row may have been hidden at
        // an earlier last position.
        if (childPosition == list.get(groupPosition).getBeens().size() - 1) {
            holder.tv_line.setVisibility(View.GONE);
        } else {
            holder.tv_line.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return list.get(groupPosition).getBeens().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_floor_energy, null);
            holder = new GroupViewHolder();
            holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // Codes 100010 to 100015 map to 1F to 6F, e.g. 100012 gives 3F. Any other code sets
        // nothing, so a reused row keeps its old label. A null floor makes the String switch throw
        // NullPointerException, which the catch prints before leaving the text unchanged.
        try {
            // 楼层编码转换为楼层名
            switch (list.get(groupPosition).getFloor()) {
                case "100010":
                    holder.item_name.setText("1F");
                    break;
                case "100011":
                    holder.item_name.setText("2F");
                    break;
                case "100012":
                    holder.item_name.setText("3F");
                    break;
                case "100013":
                    holder.item_name.setText("4F");
                    break;
                case "100014":
                    holder.item_name.setText("5F");
                    break;
                case "100015":
                    holder.item_name.setText("6F");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    /**
     * Holders keep the views found once per inflated row, so rebinding skips findViewById.
     */
    public class GroupViewHolder {
        TextView item_name;
    }

    public class ChildViewHolder {
        IconView iconView;
        TextView tv_1, tv_2, tv_3, tv_4, tv_line;
    }
}
