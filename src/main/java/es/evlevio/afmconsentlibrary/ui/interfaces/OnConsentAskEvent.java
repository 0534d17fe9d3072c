/*
 * A callback for when a consent request finishes or is cancelled.
 */
package es.evlevio.afmconsentlibrary.ui.interfaces;

public interface OnConsentAskEvent {
  void onConsentFinish();
  void onConsentCancel();
}
