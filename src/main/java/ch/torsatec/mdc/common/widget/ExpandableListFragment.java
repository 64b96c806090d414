package ch.torsatec.mdc.common.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * A fragment whose view holds an ExpandableListView with the id android:id/list, like ListFragment.
 * An adapter given before the view exists (e.g. in onCreateView) is bound once the view is created.
 */
public class ExpandableListFragment extends Fragment {

	private ExpandableListAdapter adapter;

	public void setListAdapter(ExpandableListAdapter adapter) {
		this.adapter = adapter;
		if (getView() != null) {
			bind(getView());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bind(view);
	}

	private void bind(View view) {
		((ExpandableListView) view.findViewById(android.R.id.list)).setAdapter(adapter);
	}
}
