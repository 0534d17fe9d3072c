package org.ixdetix.heartmonitorfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.WorkoutActivityType;
import org.ixdetix.heartmonitorfree.data.WorkoutData;

/**
 * Adapter over WorkoutData rows. Each row shows a selection mark, the date, the duration as h:m:s
 * and one icon per distinct activity type of the workout.
 */
public class WorkoutsListAdapter extends BaseAdapter
{
	//
	// Miembros de clase
	//

	private ArrayList<WorkoutData> m_cData = new ArrayList<WorkoutData>();
	private LayoutInflater m_cInflater = null;
	private Context m_cContext = null;
	/**
	 * Activity types keyed by id, filled once in the constructor with ids narrowed to int. A later
	 * type with the same id replaces an earlier one. Activity ids missing from this table get no
	 * icon.
	 */
	private Hashtable<Integer, WorkoutActivityType> m_cTablaActividades = new Hashtable<Integer, WorkoutActivityType>();
	/**
	 * Shared by every getView call to build the duration text, so it is reset before each use.
	 */
	private StringBuilder m_cStringBuilder = new StringBuilder();
	private DecimalFormat m_cEnteroFormat = new DecimalFormat();
	private SimpleDateFormat m_cDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

	//
	// Private Types
	//

	static class ViewWorkoutHolder
	{
		public ImageView m_cImgSelected = null;
		public TextView m_cTxtDateLabel = null;
		public TextView m_cTxtDuracionLabel = null;
		public LinearLayout m_cLytActividades = null;
	}


	//
	// Constructor
	//

	public WorkoutsListAdapter(Context context, ArrayList<WorkoutActivityType> actividades)
	{
		m_cContext = context;
		m_cInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each time part prints with at least two digits and no decimals, so 5 gives "05". Hours
		// of 100 or more print in full.
		m_cEnteroFormat.setMinimumIntegerDigits(2);
		m_cEnteroFormat.setMaximumFractionDigits(0);

		//
		// Recorre la lista de actividades
		//

		for (WorkoutActivityType actividad : actividades)
		{
			//
			// Aniade la actividad actual a la tabla
			//

			m_cTablaActividades.put((int)actividad.getId(), actividad);
		}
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

    //
	//----------------------------------------------------------------------------------------
	// Anyade un workout al final de la lista
	//----------------------------------------------------------------------------------------
	//

	public void addWorkout(WorkoutData data)
	{
		m_cData.add(data);
	}

	//
	//----------------------------------------------------------------------------------------
	// Quita un workout de la lista
	//----------------------------------------------------------------------------------------
	//

	public void removeWorkout(WorkoutData data)
	{
		// Removes only the first entry equal to data, and does nothing when it is absent.
		m_cData.remove(data);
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


	//
	//----------------------------------------------------------------------------------------
	// Obtiene el identificador de un elemento del adaptador
	//----------------------------------------------------------------------------------------
	//

	public long getItemId(int position)
	{
		// The id is the position, so it shifts when earlier workouts are removed.
		return position;
	}


	//
	//----------------------------------------------------------------------------------------
	// Genera la vista de los elementos del adaptador
	//----------------------------------------------------------------------------------------
	//

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewWorkoutHolder      holder      = null;

		//
		// Comprueba si tiene que crear la vista desde el principio
		//

		if (convertView == null)
		{
			//
			// Obtiene la vista
			//

			convertView = m_cInflater.inflate(R.layout.row_lista_workouts, null);

			//
			// Crea un nuevo holder
			//

			holder = new ViewWorkoutHolder();

			//
			// Le asigna los datos de las vistas de la fila
			//

			holder.m_cImgSelected     = (ImageView)convertView.findViewById(R.id.imgSelectId);
			holder.m_cTxtDateLabel    = (TextView)convertView.findViewById(R.id.txtWorkoutFechaId);
			holder.m_cTxtDuracionLabel= (TextView)convertView.findViewById(R.id.txtWorkoutDuracionId);
			holder.m_cLytActividades  = (LinearLayout)convertView.findViewById(R.id.lytImagesId);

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

			holder = (ViewWorkoutHolder)convertView.getTag();
		}

		//
		// Le asigna los valores a los labels
		//

		WorkoutData data = m_cData.get(position);

		// A null entry leaves the recycled row with its previous date, duration and icons.
		if (data != null)
		{
			// INVISIBLE keeps the mark's space so the other columns do not move.
			holder.m_cImgSelected.setVisibility(data.IsSelected()?View.VISIBLE:View.INVISIBLE);

			m_cStringBuilder.setLength(0);

			//
			// Obtiene el tiempo por horas, minutos y segundos
			//

			long duracionMillis = 1000 * data.getDuracion();
			// getDuracion is taken as seconds. For example, 3725 s is 3725000 ms: 1 h, then 125000
			// ms left gives 2 min, and 5000 ms left gives 5 s, shown as "01:02:05".
			int horas = (int)(duracionMillis / 3600000);
			// The remainder is below 3600000, so it fits in an int before the division.
			int minutos = (int)(duracionMillis % 3600000) / 60000;
			int segundos = (int)(duracionMillis % 3600000) % 60000 / 1000;

			//
			// Limpia el StringBuilder
			//

			m_cStringBuilder.setLength(0);

			//
			// Muestra la duracion del workout
			//

			m_cStringBuilder.append(m_cEnteroFormat.format(horas));
			m_cStringBuilder.append(":");
			m_cStringBuilder.append(m_cEnteroFormat.format(minutos));
			m_cStringBuilder.append(":");
			m_cStringBuilder.append(m_cEnteroFormat.format(segundos));

			//
			// Muestra el tiempo que lleva el workout
			//

			holder.m_cTxtDuracionLabel.setText(m_cStringBuilder.toString());

			//
			// Monstramos la fecha a la que se realizo el workout
			//

			holder.m_cTxtDateLabel.setText(m_cDateFormat.format(new Date(data.getInitTime())));

			//
			// Obtiene el tamanyo del icono usando una conversion de dip a px
			//

			final float scale                 = m_cContext.getResources().getDisplayMetrics().density;
			// Converts 36 dp to pixels, rounded by adding 0.5 before truncating: density 1.33
			// gives 47.88, so 48 px. Icons are rebuilt on every bind, so the strip is emptied
			// first, otherwise a recycled row would keep the previous workout's icons.
			final int   defaultDimensionValue = (int)(36.0f * scale + 0.5f);

			//
			// Limpia el lay con los iconos de las actividades
			//

			holder.m_cLytActividades.removeAllViews();

			//
			// Obtiene todas las actividades distintas del workout actual
			//

			for (Integer actividadId : data.getDistinctActivities())
			{
				//
				// Obtiene informacion de la actividad actual
				//

				WorkoutActivityType actividad = m_cTablaActividades.get(actividadId);

				//
				// Comprueba si existe la actividad en la tabla
				//

				if (actividad != null)
				{
					//
					// Crea un nuevo ImageView para mostrar el icono de la actividad
					//

					ImageView imagen = new ImageView(m_cContext);

					//
					// Asigna el layout con el tamanyo del icono
					//

					imagen.setLayoutParams(new ViewGroup.LayoutParams(defaultDimensionValue, defaultDimensionValue));

					//
					// Asigna el tipo de scale al icono
					//

					imagen.setScaleType(ImageView.ScaleType.FIT_XY);

					//
					// Asigna el icono a la vista
					//

					if (actividad.getIconResource() != 0)
					{
						// Resource 0 means no icon. The ImageView is still added, blank, and takes
						// its 36 dp slot.
						imagen.setImageResource(actividad.getIconResource());
					}

					//
					// Anyade la vista
					//

					holder.m_cLytActividades.addView(imagen);
				}
			}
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
		int numSelectedItems = 0;

		//
		// Recorre la lista con todos los items
		//

		for (WorkoutData data : m_cData)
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

		for (WorkoutData data : m_cData)
		{
			//
			// Pone el elemento como no seleccionado
			//

			data.setSelected(false);
		}
	}
	
}
