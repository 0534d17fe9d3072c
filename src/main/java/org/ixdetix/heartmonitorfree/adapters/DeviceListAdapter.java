/*
 * Lists BluetoothDevice entries with their name and hardware address, over the same list given to
 * the ArrayAdapter superclass. The row's TextViews are looked up again on every call.
 */
package org.ixdetix.heartmonitorfree.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.activities.R;

public class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {
	private ArrayList<BluetoothDevice> items;
	public DeviceListAdapter(Context context, int textViewResourceId, ArrayList<BluetoothDevice> items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	public boolean contains(BluetoothDevice device)
    {
		return items.contains(device);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
	    View v = convertView;
	    if (v == null)
	    {
	            LayoutInflater vi;
	            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.device_list_row, null);
	    }
	
	    BluetoothDevice i = items.get(position);
	
	    // A null entry keeps the recycled row's earlier text.
	    if (i != null) {
		    TextView tt = (TextView) v.findViewById(R.id.deviceAddress);
		    TextView tt2 = (TextView) v.findViewById(R.id.deviceName);
		    // Each view is checked separately, so a layout lacking one id still fills the other.
		    if (tt2 != null) {
	            tt2.setText(i.getName());
		    }
  		    if (tt != null) {
		    	tt.setText(i.getAddress());
			}
	    }
	
	    return v;
    }
}
