/*
 * Binds private-letter thread summaries to recycled rows and lets the user drag a row's unread
 * badge through the shared BounceCircle layer. Touch down starts the drag at the badge and hides
 * it. Move follows the finger in screen coordinates. Up or cancel ends the drag and clears the
 * count if the layer reports a break-off. A refresh then redraws the rows.
 */
package com.zalmevex.school.map.view.bouncecircle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmevex.school.map.R;
import com.zalmevex.school.map.bean.PrivateLetterContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The private-letter threads: the other user, the last message and its time, and a badge with
 * the unread count that can be dragged off through the {@link BounceCircle} layer.
 */
public class ListViewAdapter extends BaseAdapter {

    private final Context context;
    private final List<PrivateLetterContext> data;
    private final BounceCircle bounceCircle;

    public ListViewAdapter(Context context, List<PrivateLetterContext> data, BounceCircle bounceCircle) {
        this.context = context;
        // The list is copied, so later changes to the caller's list do not reach the adapter. A
        // null list gives an empty one.
        this.data = data == null ? new ArrayList<PrivateLetterContext>() : new ArrayList<>(data);
        this.bounceCircle = bounceCircle;
    }

    public void addAll(List<PrivateLetterContext> list) {
        data.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public PrivateLetterContext getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Rows are recycled, and every field is set again below, so a reused view keeps nothing
        // from its old item.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.private_letter_item, parent, false);
        }
        final PrivateLetterContext item = getItem(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getUsername());
        ((TextView) convertView.findViewById(R.id.message)).setText(item.getMessage());
        ((TextView) convertView.findViewById(R.id.time)).setText(item.getPosttime());
        final TextView unread = convertView.findViewById(R.id.unread);
        unread.setText(String.valueOf(item.getUnread()));
        unread.setVisibility(item.getUnread() > 0 ? View.VISIBLE : View.INVISIBLE);
        // A new listener is attached on every bind so that it captures this row's item, replacing
        // the listener from the view's previous item.
        unread.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the list from taking over the gesture as a scroll, so moves keep
                        // reaching the badge.
                        parent.requestDisallowInterceptTouchEvent(true);
                        bounceCircle.start(unread, unread.getText().toString());
                        unread.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        bounceCircle.moveTo(event.getRawX(), event.getRawY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (bounceCircle.release()) {
                            item.setUnread(0);
                        }
                        // Rebinding makes each badge visible again while its count is above 0, or
                        // leaves it hidden after a break-off has set the count to 0.
                        notifyDataSetChanged();
                        break;
                }
                // Consuming every event keeps the later moves and the final up coming to this
                // listener.
                return true;
            }
        });
        return convertView;
    }
}
