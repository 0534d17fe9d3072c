/*
 * Lists the stored training zone sets and lets the user open, add or delete them. onResume reloads
 * every set from DatabaseManager into the adapter, so changes made in the editor appear on return.
 * A tap opens the editor with the set as the "Training Zones" extra, unless a contextual action
 * mode is active, in which case the tap toggles the set's selection. A long press starts that mode
 * with the pressed set selected. Delete removes the selected sets from the database and the
 * adapter. Ending the mode clears all selections.
 */
package org.ixdetix.heartmonitorfree.activities;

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

import org.ixdetix.heartmonitorfree.adapters.TrainingZonesListAdapter;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;

public class TrainingZonesActivity extends AppCompatActivity 
{
	private TrainingZonesListAdapter 	m_cTrainingZonesAdapter = null;
	private ListView 					m_cLstTrainingZones		= null;
	/**
	 * Non-null exactly while the contextual mode is active; set on long press and cleared in
	 * onDestroyActionMode.
	 */
	private ActionMode 					m_cActionMode 			= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_training_zones);
		
    	m_cTrainingZonesAdapter = new TrainingZonesListAdapter(this);
    	m_cLstTrainingZones	= (ListView) findViewById(R.id.lstTrainingZones);
    	
    	m_cLstTrainingZones.setAdapter(m_cTrainingZonesAdapter);    	
        m_cLstTrainingZones.setItemsCanFocus(false);
        // Selection is kept on the TrainingZoneSet objects through setSelected, not by the
        // ListView.
        m_cLstTrainingZones.setChoiceMode(ListView.CHOICE_MODE_NONE);
        
        m_cLstTrainingZones.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) 
            {        
            	TrainingZoneSet cZones = (TrainingZoneSet) m_cTrainingZonesAdapter.getItem(position);
            	if ( cZones != null )
            	{
            		if ( m_cActionMode != null )
            		{
            			// Deselecting the last selected set ends the mode, which clears selections
            			// and nulls m_cActionMode through onDestroyActionMode.
            			cZones.setSelected(!cZones.IsSelected());
            			if ( m_cTrainingZonesAdapter.getSelectedCount() == 0 )
            				m_cActionMode.finish();
            			
            			m_cTrainingZonesAdapter.notifyDataSetChanged();
            		}
            		else
            		{
	            		Intent 	intent = new Intent(TrainingZonesActivity.this, EditTrainingZonesSetActivity.class);
	            		intent.putExtra("Training Zones", cZones);
	            		startActivity(intent);
            		}
            	}            	
            }
        });
        
        m_cLstTrainingZones.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				// While the mode is active, a long press is not consumed, so it does not start a
				// second mode.
				if ( m_cActionMode != null )
					return false;
				
				TrainingZoneSet cZones = (TrainingZoneSet) m_cTrainingZonesAdapter.getItem(position);
				if ( cZones != null )
				{
					cZones.setSelected(true);
					m_cTrainingZonesAdapter.notifyDataSetChanged();
				}
			
				// Start the CAB using the ActionMode.Callback
	            m_cActionMode = startSupportActionMode(m_cActionModeCallback);
	            // Invalidating makes the mode call onPrepareActionMode.
	            m_cActionMode.invalidate();
				
				return true;
			}
        });
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		if ( m_cTrainingZonesAdapter != null )
        {
			DatabaseManager 	cDatabase 	= DatabaseManager.getInstance(this);
            ArrayList<TrainingZoneSet> 	arrLst 		= cDatabase.loadTrainingZones(true);
            
            // The adapter is cleared before refilling, so repeated resumes do not duplicate sets.
            m_cTrainingZonesAdapter.clearZones();
            for( TrainingZoneSet cZones : arrLst )
            	m_cTrainingZonesAdapter.addZoneSet(cZones);
            
            m_cTrainingZonesAdapter.notifyDataSetChanged();
        }
	}


	/** Callback for the contextual action mode */
    private ActionMode.Callback m_cActionModeCallback = new ActionMode.Callback() 
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) 
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.activity_sets_list_context, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
        {
            // Returning false tells the mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
        {
            switch (item.getItemId()) 
            {
                case R.id.menu_delete_sets:
                {
                	DatabaseManager 			cDatabase 	= DatabaseManager.getInstance(TrainingZonesActivity.this);
                	// Removal from the adapter is deferred until after the loop over getItems(),
                	// so the collection being looped over is not changed during the iteration.
                	ArrayList<TrainingZoneSet> 	arrTemp		= new ArrayList<TrainingZoneSet>();
                	
                	for( TrainingZoneSet zones : m_cTrainingZonesAdapter.getItems())	            	
	            	{
	            		// The set with id 1 is never deleted, even when selected; it stays in the
	            		// list.
	            		if ( ( zones.getId() != 1 ) && zones.IsSelected() )
	            		{
	            			cDatabase.removeTrainingZonesSet(zones);
	            			arrTemp.add(zones);
	            		}
	            	}
                	
                	for( TrainingZoneSet zones : arrTemp )
	            		m_cTrainingZonesAdapter.removeZoneSet(zones);
                	
                	m_cTrainingZonesAdapter.notifyDataSetChanged();
                	
                    // Finishing the mode also runs onDestroyActionMode, which clears the remaining
                    // selection, such as a selected set with id 1.
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                }
                
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) 
        {
        	// Desseleccionamos todos los items seleccionados
        	m_cTrainingZonesAdapter.clearSelectedItems();
        	m_cTrainingZonesAdapter.notifyDataSetChanged();
        	
            m_cActionMode = null;
        }
    };
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.training_zone_set_menu, menu);        
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The superclass result is kept for other items; only the add item forces true.
		boolean bRet = super.onOptionsItemSelected(item);
		
		switch( item.getItemId() )
		{	
			case R.id.menu_add_training_zone_set:
			{
				DatabaseManager cDatabase = DatabaseManager.getInstance(this);
				
				TrainingZoneSet zones = new TrainingZoneSet();
			
				// Guardamos el nuevo conjunto de zonas de entrenamiento
				cDatabase.createTrainingZones(zones);
				
				Intent intent = new Intent(this, EditTrainingZonesSetActivity.class);
				intent.putExtra("Training Zones", zones);
				startActivity(intent);
				
				bRet = true;
				break;
			}				
			
			default:
				break;
		}
		
		return bRet;
	}


}
