/*
 * Checks the settings screens end to end under Robolectric: the hub opens each sub-screen and a
 * mail intent, and each preference shows a summary built from its stored value. The tests write
 * through the real dialogs by clicking a preference, filling or choosing, then pressing OK, and
 * read back the shared "Preferencias" file that the screens store into. The display and speech
 * tests also read every value with the getter type (boolean, or string parsed to int) that the
 * workout code uses. A wrong stored type then fails there.
 */
package org.ixdetix.heartmonitorfree.activities.preferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.activities.RHRAssistant;
import org.ixdetix.heartmonitorfree.activities.SensorSelectionActivity;
import org.ixdetix.heartmonitorfree.activities.TrainingZonesActivity;
import org.ixdetix.heartmonitorfree.dialogos.DialogoRHR;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
  /**
   * The application context shared by every helper, used both to resolve string keys and to open
   * the preference file.
   */
  private final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * The same named file the screens write to, so every assertion reads what the UI stored.
   */
  private final SharedPreferences prefs = ctx.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);

  /**
   * Formats a resource string with arguments; preference keys are resources, so every lookup goes
   * through here.
   */
  private String s(int id, Object... args) { return ctx.getString(id, args); }

  /**
   * Finds a preference by the string of its key resource, not by the int id.
   */
  private Preference pref(PreferenceActivity a, int key) { return a.findPreference(s(key)); }

  /**
   * Idling the main looper after the click lets posted work run, so the dialog is showing or the
   * next activity is queued before the caller looks.
   */
  private void click(PreferenceActivity a, int key) { pref(a, key).performClick(a.getPreferenceScreen()); shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Pressing the positive button runs the preference's save path. The idle flushes any change
   * listeners, so summaries are updated before asserting.
   */
  private void ok(Dialog d) { ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  /** Types text into an edit-text setting and confirms, as the user does. */
  private void enter(PreferenceActivity a, int key, String text) {
    // The click must come first: the dialog and its edit field are only usable once the preference
    // has been clicked.
    click(a, key);
    EditTextPreference p = (EditTextPreference) pref(a, key);
    p.getEditText().setText(text);
    ok(p.getDialog());
  }

  /**
   * Pops the next started activity and returns its class name. Each call consumes one intent, so
   * the order of calls must match the order of clicks.
   */
  private String opened(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

  @Test public void hubOpensEachScreenMailsSupportAndShowsVersion() {
    SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // Each key at index i must open the screen at the same index; the two arrays have to stay the
    // same length and in step.
    int[] keys = { R.string.key_settings_sensor, R.string.key_settings_user, R.string.key_settings_display,
      R.string.key_settings_other_training_zones, R.string.key_settings_tts };
    Class<?>[] screens = { SensorSelectionActivity.class, PersonalDataSettingsActivity.class, DisplaySettingsActivity.class,
      TrainingZonesActivity.class, TtsSettingsActivity.class };
    for (int i = 0; i < keys.length; i++) {
      click(a, keys[i]);
      assertEquals(screens[i].getName(), opened(a));
    }
    click(a, R.string.key_settings_about_contact);
    // The contact entry sends an ACTION_SEND intent rather than opening a screen; the test checks
    // it carries exactly one recipient.
    Intent mail = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] { "support@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    // The version summary is the version-summary format filled with the app version string.
    assertEquals(s(R.string.settings_about_version_summary, s(R.string.app_version)),
      pref(a, R.string.key_settings_about_version).getSummary().toString());
  }

  @Test public void personalDataSummariesAndWeightInLbsWithComma() {
    // Stores sex index "1", age, a 70 kg weight, maximum heart rate and the imperial flag before
    // the screen is built, so the summaries are computed from these values on creation.
    prefs.edit().putString(s(R.string.key_settings_user_sex), "1").putString(s(R.string.key_settings_user_age), "40")
      .putString(s(R.string.key_settings_user_weight), "70").putString(s(R.string.key_settings_user_MHR), "185")
      .putBoolean(s(R.string.key_settings_user_imperial_unit), true).commit();
    PersonalDataSettingsActivity a = Robolectric.buildActivity(PersonalDataSettingsActivity.class).setup().get();
    // The sex summary shows the label at the stored index, here element 1 of the sex options
    // array.
    assertEquals(s(R.string.settings_user_sex_summary_value, ctx.getResources().getStringArray(R.array.sex_type_options)[1]),
      pref(a, R.string.key_settings_user_sex).getSummary().toString());
    assertEquals(s(R.string.settings_user_age_summary_value, "40"), pref(a, R.string.key_settings_user_age).getSummary().toString());
    assertEquals(s(R.string.settings_user_mhr_summary_value, "185"), pref(a, R.string.key_settings_user_MHR).getSummary().toString());
    // No resting rate was stored, so its summary falls back to the default resting-rate string.
    assertEquals(s(R.string.settings_user_rhr_summary_value, s(R.string.default_user_rhr_value)),
      pref(a, R.string.key_settings_user_RHR).getSummary().toString());
    Preference weight = pref(a, R.string.key_settings_user_weight);
    // Weight is kept in kg and shown in lbs when imperial is on: 70 kg × 2.2046 ≈ 154.32, shown as
    // "154.3".
    assertEquals(s(R.string.settings_user_weight_summary_value, "154.3", s(R.string.str_unit_lbs)), weight.getSummary().toString());

    // the edit field offers lbs; a comma decimal entered in lbs is stored in kg
    click(a, R.string.key_settings_user_weight);
    // The edit field is filled with the lbs figure, not the stored kg value.
    assertEquals("154.3", ((EditTextPreference) weight).getEditText().getText().toString());
    ((EditTextPreference) weight).getEditText().setText("176,4");
    ok(((EditTextPreference) weight).getDialog());
    // A comma is accepted as the decimal point. 176.4 lbs ÷ 2.2046 ≈ 80.0 kg is stored, checked
    // within 0.05.
    assertEquals(80.0f, Float.parseFloat(prefs.getString(s(R.string.key_settings_user_weight), null)), 0.05f);
    assertEquals(s(R.string.settings_user_weight_summary_value, "176.4", s(R.string.str_unit_lbs)), weight.getSummary().toString());

    // metric again: the same weight shown in kg
    click(a, R.string.key_settings_user_imperial_unit);
    // Clicking the checkbox toggles imperial off; the default true in the read makes the test fail
    // if the key was not written.
    assertFalse(prefs.getBoolean(s(R.string.key_settings_user_imperial_unit), true));
    assertEquals(s(R.string.settings_user_weight_summary_value, "80.0", s(R.string.str_unit_kg)), weight.getSummary().toString());

    // a lone decimal separator is taken as no weight: the default
    enter(a, R.string.key_settings_user_weight, ".");
    // A lone "." stores the default weight string, and the summary then shows it as 70.0 kg.
    assertEquals(s(R.string.default_user_weight_value), prefs.getString(s(R.string.key_settings_user_weight), null));
    assertEquals(s(R.string.settings_user_weight_summary_value, "70.0", s(R.string.str_unit_kg)), weight.getSummary().toString());
  }

  @Test public void rhrDialogTakesValueOrAssistantResult() {
    PersonalDataSettingsActivity a = Robolectric.buildActivity(PersonalDataSettingsActivity.class).setup().get();
    // The resting-rate preference is a DialogoRHR with its own layout, so its field and assistant
    // button are found by view id.
    DialogoRHR rhr = (DialogoRHR) pref(a, R.string.key_settings_user_RHR);
    String key = s(R.string.key_settings_user_RHR);

    click(a, R.string.key_settings_user_RHR);
    EditText value = rhr.getDialog().findViewById(R.id.edtRHRValue);
    // The dialog's field opens on the default resting rate, since none is stored yet.
    assertEquals(s(R.string.default_user_rhr_value), value.getText().toString());
    value.setText("52");
    ok(rhr.getDialog());
    // The typed rate is stored as a string, the same form as the other numeric preferences.
    assertEquals("52", prefs.getString(key, null));
    assertEquals(s(R.string.settings_user_rhr_summary_value, "52"), rhr.getSummary().toString());

    click(a, R.string.key_settings_user_RHR);
    // The assistant button starts RHRAssistant for a result; the test then delivers that result
    // itself.
    rhr.getDialog().findViewById(R.id.btnRHRAssistant).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent request = shadowOf(a).getNextStartedActivity();
    assertEquals(RHRAssistant.class.getName(), request.getComponent().getClassName());
    // The result carries an int extra "RHR" = 48. The preference stores it as the string "48" and
    // updates its summary without another OK.
    shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RHR", 48));
    assertEquals("48", prefs.getString(key, null));
    assertEquals(s(R.string.settings_user_rhr_summary_value, "48"), rhr.getSummary().toString());
  }

  @Test public void displayChoicesStoredWithSummaryInTheTypesTheWorkoutReads() {
    DisplaySettingsActivity a = Robolectric.buildActivity(DisplaySettingsActivity.class).setup().get();
    // The five arrays run in parallel: index i gives one list preference's key, summary format,
    // option labels, option values and default value.
    int[] lists = { R.string.key_settings_display_workout_PDM, R.string.key_settings_display_workout_ScDM,
      R.string.key_settings_display_workout_StDM, R.string.key_settings_display_workout_TDM };
    int[] formats = { R.string.settings_display_workout_PDM_summary_value, R.string.settings_display_workout_ScDM_summary_value,
      R.string.settings_display_workout_StDM_summary_value, R.string.settings_display_workout_TDM_summary_value };
    int[] options = { R.array.primary_display_options, R.array.secondary_display_options, R.array.stats_display_options,
      R.array.time_display_options };
    int[] values = { R.array.primary_display_values, R.array.secondary_display_values, R.array.stats_display_values,
      R.array.time_display_values };
    int[] defaults = { R.string.default_settings_display_workout_PDM, R.string.default_settings_display_workout_ScDM,
      R.string.default_settings_display_workout_StDM, R.string.default_settings_display_workout_TDM };
    for (int i = 0; i < lists.length; i++) {
      String[] opts = ctx.getResources().getStringArray(options[i]);
      int last = opts.length - 1;
      // Locates the default value among the stored values, so the expected starting summary uses
      // the label at that same index.
      int start = java.util.Arrays.asList(ctx.getResources().getStringArray(values[i])).indexOf(s(defaults[i]));
      assertEquals(s(formats[i], opts[start]), pref(a, lists[i]).getSummary().toString());
      click(a, lists[i]);
      // Picks the last option of the list dialog; the stored value must then be the last entry of
      // the values array.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(last);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(ctx.getResources().getStringArray(values[i])[last], prefs.getString(s(lists[i]), null));
      assertEquals(s(formats[i], opts[last]), pref(a, lists[i]).getSummary().toString());
    }
    enter(a, R.string.key_settings_display_backcount_time, "10");
    assertEquals(s(R.string.settings_display_backcount_time_summary_value, "10"),
      pref(a, R.string.key_settings_display_backcount_time).getSummary().toString());
    // Reads the default as a boolean so the test stays right whichever way the default is set; a
    // click must invert it.
    boolean screenOn = Boolean.parseBoolean(s(R.string.default_settings_display_screenon));
    click(a, R.string.key_settings_display_screenon);

    // read as WorkoutActivity reads them
    assertEquals(!screenOn, prefs.getBoolean(s(R.string.key_settings_display_screenon), screenOn));
    for (int k : new int[] { R.string.key_settings_display_backcount_enabled, R.string.key_settings_display_show_indicator_bar,
      R.string.key_settings_display_show_live_chart }) prefs.getBoolean(s(k), false);
    assertEquals(10, Integer.parseInt(prefs.getString(s(R.string.key_settings_display_backcount_time), null)));
    // Integer.parseInt throws on a non-numeric string, so each list value must be stored as an
    // integer string.
    for (int k : lists) Integer.parseInt(prefs.getString(s(k), null));
  }

  @Test public void ttsChoicesStoredWithSummaryInTheTypesTheServiceReads() {
    TtsSettingsActivity a = Robolectric.buildActivity(TtsSettingsActivity.class).setup().get();
    // Before any edit, the interval summary shows the default interval string.
    assertEquals(s(R.string.settings_tts_interval_summary_value, s(R.string.default_settings_tts_interval)),
      pref(a, R.string.key_settings_tts_interval).getSummary().toString());
    enter(a, R.string.key_settings_tts_interval, "3");
    assertEquals(s(R.string.settings_tts_interval_summary_value, "3"), pref(a, R.string.key_settings_tts_interval).getSummary().toString());
    boolean enabled = Boolean.parseBoolean(s(R.string.default_settings_tts_enabled));
    click(a, R.string.key_settings_tts_enabled);

    // read as DataReceiverService and WorkoutActivity read them
    assertEquals(!enabled, prefs.getBoolean(s(R.string.key_settings_tts_enabled), enabled));
    // The interval entered as "3" is stored as a string that parses to 3.
    assertEquals(3, Integer.parseInt(prefs.getString(s(R.string.key_settings_tts_interval), null)));
    // As with the display keys, these getBoolean calls fail only if a key holds a non-boolean
    // value.
    for (int k : new int[] { R.string.key_settings_tts_enter_exit_target, R.string.key_settings_tts_time,
      R.string.key_settings_tts_heart_rate, R.string.key_settings_tts_calories, R.string.key_settings_tts_rhythm })
      prefs.getBoolean(s(k), false);
  }
}
