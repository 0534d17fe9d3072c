/*
 * Drives the training-zone screens under Robolectric: the list of zone sets, the set editor with
 * its zone dialog, and the zone selector on the main screen. Each test starts with the database
 * singleton cleared. It then builds activities through controllers and passes the intent each
 * screen starts on to the next one. The helpers act on the latest dialog or list and then drain
 * the main looper, so queued UI work has run before any assertion. The second test carries edits
 * from the editor back into the list and on to MainActivity, and checks the same zone values in
 * both places.
 */
package org.ixdetix.heartmonitorfree.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;
import org.ixdetix.heartmonitorfree.views.TrainingZonesSetView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrainingZonesTest {

	@Before
	public void resetDatabase() throws Exception {
		// Clears the static singleton field by reflection, so no DatabaseManager instance from an
		// earlier test carries over into this one.
		Field f = DatabaseManager.class.getDeclaredField("m_cInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPress(ListView list, int pos) {
		// Calls the listener directly instead of sending touch events, with a null view and the
		// position reused as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		idle();
	}

	/** Fills the open zone dialog; colour = index of the swatch to tap, -1 none */
	private static void fillZoneDialog(String name, String min, String max, int colour, boolean ok) {
		// Works on whichever alert dialog opened last, so the caller must have opened the zone
		// dialog just before.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.txtDTZName)).setText(name);
		((EditText) d.findViewById(R.id.txtDTZMin)).setText(min);
		((EditText) d.findViewById(R.id.txtDTZMax)).setText(max);
		if (colour >= 0)
			((ViewGroup) d.findViewById(R.id.grpDTZColours)).getChildAt(colour).performClick();
		// ok picks the positive button; otherwise the negative one cancels the dialog.
		d.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void setsListAddsOpensEditorAndDeletesButNeverDefault() {
		ActivityController<TrainingZonesActivity> ctl = Robolectric.buildActivity(TrainingZonesActivity.class).setup();
		TrainingZonesActivity a = ctl.get();
		ListView list = a.findViewById(R.id.lstTrainingZones);

		// the default set row: its name and its zones strip
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Default", ((TextView) row.findViewById(R.id.txtRTZSZoneSetName)).getText().toString());
		assertTrue(row.findViewById(R.id.viewRTZSZonesSet) instanceof TrainingZonesSetView);
		TrainingZoneSet def = (TrainingZoneSet) list.getAdapter().getItem(0);
		assertEquals(5, def.getZones().size());
		// Opaque green in ARGB, so the strip has a real colour to paint for this zone.
		assertEquals(0xFF00FF00, def.getZones().get(1).getColor()); // the strip has colours to draw

		// add: stored and opened in the editor
		shadowOf(a).clickMenuItem(R.id.menu_add_training_zone_set);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(EditTrainingZonesSetActivity.class.getName(), next.getComponent().getClassName());
		long lNewId = ((TrainingZoneSet) next.getSerializableExtra("Training Zones")).getId();
		// The default set has id 1, as the check after deletion shows, so the stored new set must
		// have a larger id.
		assertTrue(lNewId > 1);
		// The count of 2 is checked only after a pause and resume, so the list shows the added set
		// once it resumes.
		ctl.pause().resume();
		assertEquals(2, list.getAdapter().getCount());

		// select both sets (long press, then tap) and delete: only the new one goes
		longPress(list, 0);
		list.performItemClick(null, 1, 1);
		a.findViewById(R.id.menu_delete_sets).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		ArrayList<TrainingZoneSet> sets = DatabaseManager.getInstance(a).loadTrainingZones(false);
		assertEquals(1, sets.size());
		// Only the default set, id 1, is left, even though it was selected when delete ran.
		assertEquals(1, sets.get(0).getId());
		// The remaining row also loses its selection mark once the delete has run.
		assertFalse(((TrainingZoneSet) list.getAdapter().getItem(0)).IsSelected());
	}

	@Test
	public void editedSetShowsInListAndWorkoutSetup() {
		ActivityController<TrainingZonesActivity> listCtl = Robolectric.buildActivity(TrainingZonesActivity.class).setup();
		ListView sets = listCtl.get().findViewById(R.id.lstTrainingZones);
		sets.performItemClick(null, 0, 0);
		Intent next = shadowOf(listCtl.get()).getNextStartedActivity();
		// The list is paused before the editor is built, as when one activity covers another.
		listCtl.pause();

		ActivityController<EditTrainingZonesSetActivity> ctl = Robolectric.buildActivity(EditTrainingZonesSetActivity.class, next).setup();
		EditTrainingZonesSetActivity e = ctl.get();
		ListView zones = e.findViewById(R.id.lstETZSZones);
		// The default set holds 5 zones but the editor lists 4, so zone 0, which has id 0, is left
		// out.
		assertEquals(4, zones.getAdapter().getCount()); // the free zone is not edited

		((EditText) e.findViewById(R.id.txtETZSName)).setText("Mine");
		// a cancelled new zone is not added; an accepted one is, open above
		shadowOf(e).clickMenuItem(R.id.menu_add_training_zone);
		// Cancelled, so this zone is not added.
		fillZoneDialog("Lost", "1", "2", -1, false);
		shadowOf(e).clickMenuItem(R.id.menu_add_training_zone);
		// With an empty max and no swatch tapped, checkZones expects this zone last with min 90,
		// no max and colour 0xFF00FF00.
		fillZoneDialog("Top", "90", "", -1, true);
		// first zone: no lower limit, new maximum and colour (4th swatch)
		zones.performItemClick(null, 0, 0);
		fillZoneDialog("Easy", "", "60", 3, true);
		// delete the 4th default zone
		longPress(zones, 3);
		e.findViewById(R.id.menu_delete_zones).performClick();
		idle();
		assertEquals(4, zones.getAdapter().getCount());
		// The editor runs through pause, stop and destroy before the list resumes, and the checks
		// below expect its edits to be stored by then.
		ctl.pause().stop().destroy();

		// back in the list
		listCtl.resume();
		TrainingZoneSet set = (TrainingZoneSet) sets.getAdapter().getItem(0);
		assertEquals("Mine", set.getNombre());
		checkZones(set);

		// and in the workout setup
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner spn = m.findViewById(R.id.spnSelectorZonas);
		// The selector's current item must be the edited set, with the same zone values.
		TrainingZoneSet chosen = (TrainingZoneSet) spn.getSelectedItem();
		assertEquals("Mine", chosen.getNombre());
		checkZones(chosen);
	}

	private static void checkZones(TrainingZoneSet set) {
		ArrayList<TrainingZone> z = set.getZones();
		// Trace: 5 default zones, minus the deleted fourth editable one, plus Top, gives 5.
		assertEquals(5, z.size()); // free zone + 3 defaults + Top
		assertEquals(0, z.get(0).getId());
		TrainingZone easy = z.get(1);
		assertEquals("Easy", easy.getNombre());
		// The empty min field comes back as null, not 0.
		assertNull(easy.getMin());
		assertEquals(Integer.valueOf(60), easy.getMax());
		// Swatch index 3, tapped in the dialog, gives opaque red.
		assertEquals(0xFFFF0000, easy.getColor());
		assertEquals(Integer.valueOf(85), z.get(3).getMax()); // the 4th (85-100) is gone
		TrainingZone top = z.get(4);
		assertEquals("Top", top.getNombre());
		assertEquals(Integer.valueOf(90), top.getMin());
		assertNull(top.getMax());
		assertEquals(0xFF00FF00, top.getColor());
	}
}
