/*
 * Dialog that lists the zones of a TrainingZoneSet so the user can pick one. newInstance puts the
 * set in the fragment arguments, and onCreate reads it back from there. onCreateView then adds one
 * row per zone, reusing the activity picker's layouts and showing the zone's name and color. A tap
 * reports the zone to the host activity, if it implements OnSelectRange, and closes the dialog.
 */
package org.ixdetix.heartmonitorfree.dialogos;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;

public class DialogoRangeSelect extends DialogFragment
{
    public interface OnSelectRange{
    	void onSelectRange(TrainingZone zone);
    }
	public static DialogoRangeSelect newInstance(TrainingZoneSet zones)
	{
		DialogoRangeSelect fragment = new DialogoRangeSelect();
		Bundle args = new Bundle();
		args.putSerializable("Training Zones", zones);
		fragment.setArguments(args);
        return fragment;
    }
	
	private TrainingZoneSet m_cZones = null;
	private OnSelectRange m_cListener = null;
	  
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if(activity instanceof OnSelectRange)
		{
			m_cListener = (OnSelectRange) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// The set comes from the arguments rather than a field set by newInstance, so it is still
		// available when the fragment is recreated from its arguments.
		m_cZones = (TrainingZoneSet) getArguments().getSerializable("Training Zones");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.select_activity_dialog, container, false);
		
		LinearLayout lytZones = (LinearLayout) v.findViewById(R.id.lytActivities);
		// With no set the dialog shows an empty list.
		if(m_cZones != null)
		{
			for(final TrainingZone zone : m_cZones.getZones())
			{
				// The name goes into the activity-name text and the zone color fills the icon
				// background.
				LinearLayout lytEntry = (LinearLayout)inflater.inflate(R.layout.select_activity_entry, lytZones, false);
				((TextView)lytEntry.findViewById(R.id.txtNombreActivity)).setText(zone.toString());
				((ImageView)lytEntry.findViewById(R.id.imgActivityIcon)).setBackgroundColor(zone.getColor());
				lytZones.addView(lytEntry);
				lytEntry.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						// dismiss sits inside this check, so without a listener a tap is ignored
						// and the dialog stays open.
						if(m_cListener != null)
						{
							m_cListener.onSelectRange(zone);
							dismiss();
						}
					}
				});
			}
		}
		return v;
	}
}
