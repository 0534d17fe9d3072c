/*
 * Lists the stored workouts and supports deleting several of them through a contextual action
 * mode. onCreate fills WorkoutsListAdapter from the database. When no mode is active, a tap opens
 * WorkoutInfoActivity with the "Workout ID" extra; while the mode is active, a tap toggles the
 * selection flag kept on each WorkoutData. A long press selects its item and starts the mode,
 * whose delete item asks for confirmation and then removes the selected workouts from both the
 * database and the adapter. m_cActionMode is the shared state that switches tap behaviour: it is
 * set when the mode starts and cleared in onDestroyActionMode.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.adapters.WorkoutsListAdapter;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.WorkoutData;

public class WorkoutsListActivity extends AppCompatActivity {
	
	private WorkoutsListAdapter m_cListAdapter = null;
	private ListView m_cLstWorkouts = null;
	
	/**
	 * Non-null while the contextual bar is active; taps and long presses branch on it.
	 */
	private ActionMode m_cActionMode = null;
	
	private ActionMode.Callback m_cActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startSupportActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.activity_workout_list_context, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after inflation, so this reports that nothing was updated.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
        	// Any item other than delete returns false, which leaves it unhandled.
        	boolean bSelecionNoReconocida = false;
        	
            if (item.getItemId() == R.id.menu_delete) {
                confirmDeleteWorkouts(mode);
                return true;
            }

            return bSelecionNoReconocida;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Every way out of the mode passes through here, including back, finishing from code,
        	// or deselecting the last item, so no stale selection flags survive.
        	m_cListAdapter.clearSelectedItems();
        	m_cListAdapter.notifyDataSetChanged();
            m_cActionMode = null;
        }
    };

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_workouts);
		
		DatabaseManager dbManager = DatabaseManager.getInstance(this);
		
		// The adapter receives the activity list at construction, and the workouts are then
		// appended one by one.
		m_cListAdapter = new WorkoutsListAdapter(this, dbManager.loadActivities());
		ArrayList<WorkoutData> lstWorkouts = dbManager.loadWorkouts(false);		
		
		for (WorkoutData workoutData : lstWorkouts) {
			m_cListAdapter.addWorkout(workoutData);
		}
		
		m_cLstWorkouts = (ListView)findViewById(R.id.lstWorkoutsId);
		m_cLstWorkouts.setAdapter(m_cListAdapter);
		m_cLstWorkouts.setItemsCanFocus(false);
        // Selection is tracked through the flags on WorkoutData, not through the ListView's own
        // choice mode.
        m_cLstWorkouts.setChoiceMode(ListView.CHOICE_MODE_NONE);
        
        m_cLstWorkouts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	WorkoutData workoutData = (WorkoutData)m_cListAdapter.getItem(position);
            	
            	if (workoutData != null) {
            	
            		if (m_cActionMode != null) {            		
            			// Deselecting the last selected item makes the count 0, which ends the
            			// mode and clears all selections through onDestroyActionMode.
            			workoutData.setSelected(!workoutData.IsSelected());
            			int nSeleccionados = m_cListAdapter.getSelectedCount(); 
            			if (nSeleccionados == 0) {
            				m_cActionMode.finish();
            			}
            			        
            			m_cListAdapter.notifyDataSetChanged();
            		} else {
                    	Intent startWorkoutInfoIntent = new Intent(WorkoutsListActivity.this, WorkoutInfoActivity.class);
                    	startWorkoutInfoIntent.putExtra("Workout ID", workoutData.getId());
                    	startActivity(startWorkoutInfoIntent);
            		}
            	}
            }
        });
        
        m_cLstWorkouts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				  
				// A long press while the mode is already active is not consumed and starts nothing
				// new.
				if(m_cActionMode != null) {
		            return false;
		        }
		  
		        WorkoutData workoutData = (WorkoutData)m_cListAdapter.getItem(position);
		        
		        if (workoutData != null) {
		        	workoutData.setSelected(true); // Seleccionar el item y refrescar la lista
		        	m_cListAdapter.notifyDataSetChanged();
		        }
		        
		        // Start the CAB using the ActionMode.Callback defined above
		        m_cActionMode = startSupportActionMode(m_cActionModeCallback);
		        // Invalidating triggers onPrepareActionMode, which changes nothing here.
		        m_cActionMode.invalidate();
		         
		        return true;
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();

    	// Leaving the screen ends the mode, so the selection is dropped rather than kept across
    	// pauses.
    	if (m_cActionMode != null) {
    		m_cActionMode.finish();
    	}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if (m_cActionMode != null) {
    		m_cActionMode.finish();
    	}
    }
	
	private void confirmDeleteWorkouts(final ActionMode mode) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.strConfirmWorkoutsDelete));
		
		alert.setPositiveButton(getString(R.string.str_acept), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  
				  ArrayList<WorkoutData> lstWorkoutsToDelete = new ArrayList<WorkoutData>();  
				  
				  // Selected items are collected first, because removing them from the adapter
				  // while indexing through it would shift the positions.
				  for (int idx = 0; idx < m_cListAdapter.getCount(); idx++) {
					  
					  WorkoutData workoutData = (WorkoutData)m_cListAdapter.getItem(idx);
					  
					  if (workoutData.IsSelected()) {
						  lstWorkoutsToDelete.add(workoutData);
					  }
				  }
				  				  
				  DatabaseManager dbManager = DatabaseManager.getInstance(WorkoutsListActivity.this);
				  
				  for (WorkoutData workoutData : lstWorkoutsToDelete) {
					  // The workout is removed from both storage and the adapter so the list
					  // matches the database.
					  dbManager.removeWorkout(workoutData);
					  m_cListAdapter.removeWorkout(workoutData);
				  }
				  
				  // Finishing the mode already clears the selection through onDestroyActionMode;
				  // the calls after it repeat that on the remaining items.
				  mode.finish(); // Salimos del modo contextual 
				  
				  m_cListAdapter.clearSelectedItems();
				  m_cListAdapter.notifyDataSetChanged();
			  }
		});

		alert.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				// Declining the delete also ends the mode and drops the selection, so the user
				// starts again from a clean list.
				mode.finish(); // Salimos del modo contextual	
				m_cListAdapter.clearSelectedItems();
				m_cListAdapter.notifyDataSetChanged();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();	
	}
}
