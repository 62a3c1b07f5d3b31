/*
 * Shows a list of Bluetooth devices as rows of blue text holding each device's name. The list is
 * kept by reference, so rows follow whatever list setListItem last stored, and row views are
 * reused when the list view passes one back.
 */
package com.ixnora.remote.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<BluetoothDevice> listDevice;

    public DeviceListAdapter(Context context, List<BluetoothDevice> listDevice) {
        this.context = context;
        this.listDevice = listDevice;
    }

    /**
     * Swaps the backing list without notifying observers, so the caller calls notifyDataSetChanged
     * for the view to refresh.
     */
    public void setListItem(List<BluetoothDevice> listDevice) {
        this.listDevice = listDevice;
    }

    @Override
    public int getCount() {
        return listDevice.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return listDevice.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids do not stay tied to a device when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // The TextView is built only when no recycled view is passed in; every row gets its
        // device's name, which is empty when the device has none.
        if (v == null) {
            TextView tv = new TextView(context);
            tv.setTextColor(Color.BLUE);
            tv.setTextSize(27);
            v = tv;
        }
        ((TextView) v).setText(listDevice.get(position).getName());
        return v;
    }

}
