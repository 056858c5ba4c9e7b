/*
 * Binds each DeviceInfo to a recycled list row. Name, time, speed and address come from the item
 * and its packet. Icon, status text and colour come from DeviceHelper, and that result is also
 * stored on the item's tag field.
 */
package com.beldelia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldelia.app.R;
import com.beldelia.app.rest.BeldeLiaRest.DeviceInfo;
import com.beldelia.app.uitask.DeviceHelper;
import com.beldelia.app.w2t.Application;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<DeviceInfo> {


    public DeviceListAdapter(Context context, int resource, List<DeviceInfo> objects) {
        super(context, resource, objects);
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DeviceInfo deviceInfo = getItem(position);

        // Android passes a previous row in view when it can reuse one, so the layout is inflated
        // only when there is none.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.device_list_item, null);
        }

        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        tvName.setText(deviceInfo.name);

        TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);
        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        // Times at or below Application.MIN_DATE_INTERVAL_IN_PYTHON show as an empty string rather
        // than a formatted date.
        if (deviceInfo.time.getTime() > Application.MIN_DATE_INTERVAL_IN_PYTHON)
            tvTime.setText(Application.datetimeFormat.format(deviceInfo.time));
        else
            tvTime.setText("");
        TextView tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);
        // Without a packet, the speed still uses the km/h format string but shows "-", and the
        // address below also shows "-".
        if (deviceInfo.packet != null)
            tvSpeed.setText(String.format(getContext().getString(R.string.speed_in_km_h), Application.decimalFormat.format(deviceInfo.packet.speed)));
        else
            tvSpeed.setText(String.format(getContext().getString(R.string.speed_in_km_h), "-"));

        TextView tvAddress = (TextView) view.findViewById(R.id.tvAddress);
        if (deviceInfo.packet != null)
            tvAddress.setText(deviceInfo.packet.address);
        else
            tvAddress.setText("-");

        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);

        // A new DeviceHelper is built for each row bound, and its state drives the icon, status
        // text and status colour together.
        DeviceHelper.DisplayDeviceInfo ddi = new DeviceHelper().getDeviceState(getContext(), deviceInfo);
        imgIcon.setImageResource(ddi.icon);
        tvStatus.setText(ddi.state);
        tvStatus.setTextColor(ddi.textColor);

        // Overwritten on every bind, so the tag holds the state computed for the row most recently
        // shown.
        deviceInfo.tag = ddi;

        return view;
    }

}
