/*
 * Binds each DeviceBean in the given list to an item_device row showing its name and mac. getView
 * reads the list again on every bind, so a caller that adds beans or marks one chosen sees the
 * change once the list view redraws its rows.
 */
package com.example.checkkey.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.checkkey.R;
import com.example.checkkey.model.DeviceBean;

import java.util.List;

/**
 * Shows each found device's name and address; the chosen one on another background.
 */
public class DeviceAdapter extends BaseAdapter {
    private final List<DeviceBean> devices;
    private final Context context;

    public DeviceAdapter(List<DeviceBean> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it follows the row rather than the device if the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        DeviceBean device = devices.get(position);
        ((TextView) view.findViewById(R.id.tv_name)).setText(device.name);
        ((TextView) view.findViewById(R.id.tv_mac)).setText(device.mac);
        // The background is set on every bind, not only for new rows. A recycled row that showed
        // the chosen device therefore turns transparent again when it shows another one.
        view.setBackgroundColor(context.getResources().getColor(
                device.choosebool ? R.color.device_chosen : R.color.transparent));
        return view;
    }
}
