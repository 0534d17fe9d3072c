/*
 * Shows a consent's detail text on its own screen, taken from the "ConsentDetail" string extra of
 * the Intent that started it.
 */
package es.evlevio.afmconsentlibrary.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import es.evlevio.afmconsentlibrary.R;

public class ConsentDetailActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_consent_detail);

    TextView detail = findViewById(R.id.txtConsentDetail);
    // The caller must put the text under exactly the key "ConsentDetail"; no other source feeds
    // this view.
    detail.setText(getIntent().getStringExtra("ConsentDetail"));
  }
}
