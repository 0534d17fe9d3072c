/*
 * Robolectric tests that build a 100-second workout, lay a HeartRateView out at 400 by 200 pixels,
 * render it into a bitmap and find the drawn curve by scanning columns for colours. newView builds
 * the view and draw renders it. columns and rangeExit turn each render into x positions, which the
 * tests compare before and after synthetic touch gestures. A further test checks that the live
 * chart of HeartRateIndicatorView fills out to the right once given a chart time.
 */
package org.ixdetix.heartmonitorfree.views;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.data.WorkoutActivityType;
import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes the Canvas really rasterize, so the pixel reads below reflect what
 * the view drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeartRateViewTest {

    // 100 s in a 100-140 bpm zone: 120 bpm (in range) for 50 s, then 160 bpm (out of range)
    private HeartRateView newView() {
        WorkoutData w = new WorkoutData(1, "w", 0);
        w.setDuracion(100);
        // Adds 101 beats, one per second from 0 to 100 inclusive, so the colour change falls at x
        // of about half the width.
        for (int s = 0; s <= 100; s++) w.addBeat(s, s < 50 ? 120 : 160);
        w.addZoneEvent(0, 100, 140, Color.BLUE);
        w.addActivityEvent(0, 1);
        ArrayList<WorkoutActivityType> types = new ArrayList<>();
        types.add(new WorkoutActivityType(1, "Run", 0));
        w.analyzeWorkout(types);
        HeartRateView v = new HeartRateView(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(v);
        v.setWorkout(w);
        // Measuring and laying out at the bitmap's own 400 by 200 size makes view coordinates and
        // bitmap pixel coordinates the same.
        v.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, 200);
        return v;
    }

    public static Bitmap draw(HeartRateView v) {
        Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[400 * 200];
        b.getPixels(px, 0, 400, 0, 0, 400, 200);
        return px;
    }

    /**
     * Needs alpha above 200 and each channel within 59 of the target, so translucent pixels such
     * as the zone band never count as curve colour.
     */
    private static boolean near(int px, int color) {
        return Color.alpha(px) > 200 && Math.abs(Color.red(px) - Color.red(color)) < 60
                && Math.abs(Color.green(px) - Color.green(color)) < 60 && Math.abs(Color.blue(px) - Color.blue(color)) < 60;
    }

    /** First and last column holding a pixel of the colour, -1 when none. */
    private static int[] columns(Bitmap b, int color) {
        // Scans column by column and breaks at the first match, so r[0] is set once and r[1] ends
        // at the last column with any match.
        int[] r = {-1, -1}, px = pixels(b);
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 200; y++)
                if (near(px[y * 400 + x], color)) { if (r[0] < 0) r[0] = x; r[1] = x; break; }
        return r;
    }

    /** x where the curve turns from in range (green) to out of range (red). */
    private static int rangeExit(HeartRateView v) { return columns(draw(v), Color.RED)[0]; }

    private static void touch(HeartRateView v, int action, float... xs) {
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties(); props[i].id = i;
            // Every pointer sits at y = 100, so only the x values vary between gestures.
            coords[i] = new MotionEvent.PointerCoords(); coords[i].x = xs[i]; coords[i].y = 100;
        }
        // Down and event times are 0 and precision is 1, so the view sees only the action and the
        // pointer coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    public static void pinchAndDrag(HeartRateView v) {
        touch(v, MotionEvent.ACTION_DOWN, 150);
        // The shifted index marks pointer 1 as the finger going down, at x = 250, while pointer 0
        // stays at 150.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250);
        touch(v, MotionEvent.ACTION_MOVE, 100, 300);     // fingers twice as far apart around x = 200
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        touch(v, MotionEvent.ACTION_UP, 100);
    }

    @Test
    public void drawsZoneCurveInAndOutOfRangeAndActivities() {
        Bitmap b = draw(newView());
        int[] green = columns(b, Color.GREEN), red = columns(b, Color.RED);
        assertTrue("in-range curve", green[0] >= 0);
        // Red must start after green, within 3 columns of green's last column, and run past x =
        // 350 to the right end of the workout.
        assertTrue("out-of-range curve after it", red[0] > green[0] && Math.abs(red[0] - green[1]) <= 3 && red[1] > 350);
        int band = 0, strip = 0;
        for (int px : pixels(b)) {
            // The zone band is counted as translucent bluish pixels, with alpha from 41 to 159,
            // blue above 200 and red below 60.
            if (Color.alpha(px) > 40 && Color.alpha(px) < 160 && Color.blue(px) > 200 && Color.red(px) < 60) band++;
            if (px == Color.DKGRAY) strip++;
        }
        assertTrue("zone band", band > 1000);
        assertTrue("activity strip", strip > 1000);
    }

    @Test
    public void pinchZoomsAndDragMovesOnlyWhenEnabled() {
        HeartRateView v = newView();
        int x0 = rangeExit(v), start = columns(draw(v), Color.GREEN)[0];
        v.enableMotion(true);
        pinchAndDrag(v);
        // A point at x doubles its distance from the centre 200, so an exit at x0 = 230 should
        // move to 260, within 3 pixels.
        assertEquals(200 + 2 * (x0 - 200), rangeExit(v), 3);   // zoomed x2 around the pinch centre
        touch(v, MotionEvent.ACTION_DOWN, 200);
        touch(v, MotionEvent.ACTION_MOVE, 150);
        touch(v, MotionEvent.ACTION_UP, 150);
        assertEquals(200 + 2 * (x0 - 200) - 50, rangeExit(v), 3);  // dragged 50 px left
        touch(v, MotionEvent.ACTION_DOWN, 100);
        // A drag of 1900 pixels to the right would carry the curve far off, but the green start
        // must stay where it was, within one column.
        touch(v, MotionEvent.ACTION_MOVE, 2000);   // the start of the workout stops at the left edge
        assertEquals(start, columns(draw(v), Color.GREEN)[0], 1);

        HeartRateView still = newView();
        still.enableMotion(false);
        pinchAndDrag(still);
        // With motion disabled the same gesture must leave the exit column exactly unchanged.
        assertEquals(x0, rangeExit(still));
    }

    @Test
    public void liveChartSpansTheChartTimeSetAndKeepsItsValues() {
        HeartRateIndicatorView v = new HeartRateIndicatorView(RuntimeEnvironment.getApplication());
        v.setLiveCharEnabled(true);
        v.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, 200);
        for (int i = 0; i < 31; i++) v.setValues(120, 50, 0, 1);
        v.setChartTime(30);                              // 31 values over 30 s reach the right edge
        Bitmap b = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // A visible pixel at (350, 190) shows the chart reaching toward the right edge.
        assertTrue(Color.alpha(b.getPixel(350, 190)) > 0);
    }
}
