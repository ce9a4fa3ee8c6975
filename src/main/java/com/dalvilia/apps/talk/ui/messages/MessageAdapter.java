/*
 * Binds MessageItem entries to messages_list_item rows showing an avatar, title, preview text and
 * date, with unread items styled differently. It reads the caller's list directly and uses
 * positions as ids.
 */
package com.dalvilia.apps.talk.ui.messages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.ui.plugins.InitialsDrawable;

import java.util.ArrayList;

public final class MessageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<MessageItem> items;

    public MessageAdapter(Context context, ArrayList<MessageItem> items){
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
            v = inflater.inflate(R.layout.messages_list_item, null);
        }

        // getItem returns the list element itself, so item and items.get(i) below refer to one
        // object.
        MessageItem item = (MessageItem)getItem(i);

        ImageView image = (ImageView) v.findViewById(R.id.icon);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView message = (TextView) v.findViewById(R.id.message);
        TextView date = (TextView) v.findViewById(R.id.date);

        // As in the group list, the imageCircle overlay is hidden for initials avatars and shown
        // for photos or the fallback image.
        if(item.image instanceof InitialsDrawable)
        {

            ((ImageView)v.findViewById(R.id.imageCircle)).setVisibility(View.GONE);


        }
        else {


            ((ImageView)v.findViewById(R.id.imageCircle)).setVisibility(View.VISIBLE);

        }


        // A null image falls back to the profile drawable.
        if(item.image != null){
            image.setImageDrawable(items.get(i).image);
        } else {
            image.setImageResource(R.drawable.profile);
        }

        title.setText(item.title);
        message.setText(item.message);
        date.setText(item.date);

        // Both branches set typeface and color because a recycled row may still carry the previous
        // item's styling; unread text is bold black, read text normal grey.
        if(item.unread) {
            message.setTypeface(null, Typeface.BOLD);
            message.setTextColor(Color.parseColor("#000000"));
        } else {
            message.setTypeface(null, Typeface.NORMAL);
            message.setTextColor(Color.parseColor("#c5c4c4"));
        }

        return v;
    }
}
