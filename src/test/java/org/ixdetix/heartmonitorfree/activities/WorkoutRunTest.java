/*
 * Runs whole workouts as a user would. MainActivity's setup and Start button produce the intent
 * that builds WorkoutActivity, which binds to a DataReceiverService created in setUp. That service
 * is fed heart rates through AntPlusRadio. The stored preferences point the service at one strap
 * number and set a one-second count-down, and some tests change more settings before starting.
 * Time passes in real time here, so waitFor polls the main looper against the wall clock. Results
 * are read from views, from private fields of the rate display through reflection, from the stored
 * preferences and from the database.
 */
package org.ixdetix.heartmonitorfree.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dsi.ant.plugins.antplus.pcc.AntPlusRadio;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.ixdetix.heartmonitorfree.DataReceiverService;
import org.ixdetix.heartmonitorfree.TestDb;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.ixdetix.heartmonitorfree.views.HeartRateIndicatorView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Runs workouts through WorkoutActivity and the real DataReceiverService; an ANT+ strap sends the heart rate. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRunTest {
    /**
     * Device number shared by the strap and the sensor-address setting, so the settings name the
     * strap that the test drives.
     */
    private static final int STRAP = 4321;
    private Application m_cApp;
    private ServiceController<DataReceiverService> m_cService;
    private ActivityController<WorkoutActivity> m_cController;
    private WorkoutActivity m_cActivity;
    /**
     * Running beat count sent with each reading; it only ever grows during a test.
     */
    private long m_lBeats = 0;

    @Before
    public void setUp() throws Exception {
        TestDb.reset();
        m_cApp = RuntimeEnvironment.getApplication();
        // Uses the same "Preferencias" file that prefs() and pref() open; commit writes
        // synchronously, before the service is created below.
        prefs().putString(m_cApp.getString(R.string.key_settings_sensor_type), "2").putString(m_cApp.getString(R.string.key_settings_sensor_address), "" + STRAP)
                .putString(m_cApp.getString(R.string.key_settings_sensor_name), "HRM").putString(m_cApp.getString(R.string.key_settings_display_backcount_time), "1").commit();
        // The strap is put in range before the service is created, and a first reading of 130
        // follows once it exists.
        AntPlusRadio.deviceInRange(STRAP, "HRM");
        m_cService = Robolectric.buildService(DataReceiverService.class).create();
        // 130 bpm is the rate every test sees until it sends another, and the first three tests
        // never send another.
        heartRate(130);
        // Registers the service's binder for bindService on this component, so the activities bind
        // to this very instance.
        shadowOf(m_cApp).setComponentNameAndServiceForBindService(new ComponentName(m_cApp, DataReceiverService.class),
                m_cService.get().onBind(null));
        // Audio focus requests are granted.
        shadowOf((AudioManager) m_cApp.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the service pairs with create in setUp; the strap then leaves range.
        m_cService.destroy();
        AntPlusRadio.deviceOutOfRange(STRAP);
        // m_cTTS is static on WorkoutActivity (it is set with a null target), so clearing it keeps
        // a speech object from carrying into the next test.
        Field tts = WorkoutActivity.class.getDeclaredField("m_cTTS");
        tts.setAccessible(true);
        tts.set(null, null);
    }

    private android.content.SharedPreferences.Editor prefs() {
        return m_cApp.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
    }

    private void heartRate(int bpm) {
        // Adding 2 per call keeps each reading's beat count above the last one: 2, 4, 6 and so on.
        m_lBeats += 2;
        AntPlusRadio.sendHeartRate(STRAP, bpm, m_lBeats);
    }

    private void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Each round drains the main looper first, so messages already posted have run before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Fails with the given description once the deadline has passed; otherwise it sleeps
            // 50 ms of real time and tries again.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** MainActivity's setup (zone at this position) and Start, then WorkoutActivity as that intent opens it. */
    private void startWorkout(String duration, int zone) throws Exception {
        // A fresh MainActivity each time, idled once before its fields are set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) main.findViewById(R.id.editWorkoutTime)).setText(duration);
        ((Spinner) main.findViewById(R.id.spnInitZone)).setSelection(zone);
        main.findViewById(R.id.btnStartWorkout).performClick();
        // The intent the Start button starts is taken from the shadow and used to build
        // WorkoutActivity, so the workout gets MainActivity's own extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        m_cController = Robolectric.buildActivity(WorkoutActivity.class, intent).setup();
        m_cActivity = m_cController.get();
    }

    private String text(int id) {
        return ((TextView) m_cActivity.findViewById(id)).getText().toString();
    }

    private int seconds() {
        String time = text(R.id.txtWorkoutTime);
        // Reads only the seconds part of an hh:mm:ss clock: "00:00:07" gives 7, "00:01:05" gives
        // 5, and an empty clock gives -1.
        return time.isEmpty() ? -1 : Integer.parseInt(time.substring(6));
    }

    private void waitForSeconds(int s) throws InterruptedException {
        // Allows 5 seconds beyond the target; for example, reaching second 2 may take up to 7
        // seconds of wall time.
        waitFor("workout time " + s, () -> seconds() >= s, s + 5);
    }

    private int display(String field) throws Exception {
        // The rate display keeps its values in private int fields, read by reflection under the
        // given name.
        Field f = HeartRateIndicatorView.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(m_cActivity.findViewById(R.id.viewHeartRateDisplay));
    }

    private void click(int id) {
        m_cActivity.findViewById(id).performClick();
        // Idles after the click so any work it posted has run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(String tag, String entry) {
        // The list lives in the dialog fragment found by tag, so an earlier click must already
        // have shown that dialog.
        View list = ((DialogFragment) m_cActivity.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(R.id.lytActivities);
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View row = ((ViewGroup) list).getChildAt(i);
            // Clicks every row whose label equals entry, and none if no label matches.
            if (((TextView) row.findViewById(R.id.txtNombreActivity)).getText().toString().equals(entry))
                row.performClick();
        }
    }

    private void touchDisplay(float y) {
        View display = m_cActivity.findViewById(R.id.viewHeartRateDisplay);
        // Before the touch, draws the display into a bitmap of its own size through a canvas whose
        // drawText checks every right-aligned text.
        display.draw(new Canvas(Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {   // a value, right-aligned before its unit, is drawn whole
                Rect ink = new Rect();
                paint.getTextBounds(text, 0, text.length(), ink);
                // With right alignment, x is the text's right end, so x minus the measured width
                // plus the ink's left offset is where the first pixel lands; it must not be left
                // of 0.
                assertTrue(text + " cut off", paint.getTextAlign() != Paint.Align.RIGHT || x - paint.measureText(text) + ink.left >= 0);
                super.drawText(text, x, y, paint);
            }
        });
        // Only a down event is sent, at x 10 and the given y; y 1 is at the top edge and y 10000
        // far below it.
        display.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, y, 0));
    }

    private int lockColour() {                           // the lock button's image at its centre
        View button = m_cActivity.findViewById(R.id.btnLockUnlockWorkout);
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        // Samples the centre pixel so that locking and unlocking can be told apart by colour.
        int colour = bitmap.getPixel(button.getWidth() / 2, button.getHeight() / 2);
        // An alpha byte of 0xFF means the pixel is opaque, which shows the image was drawn there.
        assertEquals("lock image shows", 0xFF, colour >>> 24);
        return colour;
    }

    private String pref(int key) {
        // Returns null when nothing is stored under the key.
        return m_cApp.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getString(m_cApp.getString(key), null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void workoutRunsShowsItsFiguresAndIsControlled() throws Exception {
        // CHANGE_RANGE is sent through a Messenger on the service's binder while no workout is
        // running.
        new Messenger(m_cService.get().onBind(null)).send(Message.obtain(null, DataReceiverService.CHANGE_RANGE));
        shadowOf(Looper.getMainLooper()).idle();         // a zone change before any workout is ignored
        startWorkout("", 0);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // All three immersive flags must be set on the decor view.
        assertEquals(hidden, m_cActivity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        // The count-down shows "1", the one-second setting from setUp, and is visible.
        waitFor("countdown", () -> text(R.id.txtBackCount).equals("1") && m_cActivity.findViewById(R.id.txtBackCount).getVisibility() == View.VISIBLE, 5);
        waitForSeconds(2);
        // By second 2 the count-down is hidden again.
        assertEquals(View.INVISIBLE, m_cActivity.findViewById(R.id.txtBackCount).getVisibility());
        assertEquals("Free", text(R.id.txtZone));
        assertEquals("Running", text(R.id.txtActivity));
        assertEquals(130, display("m_iHeartBeatValue"));
        // Integer arithmetic: 70 * 100 / 127 = 55.
        assertEquals((130 - 60) * 100 / (187 - 60), display("m_iPercentageValue"));
        assertEquals("130", text(R.id.txtWorkoutStatsMax));
        assertEquals("130", text(R.id.txtWorkoutStatsAvg));
        assertEquals("0", text(R.id.txtWorkoutCalories));
        // Notification 1234 shows the running time, which is still under ten seconds.
        Notification notification = shadowOf((NotificationManager) m_cApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("Workout running 00:00:0"));

        click(R.id.btnPauseWorkout);                    // locked: nothing happens
        // Waiting one more second shows that the clock kept running despite the pause click.
        waitForSeconds(seconds() + 1);
        int locked = lockColour();
        click(R.id.btnLockUnlockWorkout);
        // Unlocking changes the colour of the lock image at its centre.
        assertNotEquals(locked, lockColour());
        click(R.id.btnPauseWorkout);
        // Once paused, the pause button reads Resume.
        waitFor("paused", () -> ((TextView) m_cActivity.findViewById(R.id.btnPauseWorkout)).getText().toString().equals("Resume"), 3);
        int paused = seconds();
        // 2.2 real seconds pass, but the paused clock must not move.
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, seconds());
        click(R.id.btnPauseWorkout);
        // After resuming, the clock moves on again.
        waitForSeconds(paused + 1);

        Configuration landscape = new Configuration(m_cActivity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        m_cController.configurationChange(landscape);     // turning the phone keeps the screen and its workout
        // The same object means the activity was not recreated, and its clock goes on counting, as
        // the wait below checks.
        assertSame(m_cActivity, m_cController.get());
        waitForSeconds(paused + 2);

        click(R.id.txtWorkoutTime);                      // no time limit: elapsed -> in target -> elapsed
        assertEquals(m_cApp.getString(R.string.time_mode_in_target), text(R.id.txtWorkoutTimeMode));
        // The mode reached is stored as "3" under the TDM key.
        assertEquals("3", pref(R.string.key_settings_display_workout_TDM));
        click(R.id.txtWorkoutTime);
        assertEquals(m_cApp.getString(R.string.time_mode_elapsed), text(R.id.txtWorkoutTimeMode));
        // After a touch at the top and one far down, the primary mode is 2 and the secondary mode
        // 3, and both are stored as preferences.
        touchDisplay(1);
        touchDisplay(10000);
        assertEquals(2, display("m_iPrimaryMode"));
        assertEquals(3, display("m_iSecundaryMode"));
        assertEquals("2", pref(R.string.key_settings_display_workout_PDM));
        assertEquals("3", pref(R.string.key_settings_display_workout_ScDM));
    }

    @Test
    public void zoneAndActivityChangeAreRecordedAndStopOpensTheSummary() throws Exception {
        startWorkout("", 0);
        waitForSeconds(1);
        // Tapping the zone label opens the dialog tagged dialog_zonas, and tapping the activity
        // label opens dialog_actividades.
        click(R.id.txtZone);
        pick("dialog_zonas", "Aerobic");
        click(R.id.txtActivity);
        pick("dialog_actividades", "Cycling");
        waitFor("new zone and activity", () -> text(R.id.txtZone).equals("Aerobic") && text(R.id.txtActivity).equals("Cycling"), 4);
        assertEquals(View.VISIBLE, m_cActivity.findViewById(R.id.imgRythmIndicator).getVisibility());   // 130 is below Aerobic

        click(R.id.btnStopWorkout);                      // locked
        // Only after unlocking does the stop click finish the workout.
        click(R.id.btnLockUnlockWorkout);
        click(R.id.btnStopWorkout);
        waitFor("summary", () -> m_cActivity.isFinishing(), 4);
        // Stop opens the summary with the workout id, which is then used to load the stored
        // workout.
        Intent summary = shadowOf(m_cActivity).getNextStartedActivity();
        assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
        WorkoutData data = DatabaseManager.getInstance(m_cApp).loadWorkoutData(summary.getLongExtra("Workout ID", 0), true);
        assertTrue(data.getBeats().size() >= 2);
        // Two zone changes: the starting free zone and then Aerobic.
        assertEquals(2, data.getZoneChange().size());
        // The Aerobic minimum: 60 + 65 * 127 / 100 = 60 + 82 = 142 in integer arithmetic, the 142
        // named in the timed test.
        assertEquals(60 + 65 * 127 / 100, data.getZoneChange().get(1).m_iMinRate);
        // Running and Cycling.
        assertEquals(2, data.getDistinctActivities().size());
    }

    @Test
    public void backAsksAndCancelDiscardsTheWorkout() throws Exception {
        // With no count-down, the clock starts at once.
        prefs().putBoolean(m_cApp.getString(R.string.key_settings_display_backcount_enabled), false).commit();
        startWorkout("", 0);
        waitForSeconds(1);
        // The positive button keeps the workout going and the negative one cancels it, in that
        // order.
        for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
            int before = seconds();
            m_cActivity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // The cancel question is a dialog fragment tagged cancel_workout.
            DialogFragment dialog = (DialogFragment) m_cActivity.getSupportFragmentManager().findFragmentByTag("cancel_workout");
            ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
            if (button == AlertDialog.BUTTON_POSITIVE)
                waitForSeconds(before + 1);              // continue: it goes on
        }
        waitFor("canceled", () -> m_cActivity.isFinishing(), 4);
        // Cancelling starts no summary screen and leaves no stored workout.
        assertNull(shadowOf(m_cActivity).getNextStartedActivity());
        assertTrue(DatabaseManager.getInstance(m_cApp).loadWorkouts(false).isEmpty());
    }

    @Test
    public void timedWorkoutAnnouncesAndStopsByItself() throws Exception {
        // Speech is on with an interval of "1", and there is no count-down.
        prefs().putBoolean(m_cApp.getString(R.string.key_settings_display_backcount_enabled), false).putBoolean(m_cApp.getString(R.string.key_settings_tts_enabled), true)
                .putString(m_cApp.getString(R.string.key_settings_tts_interval), "1").commit();
        startWorkout("1", 3);                            // one minute in Aerobic (142-167 bpm)
        // 150 lies inside Aerobic's 142-167.
        heartRate(150);
        waitForSeconds(12);
        heartRate(120);                                  // leaves the target zone
        // Reads the last TextToSpeech instance created, whose spoken texts the shadow records.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Dropping below the zone must be spoken within 5 seconds.
        waitFor("leaving the zone spoken", () -> tts.getSpokenTextList().contains(m_cApp.getString(R.string.strSpokenEnterExitTargetLow)), 5);
        // The one-minute limit ends the workout without any click; the wait allows up to 60
        // seconds.
        waitFor("workout time up", () -> m_cActivity.isFinishing(), 60);
        List<String> spoken = tts.getSpokenTextList();
        // The spoken texts must include the time, the current rate and a low-rhythm warning.
        assertTrue(spoken.toString(), spoken.contains("1 minutes"));
        assertTrue(spoken.contains("120 beats per minute"));
        assertTrue(spoken.contains(m_cApp.getString(R.string.strSpokenRhytmLow)));
        assertEquals(WorkoutSummaryActivity.class.getName(), shadowOf(m_cActivity).getNextStartedActivity().getComponent().getClassName());
        // The stored duration is 60 seconds, the one-minute limit.
        assertEquals(60, DatabaseManager.getInstance(m_cApp).loadWorkouts(false).get(0).getDuracion());
    }
}
