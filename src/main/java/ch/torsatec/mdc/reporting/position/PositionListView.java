/*
 * A header bar, a row of action buttons and an ExpandableListView make up the position list
 * screen. Button clicks and group expand or collapse events are passed on to a
 * PositionListController. The controller calls back through the protected methods to enable
 * buttons, set the title and update the counter. That counter is a TextView holding
 * "current/total", where "-" means no current item; init, clearPositionIndicator,
 * updatePositionIndicator and update each read and rewrite one half of it. init must run before
 * the other instance methods, because it assigns the button fields they use.
 */
package ch.torsatec.mdc.reporting.position;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.R;

public class PositionListView extends RelativeLayout {

	private static final String TAG = PositionListView.class.getSimpleName();

	public PositionListView(Context context) {
		super(context);
	}

	public PositionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PositionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private ViewGroup buttonsGroup;

	private ImageButton basketButton;
	private ImageButton scanButton;
	private ImageButton completeButton;
	private ImageButton newButton;
	private ImageButton optionButton;
	
	private int lastPos = -1;
	
	/**
	 * Wires every button to the controller and starts each one disabled; scan and basket also
	 * start hidden until enableScan or enableBasket makes them visible.
	 */
	protected void init(final PositionListController controller) {
		((TextView) findViewById(R.id.numberOfItems)).setText("-/0");
		Log.d(TAG,"init: -/0");
		findViewById(R.id.navButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				controller.navLeft();
			}
		});
		buttonsGroup = (ViewGroup) findViewById(R.id.positionList_buttons);
		
		newButton = (ImageButton) findViewById(R.id.newPosition_button);
		newButton.setEnabled(false);
		newButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				controller.startPositionWf(null);
			}
		});
		
		completeButton = (ImageButton) findViewById(R.id.completePosition_button);
		completeButton.setEnabled(false);
		completeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				controller.completePosition();	
			}
		});
		scanButton = (ImageButton) findViewById(R.id.scan_button);
		scanButton.setEnabled(false);
		scanButton.setVisibility(GONE);
		scanButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling first means a second tap cannot start another download until
				// enableScan turns the button back on.
				scanButton.setEnabled(false);
				controller.downloadBarcodes();
			}
		});

		basketButton = (ImageButton) findViewById(R.id.basket_button);
		basketButton.setEnabled(false);
		basketButton.setVisibility(GONE);
		basketButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				controller.openBasket();
			}
		});

		optionButton = (ImageButton) findViewById(R.id.positionActions_button);
		optionButton.setEnabled(false);
		optionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				controller.positionOptions(v);

			}
		});

			final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list); 
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				Log.d(TAG,"expand "+groupPosition);
				// Expanding one group collapses every other expanded group, so at most one detail
				// is open at a time. It also resets the counter to "-/total" before the controller
				// hears of the expansion.
				collapseGroups(groupPosition);
				controller.groupExpanded(groupPosition);
				lastPos = groupPosition;
			}
		});
		
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				Log.d(TAG,"collapse "+groupPosition);
				controller.groupCollapsed();
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				// Refreshing only once scrolling stops avoids rebinding rows mid-fling; the cast
				// requires the list's adapter to be a ListWithExpandableDetailAdapter.
				if ( state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					ExpandableListAdapter a = listView.getExpandableListAdapter();
					((ListWithExpandableDetailAdapter)a).notifyDataSetChanged();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		
	}

	/**
	 * Static, so an adapter can call it without a view instance. Transport load and unload reports
	 * hide the state icon. Otherwise CLOSED shows the closed icon and OPEN or
	 * PENDING_PRODUCT_CHOICE show the open icon. Any other state leaves whatever image the view
	 * already held.
	 */
	protected static void bindGroupView(View view, String name, Contracts.Position.PositionState positionState, ReportType reportType ) {
		TextView tv = (TextView) view.findViewById(R.id.product);
		tv.setText(name);
		ImageView i = (ImageView) view.findViewById(R.id.state);
		if (reportType == ReportType.TRANSPORTATION_LOAD || reportType == ReportType.TRANSPORTATION_UNLOAD) {
			i.setVisibility(GONE);
		} else {
			i.setVisibility(VISIBLE);
			switch (positionState) {
			case CLOSED:
				i.setImageResource(R.drawable.state_closed);
				break;
			case OPEN:
			case PENDING_PRODUCT_CHOICE:
				i.setImageResource(R.drawable.state_open);
				break;
			default:
				break;
			}
		}
	}

	protected void expandGroup(final int newPosition) {
		// Negative positions, such as -1 for no selection, are ignored rather than passed to the
		// list.
		if ( newPosition < 0)
			return;
		
		final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
		listView.expandGroup(newPosition);
	}
	
	protected void collapseGroups() {
		// Passing -1 collapses every expanded group, since no group has that index.
		collapseGroups(-1);
	}
	
	private void collapseGroups(int keepExpanded) {
		ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
		final ExpandableListAdapter a = listView.getExpandableListAdapter();
		for (int i = 0; i < a.getGroupCount(); i++) {
			if ( listView.isGroupExpanded(i) && i != keepExpanded) {
				listView.collapseGroup(i);
			}
		}
		clearPositionIndicator();
	}

	protected void clearPositionIndicator() {
		TextView t = (TextView) findViewById(R.id.numberOfItems);
		String s = t.getText().toString();
		String[] a = s.split("\\/");
		// Keeps the total and replaces the current part, e.g. "3/7" becomes "-/7"; the text must
		// already contain a slash.
		s = "-/"+a[1];
		t.setText(s);
		Log.d(TAG,"clearPositionIndicator: "+s);
		
	}

	protected void updatePositionIndicator(int position) {
		TextView t = (TextView) findViewById(R.id.numberOfItems);
		String s = t.getText().toString();
		String[] a = s.split("\\/");
		
		// Positions are zero-based but shown one-based: position 2 on "-/7" gives "3/7".
		s = Integer.toString(position+1);
		s += "/"+a[1];
		t.setText(s);
		Log.d(TAG,"updatePositionIndicator: "+s);
	}

	/**
	 * Keeps the current part of the counter and takes the total from the cursor's row count, e.g.
	 * "3/7" with a 9-row cursor becomes "3/9". If selectedPosition is given, it then expands the
	 * group holding that id.
	 */
	protected void update(Cursor c, Long selectedPosition, int itemCount) {
		TextView t = (TextView) findViewById(R.id.numberOfItems);
		String s = t.getText().toString();
		String[] a = s.split("\\/");
		
		s = a[0];
		s += "/"+Integer.toString(c.getCount());
		t.setText(s);
		Log.d(TAG,"update: "+s);
		final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list); 
		if ( selectedPosition != null) {
			Log.d(TAG,"try to highlight " + selectedPosition);
			int pos = 0;
			// find the row of the selected id and expand its group
			for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext(), pos++) {
				// Column 0 holds the row id, and the row index is used as the group position, so
				// the cursor order must match the list's group order.
				long id = c.getLong(0);
				Log.d(TAG,"compare " + id + " with " + selectedPosition);
				if (id == selectedPosition) {
					Log.d(TAG,"set selection to pos " + pos + " + for id " + id);
					// The group is expanded and scrolled to only if it is not already open and
					// expandGroup reports a change. Expanding fires the expand listener, which
					// collapses the other groups.
					if (!listView.isGroupExpanded(pos)) {
						if (listView.expandGroup(pos)) {
							listView.smoothScrollToPosition(pos);
						}
					}
					break;
				}
			}
			// Puts the cursor back on its first row so later readers do not start from the matched
			// row or past the end.
			c.moveToFirst();
		}
	}

	/**
	 * Resets the screen to its empty state: all action buttons disabled, blank title, counter
	 * "-/total". Needs init to have run first.
	 */
	protected void clear() {
		enableNew(false);
		enableOptions(false);
		enableComplete(false);
		basketButton.setEnabled(false);
		scanButton.setEnabled(false);
		setTitle("");
		clearPositionIndicator();
	}

	protected void setTitle(String title) {
		((TextView) findViewById(R.id.partner)).setText(title);
	}

	protected void enableNew(boolean enabled) {
		newButton.setEnabled(enabled);
	}

	protected void enableComplete(boolean enabled) {
		completeButton.setEnabled(enabled);
	}

	protected void enableScan(boolean enabled, boolean visible) {
		scanButton.setEnabled(enabled);
		scanButton.setVisibility( visible ? VISIBLE : GONE );
	}

	protected void enableBasket(boolean enabled, boolean visible) {
		basketButton.setEnabled(enabled);
		basketButton.setVisibility( visible ? VISIBLE : GONE );
	}

	protected void setPositionValid(boolean positionValid) {
		if (!positionValid) {
			completeButton.setImageResource(R.drawable.btn_close_err);
		} else {
			completeButton.setImageResource(R.drawable.btn_close);
		}
	}

	protected void showButtons(boolean show) {
		if (show) {
			buttonsGroup.setVisibility(RelativeLayout.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the hidden buttons keep their layout space and the
			// surrounding views do not shift.
			buttonsGroup.setVisibility(RelativeLayout.INVISIBLE);
		}
	}

	protected void enableOptions(boolean enabled) {
		optionButton.setEnabled(enabled);
	}
}
