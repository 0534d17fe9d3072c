/*
 * Supplies rows for an in-memory list of BackupFile entries, each row showing only the backup's
 * date in the device's default locale. Callers fill or empty the list with addBackupFile,
 * removeBackupFile and clear, while getView reads the same list by position. Each inflated row
 * keeps a holder in its view tag so recycled rows skip the lookup. Selection is stored on each
 * BackupFile, so getSelectedCount and clearSelectedItems work over the whole list.
 */
package org.ixdetix.heartmonitorfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.BackupFile;

public class BackupsListAdapter extends BaseAdapter
{
	//
	// Miembros de clase
	//

	private ArrayList<BackupFile> m_cData = new ArrayList<BackupFile>();
	private LayoutInflater m_cInflater = null;
	private Context m_cContext = null;
	/**
	 * One formatter is shared by every row, with a two-digit day and month and a four-digit year
	 * separated by slashes.
	 */
	private SimpleDateFormat m_cDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

	//
	// Private Types
	//

	static class ViewBackupFileHolder
	{
		/**
		 * Cached once per inflated row, so findViewById is not repeated when the row is recycled.
		 */
		public TextView m_cTxtDateLabel = null;
	}


	//
	// Constructor
	//

	public BackupsListAdapter(Context context)
	{
		m_cContext = context;
		this.m_cInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	//
	// Overrides de la clase padre
	//

	public int getCount()
	{
		return m_cData.size();
	}

	//----------------------------------------------------------------------------------------
	// Anyade un backup al final de la lista
		//----------------------------------------------------------------------------------------
	public void addBackupFile(BackupFile data)
	{
		m_cData.add(data);
	}

	//
	// Quita un backup de la lista
	//

	public void removeBackupFile(BackupFile data)
	{
		// Matches by equals and removes only the first match; nothing changes if the backup is not
		// in the list.
		m_cData.remove(data);
	}


	public Object getItem(int position)
	{
		return m_cData.get(position);
	}


	public long getItemId(int position)
	{
		// The position is used as the id, so an item's id shifts when earlier items are removed.
		return position;
	}

	//----------------------------------------------------------------------------------------
	// Borra todos los datos guardados
	//----------------------------------------------------------------------------------------
	public void clear()
	{
		m_cData.clear();
	}

	//----------------------------------------------------------------------------------------

	public View getView(int position, View convertView, ViewGroup parent)
	{
		
	
		ViewBackupFileHolder      holder      = null;

		if (convertView == null)
		{
			convertView = m_cInflater.inflate(R.layout.row_lista_backupfile, null);

			holder = new ViewBackupFileHolder();
			holder.m_cTxtDateLabel = (TextView)convertView.findViewById(R.id.txtBackupFechaId);

			convertView.setTag(holder);
		}
		else
		{
			// A recycled row always comes from the inflate branch above, which set this tag, so
			// the cast holds.
			holder = (ViewBackupFileHolder)convertView.getTag();
		}

		// The position must lie between 0 and getCount() minus one, or ArrayList throws
		// IndexOutOfBoundsException.
		BackupFile data = m_cData.get(position);

		// A null entry leaves whatever date a recycled row showed before.
		if (data != null)
		{
			holder.m_cTxtDateLabel.setText(m_cDateFormat.format(data.getFecha()));
		}

	

		return convertView;
	}

	//----------------------------------------------------------------------------------------
	public int getSelectedCount()
	{
		int numSelectedItems = 0;

		for (BackupFile data : m_cData)
		{
			// Every entry must be non-null here; an empty list gives 0.
			if (data.IsSelected())
			{
				numSelectedItems++;
			}
		}

		return numSelectedItems;
	}

	//---------------------------------------------------------------------------------------
	public void clearSelectedItems()
	{
		for (BackupFile data : m_cData)
		{
			data.setSelected(false);
		}
	}



}
