/*
 * Plots an analyzed workout's heart rate against time and lets the user pan and pinch-zoom along
 * the time axis. onMeasure splits the view into a graph rectangle, a left strip for bpm labels and
 * a bottom strip for activities. onDraw derives a vertical scale from the beats and the selected
 * zones. It then draws grid lines, translucent zone bands, alternating activity blocks and the
 * rate curve, clipped to the graph's width. onTouchEvent updates the zoom and offset fields and
 * timeToX applies them; setWorkout resets both.
 */
package org.ixdetix.heartmonitorfree.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.ixdetix.heartmonitorfree.data.WorkoutData.AnalyzeWorkoutData;
import org.ixdetix.heartmonitorfree.data.WorkoutData.SelectedActivity;
import org.ixdetix.heartmonitorfree.data.WorkoutData.SelectedZone;

/**
 * Gráfica del ritmo cardiaco de un entrenamiento analizado: zonas, curva
 * (dentro / fuera de rango) y actividades. Se puede mover y ampliar en el eje del tiempo.
 */
public class HeartRateView extends View {

	/**
	 * DRAG pans with one finger and ZOOM scales with two; NONE applies neither until the next
	 * ACTION_DOWN.
	 */
	private static final int MOTION_NONE = 0;
	private static final int MOTION_DRAG = 1;
	private static final int MOTION_ZOOM = 2;

	//Data
	private WorkoutData m_cWorkout = null;

	//Motion
	private boolean m_bMotionEnabled = true;
	private int m_iMotionMode = MOTION_NONE;
	/**
	 * Last pointer position in drag mode, used to turn each move into a horizontal delta.
	 */
	private Vector2D m_cLastTouch = new Vector2D();
	/**
	 * Finger distance at the previous zoom event; the next move scales the zoom by the ratio of
	 * the new distance to this one.
	 */
	private float m_fLastDistance = 0.0f;
	private float m_fZoom = 1.0f;		// 1 = el entrenamiento completo ocupa la gráfica
	private float m_fOffset = 0.0f;		// desplazamiento horizontal en pixeles (<= 0)

	//Drawing
	private Paint m_cViewPaint = new Paint();
	private Path m_cPath = new Path();
	private RectF m_cViewBounds = new RectF();
	private RectF m_cGraphBounds = new RectF();
	/**
	 * Converts the dp sizes of text, margins and stroke into pixels.
	 */
	private float m_fDensity = 1.0f;

	public HeartRateView(Context context) {
		super(context);
		initView();
	}

	public HeartRateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		m_fDensity = getResources().getDisplayMetrics().density;
		m_cViewPaint.setAntiAlias(true);
		m_cViewPaint.setTextSize(10.0f * m_fDensity);
	}

	public void setWorkout(WorkoutData cWorkout) {
		m_cWorkout = cWorkout;
		m_fZoom = 1.0f;
		m_fOffset = 0.0f;
	}

	public void enableMotion(boolean bEnable) {
		m_bMotionEnabled = bEnable;
	}

	// Duración representada (segundos)
	private int getTotalTime() {
		// Takes the larger of the stored duration and the latest beat time, with at least 1, so
		// timeToX and the zoom cap never divide by zero. For example, a duration of 600 with a
		// beat at 615 gives 615.
		int iTime = m_cWorkout.getDuracion();
		for (Point p : m_cWorkout.getBeats())
			iTime = Math.max(iTime, p.x);
		return Math.max(iTime, 1);
	}

	private float timeToX(float fTime, int iTotalTime) {
		// At zoom 1 the whole time span fills the graph width. For example, with width 300, total
		// 600 s, zoom 2 and offset -300, t=300 gives left - 300 + 300*300*2/600, which is left.
		return m_cGraphBounds.left + m_fOffset + fTime * m_cGraphBounds.width() * m_fZoom / iTotalTime;
	}

	private float rateToY(float fRate, int iMinRate, int iMaxRate) {
		// Linear and inverted, because screen y grows downward: iMinRate lands on the bottom edge
		// and iMaxRate on the top edge.
		return m_cGraphBounds.bottom - (fRate - iMinRate) * m_cGraphBounds.height() / (iMaxRate - iMinRate);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Balanced by the restore at the end, so paint and clip changes stay inside this draw.
		canvas.save();

		if (m_cWorkout != null) {
			int iTotalTime = getTotalTime();

			// Escala vertical: los latidos y las zonas, con un margen de 10 bpm
			int iMinRate = Integer.MAX_VALUE;
			int iMaxRate = 0;
			for (Point p : m_cWorkout.getBeats()) {
				iMinRate = Math.min(iMinRate, p.y);
				iMaxRate = Math.max(iMaxRate, p.y);
			}
			for (SelectedZone cZone : m_cWorkout.getSelectedZones()) {
				iMinRate = Math.min(iMinRate, cZone.m_iMinRate);
				iMaxRate = Math.max(iMaxRate, cZone.m_iMaxRate);
			}
			// With no beats and no zones the minimum keeps its sentinel value; setting it to 0
			// lets the scale start at 0.
			if (iMinRate == Integer.MAX_VALUE)
				iMinRate = 0;
			// Moves the minimum 10 bpm lower and rounds it down to a multiple of 10, never below
			// 0. The maximum is raised by at least 10 and rounded to a multiple of 10. For
			// example, beats of 57..163 give a scale of 40..180.
			iMinRate = Math.max(0, (iMinRate - 10) / 10 * 10);
			iMaxRate = (iMaxRate + 19) / 10 * 10;

			// Líneas y valores del ritmo cada 20 bpm
			m_cViewPaint.setStyle(Style.FILL);
			m_cViewPaint.setStrokeWidth(0.0f);
			m_cViewPaint.setColor(Color.GRAY);
			// Starts at the first multiple of 20 at or above the minimum and stops before the
			// maximum; a scale of 40..180 draws lines at 40, 60, ..., 160.
			for (int iRate = (iMinRate + 19) / 20 * 20; iRate < iMaxRate; iRate += 20) {
				float y = rateToY(iRate, iMinRate, iMaxRate);
				canvas.drawLine(m_cGraphBounds.left, y, m_cGraphBounds.right, y, m_cViewPaint);
				// Labels sit in the left strip reserved by onMeasure, drawn 4 dp lower so they
				// line up with their grid line.
				canvas.drawText(Integer.toString(iRate), m_cViewBounds.left + 2.0f * m_fDensity, y + 4.0f * m_fDensity, m_cViewPaint);
			}

			canvas.save();
			// Clips only horizontally to the graph, so panned content never covers the labels
			// while the activity strip below the graph stays drawable.
			canvas.clipRect(m_cGraphBounds.left, m_cViewBounds.top, m_cGraphBounds.right, m_cViewBounds.bottom);

			// Zonas seleccionadas
			for (SelectedZone cZone : m_cWorkout.getSelectedZones()) {
				float y1 = rateToY(cZone.m_iMinRate, iMinRate, iMaxRate);
				float y2 = rateToY(cZone.m_iMaxRate, iMinRate, iMaxRate);

				// A zero maximum means the zone has no upper limit, so its band reaches the graph
				// top instead of stopping at the y for 0 bpm.
				if (cZone.m_iMaxRate == 0)		//max rate is infinite
					y2 = m_cGraphBounds.top;

				m_cViewPaint.setColor(cZone.m_iColor);
				// Set after setColor, because setColor replaces the alpha with the color's own. A
				// value of 96 out of 255 keeps the grid and curve visible through the band.
				m_cViewPaint.setAlpha(96);
				canvas.drawRect(timeToX(cZone.m_iStartTime, iTotalTime), y2, timeToX(cZone.m_iEndTime, iTotalTime), y1, m_cViewPaint);
			}
			// Restores full opacity for the activity blocks and curve drawn next.
			m_cViewPaint.setAlpha(255);

			// Actividades, en una franja bajo la gráfica
			boolean bDark = true;
			for (SelectedActivity cActivity : m_cWorkout.getSelectedActivities()) {
				float x1 = timeToX(cActivity.m_iStartTime, iTotalTime);
				float x2 = timeToX(cActivity.m_iEndTime, iTotalTime);

				m_cViewPaint.setStyle(Style.FILL);
				m_cViewPaint.setColor(bDark ? Color.DKGRAY : Color.GRAY);
				canvas.drawRect(x1, m_cGraphBounds.bottom, x2, m_cViewBounds.bottom, m_cViewPaint);
				// Alternating dark and light grey separates adjacent activities.
				bDark = !bDark;

				// An entry without an activity still gets its block, but no label.
				if (cActivity.m_cActivity != null) {
					m_cViewPaint.setColor(Color.WHITE);
					canvas.drawText(cActivity.m_cActivity.getNombre(), x1 + 2.0f * m_fDensity, m_cViewBounds.bottom - 4.0f * m_fDensity, m_cViewPaint);
				}
			}

			// Curva del ritmo: verde dentro del rango, roja fuera
			m_cViewPaint.setStyle(Style.STROKE);
			m_cViewPaint.setStrokeWidth(2.0f * m_fDensity);
			for (AnalyzeWorkoutData cData : m_cWorkout.getAnalyzeData()) {
				// Each analyzed segment is its own path, colored by whether its rate stayed in
				// range.
				m_cPath.reset();
				boolean bFirst = true;
				for (Point p : cData.getValues()) {
					float x = timeToX(p.x, iTotalTime);
					float y = rateToY(p.y, iMinRate, iMaxRate);
					// moveTo on the first point keeps the path from drawing a line from the
					// origin.
					if (bFirst)
						m_cPath.moveTo(x, y);
					else
						m_cPath.lineTo(x, y);
					bFirst = false;
				}
				m_cViewPaint.setColor(cData.m_bHeartRateOK ? Color.GREEN : Color.RED);
				canvas.drawPath(m_cPath, m_cViewPaint);
			}
			// A width of 0 draws the border below as a hairline.
			m_cViewPaint.setStrokeWidth(0.0f);

			// Removes the clip so the border covers the whole graph rectangle.
			canvas.restore();
		}

		//dibujar borde
		m_cViewPaint.setColor(Color.GRAY);
		m_cViewPaint.setStyle(Style.STROKE);
		// The border is drawn even when no workout is set.
		canvas.drawRect(m_cGraphBounds, m_cViewPaint);

		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the spec sizes whatever their mode, so the view takes the full size its parent
		// offers.
		int iWidth = MeasureSpec.getSize(widthMeasureSpec);
		int iHeight = MeasureSpec.getSize(heightMeasureSpec);

		m_cViewBounds.set(0.0f, 0.0f, iWidth, iHeight);
		// A la izquierda los valores del ritmo, abajo la franja de actividades
		m_cGraphBounds.set(24.0f * m_fDensity, 0.0f, iWidth - 1, iHeight - 16.0f * m_fDensity);

		setMeasuredDimension(iWidth, iHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When motion is off or no workout is set, default View handling gets the event instead of
		// this view consuming it.
		if (!m_bMotionEnabled || m_cWorkout == null)
			return super.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_cLastTouch.set(event.getX(), event.getY());
				m_iMotionMode = MOTION_DRAG;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts a zoom; a third finger keeps the current mode and
				// baseline.
				if (event.getPointerCount() == 2) {
					m_fLastDistance = Vector2D.getDistance(new Vector2D(event.getX(0), event.getY(0)), new Vector2D(event.getX(1), event.getY(1)));
					m_iMotionMode = MOTION_ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (m_iMotionMode == MOTION_ZOOM && event.getPointerCount() >= 2) {
					Vector2D cFirst = new Vector2D(event.getX(0), event.getY(0));
					Vector2D cSecond = new Vector2D(event.getX(1), event.getY(1));
					float fDistance = Vector2D.getDistance(cFirst, cSecond);

					// A zero baseline or distance is skipped, since it would make the ratio zero
					// or infinite; the new distance still becomes the baseline.
					if (m_fLastDistance > 0.0f && fDistance > 0.0f) {
						// El instante bajo el centro del gesto se queda en su sitio
						float fCenter = (cFirst.getX() + cSecond.getX()) / 2.0f - m_cGraphBounds.left;
						// The zoom stays between 1, the whole workout, and a tenth of the total
						// seconds, which shows about 10 seconds across the graph.
						float fZoom = Math.max(1.0f, Math.min(m_fZoom * fDistance / m_fLastDistance, getTotalTime() / 10.0f));
						// Keeps the time under the gesture center fixed. For example, center 100,
						// offset 0 and zoom going from 1 to 2 give an offset of 100 - 100*2/1 =
						// -100.
						m_fOffset = fCenter - (fCenter - m_fOffset) * fZoom / m_fZoom;
						m_fZoom = fZoom;
					}
					m_fLastDistance = fDistance;
				} else if (m_iMotionMode == MOTION_DRAG) {
					// Only horizontal movement pans; vertical movement is ignored.
					m_fOffset += event.getX() - m_cLastTouch.getX();
					m_cLastTouch.set(event.getX(), event.getY());
				}

				// La gráfica no se sale de la vista
				m_fOffset = Math.min(0.0f, Math.max(m_fOffset, m_cGraphBounds.width() * (1.0f - m_fZoom)));
				// The offset is now clamped to the range width*(1 - zoom) to 0. At width 300 and
				// zoom 2 that is -300..0, so no empty gap appears beyond either end of the
				// workout.
				invalidate();
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// Sigue arrastrando con el dedo que queda
				int iIndex = (event.getActionIndex() == 0) ? 1 : 0;
				m_cLastTouch.set(event.getX(iIndex), event.getY(iIndex));
				m_iMotionMode = MOTION_DRAG;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Ends the gesture; the next ACTION_DOWN starts a new one.
				m_iMotionMode = MOTION_NONE;
				break;
		}

		// Consumes every event while motion is enabled, so the rest of the gesture keeps arriving
		// here.
		return true;
	}
}
