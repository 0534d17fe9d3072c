/*
 * Draws a workout heart-rate panel: up to two text readouts, each chosen by a mode, stacked at the
 * top right, and an optional live chart of recent heart-rate samples over coloured training-zone
 * bands. Callers push readings through setValues, which updates the shown numbers and also puts
 * the heart rate at the front of a history list. onDraw rebuilds the chart path from that list
 * with the newest sample at the left. onMeasure must run before drawing because it fills the
 * bounds that every layout step uses. onDraw also records where the primary readout ends, so
 * onTouchEvent can send a touch to the primary or the secondary callback, and the history survives
 * instance-state save and restore.
 */
package org.ixdetix.heartmonitorfree.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.activities.MainActivity;
import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;

public class HeartRateIndicatorView extends View {
    /**
     * Callback for touches, split by vertical position at the baseline of the primary value as it
     * was last drawn.
     */
    public interface OnClickDisplay{
        public void onClickPrimaryDisplay();
        public void onClickSecondaryDisplay();
    }

    private OnClickDisplay m_cListener = null;
    private Context m_cContext = null;

    private boolean m_bDrawLiveChart = false;
    /**
     * Number of samples across the chart width, one per horizontal step. It is also the starting
     * capacity of the history list, read in initView before setChartTime can change it.
     */
    private int m_iLiveChartTime = 300;
    private boolean m_bFillGraph = true;
    /**
     * Distance inside the right margin where value text ends and unit text begins; initView
     * replaces it with a dimension resource.
     */
    private float m_fRightUnitOffset = 50.0f;

    /**
     * Heart-rate history, newest first, because setValues inserts at index 0.
     */
    private ArrayList<Integer> m_cValuesList = null;
    private Bitmap m_cCurrentValueBitmap = null;

    /**
     * Margin in pixels around and between text lines, derived from screen density in initView.
     */
    private float m_fOffset = 0.0f;

    private Paint m_cViewPaint = new Paint();
    private Paint m_cMainPaint = new Paint();
    private Paint m_cSecondaryPaint = new Paint();
    private Paint m_cLiveChartPaint = new Paint();
    private Paint m_cUnitsPaint = new Paint();

    /**
     * Placeholder readings shown until the first setValues call.
     */
    private int m_iHeartBeatValue = 999;
    private int m_iPercentageValue = 999;
    private int m_iInTargetTime = 99;
    private int m_iTotalTime = 99;

    // 1 = heart rate, 2 = percentage, 3 = percentage of time in target
    private int m_iPrimaryMode = 1;
    private int m_iSecundaryMode = 2;

    private Rect m_cTextBounds = new Rect();
    private TrainingZoneSet m_cTrainingZones = null;

    private Path m_cLiveChartPath = new Path();

    /**
     * Baseline y of the primary value text from the latest onDraw; it stays zero until the primary
     * readout has been drawn once.
     */
    private float m_fDisplaySeparatorPos = 0.0f;

    /**
     * Filled by onMeasure; onDraw positions everything against it.
     */
    private RectF m_cViewBounds = new RectF();

    public HeartRateIndicatorView(Context context) {
        super(context);
        m_cContext = context;
        initView();
    }

    public HeartRateIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_cContext = context;
        initView();
    }

    public void setListener(OnClickDisplay cListener){
        m_cListener = cListener;
    }

    /**
     * Takes effect on the next onDraw, which divides the chart width by this count; the existing
     * history is not resized.
     */
    public void setChartTime(int iTimeInSecs){
        m_iLiveChartTime = iTimeInSecs;
    }

    private void initView() {
        // Edit mode is the layout preview, where the font asset is not loaded and the chart is
        // switched on so it shows up.
        if (!isInEditMode()){
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/ds-digit.ttf");
            m_cMainPaint.setTypeface(font);
            m_cSecondaryPaint.setTypeface(font);
            m_cUnitsPaint.setTypeface(font);
        }else{
            m_bDrawLiveChart = true;

        }

        m_cValuesList = new ArrayList<Integer>(m_iLiveChartTime);



        // The premium flag only selects larger or smaller text sizes for the two value paints.
        if(MainActivity.m_sbIsPremium) {
            m_cMainPaint.setTextSize(getResources()
                    .getDimensionPixelSize(R.dimen.workout_heart_display_main_premium));
            m_cSecondaryPaint.setTextSize(getResources()
                    .getDimensionPixelSize(R.dimen.workout_heart_display_secondary_premium));
        }else{
            m_cMainPaint.setTextSize(getResources()
                    .getDimensionPixelSize(R.dimen.workout_heart_display_main));
            m_cSecondaryPaint.setTextSize(getResources()
                    .getDimensionPixelSize(R.dimen.workout_heart_display_secondary));
        }

        m_cUnitsPaint.setTextSize(getResources()
                .getDimensionPixelSize(R.dimen.workout_display_title_size));

        m_fRightUnitOffset = (float)getResources()
                .getDimensionPixelSize(R.dimen.workout_heartrate_display_unit_offset);

        m_cViewPaint.setAntiAlias(true);
        m_cMainPaint.setAntiAlias(true);
        m_cMainPaint.setTextAlign(Paint.Align.RIGHT);
        m_cUnitsPaint.setAntiAlias(true);
        m_cUnitsPaint.setTextAlign(Paint.Align.LEFT);
        m_cSecondaryPaint.setAntiAlias(true);
        m_cSecondaryPaint.setTextAlign(Paint.Align.RIGHT);
        m_cMainPaint.setColor(Color.WHITE);
        m_cSecondaryPaint.setColor(Color.WHITE);
        m_cUnitsPaint.setColor(Color.WHITE);
        m_cViewPaint.setColor(Color.WHITE);
        m_cViewPaint.setStyle(Paint.Style.STROKE);
        m_cLiveChartPaint.setAntiAlias(true);
        m_cLiveChartPaint.setColor(Color.WHITE);

        // Ten density-independent pixels rounded to whole pixels: at density 2 this is 10*2 + 0.5
        // = 20.5, cast to 20.
        m_fOffset = (int) (10
                * getResources().getDisplayMetrics().density
                + 0.5);


        // Marker image drawn on the newest chart point.
        m_cCurrentValueBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.last_value);
    }

    public void setTrainingZones(TrainingZoneSet cTrainingZones){
        m_cTrainingZones = cTrainingZones;
    }

    /**
     * Stores all four readings for the text readouts and prepends the heart rate to the history.
     * It does not call invalidate, so the view repaints only when something else requests it.
     */
    public void setValues(int iHeartRate, int iPercentage, int iInTarget, int iTotal){

        m_iHeartBeatValue = iHeartRate;
        m_iPercentageValue = iPercentage;
        m_iInTargetTime = iInTarget;
        m_iTotalTime = iTotal;

        if(m_cValuesList!=null) {
            m_cValuesList.add(0, iHeartRate);
        }
    }

    /**
     * Mode 1 is heart rate, 2 is percentage and 3 is share of time in target. Any other value
     * leaves that readout's strings empty, so onDraw skips it.
     */
    public void setDisplayMode(int iPrimary, int iSecondary){
        m_iPrimaryMode = iPrimary;
        m_iSecundaryMode = iSecondary;
    }

    public void setLiveCharEnabled(boolean bEnabled){
        m_bDrawLiveChart = bEnabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        String strPrimary = "";
        String strPrimaryValue = "";
        String strPrimaryUnits = "";
        String strSecondary = "";
        String strSecondaryValue = "";
        String strSecondaryUnits = "";

        if(m_iPrimaryMode== 1){
            strPrimary = m_cContext.getString(R.string.strWorkoutInfoHeartRate);
            strPrimaryValue = Integer.toString(m_iHeartBeatValue);
            strPrimaryUnits = "bpm";
        }else if(m_iPrimaryMode== 2){
            strPrimary = m_cContext.getString(R.string.strWorkoutInfoPercentage);
            strPrimaryValue = Integer.toString(m_iPercentageValue);
            strPrimaryUnits = "%";
        }else if(m_iPrimaryMode== 3){
            // Example: 45 in target out of 60 total gives 100*45/60 = 75. The float result is cut
            // toward zero by the cast.
            int iPerc = (int)(100f*m_iInTargetTime/m_iTotalTime);
            strPrimary = m_cContext.getString(R.string.strWorkoutInfoPercInTarget);
            strPrimaryValue = Integer.toString(iPerc);
            strPrimaryUnits = "%";
        }

        if(m_iSecundaryMode== 1){
            strSecondary = m_cContext.getString(R.string.strWorkoutInfoHeartRate);
            strSecondaryValue = Integer.toString(m_iHeartBeatValue);
            strSecondaryUnits = "bpm";
        }else if(m_iSecundaryMode== 2){
            strSecondary = m_cContext.getString(R.string.strWorkoutInfoPercentage);
            strSecondaryValue = Integer.toString(m_iPercentageValue);
            strSecondaryUnits = "%";
        }else if(m_iSecundaryMode== 3){
            int iPerc = (int)(100f*m_iInTargetTime/m_iTotalTime);
            strSecondary = m_cContext.getString(R.string.strWorkoutInfoPercInTarget);
            strSecondaryValue = Integer.toString(iPerc);
            strSecondaryUnits = "%";
        }


        if (m_bDrawLiveChart){




            m_cViewPaint.setStyle(Paint.Style.STROKE);
            m_cViewPaint.setColor(Color.WHITE);
            m_cViewPaint.setStrokeWidth(3);
            canvas.drawRoundRect(m_cViewBounds, 10, 10, m_cViewPaint);
            m_cViewPaint.setStrokeWidth(1);

            float fRatio = 0;

            // Resource defaults come first; a stored preference that fails to parse leaves that
            // default in place.
            int iAge = Integer.parseInt(getContext().
                    getString(R.string.default_user_age_value));

            int iMHR = Integer.parseInt(getContext().
                    getString(R.string.default_user_mhr_value));

            if (isInEditMode()){
                iAge = 30;
                iMHR = 200;
            }else {

                SharedPreferences pref = getContext().getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

                try {
                    iAge = Integer.parseInt(pref.getString(getContext().getString(R.string.key_settings_user_age),
                            getContext().getString(R.string.default_user_age_value)));
                } catch (Exception e) {
                }

                try {
                    iMHR = Integer.parseInt(pref.getString(getContext().getString(R.string.key_settings_user_MHR),
                            getContext().getString(R.string.default_user_mhr_value)));
                } catch (Exception e) {

                }
            }

            // A zero maximum means none was set, so it is estimated from age: age 30 gives 208 -
            // 21 = 187.
            if (iMHR == 0) {
                iMHR = (int) (208 - (float) iAge * 0.7f);
            }

            //leave some space above the max heart rate
            iMHR += 10;
            // Pixels per beat. With a 200 bpm maximum the scale covers 210 bpm, so a view 210 px
            // tall gives 1 px per bpm, and 150 bpm lands at y = 60.
            fRatio = m_cViewBounds.height() / iMHR;


            if (m_cTrainingZones != null) {

                m_cViewPaint.setStyle(Paint.Style.FILL);

                for (TrainingZone cZone : m_cTrainingZones.getZones()) {

                    // Zones with id 0 get no band.
                    if (cZone.getId() != 0) {

                        // Rates turn into y by measuring up from the bottom, so each band runs
                        // from the max-rate line down to the min-rate line.
                        float fLimit1 = m_cViewBounds.height() - ((float) cZone.getMinRate()) * fRatio;

                        float fLimit2 = m_cViewBounds.height() - ((float) cZone.getMaxRate()) * fRatio;

                        //a zone without max rate reaches the top of the chart
                        if (cZone.getMaxRate() == 0) {
                            fLimit2 = 0;
                        }

                        m_cViewPaint.setColor(cZone.getColor());
                        m_cViewPaint.setAlpha(128);
                        canvas.drawRect(m_cViewBounds.left, fLimit2, m_cViewBounds.right, fLimit1, m_cViewPaint);
                    }
                }
            }

            float fXPos = 0;
            // Gap in pixels before the first sample; the newest point and its marker sit at this
            // x.
            float dataoffset = 70;
            float fYPos = 0;
            float fLastYPos = 0;

            // Example: a 370 px wide chart minus the 70 px gap, over 300 samples, gives 1 px per
            // sample.
            float fSteps = (m_cViewBounds.width() - dataoffset) / (float) m_iLiveChartTime;
            if (m_cValuesList != null) {
                fXPos = (m_cViewBounds.left + dataoffset);

                m_cLiveChartPath.reset();

                // i counts drawn points only, because null entries are skipped before it
                // increments, so the first non-null sample starts the path.
                int i = 1;
                for (Integer iHR : m_cValuesList) {
                    if(iHR==null){
                        continue;
                    }
                    fYPos = m_cViewBounds.height() - iHR * fRatio;

                    if (i == 1) {
                        m_cLiveChartPath.moveTo(fXPos, fYPos);
                        // the first point is the most recent value
                        fLastYPos = fYPos;
                    } else {
                        m_cLiveChartPath.lineTo(fXPos, fYPos);
                    }

                    fXPos += fSteps;

                    // Stops once the next x would pass the right edge; older samples stay in the
                    // list but are not drawn.
                    if (fXPos > m_cViewBounds.right) {
                        break;
                    }

                    i++;
                }

                // Steps back once so fXPos is the x of the oldest drawn point, where the fill
                // outline drops to the bottom.
                fXPos -= fSteps;
                if (!m_cLiveChartPath.isEmpty()) {

                    // Closes the line into a shape down to the bottom edge and back up to the
                    // newest point. It is filled at low alpha, then the full-alpha stroke is drawn
                    // over the same path.
                    if (m_bFillGraph) {
                        m_cLiveChartPath.lineTo(fXPos, m_cViewBounds.bottom);
                        m_cLiveChartPath.lineTo(m_cViewBounds.left + dataoffset, m_cViewBounds.bottom);
                        m_cLiveChartPath.lineTo(m_cViewBounds.left + dataoffset, fLastYPos);
                        m_cLiveChartPath.close();
                        m_cLiveChartPaint.setAlpha(50);
                        m_cLiveChartPaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(m_cLiveChartPath, m_cLiveChartPaint);
                    }

                    m_cLiveChartPaint.setStyle(Paint.Style.STROKE);
                    m_cLiveChartPaint.setAlpha(255);
                    canvas.drawPath(m_cLiveChartPath, m_cLiveChartPaint);
                }

                if (m_cCurrentValueBitmap != null) {
                    // Centres the marker on the newest point; a y of zero, which is also the value
                    // when no point was drawn, skips it.
                    if (fLastYPos != 0) {
                        canvas.drawBitmap(m_cCurrentValueBitmap, m_cViewBounds.left + dataoffset - (m_cCurrentValueBitmap.getWidth() / 2), (fLastYPos - (m_cCurrentValueBitmap.getHeight() / 2)), m_cLiveChartPaint);
                    }
                }
            }
        }



        // Primary readout: the title is right-aligned under the top margin, then the large value
        // ends m_fRightUnitOffset inside the margin, with its units just to the right.
        if(!strPrimaryValue.equals("")) {

            m_cUnitsPaint.getTextBounds(strPrimary, 0, strPrimary.length(), m_cTextBounds);
            float fTextX = m_cViewBounds.right - m_fOffset - m_cTextBounds.width();
            float fTextY = m_cViewBounds.top + m_cTextBounds.height() + m_fOffset;
            canvas.drawText(strPrimary, fTextX, fTextY, m_cUnitsPaint);

            fTextX = m_cViewBounds.right - m_fOffset - m_fRightUnitOffset;

            m_cMainPaint.getTextBounds(strPrimaryValue, 0, strPrimaryValue.length(), m_cTextBounds);
            fTextY += m_fOffset + m_cTextBounds.height();
            canvas.drawText(strPrimaryValue, fTextX, fTextY, m_cMainPaint);
            canvas.drawText(strPrimaryUnits,fTextX+10,fTextY,m_cUnitsPaint);

            // Used both to place the secondary readout below and to split touches in onTouchEvent.
            m_fDisplaySeparatorPos = fTextY;

        }

        if(!strSecondaryValue.equals("")) {

            m_cUnitsPaint.getTextBounds(strSecondary, 0, strSecondary.length(), m_cTextBounds);

            float fTextX = m_cViewBounds.right - m_fOffset - m_cTextBounds.width();
            // Placed below the separator; if the primary was not drawn this frame, the value from
            // an earlier frame is used.
            float fTextY = m_fOffset+m_fDisplaySeparatorPos+m_cTextBounds.height();

            canvas.drawText(strSecondary, fTextX, fTextY, m_cUnitsPaint);

            fTextX = m_cViewBounds.right - m_fOffset - m_fRightUnitOffset;

            m_cSecondaryPaint.getTextBounds(strSecondaryValue, 0, strSecondaryValue.length(), m_cTextBounds);
            fTextY += m_fOffset + m_cTextBounds.height();
            canvas.drawText(strSecondaryValue, fTextX, fTextY, m_cSecondaryPaint);
            canvas.drawText(strSecondaryUnits,fTextX+10,fTextY,m_cUnitsPaint);

        }

        canvas.restore();
    }

    @Override
    protected  void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        // Takes the spec sizes as given, whatever the spec mode. Bounds start at the origin, which
        // onDraw's y formulas rely on by measuring from height rather than from bottom.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        m_cViewBounds.set(0,0,width,height);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent cEvent){
        // Every touch event, not just a finished tap, fires a callback. Before the first draw the
        // separator is zero, so all touches go to the secondary callback.
        if(cEvent.getY() < m_fDisplaySeparatorPos){
            if(m_cListener!=null){
                m_cListener.onClickPrimaryDisplay();
            }
        }else if(cEvent.getY() >= m_fDisplaySeparatorPos){
            if(m_cListener!=null){
                m_cListener.onClickSecondaryDisplay();
            }
        }
        return super.onTouchEvent(cEvent);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // Saves the sample history beside the superclass state so the chart can be redrawn after
        // recreation.
        bundle.putIntegerArrayList("values", m_cValuesList);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Replaces the history with the saved list. It is null if the key is absent, which
            // setValues and onDraw both check for.
            m_cValuesList = bundle.getIntegerArrayList("values");
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }
}
