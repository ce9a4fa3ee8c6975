/*
 * Feeds a ListView with PTT log rows. A row view is inflated from logs_list_item only when none is
 * offered for reuse, and is then filled from the LogItem at that position. The list is held by
 * reference, so the caller changes it and then calls notifyDataSetChanged for the view to follow.
 */
package com.dalvilia.apps.talk.ui.logs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilia.apps.talk.R;

import java.util.ArrayList;

/**
 * Adapter over a caller-owned list of log entries; ids are positions.
 */
public final class LogAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LogItem> items;

    public LogAdapter(Context context, ArrayList<LogItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position ids are not stable: inserting at the front gives every later entry a new id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // No parent is passed, so the row root's layout params are not used by the ListView.
            v = inflater.inflate(R.layout.logs_list_item, null);
        }

        LogItem item = items.get(i);

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView date = (TextView) v.findViewById(R.id.date);
        ImageView type = (ImageView) v.findViewById(R.id.icon_type);

        // Both branches are set, because recycled rows keep the previous entry's state.
        if (item.photo != null) {
            icon.setImageDrawable(item.photo);
        } else {
            icon.setImageResource(R.drawable.profile);
        }
        name.setText(item.name);
        title.setText(item.title);
        date.setText(item.date);
        // Set on every call, like the photo, so a reused row never keeps the previous arrow.
        type.setImageResource(item.outgoing ? R.drawable.log_outgoing : R.drawable.log_incoming);

        return v;
    }
}
