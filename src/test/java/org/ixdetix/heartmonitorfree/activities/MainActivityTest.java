/*
 * Drives MainActivity, the workout setup screen, against a fresh database. The checks cover the
 * default zone set, zone and activity; the WorkoutConfig and activity list sent to
 * WorkoutActivity; the way the last choices come back on the next start; zone sets added while the
 * screen is stopped; an empty duration; and the three buttons that open other screens.
 */
package org.ixdetix.heartmonitorfree.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.ixdetix.heartmonitorfree.TestDb;
import org.ixdetix.heartmonitorfree.activities.preferences.SettingsActivity;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.ActivitiesList;
import org.ixdetix.heartmonitorfree.data.WorkoutConfig;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        // Without this, the DatabaseManager singleton would still point at the previous test's
        // Application and database.
        TestDb.reset();
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work so the spinners are filled before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent pressStart(MainActivity activity) {
        activity.findViewById(R.id.btnStartWorkout).performClick();
        // Returns the intent the click started, or null if it started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setupFromDatabaseStartsTheWorkoutAndIsRemembered() {
        MainActivity activity = start();
        Spinner zoneSets = activity.findViewById(R.id.spnSelectorZonas);
        Spinner zones = activity.findViewById(R.id.spnInitZone);
        Spinner activities = activity.findViewById(R.id.spnInitActivity);
        assertEquals("Default", zoneSets.getSelectedItem().toString());
        // The default set has five zones; index 3 chosen below is the "Aerobic" zone, and activity
        // index 1 is "Cycling".
        assertEquals(5, zones.getCount());
        assertEquals("Free", zones.getSelectedItem().toString());
        assertEquals("Running", activities.getSelectedItem().toString());

        ((EditText) activity.findViewById(R.id.editWorkoutTime)).setText("25");
        zones.setSelection(3);
        activities.setSelection(1);
        Intent intent = pressStart(activity);
        assertEquals(WorkoutActivity.class.getName(), intent.getComponent().getClassName());
        WorkoutConfig config = (WorkoutConfig) intent.getSerializableExtra("Workout Config");
        assertEquals(25, config.getDuracion());
        assertEquals("Aerobic", config.getInicialZone().getNombre());
        assertEquals("Cycling", config.getInicialActivity().getNombre());
        assertEquals(5, config.getTrainingZonesSet().getZones().size());
        // The list of five activities travels in the same intent under its own "Activities" key.
        assertEquals(5, ((ActivitiesList) intent.getSerializableExtra("Activities")).getActivities().size());

        // A second, new MainActivity restores the duration, zone and activity from the started
        // workout, which shows they were saved.
        MainActivity again = start();
        assertEquals("25", ((EditText) again.findViewById(R.id.editWorkoutTime)).getText().toString());
        assertEquals("Aerobic", ((Spinner) again.findViewById(R.id.spnInitZone)).getSelectedItem().toString());
        assertEquals("Cycling", ((Spinner) again.findViewById(R.id.spnInitActivity)).getSelectedItem().toString());
    }

    @Test
    public void zoneSetsChangedInSettingsShowWhenTheScreenIsShownAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The zone set is inserted while the screen is stopped, so the spinner shows it only if
        // restarting reloads the sets.
        controller.pause().stop();
        DatabaseManager.getInstance(controller.get()).insertTrainingZone("Mine", true);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner zoneSets = controller.get().findViewById(R.id.spnSelectorZonas);
        assertEquals(2, zoneSets.getCount());
        assertEquals("Mine", zoneSets.getItemAtPosition(1).toString());
        // The new set is added second, and the selection stays on "Default".
        assertEquals("Default", zoneSets.getSelectedItem().toString());
    }

    @Test
    public void emptyDurationGivesAWorkoutWithoutTimeLimit() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.editWorkoutTime)).setText("");
        WorkoutConfig config = (WorkoutConfig) pressStart(activity).getSerializableExtra("Workout Config");
        // An empty duration field gives a duration of 0 rather than an error.
        assertEquals(0, config.getDuracion());
    }

    @Test
    public void buttonsOpenWorkoutsSettingsAndSensorInfo() {
        MainActivity activity = start();
        int[] buttons = { R.id.btnWorkouts, R.id.btnSettings, R.id.btnSensorInfo };
        Class<?>[] screens = { WorkoutsListActivity.class, SettingsActivity.class, SensorInfoActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the screen its own button started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
