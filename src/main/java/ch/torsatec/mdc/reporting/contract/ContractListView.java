/*
 * Lays out the contract list screen: action buttons, a filter summary line, an item counter shown
 * as "current/total", and an ExpandableListView with one group per contract. init wires every
 * control to a ContractListController method, and the button fields it sets are used by the enable
 * and show methods. The controller calls update with a fresh cursor to redraw the summary and
 * total and to expand and scroll to a chosen contract. Expanding a group collapses every other
 * group, so the listener keeps at most one contract open. The counter text is rewritten by
 * splitting it on "/", so it must always contain one slash.
 */
package ch.torsatec.mdc.reporting.contract;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.R;

public class ContractListView extends RelativeLayout {
	private static final String TAG = ContractListView.class.getSimpleName();

	private ImageButton openContractsButton;
	private ImageButton newButton;
	private ImageButton optionButton;
	private ImageButton completeButton;
	private ImageButton printButton;
	private ImageButton invalidContractButton;
	private View navButton;

	public ContractListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ContractListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContractListView(Context context) {
		super(context);
	}

	/**
	 * Must be called after the layout's children exist, because it looks them up by id. It must
	 * also run before any enable or show method, since those dereference the button fields
	 * assigned here.
	 */
	protected void init(final ContractListController controller) {
		findViewById(R.id.contractList_filter)
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.d(TAG, "view " + v.getId() + " " + v.getClass().getSimpleName());

						controller.openContractFilter();
					}
				});
		
		navButton = findViewById(R.id.navButton);
		navButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				controller.navRight();
			}
		});

		((TextView) findViewById(R.id.numberOfItems)).setText("-/0");
		openContractsButton = (ImageButton) findViewById(R.id.warning_button);
		openContractsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				controller.showOpenContracts();
			}
		});

		newButton = (ImageButton) findViewById(R.id.newContract_button);
		newButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				controller.newContract();
			}
		});

		completeButton = (ImageButton) findViewById(R.id.completeContract_button);
		// Complete, print and options start disabled until the controller enables them for a
		// selected contract.
		completeButton.setEnabled(false);
		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				controller.completeContract();
			}
		});

		invalidContractButton = (ImageButton) findViewById(R.id.invalidContract_button);
		invalidContractButton.setEnabled(false);
		// Starts hidden; setContractValid shows either this button or completeButton, and both
		// call completeContract.
		invalidContractButton.setVisibility(View.GONE);
		invalidContractButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				controller.completeContract();
			}
		});

		printButton = (ImageButton) findViewById(R.id.print_button);
		printButton.setEnabled(false);
		printButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				controller.printContract();
			}
		});
		
		String printingDevice = Preferences.getPrintingDevice(getContext()); 
		// The print button appears only when a printing device is configured, meaning the
		// preference is non-null.
		printButton.setVisibility(printingDevice!=null ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.navi_button).setVisibility(View.GONE);

        optionButton = (ImageButton) findViewById(R.id.contractActions_button);
        optionButton.setEnabled(false);
        optionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	controller.contractOptions(v);
            }
        });

        final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int position) {
				Log.d(TAG, "expand " + position);
				// Collapsing the other groups also resets the counter to "-/total" before the
				// controller is told which group opened.
				collapseGroups(position);
				controller.groupExpanded(position);
			}
		});
        
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int position) {
				Log.d(TAG, "collapse " + position);
				controller.groupCollapsed();
			}
		});
                
        // Only on API 24 and newer, when scrolling stops, the adapter is told its data changed.
        // The adapter must be a ListWithExpandableDetailAdapter, or the cast throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        	listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						((ListWithExpandableDetailAdapter)listView.getExpandableListAdapter()).notifyDataSetChanged();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
				}
			});
        }
	}
	
	protected void enableNavRight(boolean enable) {
		if (enable) {
			// A resource value of 2 hides the arrow even when it is enabled; any other value shows
			// it.
			navButton.setVisibility(getContext().getResources().getInteger(R.integer.nav_arrow_visibility) == 2 ? View.GONE : View.VISIBLE);
		} else {
			navButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when contractId matches a row, after that row's group has been expanded.
	 * It returns false when the report type is null, contractId is null or no row matches. A match
	 * returns early and leaves the cursor on that row; otherwise the cursor is moved back to the
	 * first row.
	 */
	protected boolean update(Cursor cursor, String contractId, int contractIdColumn, ContractModel.Filter filter) {
		if (filter.getReportType() == null) {
			return false;
		}
		final TextView contractDate = (TextView) findViewById(R.id.contractdate);
		final TextView contractType = (TextView) findViewById(R.id.contractType);
		final TextView number = (TextView) findViewById(R.id.numberOfItems);
		final TextView transportationGroup = (TextView) findViewById(R.id.transportationGroup);

		switch (filter.getReportType()) {
		case TRANSPORTATION_LOAD:
		case TRANSPORTATION_UNLOAD:
			final ContractModel.TransportationFilter transportationFilter = (ContractModel.TransportationFilter) filter;
			contractDate.setVisibility(View.GONE);
			contractType.setVisibility(View.GONE);
			transportationGroup.setVisibility(View.VISIBLE);

			String groupName = "";
			switch (transportationFilter.getFilterOn()) {
			case GROUP:
				groupName = transportationFilter.getTransportationGroupName();
				break;
			case DAY:
				groupName = DateHelper.toShortDisplayString(transportationFilter.getDate());
				break;
			case OPEN:
				groupName = getContext().getResources().getString(R.string.current_group);
				break;
			}
			transportationGroup.setText(groupName);

			// The complete button is enabled only when there are rows and either open contracts
			// are shown or a group is shown that is not closed. For example, FilterOn.DAY with 5
			// rows gives false. The standard branch leaves the button as it is.
			final boolean enableComplete = cursor.getCount() > 0
					&& (transportationFilter.getFilterOn() == ContractModel.FilterOn.OPEN 
							|| (transportationFilter.getFilterOn() == ContractModel.FilterOn.GROUP && !transportationFilter
									.isTransportationGroupClosed()));
			enableComplete(enableComplete);
			break;
		default:
			final ContractModel.StandardFilter standardFilter = (ContractModel.StandardFilter) filter;
			contractDate.setVisibility(View.VISIBLE);
			contractType.setVisibility(View.VISIBLE);
			transportationGroup.setVisibility(View.GONE);

			String dateTitle = DateHelper.toShortDisplayString(standardFilter.getDate());
			contractDate.setText(dateTitle);

			String contractTypeName = standardFilter.getContractTypeId() == null ? getContext().getResources()
					.getString(R.string.all_contract_types) : standardFilter.getContractTypeName();
			contractType.setText(contractTypeName);
			break;
		}

		String numberOfItems = number.getText().toString();
		// Keeps the selected part and replaces the total; for example "3/10" with a 12-row cursor
		// becomes "3/12".
		numberOfItems = numberOfItems.split("\\/")[0] + "/"
				+ Integer.toString(cursor.getCount());
		number.setText(numberOfItems);
		
		
        final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
		if (contractId != null) {
			Log.d(TAG, "try to highlight " + contractId);
	        int position = 0;
			// The cursor row index is used as the group position, so rows and groups must be in
			// the same order.
			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
				String cid = cursor.getString(contractIdColumn);
				Log.d(TAG, "compare " + cid + " with " + contractId);
	            if (contractId.equals(cid)) {
					Log.d(TAG, "set selection to pos " + position + " + for serverId " + cid);
	            	if (!listView.isGroupExpanded(position)) {
	            		// expandGroup fires the expand listener, which collapses the other groups
	            		// and notifies the controller. The list scrolls only if the group actually
	            		// changed state.
	            		if (listView.expandGroup(position)) {
	            			listView.smoothScrollToPosition(position);
	            		}
	            	}
	            	return true;
	            }
	            position++;
	        }
			cursor.moveToFirst();
		}
		return false;
	}

    /**
     * A REJECTED sync state always shows the warning icon, whatever the contract state is.
     * Otherwise the contract state picks the icon, so contractState must not be null in that case
     * or the switch throws. A state not listed in the switch leaves the previous image in place.
     */
    protected static void bindGroupView(View view, String name, Contracts.Contract.ContractState contractState,
            Contracts.Contract.SyncState syncState) {
        final TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(name);

        final ImageView stateView = (ImageView) view.findViewById(R.id.state);
        if (syncState == Contracts.Contract.SyncState.REJECTED) {
        	stateView.setImageResource(R.drawable.state_warning);
        } else {
        	switch (contractState) {
			case OPEN:
			case READY:
				stateView.setImageResource(R.drawable.state_open);
				break;
			case CLOSED:
			case LOCKED:
				stateView.setImageResource(R.drawable.state_closed);
				break;
			case CANCELED:
				stateView.setImageResource(R.drawable.state_canceled);
				break;
			}
        }
    }

    protected void collapseGroups() {
    	collapseGroups(-1);
    }
    
    /**
     * Passing -1 matches no group index, so every expanded group is collapsed.
     */
    private void collapseGroups(int exceptionPosition) {
        final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
        final ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if(listView.isGroupExpanded (i) && i != exceptionPosition) {
            	listView.collapseGroup(i);
            }
        }
        clearPositionIndicator();
    }

    protected void clearPositionIndicator() {
        final TextView itemNumber = (TextView) findViewById(R.id.numberOfItems);
        String text = itemNumber.getText().toString();
        // For example "4/12" becomes "-/12". Text without a slash would make index 1 out of range.
        text = "-/" + text.split("\\/")[1];
        itemNumber.setText(text);
    }
    
    protected void updatePositionIndicator(int position) {
        final TextView itemNumber = (TextView) findViewById(R.id.numberOfItems);
        String text = itemNumber.getText().toString();
        String[] parts = text.split("\\/");
        // position is zero-based, so position 2 with "-/12" becomes "3/12".
        text = Integer.toString(position+1) + "/" + parts[1];
        itemNumber.setText(text);
	}
    
    protected void enableOpenContracts(boolean enable) {
        openContractsButton.setEnabled(enable);
        // Disabling also removes the button from the layout instead of just greying it out.
        openContractsButton.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	protected void setContractValid(boolean valid) {
		if (!valid) {
			completeButton.setVisibility(View.GONE);
			invalidContractButton.setVisibility(View.VISIBLE);
		} else {
			completeButton.setVisibility(View.VISIBLE);
			invalidContractButton.setVisibility(View.GONE);
		}
	}

	protected void showPrinting(boolean enable) {
		printButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }
	
	protected void enablePrinting(boolean enable) {
		printButton.setEnabled(enable);
    }

	protected void enableNew(boolean enable) {
		newButton.setEnabled(enable);
    }

	protected void enableOptions(boolean enable) {
		optionButton.setEnabled(enable);
    }

	protected void enableComplete(boolean enable) {
		completeButton.setEnabled(enable);
		// Both buttons share the enabled state, so whichever one setContractValid currently shows
		// behaves the same.
		invalidContractButton.setEnabled(enable);
    }
}
