/*
 * Draws a vertical heart-rate bar: translucent coloured bands for the training zones, white
 * bracket marks with numbers at the current zone's minimum and maximum, an indicator bitmap at the
 * current heart rate, and a white border. onMeasure fills the view and bar rectangles, and onDraw
 * scales every rate against them, so nothing lands in place until a measure pass has run. Each
 * draw rereads age, maximum and resting heart rate from shared preferences. The three setters only
 * store values, which the next onDraw picks up.
 */
package org.ixdetix.heartmonitorfree.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;

public class HeartRateBarView extends View {
	
	private TrainingZoneSet m_cTrainingZones = null;
	/**
	 * Replaced in initView by 5 dp rounded to whole pixels.
	 */
	private float m_fBarMargin = 5.0f;
	/**
	 * Bar width in pixels; the XML constructor replaces this default with the barWidth attribute.
	 */
	private float m_fAnchoBarra = 20.0f;
	private Paint m_cViewPaint = new Paint();
	private int m_iCurrentHeartRate = 0;
	private TrainingZone m_cCurrentZone = null;
	private Rect m_cTextBounds = new Rect();
	private Bitmap m_cIndicadorBitmap = null;
	/**
	 * Both rectangles stay empty until onMeasure, and an empty bar gives a zone scale of 0.
	 */
	private RectF m_cViewBounds = new RectF();
	private RectF m_cBarBounds = new RectF();
	/**
	 * To be called by the user
	 */
	public HeartRateBarView(Context context) {
		super(context);	
	    initView();
	}
	/**
	 * To be called by the system
	 */
	public HeartRateBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.heartbeat_view);
		m_fAnchoBarra = ta.getDimension(R.styleable.heartbeat_view_barWidth, m_fAnchoBarra);
		ta.recycle();
	    initView();
	}

	private void initView()
	{
		if(isInEditMode() == false)
		{
			Typeface cFont = Typeface.createFromAsset(getContext().getAssets(),"fonts/ds-digit.ttf");
			
			m_cViewPaint.setTypeface(cFont);
			m_cViewPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.workout_display_title_size));
		}
		
		m_cViewPaint.setAntiAlias(true);
		
		// Adding 0.5 before the int cast rounds to the nearest pixel: density 2.0 gives 10.5,
		// which becomes 10.
		m_fBarMargin = (int) ((5.0f * getResources().getDisplayMetrics().density) + 0.5);
		
		// The result may be null, and onDraw checks for that before drawing the indicator.
		m_cIndicadorBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.indicador);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		canvas.save();
		
		// Resource defaults are the fallback; a non-numeric resource would throw here, outside any
		// catch.
		int iAge = Integer.parseInt(getContext().getString(R.string.default_user_age_value));
		int iMHR = Integer.parseInt(getContext().getString(R.string.default_user_mhr_value));
		int iRHR = Integer.parseInt(getContext().getString(R.string.default_user_rhr_value));
		
		// In the layout editor, fixed sample values (30, 200, 60) and a rate of 120 stand in for
		// preferences.
		if(isInEditMode())
		{
			iAge = 30;
			iMHR = 200;
			iRHR = 60;
			
			m_iCurrentHeartRate = 120;
		}
		else
		{
			SharedPreferences cPrefs;
			cPrefs = getContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

			// Each value is parsed on its own, so a bad entry keeps the resource default for that
			// field only.
			try
			{
				iAge = Integer.parseInt(cPrefs.getString(getContext().getString(R.string.key_settings_user_age), getContext().getString(R.string.default_user_age_value)));
			}
			catch(Exception e)
			{}
			
			try
			{
				iMHR = Integer.parseInt(cPrefs.getString(getContext().getString(R.string.key_settings_user_MHR), getContext().getString(R.string.default_user_mhr_value)));
			}
			catch(Exception e)
			{}
			
			try
			{
				iRHR = Integer.parseInt(cPrefs.getString(getContext().getString(R.string.key_settings_user_RHR), getContext().getString(R.string.default_user_rhr_value)));
			}
			catch(Exception e)
			{}
		}
		
		// A maximum of 0 is estimated from age: age 30 gives 208 - 21 = 187.
		if(iMHR == 0)				//estimate MHR from age
			iMHR = (int) (208 - (0.7f * iAge));
		
		if(m_cCurrentZone != null)
		{
			// Lets the zone compute its rates from these user values before getMinRate and
			// getMaxRate are read below.
			m_cCurrentZone.generateRealValues(iAge, iMHR, iRHR);	
		}
		
		int iMaxRate = iMHR + 10;	//para dibujar un poco por encima de la max hr que se ha configurado
		
		// Pixels per bpm, with the top at iMHR + 10. For example, bar height 399 and iMHR 190 give
		// 399 / 200 ≈ 2.0. y = height - rate * scale, so 0 bpm sits at the bottom.
		float fZoneScale = m_cBarBounds.height() / (float) iMaxRate;
		
		if(m_cTrainingZones != null)
		{
			m_cViewPaint.setStyle(Style.FILL);
			
			for(TrainingZone cZone : m_cTrainingZones.getZones())
			{
				if(cZone.getId() == 0)		//this one does not contain data
					continue;
				
				float y1 = m_cBarBounds.height() - (cZone.getMinRate() * fZoneScale);
				float y2 = m_cBarBounds.height() - (cZone.getMaxRate() * fZoneScale);
				
				// A max rate of 0 stretches the band to the top of the bar.
				if(cZone.getMaxRate() == 0)		//max rate is infinite, do not go higher than iMaxRate
					y2 = 0.0f;
				
				m_cViewPaint.setColor(cZone.getColor());
				// Alpha is set after setColor, because setColor also replaces the alpha.
				m_cViewPaint.setAlpha(128);
				canvas.drawRect(m_cBarBounds.left, y2, m_cBarBounds.right, y1, m_cViewPaint);
			}
		}

		m_cViewPaint.setAlpha(255);
		
		if(m_cCurrentZone != null)
		{
			m_cViewPaint.setColor(Color.WHITE);
			m_cViewPaint.setStyle(Style.STROKE);
			
			// The bracket runs from the view's left edge to one margin past the bar. Its end ticks
			// point down here and up for the minimum, so the two marks frame the zone. Labels
			// start two margins right of the bar and are shifted by half their text height to
			// centre them on the mark.
			if(m_cCurrentZone.getMaxRate() != 0)	//dibujar marca indicando MaxRate
			{
				float yMax = m_cBarBounds.height() -  (m_cCurrentZone.getMaxRate() * fZoneScale);
				canvas.drawLine(m_cViewBounds.left, yMax, m_cBarBounds.right + m_fBarMargin, yMax, m_cViewPaint);
				canvas.drawLine(m_cViewBounds.left, yMax, m_cViewBounds.left, yMax + m_fBarMargin, m_cViewPaint);
				canvas.drawLine(m_cBarBounds.right + m_fBarMargin, yMax, m_cBarBounds.right + m_fBarMargin, yMax + m_fBarMargin, m_cViewPaint);
					
				String cMaxText = Integer.toString(m_cCurrentZone.getMaxRate());
				m_cViewPaint.getTextBounds(cMaxText, 0, cMaxText.length(), m_cTextBounds);
					
				canvas.drawText(cMaxText, m_cBarBounds.right + (2 * m_fBarMargin), yMax + (m_cTextBounds.height() / 2), m_cViewPaint);
			}
			
			if(m_cCurrentZone.getMinRate() != 0)	//dibujar marca indicando MinRate
			{
				float yMin = m_cBarBounds.height() -  (m_cCurrentZone.getMinRate() * fZoneScale);
				canvas.drawLine(m_cViewBounds.left, yMin, m_cBarBounds.right + m_fBarMargin, yMin, m_cViewPaint);
				canvas.drawLine(m_cViewBounds.left, yMin, m_cViewBounds.left, yMin - m_fBarMargin, m_cViewPaint);
				canvas.drawLine(m_cBarBounds.right + m_fBarMargin, yMin, m_cBarBounds.right + m_fBarMargin, yMin - m_fBarMargin, m_cViewPaint);
					
				String cMinText = Integer.toString(m_cCurrentZone.getMinRate());
				m_cViewPaint.getTextBounds(cMinText, 0, cMinText.length(), m_cTextBounds);
					
				canvas.drawText(cMinText, m_cBarBounds.right + (2 * m_fBarMargin), yMin + (m_cTextBounds.height() / 2), m_cViewPaint);
			}
		}
	
		if(isInEditMode())
		{
			m_cViewPaint.setColor(Color.WHITE);
			m_cViewPaint.setStyle(Style.STROKE);
			
			String cText = Integer.toString(199);
			
			m_cViewPaint.getTextBounds(cText, 0, cText.length(), m_cTextBounds);
			// Sample label in the editor, at mid-height.
			canvas.drawText(cText, m_cBarBounds.right + (2 * m_fBarMargin), m_cViewBounds.top + (m_cViewBounds.height() / 2.0f), m_cViewPaint);
		}
		
		//dibujar indicador
		m_cViewPaint.setColor(Color.WHITE);
		m_cViewPaint.setStyle(Style.STROKE);
		
		// Negative rates clamp to 0. The indicator is drawn only while yBeat lies inside the bar,
		// so rates above iMaxRate show nothing. The bitmap is centred on yBeat.
		float fCurrentRate = Math.max(m_iCurrentHeartRate, 0);
		float yBeat = m_cBarBounds.height() - (fCurrentRate * fZoneScale);
		if((yBeat >= m_cBarBounds.top) && (yBeat <= m_cBarBounds.bottom) && (m_cIndicadorBitmap != null))
			canvas.drawBitmap(m_cIndicadorBitmap, m_cViewBounds.left, yBeat - (m_cIndicadorBitmap.getHeight() / 2), m_cViewPaint);
		
		//dibujar borde
		m_cViewPaint.setColor(Color.WHITE);
		m_cViewPaint.setStyle(Style.STROKE);
		
		// Drawn last so the border sits over the bands.
		canvas.drawRect(m_cBarBounds, m_cViewPaint);

		canvas.restore();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        
		// The spec sizes are taken as given, whatever their mode. The bar's bottom is iHeight - 1
		// so the border stroke stays inside the view.
		int iWidth = MeasureSpec.getSize(widthMeasureSpec);
		int iHeight = MeasureSpec.getSize(heightMeasureSpec);

	    m_cViewBounds.set(0.0f, 0.0f, iWidth, iHeight);
	    m_cBarBounds.set(m_fBarMargin, 0.0f, m_fAnchoBarra + m_fBarMargin, iHeight - 1);

	    setMeasuredDimension(iWidth, iHeight);
	}
	

	/**
	 * Sets the training zones object
	 */
	public void setTrainingZones(TrainingZoneSet cZones)
	{
		// No redraw is requested here; the zones appear on the next onDraw.
		m_cTrainingZones = cZones;
	}

	public void setCurrentHeartRate(int iHeartRate)
	{
		// Takes effect on the next onDraw; values outside the bar's range hide the indicator.
		m_iCurrentHeartRate = iHeartRate;
	}
	
	public void setCurrentZone(TrainingZone cZone)
	{
		// Its real values are regenerated on each draw from the current preferences.
		m_cCurrentZone = cZone;
	}
}
