/*
 * Keeps a fixed list of consent entries and stores the user's choice for each in one private
 * SharedPreferences file. loadConsents builds the list from string resources and then overlays any
 * saved choice. saveConsent writes one entry's choice and timestamp back. showPrivacySettings puts
 * a freshly loaded list into a RecyclerView inside a dialog. The adapter and the detail screen
 * handle the rows.
 */
package es.evlevio.afmconsentlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.evlevio.afmconsentlibrary.bean.UserConsent;
import es.evlevio.afmconsentlibrary.ui.adapter.ConsentListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConsentManager {

  private static final String PREFS_NAME = "ConsentPreferences";
  /**
   * Appended to a consent id to form the key of its timestamp, so "crash_reports" keeps its time
   * under "crash_reports_timestamp".
   */
  private static final String TIMESTAMP_SUFFIX = "_timestamp";

  /**
   * Created on the first getInstance call and then reused; the manager itself holds no state, so
   * every preference read goes to the SharedPreferences file.
   */
  private static ConsentManager mInstance = null;

  public static ConsentManager getInstance() {
    if (mInstance == null) {
      mInstance = new ConsentManager();
    }
    return mInstance;
  }

  /**
   * The consents this library offers, each with the choice the user stored last.
   */
  public List<UserConsent> loadConsents(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    List<UserConsent> consents = new ArrayList<>();
    // Only the crash reports entry is checkable (third argument true); the privacy policy entry is
    // created with false.
    consents.add(new UserConsent("crash_reports", new UserConsent.ConsentInfo(
      context.getString(R.string.consent_crash_reports_title),
      context.getString(R.string.consent_crash_reports_description),
      true,
      context.getString(R.string.consent_crash_reports_detail))));
    consents.add(new UserConsent("privacy_policy", new UserConsent.ConsentInfo(
      context.getString(R.string.consent_privacy_policy_title),
      context.getString(R.string.consent_privacy_policy_description),
      false,
      context.getString(R.string.consent_privacy_policy_detail))));

    // Only ids that have already been saved overwrite the defaults. An entry never saved keeps a
    // null consent and a timestamp of 0, which is how callers tell "undecided" from "refused".
    for (UserConsent consent : consents) {
      if (prefs.contains(consent.getId())) {
        consent.setConsent(prefs.getBoolean(consent.getId(), false));
        // The timestamp default of 0 applies only if the boolean key exists but its timestamp key
        // does not.
        consent.setAcceptTimestamp(prefs.getLong(consent.getId() + TIMESTAMP_SUFFIX, 0));
      }
    }
    return consents;
  }

  /**
   * A null (undecided) consent is stored as false through Boolean.TRUE.equals. Once saved, the id
   * key exists, so the next loadConsents returns false instead of null.
   */
  public void saveConsent(Context context, UserConsent consent) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putBoolean(consent.getId(), Boolean.TRUE.equals(consent.isConsent()))
      .putLong(consent.getId() + TIMESTAMP_SUFFIX, consent.getAcceptTimestamp())
      .apply();
  }

  public void showPrivacySettings(Activity activity) {
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    // The list is reloaded every time the dialog opens, so it shows whatever was saved most
    // recently.
    list.setAdapter(new ConsentListAdapter(loadConsents(activity)));

    new AlertDialog.Builder(activity)
      .setTitle(R.string.consent_privacy_settings_title)
      .setView(list)
      .setPositiveButton(android.R.string.ok, null)
      .show();
  }
}
