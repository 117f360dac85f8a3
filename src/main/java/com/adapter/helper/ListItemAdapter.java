/*
 * Backs a list view with a private list of items. getView gets a new or reused ViewHolder for the
 * row, hands it with the item to the subclass's convert, and returns the row view. add, addAll,
 * replaceAll and clear change that list and then call notifyDataSetChanged so the list redraws.
 */
package com.adapter.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over its own copy of the items: each row is the layout {@code layoutId}, filled by
 * {@link #convert(ViewHolder, Object)}.
 */
public abstract class ListItemAdapter<T> extends BaseAdapter {

    protected final Context context;
    protected final int layoutId;
    protected final List<T> data;

    public ListItemAdapter(Context context, int layoutId, List<T> data) {
        this.context = context;
        this.layoutId = layoutId;
        // Copies the given list, so later changes to the caller's list reach the adapter only
        // through its own methods; null gives an empty adapter.
        this.data = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
    }

    protected abstract void convert(ViewHolder holder, T item);

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId, position);
        convert(holder, getItem(position));
        return holder.getView();
    }

    public void add(T item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<T> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void replaceAll(List<T> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }
}
