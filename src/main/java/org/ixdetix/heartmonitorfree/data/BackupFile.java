/*
 * Pairs the date of one database backup with a selection flag, which starts unselected and changes
 * only through setSelected.
 */
package org.ixdetix.heartmonitorfree.data;

import java.util.Date;

/**
 * Copia de seguridad de la base de datos
 */
public class BackupFile {
	private Date m_cFecha;
	private boolean m_bSelected = false;

	public BackupFile(Date cFecha) {
		m_cFecha = cFecha;
	}

	public Date getFecha() {
		return m_cFecha;
	}

	public boolean IsSelected() {
		return m_bSelected;
	}

	public void setSelected(boolean bSelected) {
		m_bSelected = bSelected;
	}
}
