package com.ixnora.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnora.remote.R;
import com.ixnora.remote.ScanActivity.SiriListItem;

import java.util.List;

/**
 * Shows each SiriListItem of the scan screen as a list_item row holding its message.
 */
public class ChatListAdapter extends BaseAdapter {

    private Context context;
    private List<SiriListItem> list;

    public ChatListAdapter(Context context, List<SiriListItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public SiriListItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        ((TextView) v.findViewById(R.id.chat_msg)).setText(list.get(position).message);
        return v;
    }

}
