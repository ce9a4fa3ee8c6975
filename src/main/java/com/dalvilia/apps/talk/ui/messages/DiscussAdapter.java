/*
 * Shows a discussion as a list of rows, using a bubble layout for ordinary messages and a signal
 * layout with an icon for signals and notices. Messages are kept in the adapter's own list
 * alongside ArrayAdapter's storage, and getCount and getItem read only that own list, so items
 * must go in through add.
 */
package com.dalvilia.apps.talk.ui.messages;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvilia.apps.talk.R;

import java.util.ArrayList;
import java.util.List;

public final class DiscussAdapter extends ArrayAdapter{

    /**
     * Row views are looked up again on every getView call; these fields only hold the most recent
     * row's views and carry no state between rows.
     */
    private TextView commentView;
    private TextView extraView;
    private LinearLayout wrapper;
    private LinearLayout commentBlock;
    private List<DiscussMessage> messages = new ArrayList<DiscussMessage>();

    /**
     * Appends to both lists so they stay the same length; super.add also notifies observers by
     * default.
     */
    public void add(DiscussMessage object) {
        messages.add(object);
        super.add(object);
    }

    @Override
    public void add(Object object) {
        // Any argument that is not a DiscussMessage throws ClassCastException.
        add((DiscussMessage) object);
    }

    public DiscussAdapter(Context context) {
        super(context, R.layout.messages_discuss_list_item);
    }

    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int index) {
        return getMessage(index);
    }

    private DiscussMessage getMessage(int index) {
        return this.messages.get(index);
    }

    @Override
    public int getItemViewType(int position){
        // Signals and notices use the separate signal row layout.
        return !messages.get(position).signal && !messages.get(position).notice ? 0 : 1;

    }

    /**
     * Two types match the 0 and 1 returned above, so the list view only hands back a recycled row
     * of the same layout.
     */
    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        DiscussMessage message = getMessage(position);

        if (!message.signal && !message.notice)
        {

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.messages_discuss_list_item, parent, false);
            }

            wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
            commentBlock = (LinearLayout) row.findViewById(R.id.comment_block);
            commentView = (TextView) row.findViewById(R.id.comment);
            extraView = (TextView) row.findViewById(R.id.extra);

            commentView.setText(message.body);
            extraView.setText(message.extra);

            // Incoming messages get chat_b1 and sit left; outgoing ones get chat_b2 and sit right.
            int bk = message.incoming ? R.drawable.chat_b1 : R.drawable.chat_b2;
            commentBlock.setBackgroundResource(bk);

            wrapper.setGravity(message.incoming ? Gravity.LEFT : Gravity.RIGHT);



        }else {
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.messages_discuss_signal_item, parent, false);
            }

            ImageView icon = (ImageView) row.findViewById(R.id.icon_type);

            wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
            commentBlock = (LinearLayout) row.findViewById(R.id.comment_block);
            commentView = (TextView) row.findViewById(R.id.comment);

            commentView.setText(message.body);

            extraView = (TextView) row.findViewById(R.id.extra);

            extraView.setText(message.extra);

            icon.setImageResource(R.drawable.ic_signal_list);
        }

        return row;
    }
}
