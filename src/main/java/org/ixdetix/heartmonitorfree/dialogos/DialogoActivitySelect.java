/*
 * A dialog fragment that shows one row per activity from an ActivitiesList and reports the tapped
 * activity to its host. Create it through newInstance, because onCreate reads the list back from
 * the "Activities" argument. The host gets the choice only if it implements OnSelectActivity;
 * otherwise taps do nothing and the dialog stays open. When shown as a dialog, its window height
 * is sized from the row count.
 */
package org.ixdetix.heartmonitorfree.dialogos;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.ActivitiesList;
import org.ixdetix.heartmonitorfree.data.WorkoutActivityType;

public class DialogoActivitySelect extends DialogFragment
{
    public interface OnSelectActivity{
    	void onSelectActivity(WorkoutActivityType activity);
    }
	public static DialogoActivitySelect newInstance(ActivitiesList activities)
	{
		DialogoActivitySelect fragment = new DialogoActivitySelect();
		Bundle args = new Bundle();
		// The list travels as a Serializable in the arguments bundle, which the fragment keeps
		// across recreation.
		args.putSerializable("Activities", activities);
		fragment.setArguments(args);
        return fragment;
    }
	
	private ActivitiesList m_cActivities = null;
	private OnSelectActivity m_cListener = null;
	  
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// A host that does not implement the interface leaves m_cListener null.
		if(activity instanceof OnSelectActivity)
		{
			m_cListener = (OnSelectActivity) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		Bundle args = getArguments();
		m_cActivities = (ActivitiesList) args.getSerializable("Activities");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int nEntries = 0;
		View v = inflater.inflate(R.layout.select_activity_dialog, container, false);
		
		LinearLayout lytActivities = (LinearLayout) v.findViewById(R.id.lytActivities);
		if(m_cActivities != null)
		{
			for(final WorkoutActivityType activity : m_cActivities.getActivities())
			{
				LinearLayout lytEntry = (LinearLayout)inflater.inflate(R.layout.select_activity_entry, lytActivities, false);
				TextView txtNombre = (TextView)lytEntry.findViewById(R.id.txtNombreActivity);
				txtNombre.setText(activity.getNombre());
				
				ImageView imgIcon = (ImageView)lytEntry.findViewById(R.id.imgActivityIcon);
				// An icon resource of 0 hides the image but keeps its space, since INVISIBLE still
				// takes layout room.
				if(activity.getIconResource() != 0) imgIcon.setImageResource(activity.getIconResource());
				else imgIcon.setVisibility(View.INVISIBLE);
				
				lytActivities.addView(lytEntry);
				lytEntry.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						if(m_cListener != null)
						{
							m_cListener.onSelectActivity(activity);
							dismiss();
						}
					}
				});
				nEntries++;
			}
		}
		
		Dialog dialog = getDialog();
		// getDialog returns null when the fragment is embedded rather than shown as a dialog, and
		// then window sizing is skipped.
		if(dialog != null)
		{
			int iWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			Resources r = getActivity().getResources();
			float px = 48 * (r.getDisplayMetrics().density);
			// Each row counts as 48 dp. For example, 3 rows at density 2.0 give 3*96 + 0.5, which
			// truncates to 288 pixels.
			int iHeight = (int) (nEntries*px + 0.5f);
			
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The extra 48 is added in raw pixels, not dp, on top of the row total.
			dialog.getWindow().setLayout(iWidth, iHeight+48);
			dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.borde));
		}
		
		return v;
	}
}
