/*
 * Builds and reuses list rows. get inflates a row the first time and stores the holder in the
 * row's tag; later calls read it back from a recycled row and update its position. Setters find
 * child views through getView(int), which caches each lookup, and return the holder so calls can
 * be chained.
 */
package com.adapter.helper;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * One row of a {@link ListItemAdapter}: its views, looked up once, and its position.
 */
public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final Context context;
    private final View view;
    private int position;

    private ViewHolder(Context context, ViewGroup parent, int layoutId) {
        this.context = context;
        // Passing the parent with attach false applies the layout's own size params without adding
        // the row; the list adds it itself.
        this.view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        view.setTag(this);
    }

    static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        // A non-null convertView must come from this class, since its tag is read as a ViewHolder;
        // holders are reused across positions, so position is overwritten on every call.
        ViewHolder holder = convertView == null ? new ViewHolder(context, parent, layoutId) : (ViewHolder) convertView.getTag();
        holder.position = position;
        return holder;
    }

    public View getView() {
        return view;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View found = views.get(viewId);
        if (found == null) {
            // findViewById runs once per id; an id not in the row gives null, which reads back as
            // a miss, so it is looked up again next time.
            found = view.findViewById(viewId);
            views.put(viewId, found);
        }
        // The cast is unchecked: asking for the wrong view type fails with a ClassCastException
        // where the result is assigned.
        return (V) found;
    }

    public int getPosition() {
        return position;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView textView = getView(viewId);
        textView.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int color) {
        TextView textView = getView(viewId);
        textView.setTextColor(color);
        return this;
    }

    public ViewHolder setVisible(int viewId, boolean visible) {
        // Hidden views use GONE, so they also take no space in the row.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int drawableId) {
        ImageView imageView = getView(viewId);
        imageView.setImageResource(drawableId);
        return this;
    }

    public ViewHolder setImageUrl(int viewId, String url) {
        ImageView imageView = getView(viewId);
        Glide.with(context).load(url).into(imageView);
        return this;
    }

    public ViewHolder setChecked(int viewId, boolean checked) {
        ((Checkable) getView(viewId)).setChecked(checked);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }
}
