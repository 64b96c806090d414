/*
 * Lists the orientation labels as a single choice with the stored orientation checked. A tap
 * stores the matching ActivityInfo value and closes the screen.
 */
package ch.torsatec.mdc.common.settings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ListView;

import ch.torsatec.mdc.common.R;

import java.util.Arrays;

/** Chooses the orientation of the app's screens: as the device is held, portrait or landscape. */
public class ScreenOrientation extends Activity {

	/**
	 * Entry i pairs with label i of R.array.settings_orientations. The array is Integer[] rather
	 * than int[] so that Arrays.asList(...).indexOf finds a boxed int; a stored value that is not
	 * listed gives -1.
	 */
	static final Integer[] ORIENTATIONS = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = Printing.singleChoice(this, Arrays.asList(getResources().getStringArray(R.array.settings_orientations)),
				Arrays.asList(ORIENTATIONS).indexOf(Preferences.getScreenOrientation(this)));
		list.setOnItemClickListener((parent, view, position, id) -> {
			Preferences.getEditor(this).setScreenOrientation(ORIENTATIONS[position]).apply();
			finish();
		});
		setContentView(list);
	}
}
