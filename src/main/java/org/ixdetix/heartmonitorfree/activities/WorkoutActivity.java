/*
 * Runs the on-screen side of a heart-rate workout. It sends start, pause, restart, stop, cancel,
 * range-change and activity-change commands to DataReceiverService through a ServiceManager, and
 * redraws its views from the status, update and zone-change messages that handleMessage receives.
 * Once registration with the service finishes, the activity asks for the workout status. A NONE
 * status starts an optional Timer-driven countdown, after which InitWorkout sends START_WORKOUT
 * with the WorkoutConfig and ActivitiesList taken from the intent or the saved state. Each update
 * carries a WorkoutController snapshot that fills the time, heart-rate, zone and stat views and,
 * on TTS intervals, is spoken through a shared TextToSpeech engine that holds audio focus while
 * utterances are pending. Display modes chosen by tapping views are written to the "Preferencias"
 * shared preferences, which createUI reads again on every resume.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.ixdetix.heartmonitorfree.AbstractActivity;
import org.ixdetix.heartmonitorfree.AbstractService;
import org.ixdetix.heartmonitorfree.DataReceiverService;
import org.ixdetix.heartmonitorfree.ServiceManager;
import org.ixdetix.heartmonitorfree.activities.preferences.DisplaySettingsActivity;
import org.ixdetix.heartmonitorfree.data.ActivitiesList;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.WorkoutActivityType;
import org.ixdetix.heartmonitorfree.data.WorkoutConfig;
import org.ixdetix.heartmonitorfree.data.WorkoutController;
import org.ixdetix.heartmonitorfree.dialogos.DialogoActivitySelect;
import org.ixdetix.heartmonitorfree.dialogos.DialogoCancelWorkout;
import org.ixdetix.heartmonitorfree.dialogos.DialogoRangeSelect;
import org.ixdetix.heartmonitorfree.views.HeartRateBarView;
import org.ixdetix.heartmonitorfree.views.HeartRateIndicatorView;

/**
 * Actividad para dirigir la ejecucion del entrenamiento.
 * Esta muestra un resumen del entrenamiento en curso y permite cambiar su estado: pausarlo,
 * reanudarlo o finalizarlo.
 */
public class WorkoutActivity extends AbstractActivity implements
        DialogoRangeSelect.OnSelectRange,
        DialogoActivitySelect.OnSelectActivity,
        DialogoCancelWorkout.OnDialogResult,
        TextToSpeech.OnUtteranceCompletedListener {
    /**
     * Connection to DataReceiverService, created and started in onCreate. Every workout command
     * goes out through its send method. onDestroy stops and unbinds it.
     */
    private ServiceManager service = null;

    // Views de la aplicacion
    private HeartRateIndicatorView m_cHeartRateDisplay = null; // Display general
    /**
     * Holds the current countdown digit. It is visible only while configureNoneWorkout and
     * BackCountTask are counting down, and is hidden again once the workout starts.
     */
    private TextView m_cTxtBackCount = null;    // Contador de cuenta atras
    private TextView m_cTxtWorkoutTime = null;  // Tiempo transcurrido
    /**
     * Its text is set from m_iTimeMode in createUI and again on each tap of the time view, so it
     * always names the kind of time being shown.
     */
    private TextView m_cTxtWorkoutTimeMode = null; // Indicador del tipo de tiempo que se muestra
    private TextView m_cTxtActivity = null;     // Actividad actual
    private TextView m_cTxtZone = null;         // Zona actual de frecuencia
    /**
     * Hidden with INVISIBLE during the countdown and with GONE when the indicator-bar preference
     * is off (see updateViewsVisibility and the configure methods).
     */
    private HeartRateBarView m_cViewHeartRateBar = null; // Indicador de frecuencia cardiaca
    /**
     * Its label flips between "Pause" and "Resume" both in its own click handler and in
     * configureRunWorkout/configurePausedWorkout, so the label follows the last state the service
     * reported.
     */
    private Button m_cBtnPause = null;          // Para pausar y continuar el entrenamiento
    private Button m_cBtnStop = null;           // Para detener el entrenamiento
    /**
     * Toggles m_bLooked. The stop and pause click handlers do nothing while it is true.
     */
    private ImageButton m_cBtnLockUnlock = null; // Para bloquear/desbloquear controles del entrenamiento
    /**
     * The arrow image is chosen in handleMessage from the sign that TrainingZone.checkHeartRate
     * returns.
     */
    private ImageView m_cImgRythmIndicator = null; // Indicador de ritmo cardiaco
    /**
     * Seconds left in the countdown. configureNoneWorkout reloads it from preferences (0 when the
     * countdown is disabled), and BackCountTask decrements it on the timer thread; 0 means
     * InitWorkout runs.
     */
    private int m_iBackCount = 5;               // Variable para la cuenta atras
    /**
     * Created in configureNoneWorkout. Each BackCountTask schedules the next one a second later on
     * it, and onDestroy cancels it so no pending tick runs after destruction.
     */
    private Timer m_cBackCountTimer = null;     // Timer para la cuenta atras

    // Constantes con el tipo de display primario a mostrar
    public final static int PDM_HEART_RATE = 1;  // Mostrar los latidos
    /**
     * The primary modes are the consecutive values 1 to 3, which lets onClickPrimaryDisplay cycle
     * by adding one and wrapping from PDM_PERC_IN_TARGET back to PDM_HEART_RATE.
     */
    public final static int PDM_PERCENTAGE = 2;  // Mostrar el porcentaje de las pulsaciones respecto a la zona elegida
    public final static int PDM_PERC_IN_TARGET = 3;  // Mostrar el porcentaje de las pulsaciones en la zona respecto a la zona elegida

    // Constantes con el tipo de display secundario a mostrar
    public final static int SDM_HEART_RATE = 1;  // Mostrar los latidos
    /**
     * The secondary modes run 1 to 4; onClickSecondaryDisplay adds one and wraps from SDM_NOTHING
     * back to SDM_HEART_RATE.
     */
    public final static int SDM_PERCENTAGE = 2;  // Mostrar el porcentaje de las pulsaciones respecto a la zona elegida
    public final static int SDM_PERC_IN_TARGET = 3;  // Mostrar el porcentaje de las pulsaciones en la zona respecto a la zona elegida
    public final static int SDM_NOTHING = 4;  // No mostrar nada

    // Constantes con el tipo de modo en el tiempo del entrenamiento
    private final static int TIME_MODE_ELAPSED = 1;    // Mostrar el tiempo de entrenamiento transcurrido
    /**
     * Stored as a decimal string under the TDM preference and parsed in createUI. The chosen mode
     * decides which controller value handleMessage formats into m_cTxtWorkoutTime.
     */
    private final static int TIME_MODE_REMAINING = 2;  // Mostrar el tiempo restante para finalizar el entrenamiento
    private final static int TIME_MODE_IN_TARGET = 3;  // Mostrar el tiempo del entrenamiento en la zona de entrenamiento

    /**
     * Last state the service reported. The pause click handler reads it to choose between
     * RESTART_WORKOUT (when paused) and PAUSE_WORKOUT (otherwise).
     */
    private int m_iWorkoutState = DataReceiverService.WORKOUT_NONE;        // Estado del workout (NONE, RUNNING, PAUSED, FINISHED)
    /**
     * Restored from the saved bundle in onCreate, but createUI replaces it with the preference
     * value on every onResume.
     */
    private int m_iTimeMode = TIME_MODE_ELAPSED;  // Modo del tiempo de entrenamiento elegido (forma como lo vamos a mostrar)
    /**
     * Copied from the controller's hasWorkoutTime on each update. When it is false, tapping the
     * time skips TIME_MODE_REMAINING.
     */
    private boolean m_bTimedWorkout = false;    // Indica si el workout sera cronometrico o se ejecutara manualmente
    /**
     * Starts true so the indicator bar stays hidden until InitWorkout clears it. BackCountTask
     * sets it true again on each tick.
     */
    private boolean m_bInBackCount = true;      // Indica si estamos en la cuenta atras

    /**
     * The minimum, maximum and average views are filled from the controller on every update. They
     * sit inside m_cLytWorkoutStats.
     */
    private TextView m_cTxtMaxHeartRate = null;
    private TextView m_cTxtMinHeartRate = null;
    private TextView m_cTxtAvgHeartRate = null;
    private TextView m_cTxtCalories = null;

    /**
     * At most one of these two layouts is visible after showStatsDisplay runs, and tapping the
     * visible one switches to the other.
     */
    private LinearLayout m_cLytWorkoutStats = null;
    private LinearLayout m_cLytWorkoutCalories = null;

    /**
     * Read from preferences on every onResume, then applied by updateViewsVisibility and the
     * configure methods.
     */
    private boolean m_bShowIndicatorBar = true; // Indica si se mostrara o no el indicador
    /**
     * Passed to HeartRateIndicatorView.setLiveCharEnabled in onResume.
     */
    private boolean m_bShowLiveChart = false; // Indica si se mostrara o no el grafico de la frecuencia cardiaca en vivo

    private int m_iPrimaryDisplayMode = PDM_HEART_RATE;
    private int m_iSecondaryDisplayMode = SDM_PERCENTAGE;
    /**
     * Holds STATS_CALORIES or STATS_STATS, parsed from the StDM preference in createUI. Any other
     * value leaves both stats layouts hidden in showStatsDisplay.
     */
    private int m_iStatsDisplayMode = STATS_CALORIES;

    private final static int STATS_CALORIES = 1;
    private final static int STATS_STATS = 2;

    /**
     * createUI dereferences it for training zones and the initial zone, so it must come from the
     * intent or the saved bundle before onResume builds the UI. Intent extras in onResume take
     * precedence over the saved copy.
     */
    private WorkoutConfig m_cWorkoutConfig = null;  // Configuracion recibida por intent

    /**
     * Starts true, so the stop and pause buttons ignore clicks until the lock button is tapped
     * once.
     */
    private boolean m_bLooked = true; // Indica si los controles del entrenamiento estan bloqueados (true) o se permite realizar acciones de entrenamiento (false)

    /**
     * Handed to DialogoActivitySelect and sent with START_WORKOUT when it is not null.
     */
    private ActivitiesList m_cListaActividades = null;  // Lista de actividades disponibles

    /**
     * Static, so one engine outlives a single activity instance. onCreate builds a new one only
     * while this is null, and shutdownTTS sets it back to null so a later creation can rebuild it.
     */
    private static TextToSpeech m_cTTS = null; // Instancia TextToSpeech para poder comunicar mensajes de voz

    /**
     * Incremented in speak and decremented in onUtteranceCompleted, both synchronized on this
     * activity. Audio focus is released when it falls back to zero.
     */
    private int speech_count = 0; // Numero de frases del motor de tts pendientes de ser emitidas
    private AudioManager mAudioManager;
    /**
     * Parameters for the HashMap form of TextToSpeech.speak: the music stream and an utterance id.
     * The progress listener callbacks that drive speech_count are only reported for utterances
     * that carry an id.
     */
    private final HashMap<String, String> tts_params = new HashMap<String, String>();
    /**
     * Given a two-digit minimum in onCreate, so 5 formats as "05" in the time text.
     */
    private DecimalFormat m_cEnteroFormat = new DecimalFormat(); // Formato de visualizacion de los minutos y segundos
    /**
     * Reused for every time string and cleared with setLength(0) before each build.
     */
    private StringBuilder m_cStringBuilder = new StringBuilder();

    /**
     * Taken from the controller id on each update and passed as "Workout ID" to the summary screen
     * when it is not null.
     */
    private Long m_lWorkoutIdentifier = null;  // Identificador del workout actual
    /**
     * Ignores focus changes. The same instance is passed to requestAudioFocus and
     * abandonAudioFocus so that releasing focus matches the request.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Called from the listener's onDone and onError, so every finished or failed utterance
     * decrements the count. For example, three queued announcements give a count of 3, and focus
     * is abandoned after the third callback.
     */
    @Override
    public synchronized void onUtteranceCompleted(String utteranceId) {
        if (--speech_count == 0) {
            mAudioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Sets up the window, restores saved workout data, starts the service connection and, when
     * enabled, the shared speech engine. View binding is left to createUI in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Preferences are read before super.onCreate so that the keep-screen-on flag is already on
        // the window when content is added.
        SharedPreferences cPreferencias = getSharedPreferences(
                "Preferencias", Context.MODE_PRIVATE);
        boolean screenOn = cPreferencias.getBoolean(getString(R.string.key_settings_display_screenon),
                Boolean.parseBoolean(getString(R.string.default_settings_display_screenon)));
        if (screenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);

        // The no-title feature is requested before setContentView, because window features must be
        // requested before content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Se oculta la barra de accion de la activity
        ActionBar cActionBar = getSupportActionBar();
        if (cActionBar != null) {
            cActionBar.hide();
        }

        setContentView(R.layout.activity_workout);
        m_cEnteroFormat.setMinimumIntegerDigits(2);
        // Recuperar los datos almacenados de la activitiy

        if (savedInstanceState != null) {
            // Restores the values written by onSaveInstanceState. onResume may then replace the
            // config and activity list with intent extras.
            m_iTimeMode = savedInstanceState.getInt("Time Mode");
            m_bTimedWorkout = savedInstanceState.getBoolean("Timed Workout");
            m_cWorkoutConfig = (WorkoutConfig) savedInstanceState.getSerializable("Workout Config");
            m_cListaActividades = (ActivitiesList) savedInstanceState.getSerializable("Activities");
        }

        // A failure to create or start the service connection is only printed, and creation
        // continues.
        try {
            service = new ServiceManager(this, DataReceiverService.class, m_cIncomingHandler);
            service.start();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // Utterances play on STREAM_MUSIC, the same stream for which speak requests audio focus.
        tts_params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        tts_params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "PLACEHOLDER");


        // An engine is created only when none exists yet and the TTS preference is enabled.
        // Initialisation is asynchronous, so the rest of the setup happens in onInit.
        if (m_cTTS == null &&
                (cPreferencias.getBoolean(getString(R.string.key_settings_tts_enabled),
                Boolean.parseBoolean(getString(R.string.default_settings_tts_enabled))))) {
            TextToSpeech.OnInitListener inilistener = new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    // On success, attaches the progress listener that keeps speech_count in step
                    // and picks the engine language.
                    if (status == TextToSpeech.SUCCESS) {
                        if (m_cTTS != null) {
                            m_cTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                public void onDone(String utteranceId) {
                                    onUtteranceCompleted(utteranceId);
                                }
                                public void onError(String utteranceId) {
                                    onUtteranceCompleted(utteranceId);
                                }
                                public void onStart(String utteranceId) {
                                }
                            });
                            // Keeps the device locale for Spanish, English or Italian and falls
                            // back to English otherwise. For example, a device set to French
                            // speaks with Locale.ENGLISH.
                            Locale dfLocale = Locale.getDefault();
                            String lang = Locale.getDefault().getLanguage();
                            if ((!lang.equals("es")) && (!lang.equals("en")) && (!lang.equals("it"))) {
                                dfLocale = Locale.ENGLISH;
                            }

                            // Only the LANG_MISSING_DATA result launches the system activity that
                            // installs voice data.
                            int result = m_cTTS.setLanguage(dfLocale);
                            if (result == TextToSpeech.LANG_MISSING_DATA) {
                                Intent checkIntent = new Intent();
                                checkIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                                startActivity(checkIntent);
                            }
                        }
                    } else if (m_cTTS != null) {
                        // When initialisation fails, the engine is shut down and cleared, so the
                        // m_cTTS null checks in handleMessage skip all speech.
                        m_cTTS.shutdown();
                        m_cTTS = null;
                    }
                }
            };
            m_cTTS = new TextToSpeech(getApplicationContext(), inilistener);
        }

        // Hides the system bars once at creation; onResume applies the same flags again.
        setFullScreen();

        // Fetched last. speak checks it for null before requesting focus.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Reloads the workout data, computes real zone values from the user's profile, rebuilds every
     * view with createUI and applies the display preferences. This happens on each resume, not
     * only on the first one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Obtener los parametros pasados por el intent
        Intent cIntent = this.getIntent();

        // Extras from the current intent override the values restored in onCreate. onNewIntent
        // calls setIntent so that extras from a new launch are read here.
        if (cIntent != null) {
            Bundle cParameters = cIntent.getExtras();
            if (cParameters != null) {
                m_cWorkoutConfig = (WorkoutConfig) cParameters.getSerializable("Workout Config");
                m_cListaActividades = (ActivitiesList) cParameters.getSerializable("Activities");
            }
        }

        SharedPreferences cPreferencias = getSharedPreferences(
                "Preferencias", Context.MODE_PRIVATE);
        // Real zone values are generated only when a config with a training-zone set exists.
        if ((m_cWorkoutConfig != null) && (m_cWorkoutConfig.getTrainingZonesSet() != null)) {
            // Obtener los valores de la edad, frecuencias cardiacas
            int age = Integer.parseInt(getString(R.string.default_user_age_value));
            int mhr = Integer.parseInt(getString(R.string.default_user_mhr_value));
            int rhr = Integer.parseInt(getString(R.string.default_user_rhr_value));
            // Each profile value falls back to its resource default when the stored string is not
            // an integer. For example, an age stored as "abc" leaves the default from
            // default_user_age_value.
            try{
                age = Integer.parseInt(cPreferencias.getString(getString(R.string.key_settings_user_age),
                    getString(R.string.default_user_age_value)));
            }catch (Exception e){
            }
            try{
                mhr = Integer.parseInt(cPreferencias.getString(getString(R.string.key_settings_user_MHR),
                getString(R.string.default_user_mhr_value)));
            }catch (Exception e){
            }
            try{
                rhr = Integer.parseInt(cPreferencias.getString(getString(R.string.key_settings_user_RHR),
                getString(R.string.default_user_rhr_value)));
            }catch (Exception e){
            }

            m_cWorkoutConfig.getTrainingZonesSet().generateRealValues(age, mhr, rhr);
        }

        // Must run after the config is loaded, because createUI reads its training-zone set and
        // initial zone.
        createUI();

        m_bShowIndicatorBar = cPreferencias.getBoolean(getString(R.string.key_settings_display_show_indicator_bar),
                Boolean.parseBoolean(getString(R.string.default_settings_display_show_indicator_bar)));
        m_bShowLiveChart = cPreferencias.getBoolean(getString(R.string.key_settings_display_show_live_chart),
                Boolean.parseBoolean(getString(R.string.default_settings_display_show_live_chart)));
        // Must come after createUI, which assigns m_cHeartRateDisplay.
        m_cHeartRateDisplay.setLiveCharEnabled(m_bShowLiveChart);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setFullScreen();
        }
        // Reapplies the bar visibility, because createUI left the bar INVISIBLE.
        updateViewsVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * During the countdown the bar is INVISIBLE, so it keeps its layout space. Afterwards it is
     * VISIBLE, or GONE when the indicator-bar preference is off, which removes its space.
     */
    private void updateViewsVisibility() {
        // Nos encargamos de la visibilidad del indicador.
        if (m_bInBackCount) {
            m_cViewHeartRateBar.setVisibility(View.INVISIBLE);
        } else {
            if (m_bShowIndicatorBar) {
                m_cViewHeartRateBar.setVisibility(View.VISIBLE);
            } else {
                m_cViewHeartRateBar.setVisibility(View.GONE);
            }
        }
    }

    // Guardamos el estado de la activity
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the four values that onCreate reads back under the same keys.
        super.onSaveInstanceState(outState);
        outState.putBoolean("Timed Workout", m_bTimedWorkout);
        outState.putInt("Time Mode", m_iTimeMode);
        outState.putSerializable("Workout Config", m_cWorkoutConfig);
        outState.putSerializable("Activities", m_cListaActividades);
    }

    // Al destruir la actividad liberamos la conexion con el servicio y el motor de voz
    @Override
    protected void onDestroy() {
        // Cancelling the timer stops a pending BackCountTask from calling InitWorkout after the
        // activity is gone.
        if (m_cBackCountTimer != null) {
            m_cBackCountTimer.cancel();
            m_cBackCountTimer = null;
        }
        // Releases the static engine, so a later instance creates its own.
        shutdownTTS();

        // Catching Throwable makes sure super.onDestroy still runs when stopping or unbinding the
        // service fails.
        try {
            service.stop();
            service.unbind();
        } catch (Throwable t) {
            System.out.println(t.getMessage());
        }
        super.onDestroy();
    }

    // Capturamos los mensaje que nos lleguen de los servicios con los mensajes pertinentes
    @Override
    public boolean handleMessage(Message msg) {
        // Reply to the status request sent after registration. NONE and FINISH both go through
        // configureNoneWorkout, which leads to a countdown and then a fresh START_WORKOUT.
        if (msg.what == DataReceiverService.WORKOUT_STATUS) {
            Bundle cData = msg.getData();
            m_iWorkoutState = cData.getInt("WorkoutStatus");
            if (m_iWorkoutState == DataReceiverService.WORKOUT_NONE) {
                configureNoneWorkout();
            } else if (m_iWorkoutState == DataReceiverService.WORKOUT_RUN) {
                configureRunWorkout();
            } else if (m_iWorkoutState == DataReceiverService.WORKOUT_STOPPED) {
                configureStoppedWorkout();
            } else if (m_iWorkoutState == DataReceiverService.WORKOUT_PAUSED) {
                configurePausedWorkout();
            } else if (m_iWorkoutState == DataReceiverService.WORKOUT_FINISH) {
                configureNoneWorkout();
            }
        } else if (msg.what == DataReceiverService.WORKOUT_UPDATE) {
            // Regular update with a WorkoutController snapshot. This message keeps its state under
            // "Workout Status", while WORKOUT_STATUS uses "WorkoutStatus".
            Bundle cData = msg.getData();
            WorkoutController cController = (WorkoutController) cData.get("Workout Data");
            m_iWorkoutState = cData.getInt("Workout Status");
            boolean bTTSInterval = cData.getBoolean("TTS Interval");

            // FINISH closes the screen and opens the summary. CANCELED closes it without a
            // summary.
            if (m_iWorkoutState == DataReceiverService.WORKOUT_RUN) {
                configureRunWorkout();
            } else if (m_iWorkoutState == DataReceiverService.WORKOUT_PAUSED) {
                configurePausedWorkout();
            } else if (m_iWorkoutState == DataReceiverService.WORKOUT_STOPPED) {
                configureStoppedWorkout();
            } else if (m_iWorkoutState == DataReceiverService.WORKOUT_FINISH) {
                configureFinishWorkout(false);
            } else if (m_iWorkoutState == DataReceiverService.WORKOUT_CANCELED) {
                configureFinishWorkout(true);
            }
            // Without a controller, only the state-driven visibility changes above take effect.
            if (cController != null) {
                // Guardamos esta informacion.
                m_lWorkoutIdentifier = cController.getId();
                // Obtenemos los datos de los atributos que nos interesan y lo mostramos en sus respectivos widgets.
                int iTime = cController.getTimeInSeconds();
                m_bTimedWorkout = cController.hasWorkoutTime();
                // The time mode picks which controller value is shown; elapsed seconds are used by
                // default.
                if (m_iTimeMode == TIME_MODE_REMAINING) {
                    iTime = cController.getRemainingTimeInSeconds();
                } else if (m_iTimeMode == TIME_MODE_IN_TARGET) {
                    iTime = cController.getTimeInTarget();
                }
                // Splits seconds into hours, minutes and seconds. For example, 3725 s gives
                // 3725000 ms, then 1 h, (3725000 % 3600000) / 60000 = 2 min and (3725000 % 60000)
                // / 1000 = 5 s, shown as "01:02:05".
                long iMillicenconds = iTime * 1000;
                int iHours = (int) (iMillicenconds / (60 * 60 * 1000));
                int iMinutes = (int) ((iMillicenconds % (60 * 60 * 1000)) / (60 * 1000));
                int iSeconds = (int) ((iMillicenconds % (60 * 1000)) / 1000);
                m_cStringBuilder.setLength(0);
                m_cStringBuilder.append(m_cEnteroFormat.format(iHours));
                m_cStringBuilder.append(":");
                m_cStringBuilder.append(m_cEnteroFormat.format(iMinutes));
                m_cStringBuilder.append(":");
                m_cStringBuilder.append(m_cEnteroFormat.format(iSeconds));

                m_cTxtWorkoutTime.setText(m_cStringBuilder.toString());
                // The display always receives the last beat, its percentage, the time in target
                // and the total time, whatever time mode the text view uses.
                m_cHeartRateDisplay.setValues(cController.getLastBeatValue(), cController.getLastBeatPercentage(),
                        cController.getTimeInTarget(), cController.getTimeInSeconds());
                m_cHeartRateDisplay.invalidate();

                // Zone and activity texts are replaced only when present, so the previous text
                // stays when the controller reports none.
                if (cController.getCurrentZone() != null) {
                    m_cTxtZone.setText(cController.getCurrentZone().toString());
                }
                if (cController.getCurrentActivity() != null) {
                    m_cTxtActivity.setText(cController.getCurrentActivity().toString());
                }
                // Keeps the bar's zone and marker in step with the latest beat.
                if (m_cViewHeartRateBar != null) {
                	m_cViewHeartRateBar.setCurrentZone(cController.getCurrentZone());
                	m_cViewHeartRateBar.setCurrentHeartRate(cController.getLastBeatValue());
                    m_cViewHeartRateBar.invalidate();
                }

                m_cTxtMinHeartRate.setText(Integer.toString(cController.getMinHeartBeat()));
                m_cTxtMaxHeartRate.setText(Integer.toString(cController.getMaxHeartBeat()));
                m_cTxtAvgHeartRate.setText(Integer.toString(cController.getAverageHeartBeat()));
                m_cTxtCalories.setText(Integer.toString(cController.getCalorias()));
                // Because configureRunWorkout above hides this image, its visibility is decided
                // here on each update. A result of 0 hides it, 1 shows arrow_down and -1 shows
                // arrow_up.
                if (cController.getCurrentZone() != null) {
                    int iRhythm = cController.getCurrentZone().checkHeartRate(cController.getLastBeatValue());
                    m_cImgRythmIndicator.setVisibility((iRhythm != 0) ? View.VISIBLE : View.INVISIBLE);
                    if (iRhythm == 1) {
                        m_cImgRythmIndicator.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
                    } else if (iRhythm == -1) {
                        m_cImgRythmIndicator.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
                    }
                }
                // The service sets the interval flag. The announcement preferences are read on
                // every interval, so changes made in settings apply to the next announcement.
                if (bTTSInterval && m_cTTS != null) {
                    SharedPreferences cPreferencias = getSharedPreferences(
                            "Preferencias", Context.MODE_PRIVATE);
                    boolean bTTSAnnounceTime = cPreferencias.getBoolean(getString(R.string.key_settings_tts_time),
                            Boolean.parseBoolean(getString(R.string.default_settings_tts_time)));
                    boolean bTTSAnnounceHR = cPreferencias.getBoolean(getString(R.string.key_settings_tts_heart_rate),
                            Boolean.parseBoolean(getString(R.string.default_settings_tts_heart_rate)));
                    boolean bTTSAnnounceCalories = cPreferencias.getBoolean(getString(R.string.key_settings_tts_calories),
                            Boolean.parseBoolean(getString(R.string.default_settings_tts_calories)));
                    boolean bTTSAnnounceRhythm = cPreferencias.getBoolean(getString(R.string.key_settings_tts_rhythm),
                            Boolean.parseBoolean(getString(R.string.default_settings_tts_rhythm)));

                    // Minutes come from integer division: 125 s is announced as 2 minutes.
                    if (bTTSAnnounceTime) {
                        // Mandar mensaje al TTS con los datos necesarios.
                        int iWorkoutMinutes = cController.getTimeInSeconds() / 60;
                        speak(this, getResources().getString(R.string.spoken_announce_time, iWorkoutMinutes));
                    }
                    if (bTTSAnnounceHR) {
                        speak(this, getResources().getString(R.string.spoken_announce_hr, cController.getLastBeatValue()));
                    }
                    if (bTTSAnnounceCalories) {
                        speak(this, getResources().getString(R.string.spoken_announce_calories, cController.getCalorias()));
                    }
                    // The rhythm is announced only for a zone whose id is not 0L. A positive check
                    // result is announced as high, zero as good and negative as low.
                    if (bTTSAnnounceRhythm) {
                        if ((cController.getCurrentZone() != null) && (cController.getCurrentZone().getId() != 0L)) {
                            int iCheck = cController.getCurrentZone().checkHeartRate(cController.getLastBeatValue());
                            if (iCheck > 0) {
                                speak(this, getResources().getString(R.string.strSpokenRhytmHigh));
                            } else if (iCheck == 0) {
                                speak(this, getResources().getString(R.string.strSpokenRhytmGood));
                            } else if (iCheck < 0) {
                                speak(this, getResources().getString(R.string.strSpokenRhytmLow));
                            }
                        }
                    }
                }
            }
        } else if (msg.what == DataReceiverService.TTS_CHANGE_TARGET_ZONE) {
            // Spoken zone-change notice. The type chooses between higher, lower and in-target
            // phrases, and any other value says nothing.
            if (m_cTTS != null) {
                Bundle cData = msg.getData();
                int iTipo = cData.getInt("TTS Change Zone");
                if (iTipo == DataReceiverService.HIGHER_TARGET_ZONE) {
                    speak(this, getResources().getString(R.string.strSpokenEnterExitTargetHigh));
                } else if (iTipo == DataReceiverService.LOWER_TARGET_ZONE){
                    speak(this, getResources().getString(R.string.strSpokenEnterExitTargetLow));
                } else if (iTipo == DataReceiverService.IN_TARGET_ZONE) {
                    speak(this, getResources().getString(R.string.strSpokenEnterExitTargetGood));
                }
            }
        } else if (msg.what == AbstractService.MSG_REGISTER_FINISH) {
            // Once registration with the service finishes, a status request is sent. Its
            // WORKOUT_STATUS reply starts the countdown-and-start sequence.
            try {
            	Message msgInit = Message.obtain(null, DataReceiverService.WORKOUT_STATUS, 0, 0);
            	service.send(msgInit);
            } catch (Exception e) {
                System.out.println (e.getMessage());
            }
        }

        // Always returns false, whichever branch ran.
        return false;
    }

    /**
     * Requests transient, duck-allowed focus on the music stream and speaks only when it is
     * granted, adding the text to the engine queue. A successful enqueue raises speech_count. A
     * failed one with nothing pending releases focus at once; otherwise the pending utterances
     * release it as they complete. Callers check that m_cTTS is not null first.
     */
    private synchronized void speak(Context context, String msg) {
    	boolean bSpeak = false;
        if (mAudioManager != null) {
            int iAuth = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            if (iAuth == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            	bSpeak = true;
            }
        }
        if (bSpeak) {
	        if (m_cTTS.speak(msg, TextToSpeech.QUEUE_ADD, tts_params) == TextToSpeech.SUCCESS) {
	            speech_count++;
	        } else if (speech_count == 0) {
	            mAudioManager.abandonAudioFocus(audioFocusListener);
	        }
        }
    }

    // Configuramos los elementos de la interfaz de usuario del entrenamiento para
    // que el Workout se haya detenido
    private void configureStoppedWorkout() {
        // Hides the controls and the rhythm indicator but leaves the activity open, unlike
        // configureFinishWorkout.
        m_cBtnStop.setVisibility(View.INVISIBLE);
        m_cBtnPause.setVisibility(View.INVISIBLE);
        m_cBtnLockUnlock.setVisibility(View.INVISIBLE);
        m_cImgRythmIndicator.setVisibility(View.INVISIBLE);
    }

    // Configuramos los elementos de la interfaz de usuario del entrenamiento para
    // que el Workout se haya creado aun pero no se haya ejecutado
    private void configureNoneWorkout() {
        // Comprobamos si se muestra cuenta atras o no.
        try {
	        // If reading or parsing the countdown preference throws, the exception is printed and
	        // m_iBackCount keeps its previous value.
	        SharedPreferences cPreferencias = getSharedPreferences(
	                "Preferencias", Context.MODE_PRIVATE);
	        boolean showBackCount = cPreferencias.getBoolean(getString(R.string.key_settings_display_backcount_enabled),
	                Boolean.parseBoolean(getString(R.string.default_settings_display_backcount_enabled)));
	        m_iBackCount = Integer.parseInt(cPreferencias.getString(getString(R.string.key_settings_display_backcount_time),
	                        getString(R.string.default_settings_display_backcount_time)));
	        if (!showBackCount) {
	        	m_iBackCount = 0;
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With a non-zero count, the workout views are hidden, the first digit is shown with its
        // animation and the first tick is scheduled one second later. For example, a count of 3
        // shows "3", "2" and "1" about a second apart before InitWorkout runs.
        if (m_iBackCount != 0) {
            m_cTxtBackCount.setVisibility(View.VISIBLE);
            m_cHeartRateDisplay.setVisibility(View.INVISIBLE);
            m_cTxtWorkoutTime.setVisibility(View.INVISIBLE);
            m_cTxtWorkoutTimeMode.setVisibility(View.INVISIBLE);
            m_cTxtActivity.setVisibility(View.INVISIBLE);
            m_cTxtZone.setVisibility(View.INVISIBLE);
            m_cViewHeartRateBar.setVisibility(View.GONE);
            showStatsDisplay(false);
            // Mostrar el numero de m_iBackCount.
            m_cTxtBackCount.setText(Integer.toString(m_iBackCount));
            Animation cAnimation = AnimationUtils.loadAnimation(this, R.anim.backcount_anim);
            m_cTxtBackCount.setAnimation(cAnimation);
            m_cBackCountTimer = new Timer();
            m_cBackCountTimer.schedule(new BackCountTask(), 1000);
        } else {
            // With no countdown, the workout views appear and the workout starts immediately.
            m_cTxtBackCount.setVisibility(View.INVISIBLE);
            m_cHeartRateDisplay.setVisibility(View.VISIBLE);
            m_cTxtWorkoutTime.setVisibility(View.VISIBLE);
            m_cTxtWorkoutTimeMode.setVisibility(View.VISIBLE);
            m_cTxtActivity.setVisibility(View.VISIBLE);
            m_cTxtZone.setVisibility(View.VISIBLE);
            m_cViewHeartRateBar.setVisibility((m_bShowIndicatorBar ? View.VISIBLE : View.GONE));
            showStatsDisplay(true);
            // Arrancar el workout y dejarlo en marcha.
            InitWorkout();
        }
    }

    // Configuramos los elementos de la interfaz de usuario del entrenamiento para
    // que el Workout este en ejecucion
    private void configureRunWorkout() {
        // Shows the running layout and labels the pause button "Pause". The rhythm image starts
        // hidden here and is revealed by the update handling that follows.
        m_cBtnPause.setText("Pause");
        m_cTxtBackCount.setVisibility(View.INVISIBLE);
        m_cHeartRateDisplay.setVisibility(View.VISIBLE);
        m_cTxtWorkoutTime.setVisibility(View.VISIBLE);
        m_cTxtWorkoutTimeMode.setVisibility(View.VISIBLE);
        m_cBtnPause.setVisibility(View.VISIBLE);
        m_cBtnStop.setVisibility(View.VISIBLE);
        m_cBtnLockUnlock.setVisibility(View.VISIBLE);
        m_cImgRythmIndicator.setVisibility(View.INVISIBLE);
        m_cTxtActivity.setVisibility(View.VISIBLE);
        m_cTxtZone.setVisibility(View.VISIBLE);
        m_cViewHeartRateBar.setVisibility((m_bShowIndicatorBar ? View.VISIBLE : View.GONE));
        showStatsDisplay(true);
    }

    // Configuramos los elementos de la interfaz de usuario del entrenamiento para
    // que el Workout se haya pausado
    private void configurePausedWorkout() {
        // Shows the paused layout, labels the button "Resume" and leaves the rhythm indicator
        // visible with its last image.
        m_cBtnPause.setText("Resume");
        m_cTxtBackCount.setVisibility(View.INVISIBLE);
        m_cHeartRateDisplay.setVisibility(View.VISIBLE);
        m_cTxtWorkoutTime.setVisibility(View.VISIBLE);
        m_cTxtWorkoutTimeMode.setVisibility(View.VISIBLE);
        m_cBtnPause.setVisibility(View.VISIBLE);
        m_cBtnLockUnlock.setVisibility(View.VISIBLE);
        m_cImgRythmIndicator.setVisibility(View.VISIBLE);
        m_cBtnStop.setVisibility(View.VISIBLE);
        m_cTxtActivity.setVisibility(View.VISIBLE);
        m_cTxtZone.setVisibility(View.VISIBLE);
        m_cViewHeartRateBar.setVisibility((m_bShowIndicatorBar ? View.VISIBLE : View.GONE));
        showStatsDisplay(true);
    }

    // Configuramos los elementos de la interfaz de usuario del entrenamiento para
    // que el Workout haya finalizado
    private void configureFinishWorkout(boolean bIgnoreForStats) {
        // Hides the controls, releases speech and closes this screen. Unless the workout was
        // cancelled, the summary screen is opened next.
        m_cBtnStop.setVisibility(View.INVISIBLE);
        m_cBtnPause.setVisibility(View.INVISIBLE);
        m_cBtnLockUnlock.setVisibility(View.INVISIBLE);
        m_cImgRythmIndicator.setVisibility(View.INVISIBLE);
        shutdownTTS();
        // finish only schedules the close, so starting the summary activity afterwards still
        // works.
        WorkoutActivity.this.finish();
        if (!bIgnoreForStats) {
            boolean bIsPremium = MainActivity.m_sbIsPremium;
            showWorkoutSummary();
        }
    }

    private void showWorkoutSummary() {
        // The workout id is attached only when an update has supplied one; otherwise the summary
        // receives no "Workout ID" extra.
        Intent cIntent = new Intent(this, WorkoutSummaryActivity.class);
        if (m_lWorkoutIdentifier != null) {
        	cIntent.putExtra("Workout ID", m_lWorkoutIdentifier);
        }
        startActivity(cIntent);
    }

    /**
     * Stops any queued speech before shutting the engine down, then clears the static field so
     * that speak is no longer reached.
     */
    private void shutdownTTS() {
        if (m_cTTS != null) {
            m_cTTS.stop();
            m_cTTS.shutdown();
            m_cTTS = null;
        }
    }

    /**
     * Ends the countdown state and shows the running layout before the service confirms the start.
     * START_WORKOUT carries the config and activity list only when they are not null.
     */
    private void InitWorkout() {
        m_bInBackCount = false;
        configureRunWorkout();

        // Ahora mandamos el mensaje de iniciar el workout.
        try {
            Bundle cParameters = new Bundle();
            if (m_cWorkoutConfig != null) {
                cParameters.putSerializable("Workout Config", m_cWorkoutConfig);
            }
            if (m_cListaActividades != null) {
                cParameters.putSerializable("Activities", m_cListaActividades);
            }
            Message msgSend = Message.obtain(null, DataReceiverService.START_WORKOUT, 0, 0);
            msgSend.setData(cParameters);
            service.send(msgSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back asks for confirmation instead of leaving. Cancelling reaches onDialogCancel; continuing
     * reaches onDialogContinue, which does nothing.
     */
    @Override
    public void onBackPressed() {
        // Si pulsa el boton de back, solicitamos confirmacion.
        FragmentManager cFragmentMgr = getSupportFragmentManager();
        FragmentTransaction cFragmentTrans = cFragmentMgr.beginTransaction();
        DialogoCancelWorkout cDialog = DialogoCancelWorkout.newInstance();
        cDialog.show(cFragmentTrans, "cancel_workout");
    }

    /**
     * Binds every view, attaches the click handlers and loads the four display modes from string
     * preferences. All workout views start hidden; the configure methods reveal them once the
     * service reports a state.
     */
    private void createUI() {
        // Capturamos todos los Views que necesitamos.
        SharedPreferences cPreferencias = getSharedPreferences(
                "Preferencias", Context.MODE_PRIVATE);
        m_iTimeMode = Integer.parseInt(cPreferencias.getString(getString(R.string.key_settings_display_workout_TDM),
                getString(R.string.default_settings_display_workout_TDM)));
        m_iPrimaryDisplayMode = Integer.parseInt(cPreferencias.getString(getString(R.string.key_settings_display_workout_PDM),
                getString(R.string.default_settings_display_workout_PDM)));
        m_iSecondaryDisplayMode = Integer.parseInt(cPreferencias.getString(getString(R.string.key_settings_display_workout_ScDM),
                getString(R.string.default_settings_display_workout_ScDM)));
        m_iStatsDisplayMode = Integer.parseInt(cPreferencias.getString(getString(R.string.key_settings_display_workout_StDM),
                getString(R.string.default_settings_display_workout_StDM)));

        // Stop sends STOP_WORKOUT only while the controls are unlocked. The resulting state update
        // then hides the controls.
        m_cBtnStop = (Button) findViewById(R.id.btnStopWorkout);
        m_cBtnStop.setVisibility(View.INVISIBLE);
        m_cBtnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (!m_bLooked) {
	                try {
	                    service.send(Message.obtain(null, DataReceiverService.STOP_WORKOUT, 0, 0));
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
            	}
            }
        });

        m_cBtnPause = (Button) findViewById(R.id.btnPauseWorkout);
        m_cBtnPause.setVisibility(View.INVISIBLE);
        // The label is switched as soon as the button is clicked. The next state message from the
        // service confirms it through the configure methods.
        m_cBtnPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (!m_bLooked) {
	                try {
	                    if (m_iWorkoutState == DataReceiverService.WORKOUT_PAUSED) {
	                        m_cBtnPause.setText("Pause");
	                        service.send(Message.obtain(null, DataReceiverService.RESTART_WORKOUT, 0, 0));
	                    } else {
	                        m_cBtnPause.setText("Resume");
	                        service.send(Message.obtain(null, DataReceiverService.PAUSE_WORKOUT, 0, 0));
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
            	}
            }
        });

        // The digital font from assets is applied to every text view bound below.
        Typeface cTypeFace = Typeface.createFromAsset(getAssets(), "fonts/ds-digit.ttf");

        m_cTxtActivity = (TextView) findViewById(R.id.txtActivity);
        m_cTxtActivity.setTypeface(cTypeFace);
        m_cTxtActivity.setText("");
        m_cTxtActivity.setVisibility(View.INVISIBLE);
        // Tapping the activity opens a chooser over m_cListaActividades. The selection arrives in
        // onSelectActivity.
        m_cTxtActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager cFragmentMgr = getSupportFragmentManager();
                FragmentTransaction cFragmentTrans = cFragmentMgr.beginTransaction();
                DialogoActivitySelect cDialog = DialogoActivitySelect.newInstance(m_cListaActividades);
                cDialog.show(cFragmentTrans, "dialog_actividades");
            }
        });
        m_cTxtZone = (TextView) findViewById(R.id.txtZone);
        m_cTxtZone.setTypeface(cTypeFace);
        m_cTxtZone.setText("");
        m_cTxtZone.setVisibility(View.INVISIBLE);
        // Tapping the zone opens a chooser over the configured zones. The selection arrives in
        // onSelectRange.
        m_cTxtZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager cFragmentMgr = getSupportFragmentManager();
                FragmentTransaction cFragmentTrans = cFragmentMgr.beginTransaction();
                DialogoRangeSelect cDialog = DialogoRangeSelect.newInstance(m_cWorkoutConfig.getTrainingZonesSet());
                cDialog.show(cFragmentTrans, "dialog_zonas");
            }
        });
        m_cHeartRateDisplay = (HeartRateIndicatorView) findViewById(R.id.viewHeartRateDisplay);
        m_cHeartRateDisplay.setVisibility(View.INVISIBLE);
        m_cHeartRateDisplay.setTrainingZones(m_cWorkoutConfig.getTrainingZonesSet());
        m_cHeartRateDisplay.setDisplayMode(m_iPrimaryDisplayMode, m_iSecondaryDisplayMode);
        // Each tap advances a display mode by one with wrap-around, saves it to preferences so the
        // next createUI restores it, and pushes both modes to the view.
        m_cHeartRateDisplay.setListener(new HeartRateIndicatorView.OnClickDisplay() {
            public void onClickPrimaryDisplay() {
                if (m_iPrimaryDisplayMode == PDM_PERC_IN_TARGET) {
                    m_iPrimaryDisplayMode = PDM_HEART_RATE;
                } else {
                    m_iPrimaryDisplayMode += 1;
                }
                // Guardar la modalidad en las preferencias
                SharedPreferences cPreferencias = getSharedPreferences(
                        "Preferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor cPreferActual = cPreferencias.edit();
                cPreferActual.putString(getString(R.string.key_settings_display_workout_PDM), Integer.toString(m_iPrimaryDisplayMode));
                cPreferActual.commit();
                // actualizar la view de frecuencia cardiaca
                m_cHeartRateDisplay.setDisplayMode(m_iPrimaryDisplayMode, m_iSecondaryDisplayMode);
            }
            public void onClickSecondaryDisplay() {
                if (m_iSecondaryDisplayMode == SDM_NOTHING) {
                    m_iSecondaryDisplayMode = SDM_HEART_RATE;
                } else {
                    m_iSecondaryDisplayMode += 1;
                }
                // Guardar la modalidad en las preferencias
                SharedPreferences cPreferencias = getSharedPreferences(
                        "Preferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor cPreferActual = cPreferencias.edit();
                cPreferActual.putString(getString(R.string.key_settings_display_workout_ScDM), Integer.toString(m_iSecondaryDisplayMode));
                cPreferActual.commit();
                // actualizar la view de frecuencia cardiaca
                m_cHeartRateDisplay.setDisplayMode(m_iPrimaryDisplayMode, m_iSecondaryDisplayMode);
            }
        });
        m_cTxtBackCount = (TextView) findViewById(R.id.txtBackCount);
        m_cTxtBackCount.setTypeface(cTypeFace);
        m_cTxtBackCount.setVisibility(View.INVISIBLE);
        m_cTxtWorkoutTimeMode = (TextView) findViewById(R.id.txtWorkoutTimeMode);
        m_cTxtWorkoutTimeMode.setTypeface(cTypeFace);
        m_cTxtWorkoutTimeMode.setVisibility(View.INVISIBLE);
        // The label matches the mode loaded from preferences; a value outside 1 to 3 leaves it
        // unchanged.
        if (m_iTimeMode == TIME_MODE_ELAPSED) {
            m_cTxtWorkoutTimeMode.setText(getString(R.string.time_mode_elapsed));
        } else if (m_iTimeMode == TIME_MODE_REMAINING) {
            m_cTxtWorkoutTimeMode.setText(getString(R.string.time_mode_remaining));
        } else if (m_iTimeMode == TIME_MODE_IN_TARGET) {
            m_cTxtWorkoutTimeMode.setText(getString(R.string.time_mode_in_target));
        }
        m_cTxtWorkoutTime = (TextView) findViewById(R.id.txtWorkoutTime);
        m_cTxtWorkoutTime.setTypeface(cTypeFace);
        m_cTxtWorkoutTime.setVisibility(View.INVISIBLE);
        // Cycles the time mode: elapsed → remaining → in target → elapsed for timed workouts.
        // Untimed workouts go elapsed → in target. The new mode is saved and takes effect on the
        // next update message.
        m_cTxtWorkoutTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (m_iTimeMode == TIME_MODE_ELAPSED) {
                    // Ver modalidad.
                    if (m_bTimedWorkout) {
                        m_iTimeMode = TIME_MODE_REMAINING;
                        m_cTxtWorkoutTimeMode.setText(getString(R.string.time_mode_remaining));
                    } else {
                        m_iTimeMode = TIME_MODE_IN_TARGET;
                        m_cTxtWorkoutTimeMode.setText(getString(R.string.time_mode_in_target));
                    }
                } else if (m_iTimeMode == TIME_MODE_REMAINING) {
                    m_iTimeMode = TIME_MODE_IN_TARGET;
                    m_cTxtWorkoutTimeMode.setText(getString(R.string.time_mode_in_target));
                } else if (m_iTimeMode == TIME_MODE_IN_TARGET) {
                    m_iTimeMode = TIME_MODE_ELAPSED;
                    m_cTxtWorkoutTimeMode.setText(getString(R.string.time_mode_elapsed));
                }

                // Guardar la modalidad en las preferencias
                SharedPreferences cPreferencias = getSharedPreferences(
                        "Preferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor cPreferActual = cPreferencias.edit();
                cPreferActual.putString(getString(R.string.key_settings_display_workout_TDM), Integer.toString(m_iTimeMode));
                cPreferActual.commit();
            }
        });
        // The bar receives the zone set and the initial zone now; later updates in handleMessage
        // move it.
        m_cViewHeartRateBar = (HeartRateBarView) findViewById(R.id.viewHeartRateBar);
        m_cViewHeartRateBar.setTrainingZones(m_cWorkoutConfig.getTrainingZonesSet());
        m_cViewHeartRateBar.setVisibility(View.INVISIBLE);
        m_cViewHeartRateBar.setCurrentZone(m_cWorkoutConfig.getInicialZone());
        m_cViewHeartRateBar.invalidate();
        m_cBtnLockUnlock = (ImageButton) findViewById(R.id.btnLockUnlockWorkout);
        m_cBtnLockUnlock.setVisibility(View.INVISIBLE);
        // Flips the lock flag and shows the matching icon. No message is sent to the service.
        m_cBtnLockUnlock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_bLooked = !m_bLooked;
                if (m_bLooked) {
                    m_cBtnLockUnlock.setImageDrawable(getResources().getDrawable(R.drawable.locked));
                } else {
                    m_cBtnLockUnlock.setImageDrawable(getResources().getDrawable(R.drawable.unlocked));
                }
            }
        });
        // The locked icon is set when the UI is built.
        m_cBtnLockUnlock.setImageDrawable(getResources().getDrawable(R.drawable.locked));
        m_cImgRythmIndicator = (ImageView) findViewById(R.id.imgRythmIndicator);
        m_cImgRythmIndicator.setVisibility(View.INVISIBLE);

        m_cLytWorkoutStats = (LinearLayout) findViewById(R.id.lytWorkoutStatsId);
        m_cLytWorkoutStats.setVisibility(View.INVISIBLE);
        // Tapping the min/max/avg layout switches to the calories layout and saves that choice.
        m_cLytWorkoutStats.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    m_iStatsDisplayMode = STATS_CALORIES;

                    // Guardar la modalidad en las preferencias
                    SharedPreferences cPreferencias = getSharedPreferences(
                            "Preferencias", Context.MODE_PRIVATE);
                    SharedPreferences.Editor cPreferActual = cPreferencias.edit();
                    cPreferActual.putString(getString(R.string.key_settings_display_workout_StDM), Integer.toString(m_iStatsDisplayMode));
                    cPreferActual.commit();

                    showStatsDisplay(true);
                }
            });
        m_cLytWorkoutCalories = (LinearLayout) findViewById(R.id.lytWorkoutCaloriesId);
        m_cLytWorkoutCalories.setVisibility(View.INVISIBLE);
        // Tapping the calories layout switches to the min/max/avg layout and saves that choice.
        m_cLytWorkoutCalories.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_iStatsDisplayMode = STATS_STATS;

                // Guardar la modalidad en las preferencias
                SharedPreferences cPreferencias = getSharedPreferences(
                        "Preferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor cPreferActual = cPreferencias.edit();
                cPreferActual.putString(getString(R.string.key_settings_display_workout_StDM), Integer.toString(m_iStatsDisplayMode));
                cPreferActual.commit();

                showStatsDisplay(true);
            }
        });
        m_cTxtCalories = (TextView) findViewById(R.id.txtWorkoutCalories);
        m_cTxtCalories.setTypeface(cTypeFace);
        TextView cTxtLabel = (TextView) findViewById(R.id.txtWorkoutCaloriesTitleLabel);
        cTxtLabel.setTypeface(cTypeFace);

        m_cTxtCalories.setText("");

        m_cTxtMinHeartRate = (TextView) findViewById(R.id.txtWorkoutStatsMin);
        m_cTxtMinHeartRate.setTypeface(cTypeFace);
        m_cTxtMaxHeartRate = (TextView) findViewById(R.id.txtWorkoutStatsMax);
        m_cTxtMaxHeartRate.setTypeface(cTypeFace);
        m_cTxtAvgHeartRate = (TextView) findViewById(R.id.txtWorkoutStatsAvg);
        m_cTxtAvgHeartRate.setTypeface(cTypeFace);
        cTxtLabel = (TextView) findViewById(R.id.txtWorkoutStatsTitleLabel);
        cTxtLabel.setTypeface(cTypeFace);
        cTxtLabel = (TextView) findViewById(R.id.txtWorkoutStatsMinLabel);
        cTxtLabel.setTypeface(cTypeFace);
        cTxtLabel = (TextView) findViewById(R.id.txtWorkoutStatsMaxLabel);
        cTxtLabel.setTypeface(cTypeFace);
        cTxtLabel = (TextView) findViewById(R.id.txtWorkoutStatsAvgLabel);
        cTxtLabel.setTypeface(cTypeFace);
        m_cTxtMinHeartRate.setText("");
        m_cTxtMaxHeartRate.setText("");
        m_cTxtAvgHeartRate.setText("");

        // Both stats layouts stay hidden until a configure method passes true.
        showStatsDisplay(false);
    }

    /**
     * One countdown tick. It runs on the Timer thread, so all view changes are posted to the UI
     * thread.
     */
    private class BackCountTask extends TimerTask {
        @Override
        public void run() {
            m_bInBackCount = true;
            // Decremented on the timer thread. The posted runnable reads the new value when it
            // runs on the UI thread.
            m_iBackCount--;
            if (m_iBackCount > 0) {
                // While the count is still positive, the next digit is shown and the next tick is
                // scheduled from the UI thread.
                m_cTxtBackCount.post(new Runnable() {
                        @Override
                        public void run() {
                            m_cTxtBackCount.setText(Integer.toString(m_iBackCount));
                            Animation cAnimation = AnimationUtils.loadAnimation(WorkoutActivity.this, R.anim.backcount_anim);
                            m_cTxtBackCount.setAnimation(cAnimation);
                            // Creates a new Timer if the field has been cleared.
                            if (m_cBackCountTimer == null)
                                m_cBackCountTimer = new Timer();
                            m_cBackCountTimer.schedule(new BackCountTask(), 1000);
                        }
                    });
            } else {
                // When the count reaches zero, the digit is hidden and the workout is started on
                // the UI thread.
                WorkoutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_cTxtBackCount.setVisibility(View.INVISIBLE);

                        InitWorkout();
                    }
                });
            }
        }
    }

    /**
     * Callback from the zone chooser. A null choice is ignored; otherwise the zone is sent with
     * CHANGE_RANGE.
     */
    public void onSelectRange(TrainingZone ev) {
        if (ev != null) {
            try {
                Bundle cData = new Bundle();
                cData.putSerializable("Training Zone", ev);
                Message msgSend = Message.obtain(null, DataReceiverService.CHANGE_RANGE, 0, 0);
                msgSend.setData(cData);
                service.send(msgSend);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback from the activity chooser. A null choice is ignored; otherwise the activity is sent
     * with CHANGE_ACTIVITY.
     */
    public void onSelectActivity(WorkoutActivityType ev) {
        if (ev != null) {
            try {
                Bundle cData = new Bundle();
                cData.putSerializable("Activity", ev);
                Message msgSend = Message.obtain(null, DataReceiverService.CHANGE_ACTIVITY, 0, 0);
                msgSend.setData(cData);
                service.send(msgSend);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Hides both layouts first, so at most one ends up visible. With false, or with an unknown
     * mode, both stay hidden.
     */
    private void showStatsDisplay(boolean bStats) {
        m_cLytWorkoutCalories.setVisibility(View.GONE);
        m_cLytWorkoutStats.setVisibility(View.GONE);
        if (bStats) {
            if (m_iStatsDisplayMode == STATS_STATS) {
                m_cLytWorkoutStats.setVisibility(View.VISIBLE);
            } else if (m_iStatsDisplayMode == STATS_CALORIES) {
                m_cLytWorkoutCalories.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Choosing to continue in the cancel dialog leaves the workout running.
     */
    public void onDialogContinue() {
        // Por nada.
    }

    /**
     * Confirmed cancel. The service's CANCELED update then closes the screen without a summary.
     */
    public void onDialogCancel() {
        try {
            Message msgSend = Message.obtain(null, DataReceiverService.CANCEL_WORKOUT, 0, 0);
            service.send(msgSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_workout_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens the display settings and counts as handled even when the
        // superclass returned false.
        boolean bProcesed =  super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == R.id.menu_settings) {
            Intent cIntent = new Intent(this, DisplaySettingsActivity.class);
            startActivity(cIntent);
            bProcesed = true;
        }

        return bProcesed;
    }

    /**
     * ORs the hide-navigation, fullscreen and immersive-sticky flags into the current ones, adding
     * each only on API levels at or above its check. Flags that were already set are kept.
     */
    private void setFullScreen() {
        // Activa los flags que ocultan las barras del sistema.
        int mUIFlag = getWindow().getDecorView().getSystemUiVisibility(); // get the current flags
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mUIFlag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            mUIFlag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mUIFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(mUIFlag);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed and returns true, so it has no effect on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only delegates to the superclass; saved values are read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the next onResume reads the extras of this new intent.
        setIntent(intent);
    }
}
