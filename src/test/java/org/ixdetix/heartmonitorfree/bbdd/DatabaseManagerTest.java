/*
 * Drives DatabaseManager against a real SQLite file under Robolectric: zone sets, recorded
 * workouts, JSON/serialized backups packed in zips, cursor handling and schema upgrade. Each test
 * resets the store, takes the singleton and builds data only through its public calls.
 * recordWorkout is the shared fixture: a workout with one zone range, six beats and two activity
 * changes. The default zone set has id 1 and holds four stored zones plus a free zone at index 0.
 */
package org.ixdetix.heartmonitorfree.bbdd;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.ixdetix.heartmonitorfree.TestDb;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;
import org.ixdetix.heartmonitorfree.data.WorkoutController;
import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.ixdetix.heartmonitorfree.utils.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private Context m_cContext;
    private DatabaseManager m_cDb;

    @Before
    public void setUp() throws Exception {
        // The reset must precede getInstance, so the singleton is obtained after the store is
        // cleared.
        TestDb.reset();
        m_cContext = RuntimeEnvironment.getApplication();
        m_cDb = DatabaseManager.getInstance(m_cContext);
    }

    private TrainingZoneSet defaultSet() {
        // Set id 1 is the default set created with the database; the assertions below rely on its
        // five zones.
        return m_cDb.loadTrainingZonesSet(1);
    }

    @Test
    public void defaultZonesTurnIntoBpmLimitsAndJudgeTheHeartRate() {
        TrainingZoneSet set = defaultSet();
        assertEquals(5, set.getZones().size());
        TrainingZone free = set.getZones().get(0);
        TrainingZone zone2 = set.getZones().get(2);
        assertEquals(0xFFFFFF00, zone2.getColor());      // the default colours read back as colours
        // The maximum comes to 187, so the reserve above a resting rate of 60 is 127. Zone 2 runs
        // from 50% to 65% of it: 60 + 6350/100 = 123 and 60 + 8255/100 = 142 in integer
        // arithmetic.
        set.generateRealValues(30, 0, 60);                // MHR 0: 208 - 0.7 * 30 = 187
        assertEquals(60 + 50 * 127 / 100, zone2.getMinRate());
        assertEquals(60 + 65 * 127 / 100, zone2.getMaxRate());
        // checkHeartRate returns −1 below the zone, 0 inside with the minimum included, and 1
        // above it.
        assertEquals(-1, zone2.checkHeartRate(zone2.getMinRate() - 1));
        assertEquals(0, zone2.checkHeartRate(zone2.getMinRate()));
        assertEquals(1, zone2.checkHeartRate(zone2.getMaxRate() + 1));
        // The free zone at index 0 gets no limits; any rate, even 0 or 250, counts as inside.
        assertEquals(0, free.getMaxRate());
        assertEquals(0, free.checkHeartRate(250));
        assertEquals(0, free.checkHeartRate(0));

        // With false as the third argument, the zone's 150 is used as bpm as-is rather than scaled
        // from the heart-rate reserve.
        TrainingZoneSet bpm = new TrainingZoneSet(7, "bpm", false);
        TrainingZone open = new TrainingZone(3, "open", 0, false);
        open.setMin(150);
        bpm.addEntry(open);
        // Computing limits on a copy must leave the original zone's rate at 0, which shows the
        // zones were copied too.
        bpm.copy().generateRealValues(30, 190, 60);
        assertEquals(0, open.getMinRate());               // copy() is deep
        bpm.generateRealValues(30, 190, 60);
        assertEquals(150, open.getMinRate());
        // A zone with only a minimum has no upper limit, so 230 is still inside.
        assertEquals(0, open.checkHeartRate(230));        // no upper limit
    }

    @Test
    public void zoneSetsAreCreatedUpdatedLoadedAndDeleted() {
        TrainingZoneSet set = new TrainingZoneSet(0, "Mine", true);
        TrainingZone zone = new TrainingZone(0, "Easy", 0xFF0000FF, true);
        zone.setMin(40);
        set.addEntry(zone);
        m_cDb.createTrainingZones(set);
        // Id 1 belongs to the default set, so a newly created set must receive a higher id.
        assertTrue(set.getId() > 1);

        set = m_cDb.loadTrainingZonesSet(set.getId());
        set.setNombre("Renamed");
        // Index 1 is "Easy", because the loaded set holds the free zone at index 0.
        set.getZones().get(1).setMax(70);
        // A new zone with id -1 is inserted on update, while existing ones are changed in place.
        set.addEntry(new TrainingZone(-1, "Hard", 0xFFFF0000, true));   // id 0 is the free zone, never stored
        m_cDb.updateTrainingZonesSet(set);

        ArrayList<TrainingZoneSet> withFree = m_cDb.loadTrainingZones(true);
        ArrayList<TrainingZoneSet> withoutFree = m_cDb.loadTrainingZones(false);
        // The list holds the default set and the one just created.
        assertEquals(2, withFree.size());
        TrainingZoneSet loaded = withoutFree.get(1);
        assertEquals("Renamed", loaded.getNombre());
        // Without the free zone, "Easy" and "Hard" remain, so "Easy" is now at index 0.
        assertEquals(2, loaded.getZones().size());
        assertEquals(Integer.valueOf(40), loaded.getZones().get(0).getMin());
        assertEquals(Integer.valueOf(70), loaded.getZones().get(0).getMax());
        // A zone whose minimum was never set reads back as null, not 0.
        assertNull(loaded.getZones().get(1).getMin());
        // When asked for the free zone, it comes first in each set with id 0.
        assertEquals(0, withFree.get(1).getZones().get(0).getId());

        m_cDb.removeTrainingZonesSet(loaded);
        // The default set survives removal: after both deletes, only the set with id 1 is left.
        m_cDb.removeTrainingZonesSet(defaultSet());
        assertEquals(1, m_cDb.loadTrainingZones(false).size());
        assertEquals(1, m_cDb.loadTrainingZones(false).get(0).getId());
    }

    private long recordWorkout(long start, boolean success) {
        // Creates the row first; the id it returns ties every event and beat to this workout.
        long id = m_cDb.initWorkout(start);
        WorkoutController controller = new WorkoutController(id, start);
        m_cDb.insertActivityEvent(id, 0, 1);
        // The range event sets 100–120 bpm as the target from second 0, and each beat is then
        // judged against it.
        m_cDb.insertRangeEvent(id, 0, 100, 120, 0xFF00FF00);
        int[] beats = { 110, 115, 130, 125, 105, 90 };
        for (int i = 0; i < beats.length; i++)
            m_cDb.insertBeat(id, i, beats[i]);
        m_cDb.insertActivityEvent(id, 3, 2);
        // endWorkout closes the row with the controller's start time; success false marks it
        // cancelled.
        m_cDb.endWorkout(controller, success);
        return id;
    }

    @Test
    public void workoutIsRecordedReadBackAnalysedEditedAndDeleted() throws Exception {
        long start = 1700000000000L;
        long id = recordWorkout(start, true);
        long canceled = recordWorkout(start + 1000, false);
        // A cancelled workout cannot be loaded: it reads back as null.
        assertNull(m_cDb.loadWorkoutData(canceled, true));

        WorkoutData data = m_cDb.loadWorkoutData(id, true);
        // A new workout's name is "Workout " plus its start time in the app's date format.
        assertEquals("Workout " + Utils.generateDateFormat().format(new Date(start)), data.getNombre());
        assertEquals(6, data.getBeats().size());
        // Beats come back as points of (second, bpm), in the order they were inserted.
        assertEquals(new Point(2, 130), data.getBeats().get(2));
        assertEquals(2, data.getDistinctActivities().size());

        data.analyzeWorkout(m_cDb.loadActivities());
        ArrayList<WorkoutData.AnalyzeWorkoutData> periods = data.getAnalyzeData();
        assertEquals(4, periods.size());   // in 110-115, out 130-125, in 105, out 90
        assertTrue(periods.get(0).m_bHeartRateOK);
        assertFalse(periods.get(1).m_bHeartRateOK);
        // The first out-of-range period starts at second 2, where 130 first leaves the 100–120
        // range.
        assertEquals(2, periods.get(1).m_iStartTime);
        assertTrue(periods.get(2).m_bHeartRateOK);
        assertFalse(periods.get(3).m_bHeartRateOK);
        assertEquals(2, data.getSelectedActivities().size());
        // The activity change at second 3 yields a second selected activity, the one named
        // "Cycling".
        assertEquals("Cycling", data.getSelectedActivities().get(1).m_cActivity.getNombre());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-tripping through Java serialization fails if any object held by the analysed
        // workout is not Serializable.
        new ObjectOutputStream(bytes).writeObject(data);   // a workout with beats, events and analysis is serializable
        WorkoutData copy = (WorkoutData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(data.getBeats(), copy.getBeats());
        assertEquals(4, copy.getAnalyzeData().size());

        data.setNombre("Morning run");
        data.setNotas("windy");
        m_cDb.updateWorkoutName(data);
        m_cDb.updateWorkoutNotas(data);
        // loadWorkouts(false) lists only the successful workout; the cancelled one stays out.
        assertEquals(1, m_cDb.loadWorkouts(false).size());
        assertEquals("windy", m_cDb.loadWorkouts(false).get(0).getNotas());
        assertEquals("Morning run", m_cDb.loadWorkoutData(id, false).getNombre());

        m_cDb.deleteWorkout(id);
        assertTrue(m_cDb.loadWorkouts(false).isEmpty());
    }

    @Test
    public void backupRestoresWorkoutsZonesAndPreferences() throws Exception {
        long id = recordWorkout(1700000000000L, true);
        SharedPreferences prefs = m_cContext.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // Stores one string and one long so the restore must bring back each preference with its
        // own type.
        prefs.edit().putString("key_settings_user_age", "41").putLong("key_last_training_zone_set", 1L).commit();
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        // The backup is written to any OutputStream; here it goes to memory, so the same bytes can
        // be restored.
        assertTrue(m_cDb.createDatabaseBackup(m_cContext, backup));

        m_cDb.deleteWorkout(id);
        // The default set is removed as well, so a restore that did not bring back zones could
        // still be caught by the count at 363.
        m_cDb.removeTrainingZonesSet(defaultSet());
        prefs.edit().clear().commit();

        assertTrue(m_cDb.restoreDatabaseBackup(m_cContext, new ByteArrayInputStream(backup.toByteArray())));
        assertEquals(6, m_cDb.loadWorkoutData(id, true).getBeats().size());
        // After restore, the first set again holds its four stored zones (the free zone is left
        // out).
        assertEquals(4, m_cDb.loadTrainingZones(false).get(0).getZones().size());
        assertEquals("41", prefs.getString("key_settings_user_age", null));
        assertEquals(1L, prefs.getLong("key_last_training_zone_set", 0));
    }

    /**
     * Packs one named entry into an in-memory zip, the container format that restoreDatabaseBackup
     * reads.
     */
    private static byte[] zip(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(content);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void backupWrittenBeforeNotesRestoresWholly() throws Exception {
        // A workout record with no "Notas" field, as older backups contain.
        String workouts = "{\"Workouts\":[{\"Id\":5,\"InitTime\":1,\"Nombre\":\"Old\",\"Duracion\":60,"
                + "\"ActivityChanges\":[],\"ZoneChanges\":[],\"Beats\":[{\"T\":0,\"V\":120}]}]}";
        assertTrue(m_cDb.restoreDatabaseBackup(m_cContext, new ByteArrayInputStream(zip("workouts.dat", workouts.getBytes()))));
        WorkoutData old = m_cDb.loadWorkoutData(5, true);
        assertEquals(60, old.getDuracion());
        assertEquals(1, old.getBeats().size());
        // The missing notes are restored as an empty string, not null.
        assertEquals("", old.getNotas());
    }

    @Test
    public void backupThatCannotBeRestoredWhollyIsRefused() throws Exception {
        long id = recordWorkout(1700000000000L, true);
        HashMap<String, Object> prefs = new HashMap<String, Object>();
        // A Date has no preference type, so this map cannot be fully written back as preferences.
        prefs.put("key", new Date());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(prefs);
        assertFalse(m_cDb.restoreDatabaseBackup(m_cContext, new ByteArrayInputStream(zip("preferences.dat", bytes.toByteArray()))));
        // The refused restore leaves the existing workout in place.
        assertNotNull(m_cDb.loadWorkoutData(id, false));

        // A record without "Nombre" cannot be stored as a workout, so the whole restore is
        // refused.
        String nameless = "{\"Workouts\":[{\"Id\":5,\"InitTime\":1,\"Notas\":\"\",\"ActivityChanges\":[],\"ZoneChanges\":[],\"Beats\":[]}]}";
        assertFalse(m_cDb.restoreDatabaseBackup(m_cContext, new ByteArrayInputStream(zip("workouts.dat", nameless.getBytes()))));  // cannot be stored
        assertNotNull(m_cDb.loadWorkoutData(id, false));
        // Still exactly one workout, so nothing from the refused backup was added.
        assertEquals(1, m_cDb.loadWorkouts(false).size());
    }

    @Test
    public void workoutListClosesEveryCursor() throws Exception {
        recordWorkout(1700000000000L, true);
        recordWorkout(1700000500000L, true);
        ArrayList<Cursor> cursors = new ArrayList<Cursor>();
        // Reopens the same file with a cursor factory that records every cursor the queries
        // create.
        SQLiteDatabase tracked = SQLiteDatabase.openDatabase(m_cContext.getDatabasePath(DatabaseManager.DATABASE_NAME).getPath(),
                (db, driver, table, query) -> { Cursor c = new SQLiteCursor(driver, table, query); cursors.add(c); return c; },
                SQLiteDatabase.OPEN_READWRITE);
        // Swaps both private database handles for the tracking one, so every query of the manager
        // goes through the factory.
        for (String name : new String[] { "m_cReadDatabase", "m_cWriteDatabase" }) {
            Field f = DatabaseManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(m_cDb, tracked);
        }
        assertEquals(2, m_cDb.loadWorkouts(true).size());
        // Listing two workouts with details opens seven cursors; any change in queries changes
        // this count.
        assertEquals(7, cursors.size());
        // Each cursor must be closed once the list is returned.
        for (Cursor c : cursors)
            assertTrue(c.isClosed());
    }

    @Test
    public void upgradeFromAnOldVersionAddsTheNotes() throws Exception {
        m_cDb.close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(m_cContext.getDatabasePath(DatabaseManager.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Rebuilds the workout-data table without a notes column and sets the schema version to
        // 15, as an older install had it.
        db.execSQL("DROP TABLE ct2_workout_data");
        db.execSQL("create table ct2_workout_data (_id integer primary key autoincrement, workout long not null, duracion integer not null, "
                + "min_beat integer default 0, max_beat integer default 0, avg_beat integer default 0, calorias integer default 0);");
        db.setVersion(15);
        db.close();
        // Resetting and asking for the instance again reopens the file, which triggers the upgrade
        // from version 15.
        TestDb.reset();
        m_cDb = DatabaseManager.getInstance(m_cContext);

        WorkoutData data = m_cDb.loadWorkoutData(recordWorkout(1700000000000L, true), false);
        data.setNotas("after the upgrade");
        // Storing notes works only if the upgrade added the notes column.
        m_cDb.updateWorkoutNotas(data);
        assertEquals("after the upgrade", m_cDb.loadWorkouts(false).get(0).getNotas());
    }
}
