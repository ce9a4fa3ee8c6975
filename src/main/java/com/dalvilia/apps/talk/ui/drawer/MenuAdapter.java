/*
 * Binds DrawerItem entries to menu_list_item rows, one row per entry in list order. It holds the
 * caller's list rather than a copy, so later changes to that list change what getCount and getView
 * report.
 */
package com.dalvilia.apps.talk.ui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilia.apps.talk.R;

import java.util.ArrayList;

public final class MenuAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DrawerItem> items;

    public MenuAdapter(Context context, ArrayList<DrawerItem> items){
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
        // Positions double as ids, so an item's id shifts when items before it are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;

        // Reuses a recycled row when given one; every field is set below, including counter
        // visibility, so nothing carries over from the previous item.
        if(v == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.menu_list_item, null);
        }

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView counter = (TextView) v.findViewById(R.id.counter);

        icon.setImageResource(items.get(i).iconRes);
        title.setText(items.get(i).title);
        if(items.get(i).showCounter){counter.setVisibility(View.VISIBLE);counter.setText(items.get(i).counterText);}else counter.setVisibility(View.GONE);

        return v;
    }
}
