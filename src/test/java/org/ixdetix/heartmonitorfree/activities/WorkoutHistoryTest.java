/*
 * Exercises the screens that show finished workouts: the summary after a workout, the history
 * list, and the details screen with its graph, edits and CSV sharing. Each test first stores
 * workouts straight into the database with record, which always writes the same 120 seconds of
 * samples, so durations, rates and date are known in advance. Activities are then built on an
 * intent carrying the workout id and driven through clicks and dialogs. The stored rows are read
 * back through DatabaseManager to confirm what was saved or deleted. setUp makes AsyncTask work
 * run inline, so draining the main looper is enough to settle each step.
 */
package org.ixdetix.heartmonitorfree.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ixdetix.heartmonitorfree.TestDb;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet;
import org.ixdetix.heartmonitorfree.data.WorkoutController;
import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.ixdetix.heartmonitorfree.views.HeartRateView;
import org.ixdetix.heartmonitorfree.views.HeartRateViewTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryTest {

    /**
     * Shared database handle, taken in each setUp after TestDb.reset.
     */
    private DatabaseManager m_cDb;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        m_cDb = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // With an inline executor, AsyncTask bodies run on the calling thread, so the tests never
        // wait on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // database tasks run at once
    }

    /** Stores a workout the way DataReceiverService does: 120 s at 130 bpm then 150 bpm, zone 100-140. */
    private WorkoutController record(long init, int... activities) {
        // initWorkout returns the new row id, which the controller and every event inserted below
        // share.
        long id = m_cDb.initWorkout(init);
        WorkoutController c = new WorkoutController(id, init);
        c.setUserData(30, 70.0f, 0, 60, 0);
        m_cDb.insertRangeEvent(id, 0, 100, 140, Color.BLUE);
        // This beat at second 0 comes before the loop, so 121 beats are stored; the CSV check
        // later expects 4 lines before them plus 121.
        m_cDb.insertBeat(id, 0, 130);
        for (int s = 1; s <= 120; s++) {
            // Places activity i at second 60*i: with values 1, 2 the first goes at 0 and the
            // second at 60. Any value past the second is never used, since s - 1 only reaches 119.
            if ((s - 1) % 60 == 0 && (s - 1) / 60 < activities.length) m_cDb.insertActivityEvent(id, s - 1, activities[(s - 1) / 60]);
            // 60 samples at 130 and 60 at 150 give the average 140, minimum 130 and maximum 150
            // that assertFigures expects.
            int rate = s <= 60 ? 130 : 150;
            c.addStep(new SensorDataSet(rate, 2, null, null, "HRM", "1", "00:11"));
            // The beat time is read from the controller after addStep, so each beat carries the
            // time the controller has reached; the CSV check expects the last one at 120.
            m_cDb.insertBeat(id, c.getTimeInSeconds(), rate);
        }
        // The workout is ended through the controller, so the stored summary comes from the
        // samples fed to it.
        m_cDb.endWorkout(c, true);
        return c;
    }

    private static Intent open(WorkoutController c) {
        // The id travels under the "Workout ID" key, the same key the list screen puts on the
        // intent it starts.
        return new Intent().putExtra("Workout ID", c.getId());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Clicks a view that opens a text dialog, types the value and accepts it. */
    private static void edit(android.app.Activity a, int id, String value) {
        a.findViewById(id).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Takes view ids because the summary and detail screens show the same figures in differently
     * named views. The 120 recorded seconds show as 00:02:00, and the date must match the default
     * date-time format of the start time.
     */
    private static void assertFigures(android.app.Activity a, WorkoutController c, int duration, int calories, int avg, int max, int min, int date) {
        assertEquals("00:02:00", text(a, duration));
        // Calories are not fixed here: the shown value must equal what the controller computed and
        // be above zero.
        assertEquals(c.getCalorias() + " cal", text(a, calories));
        assertTrue(c.getCalorias() > 0);
        assertEquals("140 bpm", text(a, avg));
        assertEquals("150 bpm", text(a, max));
        assertEquals("130 bpm", text(a, min));
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(c.getStartTime())), text(a, date));
    }

    @Test
    public void summarySavesNameAndNotesAndDiscardDeletes() {
        WorkoutController c = record(1700000000000L, 1);
        WorkoutData stored = m_cDb.loadWorkoutData(c.getId(), false);
        stored.setNotas("Stored notes");
        // Notes stored before the screen opens must appear in it, as the next check shows.
        m_cDb.updateWorkoutNotas(stored);
        WorkoutSummaryActivity a = Robolectric.buildActivity(WorkoutSummaryActivity.class, open(c)).setup().get();
        idle();
        assertFigures(a, c, R.id.txtWSDuration, R.id.txtWSCalories, R.id.txtWSAvgRate, R.id.txtWSMaxRate, R.id.txtWSMinRate, R.id.txtWSDate);
        assertEquals("Stored notes", text(a, R.id.txtWSNotas));
        edit(a, R.id.txtWSNameLabel, "Morning run");
        edit(a, R.id.txtWSNotas, "Easy pace");
        a.findViewById(R.id.btnSave).performClick();
        idle();
        // Saving finishes the screen; only after that are the name and notes read back from the
        // database.
        assertTrue(a.isFinishing());
        WorkoutData w = m_cDb.loadWorkoutData(c.getId(), false);
        assertEquals("Morning run", w.getNombre());
        assertEquals("Easy pace", w.getNotas());

        // A second workout, 500 s later, is opened in a fresh summary to test discarding.
        WorkoutController other = record(1700000500000L, 1);
        WorkoutSummaryActivity b = Robolectric.buildActivity(WorkoutSummaryActivity.class, open(other)).setup().get();
        idle();
        b.findViewById(R.id.btnDiscard).performClick();
        assertTrue(b.isFinishing());
        // Discarding removes this row entirely, while the first workout is left alone.
        assertNull(m_cDb.loadWorkoutData(other.getId(), true));
        assertNotNull(m_cDb.loadWorkoutData(c.getId(), false));
    }

    @Test
    public void listShowsNewestFirstOpensDetailsAndDeletesSelected() throws Exception {
        WorkoutController older = record(1700000000000L, 1);
        // Starts 86,400,000 ms (one day) after the older one and has two activities, so it is row
        // 0 and shows two activity images.
        WorkoutController newer = record(1700086400000L, 1, 2);
        WorkoutsListActivity a = Robolectric.buildActivity(WorkoutsListActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lstWorkoutsId);
        View row = lv.getAdapter().getView(0, null, lv);
        // List rows show only the date, as dd/MM/yyyy in the default locale.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(newer.getStartTime())),
                ((TextView) row.findViewById(R.id.txtWorkoutFechaId)).getText().toString());
        assertEquals("00:02:00", ((TextView) row.findViewById(R.id.txtWorkoutDuracionId)).getText().toString());
        assertEquals(2, ((LinearLayout) row.findViewById(R.id.lytImagesId)).getChildCount());
        assertEquals(1, ((LinearLayout) lv.getAdapter().getView(1, null, lv).findViewById(R.id.lytImagesId)).getChildCount());

        // A tap on row 0 opens the details of the newest workout and carries its id.
        shadowOf(lv).performItemClick(0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WorkoutInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(newer.getId(), started.getLongExtra("Workout ID", 0));

        // The action mode is a private field, read by reflection to reach its delete menu.
        Field mode = WorkoutsListActivity.class.getDeclaredField("m_cActionMode");
        mode.setAccessible(true);
        // Runs the same select-and-delete twice, first cancelling the confirmation and then
        // accepting it. Either way the action mode ends and the first row shows no selection mark
        // afterwards.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // Position 1 is the older workout, since rows are newest first.
            lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);   // selects the older one
            assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.imgSelectId).getVisibility());
            ((ActionMode) mode.get(a)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            idle();
            assertNull(mode.get(a));
            assertEquals(View.INVISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.imgSelectId).getVisibility());
        }
        // Only the accepted pass deletes, so one workout is left, the newer one, and the list
        // shows one row.
        ArrayList<WorkoutData> left = m_cDb.loadWorkouts(false);
        assertEquals(1, left.size());
        assertEquals(newer.getId(), left.get(0).getId());
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailsGraphMovesAndStoreEditsOnBack() {
        WorkoutController c = record(1700000000000L, 1);
        WorkoutInfoActivity a = Robolectric.buildActivity(WorkoutInfoActivity.class, open(c)).setup().get();
        idle();
        HeartRateView graph = a.findViewById(R.id.viewWIGraph);
        Bitmap before = HeartRateViewTest.draw(graph);
        HeartRateViewTest.pinchAndDrag(graph);
        // The pinch and drag must change what the graph draws.
        assertFalse(before.sameAs(HeartRateViewTest.draw(graph)));
        assertFigures(a, c, R.id.txtWIDuration, R.id.txtWICalories, R.id.txtWIAvgRate, R.id.txtWIMaxRate, R.id.txtWIMinRate, R.id.txtWIDate);
        edit(a, R.id.txtWIName, "Hills");
        edit(a, R.id.txtWINotasLabel, "Hard");
        // Back alone stores the edits and finishes the screen, with no save button involved.
        a.onBackPressed();
        idle();
        assertTrue(a.isFinishing());
        WorkoutData w = m_cDb.loadWorkoutData(c.getId(), false);
        assertEquals("Hills", w.getNombre());
        assertEquals("Hard", w.getNotas());
    }

    @Test
    public void detailsShareCsvThroughFileProvider() throws Exception {
        WorkoutController c = record(1700000000000L, 1);
        WorkoutData stored = m_cDb.loadWorkoutData(c.getId(), false);
        stored.setNotas("Notes, with comma, long enough to take more than one line of Base64");
        m_cDb.updateWorkoutNotas(stored);
        WorkoutInfoActivity a = Robolectric.buildActivity(WorkoutInfoActivity.class, open(c)).setup().get();
        idle();
        // The name and notes are edited on screen but not saved before sharing.
        edit(a, R.id.txtWIName, "Hills 1/2");            // edits not yet stored are shared
        edit(a, R.id.txtWINotasLabel, stored.getNotas() + " and hills");
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_share_workout));

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.ixdetix.heartmonitorfree.fileprovider", uri.getAuthority());
        // The slash in the name becomes a dash in the file name, while the CSV keeps the name as
        // typed.
        String name = "Hills 1-2.csv";
        assertEquals("/share_files/" + name, uri.getPath());

        // The file sits under share_files in the app's files directory, which matches the path in
        // the content URI.
        String csv = new String(Files.readAllBytes(new File(a.getFilesDir(), "share_files/" + name).toPath()));
        List<String> lines = List.of(csv.split("\n"));
        assertEquals("Name,Start,Duration,Calories,Average,Min,Max,Notes", lines.get(0));
        String[] fields = lines.get(1).split(",");
        // Only the name field is quoted; start and calories, fields 1 and 3, are not checked.
        assertEquals("\"Hills 1/2\"", fields[0]);
        assertEquals("00:02:00", fields[2]);
        assertEquals("140,130,150", fields[4] + "," + fields[5] + "," + fields[6]);
        // The notes are Base64 encoded, so their commas do not split the field.
        assertEquals(stored.getNotas() + " and hills", new String(Base64.decode(fields[7], Base64.DEFAULT)));
        assertEquals("Time,Beats", lines.get(3));
        // 4 lines before the beats, plus one line per stored beat: 121 beats, from second 0 to
        // second 120.
        assertEquals(4 + 121, lines.size());
        assertEquals("0,130", lines.get(4));
        assertEquals("120,150", lines.get(lines.size() - 1));
    }
}
