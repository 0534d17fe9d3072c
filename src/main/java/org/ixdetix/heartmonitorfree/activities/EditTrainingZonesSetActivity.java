/*
 * Edits one training zones set: its name and its zones, each with a name, lower and upper limits,
 * and a colour. The set is reloaded from the database by the id in the Intent, and every zone
 * except the free zone (id 0) is put into the list adapter. A tap opens the zone dialog. A long
 * tap starts a contextual action mode in which taps toggle the selection and the delete action
 * removes the selected zones. Every change goes into the same TrainingZoneSet object, and onPause
 * writes it back with its name.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.adapters.ZonesListAdapter;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;

/**
 * Edicion de un conjunto de zonas de entrenamiento: nombre y zonas (nombre, limites y color).
 * El conjunto se guarda al salir de la pantalla.
 */
public class EditTrainingZonesSetActivity extends AppCompatActivity
{
	/**
	 * The one object that all edits change; onPause writes it back.
	 */
	private TrainingZoneSet		m_cZonesSet		= null;
	private ZonesListAdapter	m_cZonesAdapter	= null;
	private EditText			m_cTxtName		= null;
	/**
	 * Non-null only while the contextual selection mode is active; taps and long taps switch their
	 * behaviour on it.
	 */
	private ActionMode			m_cActionMode	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_training_zones_set);

		// Leemos el conjunto guardado (tambien tras recrear la actividad)
		TrainingZoneSet cExtra = (TrainingZoneSet) getIntent().getSerializableExtra("Training Zones");
		// Only the id is taken from the extra, so a recreated activity shows what the last onPause
		// saved and not the older copy in the Intent.
		m_cZonesSet = DatabaseManager.getInstance(this).loadTrainingZonesSet(cExtra.getId());

		m_cTxtName = (EditText) findViewById(R.id.txtETZSName);
		m_cTxtName.setText(m_cZonesSet.getNombre());

		// La zona libre (id 0) no se edita ni se guarda
		m_cZonesAdapter = new ZonesListAdapter(this);
		for( TrainingZone cZone : m_cZonesSet.getZones() )
			if ( cZone.getId() != 0 )
				m_cZonesAdapter.addZone(cZone);

		ListView cLstZones = (ListView) findViewById(R.id.lstETZSZones);
		cLstZones.setAdapter(m_cZonesAdapter);
		cLstZones.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In selection mode a tap toggles the zone's selection instead of opening the
				// editor.
				TrainingZone cZone = (TrainingZone) m_cZonesAdapter.getItem(position);
				if ( m_cActionMode != null )
				{
					cZone.setSelected(!cZone.IsSelected());
					// Deselecting the last zone ends the mode; onDestroyActionMode then clears
					// selections and resets m_cActionMode.
					if ( m_cZonesAdapter.getSelectedCount() == 0 )
						m_cActionMode.finish();

					m_cZonesAdapter.notifyDataSetChanged();
				}
				else
					editZone(cZone);
			}
		});

		cLstZones.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Returning false while a mode is active lets the long tap fall through as an
				// ordinary tap.
				if ( m_cActionMode != null )
					return false;

				((TrainingZone) m_cZonesAdapter.getItem(position)).setSelected(true);
				m_cZonesAdapter.notifyDataSetChanged();

				m_cActionMode = startSupportActionMode(m_cActionModeCallback);
				return true;
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving in onPause also covers leaving through Back or the Home button, with no explicit
		// save action.
		m_cZonesSet.setNombre(m_cTxtName.getText().toString());
		DatabaseManager.getInstance(this).updateTrainingZonesSet(m_cZonesSet);
	}

	/** Dialogo para editar una zona; una zona nueva se anyade al aceptar */
	private void editZone(final TrainingZone cZone)
	{
		final View		cView		= getLayoutInflater().inflate(R.layout.dialog_training_zone, null);
		final EditText	cTxtName	= (EditText) cView.findViewById(R.id.txtDTZName);
		final EditText	cTxtMin		= (EditText) cView.findViewById(R.id.txtDTZMin);
		final EditText	cTxtMax		= (EditText) cView.findViewById(R.id.txtDTZMax);
		final TextView	cTxtColour	= (TextView) cView.findViewById(R.id.txtDTZColour);
		// A one-element array so the colour listeners and the OK listener, which can only capture
		// final locals, share and change the chosen colour.
		final int[]		iColour		= { cZone.getColor() };

		cTxtName.setText(cZone.getNombre());
		// A null limit is shown as empty text; readLimit turns empty text back into null.
		cTxtMin.setText(cZone.getMin() != null ? cZone.getMin().toString() : "");
		cTxtMax.setText(cZone.getMax() != null ? cZone.getMax().toString() : "");
		cTxtColour.setBackgroundColor(iColour[0]);

		// Muestras de color: al pulsar una se elige su color
		ViewGroup cColours = (ViewGroup) cView.findViewById(R.id.grpDTZColours);
		for( int i = 0; i < cColours.getChildCount(); i++ )
		{
			cColours.getChildAt(i).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Each swatch's colour is read from its background, so every child of
					// grpDTZColours needs a ColorDrawable background or the cast fails.
					iColour[0] = ((ColorDrawable) v.getBackground()).getColor();
					cTxtColour.setBackgroundColor(iColour[0]);
				}
			});
		}

		// The dialog title says whether the limits are percentages or beats per minute, following
		// the set's setting.
		String sUnit = getString(m_cZonesSet.UsePercentages() ? R.string.str_zone_unit_percent : R.string.str_zone_unit_bpm);

		AlertDialog.Builder cAlert = new AlertDialog.Builder(this);
		cAlert.setTitle(getString(R.string.str_zone_title, sUnit));
		cAlert.setView(cView);
		cAlert.setPositiveButton(getString(R.string.str_acept), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The zone object is changed in place; for an existing zone this already changes
				// the set and the adapter, which hold the same object.
				cZone.setNombre(cTxtName.getText().toString());
				cZone.setMin(readLimit(cTxtMin));
				cZone.setMax(readLimit(cTxtMax));
				cZone.setColor(iColour[0]);

				// A zone not yet in the adapter is the new one from the add menu; it is added to
				// both the set and the adapter only on OK, so Cancel leaves no trace.
				if ( !m_cZonesAdapter.getItems().contains(cZone) )
				{
					m_cZonesSet.addEntry(cZone);
					m_cZonesAdapter.addZone(cZone);
				}
				m_cZonesAdapter.notifyDataSetChanged();
			}
		});
		cAlert.setNegativeButton(getString(R.string.str_cancel), null);
		cAlert.create().show();
	}

	/** Un limite vacio es un limite abierto */
	private static Integer readLimit(EditText cTxt)
	{
		String sText = cTxt.getText().toString();
		// Empty text gives null; any other text goes through Integer.valueOf, so for example "140"
		// becomes 140, and non-numeric text throws NumberFormatException.
		return sText.length() > 0 ? Integer.valueOf(sText) : null;
	}

	private ActionMode.Callback m_cActionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mode.getMenuInflater().inflate(R.menu.edit_training_zones_set_context, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Nothing in the menu depends on the selection, so it never needs refreshing.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			if ( item.getItemId() != R.id.menu_delete_zones )
				return false;

			// The selected zones are copied first so that removing them does not change the
			// adapter's list while it is being iterated.
			ArrayList<TrainingZone> arrTemp = new ArrayList<TrainingZone>();
			for( TrainingZone cZone : m_cZonesAdapter.getItems() )
				if ( cZone.IsSelected() )
					arrTemp.add(cZone);

			for( TrainingZone cZone : arrTemp )
			{
				// Removed from both the set, so it is not saved, and the adapter, so it leaves the
				// screen.
				m_cZonesSet.getZones().remove(cZone);
				m_cZonesAdapter.removeZone(cZone);
			}

			// Finishing the mode leads to onDestroyActionMode, which clears the rest of the
			// selection.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			m_cZonesAdapter.clearSelectedItems();
			m_cZonesAdapter.notifyDataSetChanged();
			m_cActionMode = null;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_training_zones_set_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ( item.getItemId() == R.id.menu_add_training_zone )
		{
			// Id distinto de 0 para que se guarde (el 0 es la zona libre)
			editZone(new TrainingZone(-1, getString(R.string.str_new_zone), 0xFF00FF00, m_cZonesSet.UsePercentages()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
