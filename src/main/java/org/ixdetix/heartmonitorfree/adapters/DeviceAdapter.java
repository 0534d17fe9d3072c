/*
 * Shows SensorDevice entries as rows with a name and an ID, over the list given at construction,
 * which the ArrayAdapter superclass also holds. getView inflates a row only when none is recycled
 * and keeps its two TextViews in a ViewHolder tag.
 */
package org.ixdetix.heartmonitorfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.SensorDevice;

public class DeviceAdapter extends ArrayAdapter<SensorDevice> {
	private ArrayList<SensorDevice> devices;
	public DeviceAdapter(Context context, int textViewResourceId, ArrayList<SensorDevice> devices) {
		super(context, textViewResourceId, devices);
		this.devices = devices;
	}

	public boolean contains(SensorDevice device)
    {
		// Matches through SensorDevice equals.
		return devices.contains(device);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		// With an empty list convertView is returned as given, which may be null.
		if(devices.size() > 0) {
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.row_sensor_device, null);
				ViewHolder holder = new ViewHolder();
				holder.TextName = (TextView) convertView.findViewById(R.id.idDeviceName);
				holder.TextID = (TextView) convertView.findViewById(R.id.idDeviceId);
				convertView.setTag(holder);
			}

			// Runs for both new and recycled rows, since each row got its tag when inflated.
			ViewHolder holder = (ViewHolder)convertView.getTag();
			SensorDevice i = devices.get(position);

			holder.TextName.setText(i.getDeviceName());
			holder.TextID.setText(i.getDeviceID());
		}

		return convertView;
    }

	class ViewHolder
	{
		public TextView TextName;
		public TextView TextID;

		public ViewHolder(){
			TextName = null;
			TextID = null;
		}
	}

}
