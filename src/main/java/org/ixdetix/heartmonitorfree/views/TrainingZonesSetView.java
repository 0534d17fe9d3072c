/*
 * Draws a horizontal bar in which each zone of a TrainingZoneSet, except the zone with id 0, is a
 * strip in the zone's color outlined in white, with a white frame around the whole view. A strip's
 * left and right edges come from the zone's min and max, read either as percent of the view width
 * or as bpm on a 0 to 250 scale, as the set chooses. onMeasure stores the size it is given into
 * the bounds that onDraw reads, so strips are placed only after a measure pass. setTrainingZones
 * only stores the set, and the next onDraw uses it.
 */
package org.ixdetix.heartmonitorfree.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;

public class TrainingZonesSetView extends View
{
    //Data
    private TrainingZoneSet      m_cTrainingZones 				= null;

    //Drawing
    private Paint			 	 m_cViewPaint                   = new Paint();
    /**
     * Origin is always 0,0, so width() equals right here.
     */
    private RectF					 m_cViewBounds                  = new RectF();

    public TrainingZonesSetView( Context pContext )
    {
        super(pContext);

        initView();
    }

    public TrainingZonesSetView( Context pContext, AttributeSet attrs )
    {
        super(pContext, attrs);

        initView();
    }

    private void initView()
    {
        //Setup View
        m_cViewPaint.setAntiAlias(true);
    }

    @Override protected void onDraw( Canvas canvas )
    {
        canvas.save();

        if(m_cTrainingZones != null)
        {
            m_cViewPaint.setStyle(Style.FILL);

            for(TrainingZone cZone : m_cTrainingZones.getZones())
            {
                //Skip the zone with id 0
                if(cZone.getId() == 0) continue;

                // A null min starts the strip at the left edge, and a null max runs it to the
                // right edge.
                float fMinLeft = 0.0F;
                float fMaxLeft = m_cViewBounds.right;

                if(m_cTrainingZones.UsePercentages())
                {
                    // For example, a min of 50 on a 400 px wide view gives 400 * 50 / 100 = 200
                    // px.
                    if(cZone.getMin() != null) fMinLeft = m_cViewBounds.width() * (float)cZone.getMin() / 100.0F;
                    if(cZone.getMax() != null) fMaxLeft = m_cViewBounds.width() * (float)cZone.getMax() / 100.0F;
                }
                else
                {
                    //max bpm
                    final float fMaxBPM = 250.0F;

                    // For example, a min of 125 bpm on a 500 px wide view gives 125 / 250 * 500 =
                    // 250 px.
                    if(cZone.getMin() != null) fMinLeft = (float)cZone.getMin() / fMaxBPM * m_cViewBounds.width();
                    if(cZone.getMax() != null) fMaxLeft = (float)cZone.getMax() / fMaxBPM * m_cViewBounds.width();
                }

                //Training zone strip
                m_cViewPaint.setStyle(Style.FILL);
                m_cViewPaint.setColor(cZone.getColor());

                canvas.drawRect(fMinLeft, m_cViewBounds.top, fMaxLeft, m_cViewBounds.bottom, m_cViewPaint);

                //Frame
                m_cViewPaint.setColor(Color.WHITE);
                m_cViewPaint.setStyle(Style.STROKE);

                // The white outline over the same rectangle marks the borders between neighbouring
                // strips.
                canvas.drawRect(fMinLeft, m_cViewBounds.top, fMaxLeft, m_cViewBounds.bottom, m_cViewPaint);
            }
        }

        //Frame around the whole view
        m_cViewPaint.setColor(Color.WHITE);
        m_cViewPaint.setStyle(Style.STROKE);

        canvas.drawRect(m_cViewBounds, m_cViewPaint);

        canvas.restore();
    }

    @Override protected void onMeasure( int pWidthSpec, int pHeightSpec )
    {
        // The size is taken whatever the spec mode is, so the view fills all the space it is
        // offered.
        int nWidthSize = MeasureSpec.getSize(pWidthSpec);
        int nHeightSize = MeasureSpec.getSize(pHeightSpec);

        m_cViewBounds.set(0, 0, nWidthSize, nHeightSize);

        setMeasuredDimension(nWidthSize, nHeightSize);
    }

    public void setTrainingZones(TrainingZoneSet pZones)
    {
        m_cTrainingZones = pZones;
    }
}
