/*
 * Binds GroupItem entries to group_list_item rows showing photo, name, description and an online
 * indicator, reading the caller's list directly and using positions as ids. Each check below sets
 * a value in both branches, so a recycled row keeps nothing from the item it showed before.
 */
package com.dalvilia.apps.talk.ui.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.ui.plugins.InitialsDrawable;

import java.util.ArrayList;

public final class GroupAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<GroupItem> items;

    public GroupAdapter(Context context, ArrayList<GroupItem> items){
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
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;

        if(v == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout root's own layout params are not applied.
            v = inflater.inflate(R.layout.group_list_item, null);
        }

        ImageView image = (ImageView) v.findViewById(R.id.groupImage);
        ImageView status = (ImageView) v.findViewById(R.id.status);
        TextView title = (TextView) v.findViewById(R.id.name);
        TextView desc = (TextView) v.findViewById(R.id.description);

        // Initials avatars hide the profileImageCircle overlay; any other drawable, or none, shows
        // it.
        if(items.get(i).photo instanceof InitialsDrawable)
        {
            ((ImageView)v.findViewById(R.id.profileImageCircle)).setVisibility(View.GONE);
        }
        else {
            ((ImageView)v.findViewById(R.id.profileImageCircle)).setVisibility(View.VISIBLE);
        }

        // A null photo falls back to the generic profile image.
        if(items.get(i).photo != null){
            image.setImageDrawable(items.get(i).photo);
        } else {
            image.setImageResource(R.drawable.profile);
        }

        title.setText(items.get(i).name);
        desc.setText(items.get(i).description);

        // The status dot is hidden when the item is hidden or statusVisible is false; otherwise it
        // shows the on background when online and the off one when not.
        if(items.get(i).hidden || !items.get(i).statusVisible)
        {
            status.setVisibility(View.GONE);
        }
        else
        {
            status.setVisibility(View.VISIBLE);
    
            if (!items.get(i).online)
                status.setBackgroundResource(R.drawable.circle_bt_off_normal);
            else
                status.setBackgroundResource(R.drawable.circle_bt_on_normal);
        }

        return v;
    }
}
