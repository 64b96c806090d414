package ch.torsatec.mdc.reporting;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

/**
 * The logic behind a list fragment (contracts, positions): the fragment hands its life cycle
 * calls on to it and shows the view and adapter it makes.
 */
public interface ListController {

	void onCreate(Bundle savedInstanceState, Fragment fragment);

	View onCreateView(ViewGroup container);

	ExpandableListAdapter getListAdapter();

	void onStart();

	void onStop();

	void onDestroyView();

	void onDestroy();

	void onSaveInstanceState(Bundle outState);

	void onActivityResult(int requestCode, int resultCode, Intent data);

}
