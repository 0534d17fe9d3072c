/*
 * Stores heart-rate workouts, training zone sets, workout templates and activity types in one
 * SQLite database, held by a single shared instance. getInstance opens a read handle and a write
 * handle once, which makes the platform run onCreate or onUpgrade; the data methods then reuse
 * those two handles. A live recording runs through initWorkout, repeated insertBeat,
 * insertActivityEvent and insertRangeEvent calls, and endWorkout, all inside one write transaction
 * that endWorkout commits or rolls back. The load methods rebuild WorkoutData and TrainingZoneSet
 * objects from rows, and the backup methods write those objects to a zip of JSON plus serialized
 * preferences and insert them back with their original ids.
 */
package org.ixdetix.heartmonitorfree.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;
import android.os.Environment;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.data.ActivityChange;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;
import org.ixdetix.heartmonitorfree.data.WorkoutActivityType;
import org.ixdetix.heartmonitorfree.data.WorkoutController;
import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.ixdetix.heartmonitorfree.data.WorkoutTemplate;
import org.ixdetix.heartmonitorfree.data.ZoneChange;
import org.ixdetix.heartmonitorfree.data.json.TrainingZoneSetList;
import org.ixdetix.heartmonitorfree.data.json.WorkoutList;
import org.ixdetix.heartmonitorfree.utils.Utils;

/**
 * The cursor readers below fetch columns by position, so the column order in the create statements
 * of this class is part of every loader and of the positional inserts used by restore.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	public final static String	DATABASE_NAME							= "cardio_trainer";
	/**
	 * The platform compares this with the stored version on open. onUpgrade branches on versions
	 * below 7 and below 21, so raising this value needs a matching branch there.
	 */
	public final static int		DATABASE_VERSION						= 21;
	// Tablas antiguas
	private final static String	DATABASE_CREATE_SESSIONS				= "create table if not exists "
																				+ "training_sessions (_id integer primary key autoincrement, "
																				+ "fecha text not null, max_fc integer not null, mean_fc integer not null, duration integer "
																				+ "not null, calorias text not null, sport_type integer not null default 0);";
	/**
	 * Old per-session zone changes keyed by id_sesion, read only by importOldDatabase.
	 */
	private final static String	DATABASE_CREATE_RANGES					= "create table if not exists "
																				+ "training_ranges (_id integer primary key autoincrement, "
																				+ "id_sesion integer not null, timestamp integer not null, min integer not null, max "
																				+ "integer not null);";

	// Tablas actuales
	private final static String	DATABASE_CREATE_TABLE_WORKOUTS			= "create table ct2_workout (_id integer primary key autoincrement, "
																				+ "nombre text not null, init timedate not null);";
	/**
	 * One summary row per workout, linked to ct2_workout._id through the workout column. Readers
	 * take columns 2 to 7 by position (duracion, min_beat, max_beat, avg_beat, calorias, notas),
	 * so new columns must go at the end. onUpgrade also adds notas to databases older than version
	 * 21.
	 */
	private final static String	DATABASE_CREATE_TABLE_WORKOUTS_DATA		= "create table ct2_workout_data (_id integer primary key autoincrement, "
																				+ "workout long not null, duracion integer not null, min_beat integer default 0, "
																				+ "max_beat integer default 0, avg_beat integer default 0, calorias integer default 0,"
																				+ "notas text default null);";
	/**
	 * One row per heart-rate sample. segundos is the offset into the workout and valor is the
	 * reading; loaders order the rows by segundos.
	 */
	private final static String	DATABASE_CREATE_TABLE_WORKOUTS_BEATS	= "create table ct2_workout_beats (_id integer primary key autoincrement, "
																				+ "workout long not null, segundos integer not null, valor integer not null);";
	/**
	 * Holds both event kinds, told apart by event_type. For an activity change, valor1 holds the
	 * activity. For a zone change, valor1 and valor2 hold the lower and upper limits and color
	 * holds the zone colour.
	 */
	private final static String	DATABASE_CREATE_TABLE_WORKOUTS_EVENT	= "create table ct2_workout_events (_id integer primary key autoincrement, "
																				+ "workout long not null, segundos integer not null, event_type int not null, "
																				+ "color int not null default 0, valor1 integer not null default 0, valor2 integer not null default 0);";
	/**
	 * use_percentages is stored as 0 or 1, and the loaders turn it back into a boolean with != 0.
	 */
	private final static String	DATABASE_CREATE_TABLE_TRAINING_ZONES	= "create table ct2_training_zones (_id integer primary key autoincrement, "
																				+ "nombre text not null, use_percentages integer not null default 1);";
	/**
	 * Entries of a zone set, linked by training_zone. min and max may be null, and the loaders
	 * then leave them unset on the zone. saveTrainingZoneSet inserts into this table without
	 * naming columns, so this column order must not change.
	 */
	private final static String	DATABASE_CREATE_TABLE_TRAINING_ZONES_ENTRY	= "create table ct2_training_zones_entry (_id integer primary key autoincrement, "
																				+ "training_zone long not null, nombre text not null, descripcion text, color integer default 0, min integer default null, max integer default null);";
	private final static String	DATABASE_CREATE_TABLE_WORKOUT_TEMPLATE	= "create table ct2_workout_template (_id integer primary key autoincrement, "
																				+ "nombre text not null);";
	/**
	 * icon_resource holds a drawable resource id taken from R.array.activities_drawables when the
	 * row is written.
	 */
	private final static String	DATABASE_CREATE_TABLE_ACTIVITIES		= "create table ct2_activities (_id integer primary key autoincrement, "
																				+ "nombre text not null, icon_resource int default 0);";

	/**
	 * Opened once in getInstance and shared by all data methods. close() closes both handles and
	 * sets them to null.
	 */
	private SQLiteDatabase		m_cReadDatabase							= null;
	private SQLiteDatabase		m_cWriteDatabase						= null;

	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	private static DatabaseManager	m_cInstance								= null;

	/**
	 * Context from the first getInstance call. It supplies the string and array resources used in
	 * onCreate, the zone loaders and updateActivities.
	 */
	private Context				m_cContext								= null;

	/**
	 * Values stored in ct2_workout_events.event_type. The loaders skip rows with any other value.
	 */
	public static final int		EVENT_TYPE_CHANGEACTIVITY						= 1;
	public static final int		EVENT_TYPE_CHANGERANGE							= 2;

	/**
	 * Class names accepted by openPreferencesStream when reading preferences.dat. java.lang.Number
	 * is listed because reading an Integer, Long or Float also resolves the descriptor of its
	 * superclass.
	 */
	private static final List<String>	PREFERENCES_CLASSES					= Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.Boolean", "java.lang.Float",
			"java.lang.Integer", "java.lang.Long", "java.lang.Number", "java.lang.String");

	private DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		m_cContext = context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. Opening both handles
	 * here triggers onCreate or onUpgrade on the first call. Once the instance exists, the context
	 * passed to later calls is ignored.
	 */
	public static synchronized DatabaseManager getInstance(Context context) {
		if (m_cInstance == null)  {
			m_cInstance = new DatabaseManager(context);
			m_cInstance.m_cReadDatabase = m_cInstance.getReadableDatabase();
			m_cInstance.m_cWriteDatabase = m_cInstance.getWritableDatabase();
    	}
		return m_cInstance;
	}

	/**
	 * Runs for a new database file, and again from onUpgrade for versions below 7 after the ct2_
	 * tables are dropped. The ct2_ tables use a plain create table, so they must not already
	 * exist. The old tables use if not exists, so an upgraded file keeps their rows for
	 * importOldDatabase.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tabla de entrenamientos
		db.execSQL(DATABASE_CREATE_TABLE_WORKOUTS);
		// Datos del entrenamiento
		db.execSQL(DATABASE_CREATE_TABLE_WORKOUTS_DATA);
		// Latidos del entrenamiento
		db.execSQL(DATABASE_CREATE_TABLE_WORKOUTS_BEATS);
		// Eventos del entrenamiento
		db.execSQL(DATABASE_CREATE_TABLE_WORKOUTS_EVENT);
		// Zonas de entrenamiento
		db.execSQL(DATABASE_CREATE_TABLE_TRAINING_ZONES);
		// Entradas de las zonas de entrenamiento
		db.execSQL(DATABASE_CREATE_TABLE_TRAINING_ZONES_ENTRY);
		// Tabla con las plantillas de los entrenamientos
		db.execSQL(DATABASE_CREATE_TABLE_WORKOUT_TEMPLATE);
		// Tabla con las actividades permitidas en los entrenamientos
		db.execSQL(DATABASE_CREATE_TABLE_ACTIVITIES);

		// Old tables, read when importing the old workouts
		db.execSQL(DATABASE_CREATE_SESSIONS);
		db.execSQL(DATABASE_CREATE_RANGES);

		// Zonas por defecto
		db.execSQL("INSERT INTO ct2_training_zones VALUES (1, \"Default\", 1)");
		// Set id 1 is the built-in default, and removeTrainingZonesSet never deletes it. Its four
		// entries cover 0–50, 50–65, 65–85 and 85–100 with use_percentages set. The entry names
		// come from string resources, so they follow the device language when the database is
		// created.
		String sZone1 = m_cContext.getString(R.string.str_default_zone1);
		String sZone2 = m_cContext.getString(R.string.str_default_zone2);
		String sZone3 = m_cContext.getString(R.string.str_default_zone3);
		String sZone4 = m_cContext.getString(R.string.str_default_zone4);
		db.execSQL("INSERT INTO ct2_training_zones_entry (training_zone, nombre, color, descripcion, min, max) VALUES "
				+ "(1, ?, 0xFF00FF00, null, 0, 50)", new Object[] { sZone1 });
		db.execSQL("INSERT INTO ct2_training_zones_entry (training_zone, nombre, color, descripcion, min, max) VALUES "
				+ "(1, ?, 0xFFFFFF00, null, 50, 65)", new Object[] { sZone2 });
		db.execSQL("INSERT INTO ct2_training_zones_entry (training_zone, nombre, color, descripcion, min, max) VALUES "
				+ "(1, ?, 0xFFFF8000, null, 65, 85)", new Object[] { sZone3 });
		db.execSQL("INSERT INTO ct2_training_zones_entry (training_zone, nombre, color, descripcion, min, max) VALUES "
				+ "(1, ?, 0xFFFF0000, null, 85, 100)", new Object[] { sZone4 });

		// Plantilla por defecto
		db.execSQL("INSERT INTO ct2_workout_template VALUES (1, \"Free\")");

		// Registrar las actividades:
		int alId = 1;
		// Activity ids are assigned 1, 2, 3 and so on in resource order, the same numbering
		// updateActivities uses. The names array and the drawables array must have the same
		// length; otherwise no activity row is written and only a message is printed.
		String[] sActivities		= m_cContext.getResources().getStringArray(R.array.activities_names);
		TypedArray icActivities		= m_cContext.getResources().obtainTypedArray(R.array.activities_drawables);
		if (sActivities != null && icActivities != null) {
			if (sActivities.length != icActivities.length()) {
				System.out.println("Error al crear las actividades");
			} else {
				for (int n = 0; n < sActivities.length; n++) {
					db.execSQL("INSERT INTO ct2_activities VALUES (?, ?, ?)",
							new Object[] { alId, sActivities[n], icActivities.getResourceId(n, 0) });
					alId++;
				}
			}
		} else {
			System.out.println("Error al crear las actividades");
		}
		// The TypedArray is recycled on both the success path and the mismatch path.
		if (icActivities != null)
			icActivities.recycle();
	}

	/**
	 * Versions below 7 lose all ct2_ tables, get a fresh schema, and then have their
	 * training_sessions rows copied in. Versions 7 to 20 only gain the notas column, where
	 * existing rows get null, which the loaders skip. A database already at version 21 never
	 * reaches this method.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Eliminar las tablas anteriores:
		if (oldVersion < 7) {
			db.execSQL("DROP TABLE IF EXISTS ct2_workout_data");
			db.execSQL("DROP TABLE IF EXISTS ct2_workout_beats");
			db.execSQL("DROP TABLE IF EXISTS ct2_workout_events");
			// The current onCreate does not create this table; it is dropped so that older files
			// lose it.
			db.execSQL("DROP TABLE IF EXISTS ct2_workout_ranges");
			db.execSQL("DROP TABLE IF EXISTS ct2_workout");
			db.execSQL("DROP TABLE IF EXISTS ct2_training_zones_entry");
			db.execSQL("DROP TABLE IF EXISTS ct2_training_zones");
			db.execSQL("DROP TABLE IF EXISTS ct2_workout_template");
			db.execSQL("DROP TABLE IF EXISTS ct2_activities");

			// Crear todas las tablas:
			onCreate(db);
			
			// Migrar los datos de la base de datos antigua:
			importOldDatabase(db);
		}else if(oldVersion < 21){
			db.execSQL("ALTER TABLE ct2_workout_data ADD COLUMN notas text;");
		}
	}

	/**
	 * Copies old sessions again through the shared write handle. Each call inserts new ct2_ rows
	 * with autoincrement ids, so a second call adds a second copy of every imported session.
	 */
	public void importOldWorkouts() {
		importOldDatabase(m_cWriteDatabase);
	}
	
	/**
	 * Each old session becomes one ct2_workout with its events, beats and summary row, in its own
	 * transaction, so a failing session is rolled back alone and the loop moves on. A fecha that
	 * does not parse throws before any insert for that session.
	 */
	private void importOldDatabase( SQLiteDatabase db ) {
		// Old sessions stored fecha as text in this day/month/year hour:minute pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		Cursor rs = db.query("training_sessions", null, null, null, null, null, null);
		if( rs.getCount() > 0 ) {
			if( rs.moveToFirst() ) {
				do {
					db.beginTransaction();
					try {
						long id				= rs.getLong(0);
						Date timestamp		= sdf.parse(rs.getString(1));
						int max_fc			= rs.getInt(2);
						int mean_fc			= rs.getInt(3);
						// The old duration is divided by 1000 into whole seconds; for example,
						// 95400 becomes 95.
						int duracion		= rs.getInt(4)/1000;
						int calorias		= rs.getInt(5);
						int sport_type		= rs.getInt(6);
						
						// Insertar valores del workout:
				        ContentValues initialValues = new ContentValues();
				        // Imported workouts are named with the same date format initWorkout uses,
				        // built from the parsed session start.
				        initialValues.put("nombre", "Workout " + Utils.generateDateFormat().format(timestamp));
				        initialValues.put("init", timestamp.getTime());
				        long workout = db.insert("ct2_workout", null, initialValues);
						
						// Guardar rangos:
						Cursor rs2 = db.query( "training_ranges", null, " id_sesion = " + id, null, null, null, null );
						if( rs2.getCount() > 0 ) {
							if( rs2.moveToFirst() ) {
								do {
									int iTiempo	= rs2.getInt(1);	// Tiempo del cambio de rango
									int iMin	= rs2.getInt(2);	// Mínimo del nuevo rango
									int iMax	= rs2.getInt(3);	// Máximo del nuevo rango
									
									ContentValues initialValues2 = new ContentValues();
							        initialValues2.put("workout", workout);
							        initialValues2.put("segundos", iTiempo);
							        initialValues2.put("event_type", EVENT_TYPE_CHANGERANGE);
							        initialValues2.put("color", 0xFFFFFF00);
							        initialValues2.put("valor1", iMin);
							        initialValues2.put("valor2", iMax);
							        db.insert("ct2_workout_events", null, initialValues2);
								} while( rs2.moveToNext() );
							}
						}
						rs2.close();
						
						// Cargar el archivo con los latidos:
						int t0 = -1;
						// 1000 is a sentinel start value. If it is still 1000 after the loop, no
						// beat was stored and min_beat is written as 0.
						int minHeartBeat = 1000;
						try {
							// Beats are kept in a separate binary file named after the old session
							// id, in the CardioTrainer folder of external storage. If the folder
							// is absent, nothing is read. If the file is absent, FileInputStream
							// throws, the catch below prints the error, and the workout is still
							// saved without beats.
							File sdCard = Environment.getExternalStorageDirectory();
							File dir = new File (sdCard.getAbsolutePath() + "/CardioTrainer");
							if (dir.exists()) {
								File file = new File (dir, id + ".dat");
								int segundos = 0;
								int valor = 0;
								DataInputStream myInput = new DataInputStream( new FileInputStream(file));
								// The file is a flat run of int pairs (time, value), read until
								// readInt reaches end of file. That IOException closes the stream
								// and ends the loop.
								while( true ) {
									try {
										// Comprobar que no esté cargado:
										segundos = myInput.readInt();
										valor = myInput.readInt();
										// Only samples strictly later than the previous one are
										// stored; times 0, 1000, 1000, 2000 give three rows. t0
										// moves on with every sample, stored or not.
										if( segundos > t0 ) {
											ContentValues initialValues2 = new ContentValues();
									        initialValues2.put("workout", workout);
									        // Time is divided by 1000 as a float; for example,
									        // 1500 becomes 1.5.
									        initialValues2.put("segundos", segundos / 1000.f);
									        initialValues2.put("valor", valor);
									        db.insert("ct2_workout_beats", null, initialValues2);
									        
									        // Comprobar el mínimo:
									        if( valor < minHeartBeat )
									        	minHeartBeat = valor;
										}
										t0 = segundos;
									} catch( IOException eof ) {
										myInput.close();
										break;
									}
								}
							}
						} catch( Exception e ) {
							e.printStackTrace();
						}
						
						if( minHeartBeat == 1000 )
							minHeartBeat = 0;

						// Registrar el evento del tipo de actividad:
						ContentValues initialValues2 = new ContentValues();
				        initialValues2.put("workout", workout);
				        initialValues2.put("segundos", 0);
				        initialValues2.put("event_type", EVENT_TYPE_CHANGEACTIVITY);
				        initialValues2.put("valor1", sport_type);
				        db.insert("ct2_workout_events", null, initialValues2);
						
						// Guardar el resto de datos:
				        ContentValues initialValues3 = new ContentValues();
				        initialValues3.put("workout", workout);
				        initialValues3.put("duracion", duracion);
				        initialValues3.put("min_beat", minHeartBeat);
				        initialValues3.put("max_beat", max_fc);
				        initialValues3.put("avg_beat", mean_fc);
				        initialValues3.put("calorias", calorias);
				        initialValues3.put("notas", "");
				        db.insert("ct2_workout_data", null, initialValues3);

						// Reached only when no exception occurred. Otherwise endTransaction rolls
						// back this session's rows.
						db.setTransactionSuccessful();
					} catch( Exception e ) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				} while( rs.moveToNext() );
			}
		}
		rs.close();
	}
	
	/**
	 * Closes the two cached handles. The shared instance stays in m_cInstance afterwards.
	 */
	@Override
	public void close() {
		if (m_cReadDatabase != null) {
			m_cReadDatabase.close();
			m_cReadDatabase = null;
		}
		if (m_cWriteDatabase != null) {
			m_cWriteDatabase.close();
			m_cWriteDatabase = null;
		}
	}

	/**
	 * Starts a new workout and opens the transaction closed by endWorkout
	 * 
	 * @param init
	 */
	public long initWorkout( long init ) {
		// Every insertBeat, insertActivityEvent and insertRangeEvent call made before endWorkout
		// joins this transaction. The returned row id is what those calls take as workoutId. init
		// is in milliseconds since the epoch, as new Date(init) shows, and it also builds the
		// default name.
		m_cWriteDatabase.beginTransaction();
        ContentValues initialValues = new ContentValues();
        initialValues.put("nombre", "Workout " + Utils.generateDateFormat().format( new Date( init ) ) );
        initialValues.put("init", init);
        return m_cWriteDatabase.insert("ct2_workout", null, initialValues);
	}

	/**
	 * Must follow initWorkout on the same thread, because Android SQLite transactions belong to
	 * the thread that began them. The summary row is filled from the controller. With success
	 * false, the transaction ends unmarked, which rolls back the workout row, its beats and
	 * events, and this summary.
	 */
	public void endWorkout(WorkoutController controller, boolean success) {
		ContentValues initialValues = new ContentValues();
        initialValues.put("workout", controller.getId());
        initialValues.put("duracion", controller.getTimeInSeconds());
        initialValues.put("min_beat", controller.getMinHeartBeat());
        initialValues.put("max_beat", controller.getMaxHeartBeat());
        initialValues.put("avg_beat", controller.getAverageHeartBeat());
        initialValues.put("calorias", controller.getCalorias());
        initialValues.put("notas", "");
        m_cWriteDatabase.insert("ct2_workout_data", null, initialValues);
        if( success )
        	m_cWriteDatabase.setTransactionSuccessful();
		m_cWriteDatabase.endTransaction();
	}

	/**
	 * Insert a beat in the database
	 * 
	 * @param seconds
	 * @param beat
	 */
	public long insertBeat(long workoutId, int seconds, int beat) {
		// Returns the new row id, or -1 if SQLite rejects the insert. Outside an initWorkout
		// transaction, each call commits on its own.
		ContentValues initialValues = new ContentValues();
        initialValues.put("workout", workoutId);
        initialValues.put("segundos", seconds);
        initialValues.put("valor", beat);
        return m_cWriteDatabase.insert("ct2_workout_beats", null, initialValues);
	}
	
	/**
	 * Insert the activity event
	 * 
	 * @param seconds
	 * @param activity
	 */
	public long insertActivityEvent(long workoutId, int seconds, long activity) {
		// color and valor2 fall back to their column default of 0.
		ContentValues initialValues = new ContentValues();
        initialValues.put("workout", workoutId);
        initialValues.put("segundos", seconds);
        initialValues.put("event_type", DatabaseManager.EVENT_TYPE_CHANGEACTIVITY);
        initialValues.put("valor1", activity);
        return m_cWriteDatabase.insert("ct2_workout_events", null, initialValues);
	}
	
	/**
	 * Insert the range event
	 * 
	 * @param seconds
	 * @param min
	 * @param max
	 * @param color
	 */
	public long insertRangeEvent(long workoutId, int seconds, int min, int max, int color) {
		// The zone limits go to valor1 and valor2, and the loaders pass them back to addZoneEvent
		// in that order together with the colour.
		ContentValues initialValues = new ContentValues();
        initialValues.put("workout", workoutId);
        initialValues.put("segundos", seconds);
        initialValues.put("event_type", DatabaseManager.EVENT_TYPE_CHANGERANGE);
        initialValues.put("color", color);
        initialValues.put("valor1", min);
        initialValues.put("valor2", max);
        return m_cWriteDatabase.insert("ct2_workout_events", null, initialValues);
	}
	
	/**
	 * Delete workout
	 * 
	 * @param nId
	 */
	public boolean deleteWorkout( long nId ) {
		// Deletes the child rows before the workout row, all in one transaction. The method
		// returns true on every path; a failure is only printed and its deletes are rolled back.
		try {
			// Eliminar de las diferentes tablas:
			m_cWriteDatabase.beginTransaction();
			m_cWriteDatabase.execSQL("DELETE FROM ct2_workout_events WHERE workout = " + nId );
			m_cWriteDatabase.execSQL("DELETE FROM ct2_workout_beats WHERE workout = " + nId );
			m_cWriteDatabase.execSQL("DELETE FROM ct2_workout_data WHERE workout = " + nId );
			m_cWriteDatabase.execSQL("DELETE FROM ct2_workout WHERE _id = " + nId );
			m_cWriteDatabase.setTransactionSuccessful();
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			m_cWriteDatabase.endTransaction();
		}
		return true;
	}

	/**
	 * Only the name column changes; the summary row is untouched.
	 */
	public void updateWorkoutName(WorkoutData data) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("nombre", data.getNombre());
		m_cWriteDatabase.update("ct2_workout", initialValues, " _id = " + data.getId(), null);
	}

    /**
     * notas lives in ct2_workout_data, keyed by workout, so nothing changes when the workout has
     * no summary row.
     */
    public void updateWorkoutNotas(WorkoutData data) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("notas", data.getNotas());
        m_cWriteDatabase.update("ct2_workout_data", initialValues, " workout = " + data.getId(), null);
    }
	
	/**
	 * Load the workout data
	 * 
	 * @param lWorkoutId
	 * @param read_beats
	 */
	public WorkoutData loadWorkoutData(long lWorkoutId, boolean read_beats) {
		// Returns null when no ct2_workout row has this id. A missing summary row leaves the
		// WorkoutData defaults, and null summary columns (such as notas in rows from before
		// version 21) are skipped. An exception after the object is built is printed, and the
		// partly filled object is returned.
		WorkoutData workout						= null;
		Cursor rsWorkout						= null;
		Cursor rsData							= null;
		Cursor rsEvents							= null;
		Cursor rsBeats							= null;
		try {
			// Recuperar el workout base:
			rsWorkout = m_cReadDatabase.query("ct2_workout", null, " _id = " + lWorkoutId, null, null, null, null);
			if( rsWorkout.getCount() > 0 && rsWorkout.moveToFirst() ) {
				workout = new WorkoutData(rsWorkout.getLong(0), rsWorkout.getString(1), rsWorkout.getLong(2));
			}
			
			// Si lo ha encontrado, obtener sus datos:
			if( workout != null ) {
				rsData = m_cReadDatabase.query("ct2_workout_data", null, " workout = " + lWorkoutId, null, null, null, null);
				if( rsData.getCount() > 0 && rsData.moveToFirst() ) {
					workout.setDuracion(rsData.getInt(2));
					if( !rsData.isNull(3) )
						workout.setMinHeartBeat(rsData.getInt(3));
					if( !rsData.isNull(4) )
						workout.setMaxHeartBeat(rsData.getInt(4));
					if( !rsData.isNull(5) )
						workout.setAvgHeartBeat(rsData.getInt(5));
					if( !rsData.isNull(6) )
						workout.setCalorias(rsData.getInt(6));
                    if( !rsData.isNull(7) )
                        workout.setNotas(rsData.getString(7));
				}
			}

			// Obtener los eventos del workout:
			if( workout != null ) {
				// Events come back in table order. Columns by position: 2 segundos, 3 event_type,
				// 4 color, 5 valor1, 6 valor2.
				rsEvents = m_cReadDatabase.query("ct2_workout_events", null, " workout = " + lWorkoutId, null, null, null, null);
				if( rsEvents.moveToFirst()) {
					do {
						int t = rsEvents.getInt(2);
						int type = rsEvents.getInt(3);
						int color = rsEvents.getInt(4);
						int val1 = rsEvents.getInt(5);
						int val2 = rsEvents.getInt(6);
						if (type == DatabaseManager.EVENT_TYPE_CHANGEACTIVITY)
							workout.addActivityEvent(t, val1);
						else if (type == DatabaseManager.EVENT_TYPE_CHANGERANGE)
							workout.addZoneEvent(t, val1, val2, color);
					} while( rsEvents.moveToNext() );
				}
			}
			
			// Obtener todos los latidos!
			if( workout != null && read_beats ) {
				// Beats are read through the write handle and sorted by segundos ascending.
				// Columns 2 and 3 are the time and the value.
				rsBeats = m_cWriteDatabase.query("ct2_workout_beats", null, " workout = " + lWorkoutId, null, null, null, " segundos asc");
				if( rsBeats.moveToFirst()) {
					do {
						int t = rsBeats.getInt(2);
						int v = rsBeats.getInt(3);
						workout.addBeat(t, v);
					} while( rsBeats.moveToNext() );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each cursor is closed on its own, so a failing close does not leave the others open.
			if( rsWorkout != null )
				try { rsWorkout.close(); } catch( Exception e ) {}
			if( rsData != null )
				try { rsData.close(); } catch( Exception e ) {}
			if( rsEvents != null )
				try { rsEvents.close(); } catch( Exception e ) {}
			if( rsBeats != null )
				try { rsBeats.close(); } catch( Exception e ) {}
		}
		return workout;
	}
	
	/**
	 * Repeats the per-workout reading of loadWorkoutData for every workout, newest init first.
	 * With read_beats false, the beat lists stay empty; the backup passes true. An exception stops
	 * the loop and returns the workouts gathered so far.
	 */
	public ArrayList<WorkoutData> loadWorkouts( boolean read_beats ) {
		// Recuperar todos los entrenamientos:
		ArrayList<WorkoutData> entrenamientos = new ArrayList<WorkoutData>();
		Cursor rsWorkout 					= null, rsData = null, rsEvents = null, rsBeats = null;
		try {
			rsWorkout = m_cReadDatabase.query("ct2_workout", null, null, null, null, null, " init desc");
			if( rsWorkout.moveToFirst() ) {
				do {
					// Información del workout base:
					WorkoutData data = new WorkoutData(rsWorkout.getLong(0), rsWorkout.getString(1), rsWorkout.getLong(2));

					// Obtener el resto de información:
					rsData = m_cReadDatabase.query("ct2_workout_data", null, " workout = " + data.getId(), null, null, null, null);
					if( rsData.getCount() > 0 && rsData.moveToFirst() ) {
						data.setDuracion(rsData.getInt(2));
						if( !rsData.isNull(3) )
							data.setMinHeartBeat(rsData.getInt(3));
						if( !rsData.isNull(4) )
							data.setMaxHeartBeat(rsData.getInt(4));
						if( !rsData.isNull(5) )
							data.setAvgHeartBeat(rsData.getInt(5));
						if( !rsData.isNull(6) )
							data.setCalorias(rsData.getInt(6));
                        if( !rsData.isNull(7) )
                            data.setNotas(rsData.getString(7));
					}
					// The cursors are closed inside the loop because each iteration opens them
					// again. The finally block covers any cursor left open when an exception
					// breaks out.
					rsData.close();
					
					// Obtener los eventos del workout:
					rsEvents = m_cReadDatabase.query("ct2_workout_events", null, " workout = " + data.getId(), null, null, null, null);
					if( rsEvents.moveToFirst()) {
						do {
							int t = rsEvents.getInt(2);
							int type = rsEvents.getInt(3);
							int color = rsEvents.getInt(4);
							int val1 = rsEvents.getInt(5);
							int val2 = rsEvents.getInt(6);
							if (type == DatabaseManager.EVENT_TYPE_CHANGEACTIVITY)
								data.addActivityEvent(t, val1);
							else if (type == DatabaseManager.EVENT_TYPE_CHANGERANGE)
								data.addZoneEvent(t, val1, val2, color);
						} while( rsEvents.moveToNext() );
					}
					rsEvents.close();
					
					// Obtener todos los latidos!
					if( read_beats ) {
						rsBeats = m_cWriteDatabase.query("ct2_workout_beats", null, " workout = " + data.getId(), null, null, null, " segundos asc");
						if( rsBeats.moveToFirst()) {
							do {
								int t = rsBeats.getInt(2);
								int v = rsBeats.getInt(3);
								data.addBeat(t, v);
							} while( rsBeats.moveToNext() );
						}
						rsBeats.close();
					}
					entrenamientos.add(data);
				} while( rsWorkout.moveToNext() );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( rsWorkout != null )
				try { rsWorkout.close(); } catch( Exception e ) {}
			if( rsData != null )
				try { rsData.close(); } catch( Exception e ) {}
			if( rsEvents != null )
				try { rsEvents.close(); } catch( Exception e ) {}
			if( rsBeats != null )
				try { rsBeats.close(); } catch( Exception e ) {}			
		}
		return entrenamientos;
	}

	/**
	 * Matches on both set id and entry id, so an entry of another set is never changed. A null
	 * description is left out of the update and keeps its stored value, while a null min or max is
	 * written as null.
	 */
	public void updateTrainingZone( long lTrainingZoneSetId, TrainingZone zone ) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("nombre", zone.getNombre());
		initialValues.put("color", zone.getColor());
		if (zone.getDescripcion() != null)
			initialValues.put("descripcion", zone.getDescripcion());
		if (zone.getMin() != null)
			initialValues.put("min", zone.getMin());
		else
			initialValues.putNull("min");
		if (zone.getMax() != null)
			initialValues.put("max", zone.getMax());
		else
			initialValues.putNull("max");
		m_cWriteDatabase.update("ct2_training_zones_entry", initialValues, " training_zone = " + lTrainingZoneSetId + " and _id = " + zone.getId(), null);
	}
	
	/**
	 * Writes only min_beat and avg_beat of the summary row; the other summary columns keep their
	 * values.
	 */
	public void updateAgvMin(WorkoutData data) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("min_beat", data.getMinHeartBeat());
		initialValues.put("avg_beat", data.getAvgHeartBeat());
		m_cWriteDatabase.update("ct2_workout_data", initialValues, " workout = " + data.getId(), null);
	}
	
	/**
	 * Returns the new set id, or -1 if the insert fails. The description argument is stored in the
	 * nombre column.
	 */
	public long insertTrainingZone(String sDescription, boolean usePercentages) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("nombre", sDescription);
		initialValues.put("use_percentages", usePercentages ? 1 : 0);
		return m_cWriteDatabase.insert("ct2_training_zones", null, initialValues);
	}
	
	/**
	 * The entry id comes from autoincrement, and any id already on the zone is ignored here. A
	 * null description is left to the column default of null.
	 */
	public long insertTrainingZoneEntry( long lSetId, TrainingZone zone ) {
		ContentValues initialValues = new ContentValues();
        initialValues.put("training_zone", lSetId);
        initialValues.put("nombre", zone.getNombre());
        initialValues.put("color", zone.getColor());
		if (zone.getDescripcion() != null)
			initialValues.put("descripcion", zone.getDescripcion());
		if (zone.getMin() != null)
        	initialValues.put("min", zone.getMin());
		else
			initialValues.putNull("min");
        if (zone.getMax() != null)
        	initialValues.put("max", zone.getMax());
		else
			initialValues.putNull("max");
        return m_cWriteDatabase.insert("ct2_training_zones_entry", null, initialValues);
	}
	
	/**
	 * Deletes the entry only when it belongs to the given set.
	 */
	public void removeTrainingZoneEntry( long lSetId, TrainingZone zone ) {
		m_cWriteDatabase.delete("ct2_training_zones_entry", " training_zone = " + lSetId + " and _id = " + zone.getId(), null );
	}
	
	/**
	 * Create a new training zone set
	 * 
	 * @param set
	 */
	public void createTrainingZones(TrainingZoneSet set) {
		// Runs without its own transaction, so each insert commits separately unless a caller's
		// transaction is open. The generated ids are written back into the set and its zones so
		// that later updates can address them.
		long lSetId = insertTrainingZone( set.getNombre(), set.UsePercentages() );
		set.setId(lSetId);

		// Insertar las entradas:
		for( TrainingZone z : set.getZones() ) {
			long lZoneId = insertTrainingZoneEntry( lSetId, z );
			z.setId( lZoneId );
		}
	}
	
	/**
	 * Update the training zones set
	 * 
	 * @param set
	 */
	public void updateTrainingZonesSet(TrainingZoneSet set) {
		// Updates the set row and rebuilds its entries. All stored entries are deleted, then every
		// zone with a non-zero id is inserted again and receives a fresh autoincrement id. Id 0 is
		// the placeholder zone that loadTrainingZonesSet and loadTrainingZones(true) add in front,
		// and it is never stored. Any failure rolls back the update, the delete and the inserts
		// together.
		try {
			m_cWriteDatabase.beginTransaction();
			
			// Update the training zone set:
			ContentValues initialValues = new ContentValues();
			initialValues.put("nombre", set.getNombre());
			initialValues.put("use_percentages", set.UsePercentages() ? 1 : 0);
			m_cWriteDatabase.update("ct2_training_zones", initialValues, " _id = " + set.getId(), null);
			
			// Borrar todas las entradas:
			m_cWriteDatabase.delete("ct2_training_zones_entry", " training_zone = " + set.getId(), null );

			// Insertar las entradas:
			for( TrainingZone z : set.getZones() ) {
				if (z.getId() != 0) { // Do not insert free zones
					long lZoneId = insertTrainingZoneEntry( set.getId(), z );
					z.setId( lZoneId );
				}
			}
			m_cWriteDatabase.setTransactionSuccessful();
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			m_cWriteDatabase.endTransaction();
		}
	}
	
	/**
	 * Remove workout from database
	 * 
	 * @param data
	 */
	public void removeWorkout(WorkoutData data) {
		// Performs the same deletion as deleteWorkout, with delete() calls keyed by the
		// WorkoutData id. The child rows go first, and all four deletes commit or roll back
		// together.
		try {
			m_cWriteDatabase.beginTransaction();
			m_cWriteDatabase.delete("ct2_workout_events", " workout = " + data.getId(), null);
			m_cWriteDatabase.delete("ct2_workout_beats", " workout = " + data.getId(), null);
			m_cWriteDatabase.delete("ct2_workout_data", " workout = " + data.getId(), null);
			m_cWriteDatabase.delete("ct2_workout", " _id = " + data.getId(), null);
			m_cWriteDatabase.setTransactionSuccessful();
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			m_cWriteDatabase.endTransaction();
		}
	}
	
	/**
	 * Delete the training zones set, except the default one
	 * 
	 * @param set
	 */
	public void removeTrainingZonesSet(TrainingZoneSet set) {
		// Eliminar de las diferentes tablas:
		if( set.getId() != 1 ) {
			// Id 1 is the default set from onCreate, and for it the method does nothing. For other
			// sets, entries are deleted before the set row in one transaction.
			try {
				m_cWriteDatabase.beginTransaction();
				m_cWriteDatabase.delete("ct2_training_zones_entry", " training_zone = " + set.getId(), null );
				m_cWriteDatabase.delete("ct2_training_zones", " _id = " + set.getId(), null );
				m_cWriteDatabase.setTransactionSuccessful();
			} catch( Exception e ) {
				e.printStackTrace();
			} finally {
				m_cWriteDatabase.endTransaction();
			}
		}
	}
	
	/**
	 * Load training zone configuration from database
	 * 
	 * @param read_defaults
	 */
	public ArrayList<TrainingZoneSet> loadTrainingZones( boolean read_defaults ) {
		// Builds one TrainingZoneSet per stored set, in table order. With read_defaults true, each
		// set starts with a placeholder zone: id 0, the localized free label, and 0xFFFFFFFF as
		// colour. The backup passes false, so the placeholder is never written out. On an
		// exception, the sets read so far are returned.
		ArrayList<TrainingZoneSet> sets = new ArrayList<TrainingZoneSet>();
		Cursor rsSets = null, rsZones = null;
		try {
			// Get the training zone sets
			rsSets = m_cReadDatabase.query("ct2_training_zones", null, null, null, null, null, null);
			if( rsSets.moveToFirst() ) {
				do {
					long id = rsSets.getLong(0);				// set id
					String name = rsSets.getString(1);			// set name
					boolean use_percentages = rsSets.getInt(2) != 0;
					TrainingZoneSet set = new TrainingZoneSet(id, name, use_percentages);
					
					// Crear la zona base:
					if( read_defaults ) {
						String sDefault = m_cContext.getString(R.string.str_free);
						TrainingZone emptyZone = new TrainingZone(0, sDefault, 0xFFFFFFFF, use_percentages );
						set.addEntry(emptyZone);
					}
					
					// Obtener todas las zonas del conjunto:
					rsZones = m_cReadDatabase.query("ct2_training_zones_entry", null, " training_zone = " + id, null, null, null, null);
					if( rsZones.moveToFirst() ) {
						do {
							// Entry columns by position: 0 _id, 2 nombre, 3 descripcion, 4 color,
							// 5 min, 6 max. A null descripcion, min or max stays unset on the
							// zone.
							long entryId = rsZones.getLong(0);
							String entryName = rsZones.getString(2);
							int entryColor = rsZones.getInt(4);
                            System.out.println("Read zone " + entryName);
							TrainingZone entry = new TrainingZone(entryId, entryName, entryColor, use_percentages);
							if( !rsZones.isNull(3) )
								entry.setDescripcion(rsZones.getString(3));
							if( !rsZones.isNull(5) )
								entry.setMin(rsZones.getInt(5));
							if( !rsZones.isNull(6) )
								entry.setMax(rsZones.getInt(6));
							set.addEntry(entry);
						} while( rsZones.moveToNext() );
					}
					rsZones.close();
					sets.add(set);
				} while( rsSets.moveToNext() );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( rsSets != null )
				try { rsSets.close(); } catch( Exception e ) {}
			if( rsZones != null )
				try { rsZones.close(); } catch( Exception e ) {}
		}
		return sets;
	}

	
	/**
	 * Load the training zone data
	 * 
	 * @param id
	 */
	public TrainingZoneSet loadTrainingZonesSet(long id) {
		// Returns null when the id is unknown. Unlike loadTrainingZones, this always puts the id-0
		// placeholder zone first, and updateTrainingZonesSet skips that zone when the set is saved
		// back.
		TrainingZoneSet set	= null;
		Cursor rsSets		= null;
		Cursor rsZones		= null;
		try {
			rsSets = m_cReadDatabase.query("ct2_training_zones", null, " _id = " + id, null, null, null, null);
			if( rsSets.getCount() > 0 && rsSets.moveToFirst() ) {
				long seid = rsSets.getLong(0);
				String setname = rsSets.getString(1);
				boolean use_percentages = rsSets.getInt(2) != 0;
				set = new TrainingZoneSet(seid, setname, use_percentages);
				
				// Crear la zona base:
				String sDefault = m_cContext.getString(R.string.str_free);
				TrainingZone emptyZone = new TrainingZone(0, sDefault, 0xFFFFFFFF, use_percentages );
				set.addEntry(emptyZone);
				
				// Obtener todas las zonas del conjunto:
				rsZones = m_cReadDatabase.query("ct2_training_zones_entry", null, " training_zone = " + seid, null, null, null, null);
				if( rsZones.moveToFirst() ) {
					do {
						long entryId = rsZones.getLong(0);
						String entryName = rsZones.getString(2);
						int entryColor = rsZones.getInt(4);
						TrainingZone entry = new TrainingZone(entryId, entryName, entryColor, use_percentages);
						if( !rsZones.isNull(3) )
							entry.setDescripcion(rsZones.getString(3));
						if( !rsZones.isNull(5) )
							entry.setMin(rsZones.getInt(5));
						if( !rsZones.isNull(6) )
							entry.setMax(rsZones.getInt(6));
						set.addEntry(entry);
					} while( rsZones.moveToNext() );
				}
				rsZones.close();
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( rsSets != null )
				try { rsSets.close(); } catch( Exception e ) {}
			if( rsZones != null )
				try { rsZones.close(); } catch( Exception e ) {}
		}
		return set;
	}

	/**
	 * Reads templates as id and name only, in table order; onCreate seeds a single template with
	 * id 1.
	 */
	public ArrayList<WorkoutTemplate> loadWorkoutTemplates() {
		ArrayList<WorkoutTemplate> templates = new ArrayList<WorkoutTemplate>();
		Cursor rsTemplate = null;
		try {
			rsTemplate = m_cReadDatabase.query("ct2_workout_template", null, null, null, null, null, null);
			if( rsTemplate.moveToFirst() ) {
				do {
					long id = rsTemplate.getLong(0);		// template id
					String name = rsTemplate.getString(1);	// Template name
					templates.add(new WorkoutTemplate( id, name ));
				} while( rsTemplate.moveToNext() );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( rsTemplate != null )
				try { rsTemplate.close(); } catch( Exception e ) {}
		}
		return templates;
	}
	
	/**
	 * Reads the activity rows written by onCreate or updateActivities, with the icon resource id
	 * as stored.
	 */
	public ArrayList<WorkoutActivityType> loadActivities() {
		ArrayList<WorkoutActivityType> activities = new ArrayList<WorkoutActivityType>();
		Cursor rsActivities = null;
		try {
			// Get activity table
			rsActivities = m_cReadDatabase.query("ct2_activities", null, null, null, null, null, null);
			if( rsActivities.moveToFirst() ) {
				do {
					long id = rsActivities.getLong(0);				// Activity id
					String name = rsActivities.getString(1);		// Activity name
					int icon_resource = rsActivities.getInt(2);		// Icon resource
					activities.add(new WorkoutActivityType( id, name, icon_resource ));
				} while( rsActivities.moveToNext() );
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( rsActivities != null )
				try { rsActivities.close(); } catch( Exception e ) {}
		}
		return activities;
	}
	
    /**
     * Create a backup of the database.
     * 
     * @param context
     */
	public boolean createDatabaseBackup(Context context, OutputStream os) {
		// Writes three zip entries in this order: preferences.dat with the Preferencias map in
		// Java serialization, then workouts.dat and trainingzones.dat as Gson JSON. Workouts
		// include their beats, and zone sets leave out the id-0 placeholder, so
		// restoreDatabaseBackup can insert them unchanged. On an exception, the zip is closed, the
		// error is printed and false is returned. On success, closing the zip also closes os.
		boolean res = true;
		ZipOutputStream zos;
    	try {
			zos = new ZipOutputStream(os);
			try {
				SimpleDateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

				//=========================================================================
				// Incluir las preferences...
				//=========================================================================
				zos.putNextEntry(new ZipEntry( "preferences.dat" ));
				Map<String, ?> prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getAll();
				(new ObjectOutputStream(zos)).writeObject(prefs);
				zos.closeEntry();
				Gson gson = new Gson();
				
				//=========================================================================
				// Incluir los entrenamientos
				//=========================================================================
				WorkoutList wlist = new WorkoutList( loadWorkouts( true ) );
				zos.putNextEntry(new ZipEntry( "workouts.dat" ));
				// getBytes uses the platform default charset, the same one the InputStreamReader
				// in restoreDatabaseBackup decodes with.
				zos.write( gson.toJson( wlist ).getBytes() );
				zos.closeEntry();
				
				//=========================================================================
				// Incluir las zonas:
				//=========================================================================
				TrainingZoneSetList zlist = new TrainingZoneSetList( loadTrainingZones( false ) );
				zos.putNextEntry(new ZipEntry( "trainingzones.dat" ));
				zos.write( gson.toJson( zlist ).getBytes() );
				zos.closeEntry();
			} catch( Throwable t ) {
				// The zip is closed before the error is rethrown. An error from that close is
				// attached to the original as suppressed.
				try { zos.close(); } catch( Throwable t2 ) { t.addSuppressed(t2); }
				throw t;
			}
		} catch( Exception e ) {
			e.printStackTrace();
			res = false;
			return res;
		}

		// Cerrar el zip!
		try {
			// A failure while closing is only printed, and the result stays true in that case.
			zos.close();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return res;
    }
	
	/**
	 * Restore database backup from zip stream
	 * 
	 * @param context
	 * @param inputStream
	 */
    @SuppressWarnings("unchecked")
	public boolean restoreDatabaseBackup(Context context, InputStream inputStream) {
    	// All database writes share one transaction, begun before the old data is deleted, so any
    	// failure (including a workout or zone set that cannot be inserted) brings back the
    	// previous workouts and zones. Entries are matched by name in whatever order the zip holds
    	// them, and unknown names are ignored. try-with-resources closes the zip, and with it
    	// inputStream, before the finally block ends the transaction.
    	ZipEntry ze 	= null;
		boolean success = false;
    	try (ZipInputStream zfile = new ZipInputStream(inputStream)) {
			//=========================================================================
			// Borrar los datos de la base de datos
			//=========================================================================
			m_cWriteDatabase.beginTransaction();
			// Only workouts and zones are cleared, and activities and templates stay. The restored
			// rows keep their backup ids, so they cannot clash with rows left from before.
			deleteAllDatabase(); // Delete entire database

			//=========================================================================
			// Recuperar los datos del archivo
			//=========================================================================
			do {
				ze = zfile.getNextEntry();
				if ( ze != null ) {
					if( ze.getName().equals( "preferences.dat" )) {
						// openPreferencesStream rejects any class outside PREFERENCES_CLASSES with
						// InvalidClassException, which ends the restore and rolls back the
						// database.
						ObjectInputStream ois = openPreferencesStream( zfile );
						// The preferences are cleared, rewritten and committed here, outside the
						// database transaction, so they remain even if a later entry makes the
						// restore fail. Only Boolean, Float, Integer, Long and String values are
						// copied back, so a HashSet value in the map is dropped.
						SharedPreferences.Editor ed = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
						ed.clear();
						for(Map.Entry<String, ?> entry : ((Map<String, ?>)ois.readObject()).entrySet()) {
							Object v = entry.getValue();
							String key = entry.getKey();
							if (v instanceof Boolean)
								ed.putBoolean(key, (Boolean) v);
							else if (v instanceof Float)
								ed.putFloat(key, (Float) v);
							else if (v instanceof Integer)
								ed.putInt(key, (Integer) v);
							else if (v instanceof Long)
								ed.putLong(key, (Long) v);
							else if (v instanceof String)
								ed.putString(key, (String) v);
						}
						ed.commit();
					}else if( ze.getName().equals( "workouts.dat" )) {
						// The reader is not closed, because closing it would close zfile.
						// ZipInputStream reports end of stream at the end of the current entry, so
						// Gson reads only this entry.
						InputStreamReader in = new InputStreamReader( zfile );
						WorkoutList wlist = new Gson().fromJson( in, WorkoutList.class );
						// Any workout that saveWorkout cannot insert (for example, one with an id
						// already present) aborts the whole restore through this IOException.
						for( WorkoutData workout : wlist.getWorkouts() )
							if( !saveWorkout(workout) ) throw new IOException("Workout " + workout.getId() + " not restored");
					}else if( ze.getName().equals( "templates.dat" )) {
						// Templates are not restored
					}else if( ze.getName().equals( "trainingzones.dat" )) {
						// Reads trainingzones.dat the same way; one zone set that fails to save
						// aborts and rolls back everything.
						InputStreamReader fin = new InputStreamReader( zfile );
						TrainingZoneSetList slist = new Gson().fromJson( fin, TrainingZoneSetList.class );
						for( TrainingZoneSet set : slist.getZoneSets() )
							if( !saveTrainingZoneSet( set ) ) throw new IOException("Training zones " + set.getId() + " not restored");
					}
				}
			} while( ze != null );
			// Reached only after getNextEntry has returned null and every entry has been handled
			// without an exception.
			m_cWriteDatabase.setTransactionSuccessful();
			success = true;
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			m_cWriteDatabase.endTransaction();
		}
		return success;
    }
	
	/**
	 * Object stream limited to the types stored in the preferences map.
	 */
	private static ObjectInputStream openPreferencesStream(InputStream in) throws IOException {
		// resolveClass is called for every class descriptor in the stream, so this list limits
		// what the preferences map may contain. An unlisted name throws InvalidClassException
		// before the class is loaded.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!PREFERENCES_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected class in preferences");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Delete the workouts and training zones from the database.
	 */
	private void deleteAllDatabase() {
		// Empties the child tables before their parents. This method opens no transaction, so the
		// deletes are undone only when the caller's transaction is rolled back, as in
		// restoreDatabaseBackup.
		m_cWriteDatabase.delete("ct2_workout_events", null, null);
		m_cWriteDatabase.delete("ct2_workout_beats", null, null);
		m_cWriteDatabase.delete("ct2_workout_data", null, null);
		m_cWriteDatabase.delete("ct2_workout", null, null);
		m_cWriteDatabase.delete("ct2_training_zones_entry", null, null);
		m_cWriteDatabase.delete("ct2_training_zones", null, null);
	}

	/**
	 * Save workout from a workout list...
	 * 
	 * @param data
	 */
	private boolean saveWorkout(WorkoutData data) {
		boolean res 					= false;
		SQLiteStatement insertWorkout	= null;
		SQLiteStatement insertData		= null;
		SQLiteStatement insertBeats		= null;
		SQLiteStatement insertEvents	= null;
		try {
			// Inserts with the backup's own _id, so the events, beats and summary stay linked to
			// it. An id already present breaks the primary key; the exception is printed, false is
			// returned, and the caller rolls back. Each statement is compiled once per workout and
			// rebound for each row.
			insertWorkout = m_cWriteDatabase.compileStatement("INSERT INTO ct2_workout VALUES (?, ?, ?);");
			insertWorkout.bindLong(1, data.getId());
			insertWorkout.bindString(2, data.getNombre());
			insertWorkout.bindLong(3, data.getInitTime());
			insertWorkout.execute();
			
			insertData = m_cWriteDatabase.compileStatement("INSERT INTO ct2_workout_data "
					+ "(workout, duracion, min_beat, max_beat, avg_beat, calorias, notas) VALUES (?, ?, ?, ?, ?, ?, ?);");
			insertData.bindLong(1, data.getId());
			insertData.bindLong(2, data.getDuracion());
			insertData.bindLong(3, data.getMinHeartBeat());
			insertData.bindLong(4, data.getMaxHeartBeat());
			insertData.bindLong(5, data.getAvgHeartBeat());
			insertData.bindLong(6, data.getCalorias());
			if( data.getNotas() == null )
				insertData.bindNull(7);
			else
				insertData.bindString(7, data.getNotas());
			insertData.execute();
			
			insertBeats = m_cWriteDatabase.compileStatement("INSERT INTO ct2_workout_beats (workout, segundos, valor) VALUES (?, ?, ?);");
			// Each beat Point is inserted with x as segundos and y as valor.
			for( Point p : data.getBeats() ) {
				insertBeats.bindLong(1, data.getId());
				insertBeats.bindLong(2, p.x);
				insertBeats.bindLong(3, p.y);
				insertBeats.execute();
			}
			insertEvents = m_cWriteDatabase.compileStatement("INSERT INTO ct2_workout_events "
					+ "(workout, segundos, event_type, color, valor1, valor2) VALUES (?, ?, ?, ?, ?, ?);");
			// One statement serves both event kinds, and each row rebinds all six parameters, so
			// no value carries over between rows. Activity changes store 0 in color and valor2.
			for( ActivityChange act : data.getActivityChanges() ) {
				insertEvents.bindLong(1, data.getId());
				insertEvents.bindLong(2, act.m_iChangeTime);
				insertEvents.bindLong(3, DatabaseManager.EVENT_TYPE_CHANGEACTIVITY);
				insertEvents.bindLong(4, 0);
				insertEvents.bindLong(5, act.m_iActivity);
				insertEvents.bindLong(6, 0);
				insertEvents.execute();
			}
			for( ZoneChange zone : data.getZoneChange() ) {
				insertEvents.bindLong(1, data.getId());
				insertEvents.bindLong(2, zone.m_iChangeTime);
				insertEvents.bindLong(3, DatabaseManager.EVENT_TYPE_CHANGERANGE);
				insertEvents.bindLong(4, zone.m_iColor);
				insertEvents.bindLong(5, zone.m_iMinRate);
				insertEvents.bindLong(6, zone.m_iMaxRate);
				insertEvents.execute();
			}
			res = true;
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( insertWorkout != null )
				try { insertWorkout.close(); } catch( Exception e ) {}
			if( insertData != null )
				try { insertData.close(); } catch( Exception e ) {}
			if( insertBeats != null )
				try { insertBeats.close(); } catch( Exception e ) {}
			if( insertEvents != null )
				try { insertEvents.close(); } catch( Exception e ) {}
		}
		return res;
	}
	
	/**
	 * Save training zones from a zone list...
	 * 
	 * @param set
	 */
	private boolean saveTrainingZoneSet(TrainingZoneSet set) {
		boolean res 					= false;
		SQLiteStatement insertEntry	= null;
		SQLiteStatement insertSet	= null;
		try {
			// The set and its entries keep their backup ids. The entry insert names no columns, so
			// its seven parameters follow the table order: _id, training_zone, nombre,
			// descripcion, color, min, max.
			insertSet = m_cWriteDatabase.compileStatement("INSERT INTO ct2_training_zones VALUES (?, ?, ?);");
			insertSet.bindLong(1, set.getId());
			insertSet.bindString(2, set.getNombre());
			insertSet.bindLong(3, set.UsePercentages() ? 1 : 0);
			insertSet.execute();
			
			insertEntry = m_cWriteDatabase.compileStatement("INSERT INTO ct2_training_zones_entry "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?);");
			for( TrainingZone z : set.getZones() ) {
                System.out.println("Save zone " + z.getNombre());
				insertEntry.bindLong(1, z.getId());
				insertEntry.bindLong(2, set.getId());
				insertEntry.bindString(3, z.getNombre());
				if( z.getDescripcion() == null )
					insertEntry.bindNull(4);
				else
					insertEntry.bindString(4, z.getDescripcion());
				// A colour of -1 is stored as 0. -1 is the int value of 0xFFFFFFFF, the colour the
				// loaders give the placeholder zone, so an entry with colour 0xFFFFFFFF is
				// restored with 0.
				insertEntry.bindLong(5, z.getColor() == -1 ? 0 : z.getColor() );
				if( z.getMin() == null )
					insertEntry.bindNull(6);
				else
					insertEntry.bindLong(6, z.getMin());
				if( z.getMax() == null )
					insertEntry.bindNull(7);
				else
					insertEntry.bindLong(7, z.getMax());
				insertEntry.execute();
			}
			res = true;
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			if( insertSet != null )
				try { insertSet.close(); } catch( Exception e ) {}
			if( insertEntry != null )
				try { insertEntry.close(); } catch( Exception e ) {}
		}
		return res;
	}

	/**
	 * Initialize the activities
	 */
	public void updateActivities() {
		// Replaces all activity rows with ids 1 to n taken from the current resource arrays. The
		// delete and the inserts share one transaction, which is marked successful only when both
		// arrays exist and have equal length; otherwise endTransaction brings the old rows back.
		m_cWriteDatabase.beginTransaction();
		m_cWriteDatabase.delete("ct2_activities", null, null);
		
		// Registrar las actividades:
		int alId = 1;
		String sActivities[]		= m_cContext.getResources().getStringArray(R.array.activities_names);
		TypedArray icActivities		= m_cContext.getResources().obtainTypedArray(R.array.activities_drawables);
		if (sActivities != null && icActivities != null) {
			if (sActivities.length != icActivities.length()) {
				System.out.println("Error al crear las actividades");
			} else {
				for (int n = 0; n < sActivities.length; n++) {
					ContentValues initValues = new ContentValues();
					initValues.put("_id", alId);
					initValues.put("nombre", sActivities[n]);
					initValues.put("icon_resource", icActivities.getResourceId(n, 0));
					m_cWriteDatabase.insert("ct2_activities", null, initValues );
					alId++;
				}
				m_cWriteDatabase.setTransactionSuccessful();
			}
		} else {
			System.out.println("Error al crear las actividades");
		}
		if (icActivities != null)
			icActivities.recycle();
		m_cWriteDatabase.endTransaction();
	}
		
}
