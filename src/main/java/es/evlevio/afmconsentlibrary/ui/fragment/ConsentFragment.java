/*
 * An empty fragment whose factory sets no arguments.
 */
package es.evlevio.afmconsentlibrary.ui.fragment;

import androidx.fragment.app.Fragment;

public class ConsentFragment extends Fragment {

  public static ConsentFragment newInstance() {
    return new ConsentFragment();
  }
}
