package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;

/**
 * Zona de entrenamiento: limites en porcentaje de la reserva cardiaca o en bpm.
 * Un limite nulo indica que la zona esta abierta por ese lado.
 */
public class TrainingZone implements Serializable {
	private long m_lId;
	private String m_sNombre;
	private String m_sDescripcion = null;
	private int m_iColor;
	private boolean m_bUsePercentages;
	private Integer m_cMin = null;
	private Integer m_cMax = null;
	private int m_iMinRate = 0;
	private int m_iMaxRate = 0;
	private boolean m_bSelected = false;

	public TrainingZone(long lId, String sNombre, int iColor, boolean bUsePercentages) {
		m_lId = lId;
		m_sNombre = sNombre;
		m_iColor = iColor;
		m_bUsePercentages = bUsePercentages;
	}

	public TrainingZone(long lId, String sNombre, int iColor) {
		this(lId, sNombre, iColor, true);
	}

	public long getId() {
		return m_lId;
	}

	public void setId(long lId) {
		m_lId = lId;
	}

	public String getNombre() {
		return m_sNombre;
	}

	public void setNombre(String sNombre) {
		m_sNombre = sNombre;
	}

	public int getColor() {
		return m_iColor;
	}

	public void setColor(int iColor) {
		m_iColor = iColor;
	}

	public String getDescripcion() {
		return m_sDescripcion;
	}

	public void setDescripcion(String sDescripcion) {
		m_sDescripcion = sDescripcion;
	}

	public Integer getMin() {
		return m_cMin;
	}

	public void setMin(Integer cMin) {
		m_cMin = cMin;
	}

	public Integer getMax() {
		return m_cMax;
	}

	public void setMax(Integer cMax) {
		m_cMax = cMax;
	}

	/**
	 * Calcula los limites en bpm. Los porcentajes son de la reserva cardiaca
	 * (rhr + pct * (mhr - rhr) / 100); una mhr de 0 se estima a partir de la edad.
	 */
	public void generateRealValues(int iAge, int iMHR, int iRHR) {
		if (iMHR == 0)
			iMHR = (int) (208 - (0.7f * iAge));
		m_iMinRate = toRate(m_cMin, iMHR, iRHR);
		m_iMaxRate = toRate(m_cMax, iMHR, iRHR);
	}

	private int toRate(Integer cValue, int iMHR, int iRHR) {
		if (cValue == null)
			return 0;
		if (!m_bUsePercentages)
			return cValue;
		return iRHR + (cValue * (iMHR - iRHR)) / 100;
	}

	/** Limite inferior en bpm (0 = sin limite) */
	public int getMinRate() {
		return m_iMinRate;
	}

	/** Limite superior en bpm (0 = sin limite) */
	public int getMaxRate() {
		return m_iMaxRate;
	}

	/**
	 * @return -1 por debajo de la zona, 0 dentro, 1 por encima
	 */
	public int checkHeartRate(int iHeartRate) {
		if (m_iMaxRate != 0 && iHeartRate > m_iMaxRate)
			return 1;
		if (iHeartRate < m_iMinRate)
			return -1;
		return 0;
	}

	public boolean IsSelected() {
		return m_bSelected;
	}

	public void setSelected(boolean bSelected) {
		m_bSelected = bSelected;
	}

	public String getRangeStr() {
		String sUnit = m_bUsePercentages ? "%" : " bpm";
		return ((m_cMin != null) ? m_cMin + sUnit : "") + " - " + ((m_cMax != null) ? m_cMax + sUnit : "");
	}

	public TrainingZone copy() {
		TrainingZone cZone = new TrainingZone(m_lId, m_sNombre, m_iColor, m_bUsePercentages);
		cZone.m_sDescripcion = m_sDescripcion;
		cZone.m_cMin = m_cMin;
		cZone.m_cMax = m_cMax;
		cZone.m_iMinRate = m_iMinRate;
		cZone.m_iMaxRate = m_iMaxRate;
		return cZone;
	}

	@Override
	public String toString() {
		return m_sNombre;
	}
}
