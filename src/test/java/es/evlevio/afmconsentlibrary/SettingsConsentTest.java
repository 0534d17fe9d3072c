/*
 * Checks the consent list that the app's settings screen opens under privacy. It has two rows: a
 * crash-reports consent that can be toggled and a privacy-policy row that cannot. Checking the
 * crash-reports box stores an acceptance time in the ConsentPreferences shared preferences, a
 * second settings screen shows it checked, unchecking it withdraws it, and tapping the row opens
 * ConsentDetailActivity with that consent's detail text.
 */
package es.evlevio.afmconsentlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.evlevio.afmconsentlibrary.ui.activity.ConsentDetailActivity;

import org.ixdetix.heartmonitorfree.activities.preferences.SettingsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsConsentTest {

  /** Opens the privacy entry of the settings hub and returns the consent list it shows. */
  private RecyclerView openPrivacy(SettingsActivity a) {
    // The preference key comes from the app's own R, while the unqualified R elsewhere in this
    // test is the consent library's R in this package.
    a.findPreference(a.getString(org.ixdetix.heartmonitorfree.activities.R.string.key_settings_privacy_consent))
      .performClick(a.getPreferenceScreen());
    // The click only queues the dialog, so the main looper has to run before the latest dialog can
    // be fetched.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    return (RecyclerView) shadowOf(dialog).getView();
  }

  /**
   * Reads the text of the view with the given id inside the list row at that position.
   */
  private String text(RecyclerView list, int row, int id) {
    return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
  }

  @Test public void privacyListsConsentsStoresChangeWithTimeAndOpensDetail() {
    SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    RecyclerView list = openPrivacy(a);
    // Crash reports come first and the privacy policy second; the assertions below index the rows
    // in that order.
    assertEquals(2, list.getChildCount());
    assertEquals(a.getString(R.string.consent_crash_reports_title), text(list, 0, R.id.txtTitle));
    assertEquals(a.getString(R.string.consent_crash_reports_description), text(list, 0, R.id.txtDescription));
    assertEquals(a.getString(R.string.consent_privacy_policy_title), text(list, 1, R.id.txtTitle));
    CheckBox crash = list.getChildAt(0).findViewById(R.id.chkConsent);
    assertEquals(View.VISIBLE, crash.getVisibility());
    assertFalse(crash.isChecked());
    // The privacy-policy row keeps its checkbox space but hides it, so it cannot be toggled from
    // here.
    assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.chkConsent).getVisibility());

    long before = System.currentTimeMillis();
    crash.performClick();
    long stored = a.getSharedPreferences("ConsentPreferences", Context.MODE_PRIVATE).getLong("crash_reports_timestamp", 0);
    // The stored time must lie between the moment just before the click and now, which shows it
    // was written by that click.
    assertTrue(stored >= before && stored <= System.currentTimeMillis());

    // shown again next time, from a new settings screen
    SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    RecyclerView again = openPrivacy(b);
    assertTrue(((CheckBox) again.getChildAt(0).findViewById(R.id.chkConsent)).isChecked());
    // The first loaded consent is the crash-reports one, and its acceptance time is the same value
    // read from preferences above.
    assertEquals(stored, ConsentManager.getInstance().loadConsents(b).get(0).getAcceptTimestamp());
    ((CheckBox) again.getChildAt(0).findViewById(R.id.chkConsent)).performClick();
    // Unchecking the box turns the consent off without opening a new screen.
    assertFalse(ConsentManager.getInstance().loadConsents(b).get(0).isConsent());

    // a tap on the row opens its detail text
    again.getChildAt(0).performClick();
    // The next started intent is rebuilt into a real ConsentDetailActivity so that its text can be
    // checked.
    Intent detail = shadowOf(b).getNextStartedActivity();
    assertEquals(ConsentDetailActivity.class.getName(), detail.getComponent().getClassName());
    ConsentDetailActivity d = Robolectric.buildActivity(ConsentDetailActivity.class, detail).setup().get();
    assertEquals(a.getString(R.string.consent_crash_reports_detail),
      ((TextView) d.findViewById(R.id.txtConsentDetail)).getText().toString());
  }
}
