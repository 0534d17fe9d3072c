package org.ixdetix.heartmonitorfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.TrainingZone;

/**
 * Adapter over TrainingZone rows. Each row shows a selection mark, the zone's name, its range text
 * and a color swatch.
 */
public class ZonesListAdapter extends BaseAdapter
{
	//
	// Miembros de clase
	//

	private ArrayList<TrainingZone> m_cData = new ArrayList<TrainingZone>();
	private LayoutInflater m_cInflater = null;
	private Context m_cContext;

	//
	// Private Types
	//

	static class ViewTrainingZoneHolder
	{
		public ImageView m_cImgSelected = null;
		public TextView m_cTxtNameLabel = null;
		public TextView m_cTxtValueLabel = null;
		public TextView m_cTxtColorLabel = null;
	}


	//
	// Constructor
	//

	public ZonesListAdapter(Context context)
	{
		m_cContext = context;
		m_cInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	//
	//----------------------------------------------------------------------------------------
	//                                Overrides de la clase padre
	//----------------------------------------------------------------------------------------
	//

	public int getCount()
	{
		return m_cData.size();
	}

	/**
	 * Returns the internal list itself, not a copy. Changes through it alter the rows without
	 * going through addZone or removeZone.
	 */
	public ArrayList<TrainingZone> getItems()
	{
		return m_cData;

	}

    //
	//----------------------------------------------------------------------------------------
	// Anyade una zone al final de la lista
	//----------------------------------------------------------------------------------------
	//

	public void addZone(TrainingZone data)
	{
		// Duplicates are not checked, so the same zone can be listed twice.
		m_cData.add(data);
	}

	//
	//----------------------------------------------------------------------------------------
	// Quita una zone de la lista
	//----------------------------------------------------------------------------------------
	//

	public void removeZone(TrainingZone data)
	{
		// Removes only the first entry equal to data, and does nothing when it is absent.
		m_cData.remove(data);
	}


	//
	//----------------------------------------------------------------------------------------
	// Borra todas las zones guardadas
	//----------------------------------------------------------------------------------------
	//

	public void clearZones()
	{
		m_cData.clear();
	}


	//
	//----------------------------------------------------------------------------------------
	// Obtiene uno de los elementos del adaptador con un indice.
	//----------------------------------------------------------------------------------------
	//

	public Object getItem(int position)
	{
		return m_cData.get(position);

	}

	public long getItemId(int position)
	{
		// The position serves as the id, so ids shift when earlier zones are removed.
		return position;
	}


	//
	//----------------------------------------------------------------------------------------
	// Genera la vista de los elementos del adaptador
	//----------------------------------------------------------------------------------------
	//

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewTrainingZoneHolder      holder      = null;

		//
		// Comprueba si tiene que crear la vista desde el principio
		//

		if (convertView == null)
		{
			//
			// Obtiene la vista
			//

			convertView = m_cInflater.inflate(R.layout.row_training_zone, null);

			//
			// Crea un nuevo holder
			//

			holder = new ViewTrainingZoneHolder();

			//
			// Le asigna los datos de las vistas de la fila
			//

			holder.m_cTxtNameLabel  = (TextView)convertView.findViewById(R.id.txtRTZZoneName);
			// These ids must exist in row_training_zone. If one is missing, its holder field stays
			// null and the bind below throws.
			holder.m_cImgSelected   = (ImageView)convertView.findViewById(R.id.imgRTZSelectId);
			holder.m_cTxtValueLabel = (TextView)convertView.findViewById(R.id.txtRTZZoneValue);
			holder.m_cTxtColorLabel = (TextView)convertView.findViewById(R.id.txtRTZZoneColour);

			//
			// Guarda el holder como el tag de la vista
			//

			convertView.setTag(holder);
		}
		else
		{
			//
			// Obtiene el tag del holder
			//

			holder = (ViewTrainingZoneHolder)convertView.getTag();
		}

		//
		// Le asigna los valores a los labels
		//

		TrainingZone data = m_cData.get(position);

		// A null entry leaves the recycled row showing the previous zone.
		if (data != null)
		{
			// INVISIBLE keeps the mark's width so names stay aligned across rows.
			holder.m_cImgSelected.setVisibility(data.IsSelected()?View.VISIBLE:View.INVISIBLE);
			holder.m_cTxtNameLabel.setText(data.getNombre());
			holder.m_cTxtValueLabel.setText(data.getRangeStr());
			// The swatch is a TextView whose background is the zone color. It is set on every bind
			// because recycled rows keep the old color.
			holder.m_cTxtColorLabel.setBackgroundColor(data.getColor());
		}

		//
		// Devuelve la vista asignada
		//

		return convertView;
	}

	//
	//----------------------------------------------------------------------------------------
	//  Obtener el numero de elementos seleccionados en la lista
	//----------------------------------------------------------------------------------------
	//

	public int getSelectedCount()
	{
		// Entries must be non-null. An empty list or no selection both give 0.
		int numSelectedItems = 0;

		//
		// Recorre la lista con todos los items
		//

		for (TrainingZone data : m_cData)
		{
			//
			// Comprueba si esta seleccionado
			//

			if (data.IsSelected())
			{
				//
				// Incrementa el numero de seleccionados
				//

				numSelectedItems++;
			}
		}

		//
		// Devuelve el numero total de items seleccionados
		//

		return numSelectedItems;
	}

	//
	//----------------------------------------------------------------------------------------
	//  Resetear los elementos seleccionados en la lista
	//----------------------------------------------------------------------------------------
	//

	public void clearSelectedItems()
	{
		//
		// Recorre la lista con todos los items poniendolos como no seleccionados
		//

		for (TrainingZone data : m_cData)
		{
			//
			// Pone el elemento como no seleccionado
			//

			data.setSelected(false);
		}
	}
	
}
