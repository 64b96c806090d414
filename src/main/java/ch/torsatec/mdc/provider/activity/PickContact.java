/*
 * Lets the user pick one contact from a contacts group, or view a single contact read-only, in an
 * expandable list whose rows load their details in the background when expanded. The static
 * pickContact entry point checks its arguments and resolves the group row id or contact id off the
 * UI thread. It then either starts this activity or, when the group holds a single account
 * contact, hands that contact straight back to the caller. Inside the activity, search text and
 * the more/less buttons rebuild the list loader through performSearch, and onLoadFinished opens
 * the preselected contact once. The OK button resolves the chosen contact's name and server id
 * before finishing with them as the result.
 */
package ch.torsatec.mdc.provider.activity;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.provider.R;
import ch.torsatec.mdc.provider.contacts.Contacts;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own loader callback: onCreateLoader builds the list query from the current fields
 * and onLoadFinished hands the cursor to the adapter; selectedId, readOnly and groupId are shared
 * by the listeners set up in onCreate.
 */
public class PickContact extends ExpandableListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    
	final static String TAG = PickContact.class.getSimpleName();

    /**
     * NAME_KEY and SERVER_ID_KEY name the extras of the returned result; NAME_KEY also carries the
     * search text in the Bundle that performSearch passes to onCreateLoader.
     */
    public static final String NAME_KEY = "name";
    public static final String SERVER_ID_KEY = "serverId";
    /**
     * These keys serve both as launch extras and as saved-state entries, since onCreate reads
     * whichever Bundle it gets under the same names.
     */
    private static final String CONTACT_ID_KEY = "id";
	private static final String TITLE_KEY = "title";
	private static final String READ_ONLY_KEY = "readOnly";
	private static final String GROUP_ID_KEY = "contactGroup";

    /**
     * Single loader id; performSearch destroys and re-creates this one loader each time.
     */
    private static final int CONTACT_LIST_LOADER = 0;

    ListWithExpandableDetailAdapter adapter;
    private View view;
    /**
     * Set by the more/less buttons; in group mode with non-empty search text it switches
     * onCreateLoader from the in-group LIKE query to the provider's filter URI.
     */
    private boolean searchAll = false;
    private String searchName = null;
    /**
     * Contact ids of the group's members as strings, filled by initGroupJoinList on a worker
     * thread and passed to the filter loader; it holds null until that task assigns it.
     */
    List<String> groupJoinList = null;
    boolean readOnly = false;
    
    /**
     * Contact id of the current choice; null means none, and in pick mode the OK button then does
     * nothing.
     */
    Long selectedId = null;
    /**
     * Contact to expand after the list loads; onLoadFinished clears it so later searches leave
     * expansion alone.
     */
    Long initialExpandedGroup = null;
    /**
     * Row id of the contacts group; only the pick-mode launch path supplies it, and while it is
     * null onCreateLoader loads just the rows of selectedId.
     */
    Long groupId = null;
    
    ImageButton okButton;
    
    
    /**
     * Loads one contact's details on a worker thread, returning the cached copy when present and
     * caching a fresh result before returning it.
     */
    class LoadDetailTask extends AsyncTask<Long, Void, ContactDetails> {
    	@Override
    	protected ContactDetails doInBackground(Long... contactIds) {
    		final long startTime = System.currentTimeMillis();
    		long contactId = contactIds[0];
    		
    		// A cache hit skips every query below, so a contact expanded again shows what was
    		// loaded the first time.
    		if (detailCache.containsKey(contactId)) {
    			return detailCache.get(contactId);
    		}
    		
    		ContactDetails rc = new ContactDetails();
    		Cursor contactCur = null;
    		Cursor sourceCur = null;
    		Cursor syncCur = null;
    		Cursor employeeDetail = null;
    		try {
	    		// Reads every data row of the contact: column 0 is the MIME type, 1 is DATA1 (the
	    		// value) and 2 is DATA2, which for phone rows holds the number type.
	    		contactCur = getContentResolver().query(
	    				ContactsContract.Data.CONTENT_URI, 
	    				new String[] {
	    						StructuredName.MIMETYPE,
	    						Data.DATA1, 
	    						Data.DATA2
	    				},
	    				"contact_id=? ", 
	    				new String[]{ Long.toString(contactId) }, null); 
	
	    		while (contactCur.moveToNext()) {
	    			String mimeType = contactCur.getString(0);
	    			int type = contactCur.getInt(2);
	    			// Only one postal address is kept; with several address rows the last one read
	    			// wins.
	    			if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
	    				// packadr
	    				rc.postalAddress = contactCur.getString(1);
	    				continue;
	    			}
	    			if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
	    				
	    				// Mobile numbers go to their own list, work fax numbers are dropped, and
	    				// every other phone type lands in phoneAddress.
	    				if (Phone.TYPE_MOBILE == type) {
	    					rc.mobileAddress.add(contactCur.getString(1));
	    				}
	    				else if (Phone.TYPE_FAX_WORK != type) {
	    					rc.phoneAddress.add(contactCur.getString(1));
	    				}
	    				continue;
	    			}
	    			// As with the address, a later note row replaces an earlier one.
	    			if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
	    				rc.noteText = contactCur.getString(1);
	    			}
	    		}
	    		
	    		// read all employees
	    		
	    		sourceCur = getContentResolver().query(
	    				ContactsContract.Data.CONTENT_URI, 
	    				new String[] { "_id", "sourceid" },
	    				"contact_id = ? AND account_type = ?",
	    				new String[] { Long.toString(contactId), "ch.torsatec.account" }, 
	    				null
	    				);
	    		// find associated contacts
	    		
	    		if (sourceCur.moveToNext()) {
		    		// Only the first data row of the contact from the app's account is used; its
		    		// sourceid serves as the partner id, and without such a row the employee lists
		    		// stay empty.
		    		String partnerId = sourceCur.getString(1);
		    		
		    		// Finds every contact whose data_sync1 equals the partner id, i.e. the
		    		// contacts linked to this partner.
		    		syncCur = getContentResolver().query(
		    				ContactsContract.Data.CONTENT_URI, 
		    				new String[] { 
		    						Data.CONTACT_ID
		    				},
		    				"data_sync1= ?",
		    				new String[] { 
		    						partnerId
		    				}, null);
		    		
		    		// Builds one placeholder per linked contact, so two linked ids give
		    		// "contact_id in ( ? , ? )" with whereArgs holding the two ids in the same
		    		// order.
		    		StringBuilder where = new StringBuilder();
		    		List<String> whereArgs = new ArrayList<String>();
		    		where.append("contact_id in (");
		    		String com = "";
		    		while (syncCur.moveToNext()) {
		    			where.append(com +" ? ");
		    			whereArgs.add(Long.toString(syncCur.getLong(0)));
		    			com = ",";
		    		}
	    			where.append(")");
	    			
	    			// Starts at -1 so the first row read opens a new employee entry.
	    			long lastId = -1;
	    			
	    			// Sorted by contact id so all rows of one employee arrive together; the
	    			// grouping loop below depends on that order.
	    			employeeDetail = getContentResolver().query(
	    					ContactsContract.Data.CONTENT_URI, 
	    					new String[] { 
	    							Data.MIMETYPE,
	    							Data.DATA1,
	    							Data.DATA2,
	    							Data.CONTACT_ID
	    					},
	    					where.toString(),
	    					whereArgs.toArray(new String[0]), 
	    					Data.CONTACT_ID);
	    			String phoneCom = "";
	    			while (employeeDetail.moveToNext()) {
	    				// group by contact id
	    				
	    				long contactId2 = employeeDetail.getLong(3);
	    				// Each new contact id appends a name builder and a phone builder together,
	    				// keeping both lists the same length for populateDetails; phoneCom is
	    				// reset so an employee's first number has no leading newline.
	    				if (contactId2 != lastId) {
	    					rc.employeeNames.add(new StringBuilder());
	    					rc.employeePhones.add(new StringBuilder());
	    					lastId = contactId2;
	    					phoneCom = "";
	    				}
	    				
	    				StringBuilder employeeName = rc.employeeNames.get(rc.employeeNames.size()-1);
	    				StringBuilder employeePhones = rc.employeePhones.get(rc.employeePhones.size()-1);
	    				
	    				String type2 = employeeDetail.getString(0);
	    				
	    				if (Phone.CONTENT_ITEM_TYPE.equals(type2)) {
	    					// Numbers of one employee are joined by newlines, e.g. two numbers
	    					// become "first\nsecond".
	    					employeePhones.append(phoneCom +employeeDetail.getString(1));
	    					phoneCom = "\n";
	    				} else if (StructuredName.CONTENT_ITEM_TYPE.equals(type2)) {
	    					// Only the first structured-name row of each employee is kept.
	    					if (employeeName.length() == 0) {
	    						employeeName.append(employeeDetail.getString(1));
	    					}
	    				}
	    			}
	    		}
	    		
    		} finally {
    			// Each close has its own guard: a cursor whose query was never reached is still
    			// null, and the exception is swallowed so the remaining cursors still get closed.
    			try { contactCur.close(); } catch (Exception e) { ; }
    			try { sourceCur.close(); } catch (Exception e) { ; }
    			try { syncCur.close(); } catch (Exception e) { ; }
    			try { employeeDetail.close(); } catch (Exception e) { ; }
    		}
    		
    		detailCache.put(contactId, rc);
    		
    		final long ms = System.currentTimeMillis() - startTime;
    		Log.d(TAG, "contact details loaded in " + ms + " ms");
			return rc;
    	}
    }
    
    /**
     * Holder for one contact's details; the two employee lists are parallel, entry i of each
     * describing the same linked contact.
     */
    static class ContactDetails {
    	String postalAddress;
    	List<String> mobileAddress = new ArrayList<>();
    	List<String> phoneAddress = new ArrayList<>();
    	String noteText;
    	List<StringBuilder> employeeNames = new ArrayList<>();
    	List<StringBuilder> employeePhones = new ArrayList<>();
    }

    /**
     * Synchronized because LoadDetailTask writes it from worker threads while its onPostExecute
     * writes it on the UI thread; keyed by contact id.
     */
    final Map<Long, ContactDetails> detailCache = Collections.synchronizedMap(new HashMap<Long, ContactDetails>());

    /**
     * Appends rows to a child view's detail table in a fixed order: postal address, each mobile
     * number, each other number, then one row per employee with the name as label and the joined
     * numbers as content; the note view shows only when a note exists. The table is not cleared,
     * so this relies on getChildView passing a freshly built view.
     */
    protected void populateDetails(View view, ContactDetails details) {

    	TableLayout table = (TableLayout) view.findViewById(R.id.detail_table);
    	TableRow row;
    	
    	final LayoutInflater inf = getLayoutInflater();
    	
    	
    	if (details.postalAddress != null) {
			// Inflated without a parent; addView below attaches the row.
			row = (TableRow) inf.inflate(R.layout.contact_detail_row1, null, false);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView content = (TextView) row.findViewById(R.id.content);
			label.setText(getResources().getString(R.string.partner_postal_address));
			content.setText(details.postalAddress);
			table.addView(row);
		}
    	
    	for (String mobile : details.mobileAddress) {
			row = (TableRow) inf.inflate(R.layout.contact_detail_row1, null, false);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView content = (TextView) row.findViewById(R.id.content);
			label.setText(getResources().getString(R.string.partner_mobilenumber));
			content.setText(mobile);
			table.addView(row);
    	}
    	
    	for (String phone : details.phoneAddress) {
			row = (TableRow) inf.inflate(R.layout.contact_detail_row1, null, false);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView content = (TextView) row.findViewById(R.id.content);
			label.setText(getResources().getString(R.string.partner_phonenumber));
			content.setText(phone);
			table.addView(row);
    	}
    	
    	// Employee rows take their label from the data instead of a string resource.
    	for (int i=0; i < details.employeeNames.size(); i++) {
    		row = (TableRow) inf.inflate(R.layout.contact_detail_row1, null, false);
	    	TextView label = (TextView) row.findViewById(R.id.label);
	    	TextView content = (TextView) row.findViewById(R.id.content);
	    	label.setText(details.employeeNames.get(i));
	    	content.setText(details.employeePhones.get(i));
	    	table.addView(row);
    	}
    	
    	TextView noteView = (TextView) view.findViewById(R.id.note);
    	if (details.noteText != null) {
    		noteView.setText(details.noteText);
    		noteView.setVisibility(View.VISIBLE);
    	}
    	else {
        	noteView.setVisibility(View.GONE);
    	}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation comes from the app's preferences before the layout is set.
        setRequestedOrientation(Preferences.getScreenOrientation(this));

        view = getLayoutInflater().inflate(R.layout.expandable_pick_list, null);
        setContentView(view);

        // On first start the launch extras stand in for saved state, so one set of keys serves
        // both; this expects the activity to be started with extras, as pickContact does.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState.containsKey(TITLE_KEY)) {
        	setTitle(savedInstanceState.getString(TITLE_KEY));
        }
        
        // An absent key reads as false, which means pick mode.
        readOnly = savedInstanceState.getBoolean(READ_ONLY_KEY);
        
        // The passed contact becomes both the selection and the row to expand once the list loads.
        if (savedInstanceState.containsKey(CONTACT_ID_KEY)) {
        	this.selectedId = savedInstanceState.getLong(CONTACT_ID_KEY);
        	this.initialExpandedGroup = this.selectedId;
        }
        
        // A group id also starts collecting its member ids for the search-all loader.
        if (savedInstanceState.containsKey(GROUP_ID_KEY)) {
        	this.groupId = savedInstanceState.getLong(GROUP_ID_KEY);
        	initGroupJoinList(this.groupId);
        }
        
        TextView textFilter = (TextView) findViewById(R.id.search_text);
        // Every text change collapses the expanded rows, drops the selection in pick mode and
        // restarts the loader with the new text.
        textFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
            	for (int i=0; i < adapter.getGroupCount(); i++) {
            		if (getExpandableListView().isGroupExpanded(i)) {
            			getExpandableListView().collapseGroup(i);
                	}
                }
            	
            	// In read-only mode the selection is kept, since it also drives the no-group query
            	// in onCreateLoader.
            	if (!readOnly) {
                	selectedId = null;
                	okButton.setEnabled(false);
            	}
            	
            	searchName = s.toString();
                performSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        okButton = (ImageButton) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read-only mode returns no data; pick mode first looks up the selected contact's
				// name and server id in the background.
				if (readOnly) {
					setResult(RESULT_OK);
					PickContact.this.finish();
				} else {
					if (selectedId != null) {
		            	
		            	new ReturnTask(PickContact.this) {

							@Override
							protected void onPostExecute(Bundle bundle) {
		            			
		            			Log.d(TAG, "returning " + bundle);
		            			// The activity finishes only when the contact has a server id from
		            			// the account; otherwise it stays open and logs a warning.
		            			if (bundle.getString(SERVER_ID_KEY) != null) {
		            				Intent intent = new Intent();
		            				intent.putExtras(bundle);
			            			setResult(RESULT_OK, intent);
			                		PickContact.this.finish();
		            			} else {
		            				Log.w(TAG, "no serverId in result");
		            			}
							}
		            		
		            	}.execute(selectedId);
		            	
		            }
				}
			}
        	
        });
        
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel ends with RESULT_CANCELED and no data.
				setResult(RESULT_CANCELED);
        		PickContact.this.finish();
			}
        	
        });
		
        adapter = new ListWithExpandableDetailAdapter(this, 
        	R.layout.group_item_single_selectable_open,
        	R.layout.group_item_single_selectable_closed,
			R.layout.contact_detail) {
			
			 @Override
			protected void bindGroupView(final View view, Context context, Cursor cursor, boolean isExpanded) {
			        // Set the name
					
			        final String contactName = cursor.getString(ListQuery.COL_DISPLAY_NAME);
			        final long id = cursor.getLong(ListQuery.COL_ID);
			        
			        TextView name = (TextView) view.findViewById(R.id.name);
			        name.setText(contactName);
			        
			        RadioButton rb = (RadioButton) view.findViewById(R.id.selector);
			        if (!PickContact.this.readOnly) {
				        // In pick mode, checking a different contact unchecks the visible radio
				        // buttons, re-checks this one, records its id and enables OK; re-checking
				        // the already selected contact changes nothing.
				        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									if (selectedId == null || id != selectedId) {
										deselectAll();
										// deselectAll also unchecks this button, being one of the
										// visible rows, so it is checked again here.
										buttonView.setChecked(isChecked);
										selectedId = id;
										okButton.setEnabled(!PickContact.this.readOnly);
									}
								}
							}
						});
			        } else {
			        	// In read-only mode the radio only shows the selection and cannot be
			        	// changed.
			        	rb.setEnabled(false);
			        }
		        	// Views are recycled, so the checked state is reset from selectedId on every
		        	// bind; the listener attached above may fire here, but with id equal to
		        	// selectedId its condition makes it a no-op.
		        	rb.setChecked(selectedId != null && selectedId.equals(id));
		    }

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {
			    View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
			    
			    // Without a group id the cursor holds every data row of one contact, all with the
			    // same contact id; hiding positions after the first shows that contact once.
			    if (groupPosition > 0 && groupId == null) {
			    	v.setVisibility(View.GONE);
			    }
			    return v;
			}
		    
		    @Override
		    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		    	
		    	final Long contactId = ((Cursor) adapter.getGroup(groupPosition)).getLong(ListQuery.COL_ID);
		    	
				// A recycled child tagged with the same contact id already holds its details and
				// is returned as is; otherwise a new view is built from null so populateDetails
				// writes into an empty table.
				if (convertView != null && contactId.equals(convertView.getTag())) {
	    			return convertView;
	    		}
		    	
		    	Log.d(TAG, "create new View contactId:"+ contactId + " convert:" + (convertView != null ? convertView.getTag() : "NULL"));
		    	
	    		final View childView = super.getChildView(groupPosition, childPosition, isLastChild, null, parent);
	    		childView.setTag(contactId);
	    		
	    		// The child is returned at once without detail rows; they are added on the UI
	    		// thread when the load finishes.
	    		new LoadDetailTask() {
		    		@Override
		    		protected void onPostExecute(ContactDetails details) {
		    			detailCache.put(contactId, details);
		    			populateDetails(childView, details);
		    		};
		    	}.execute(contactId);
	    		
		    	return childView;
		    }
        };
        setListAdapter(adapter);
        
        
        final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
        listView.setOnGroupExpandListener(new OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
								
				// collapse all other groups
				for (int i=0; i < adapter.getGroupCount(); i++) {
					if (listView.isGroupExpanded(i)) {
						if (i != groupPosition) {
							listView.collapseGroup(i);
						}
						
					}
				}
				
				Cursor group = (Cursor) adapter.getGroup(groupPosition);
				long contactId = group.getLong(ListQuery.COL_ID);

				// In pick mode expanding a row also selects its contact and enables OK; the radios
				// are then cleared, and bindGroupView re-checks the selected one from selectedId
				// whenever rows are bound.
				if (!PickContact.this.readOnly) {
					selectedId = Long.valueOf(contactId);
					okButton.setEnabled(true);

					deselectAll();
				}
			}
		});
        
        listView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				;
			}
		});
		
        
		
		final ImageButton moreButton = (ImageButton) findViewById(R.id.more_button);
		final ImageButton lessButton = (ImageButton) findViewById(R.id.less_button);
		// The two buttons swap visibility to show the current mode; each flips searchAll and
		// reloads.
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moreButton.setVisibility(View.GONE);
				lessButton.setVisibility(View.VISIBLE);
				searchAll = true;
				performSearch();
			}
		});
		lessButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lessButton.setVisibility(View.GONE);
				moreButton.setVisibility(View.VISIBLE);
				searchAll = false;
				performSearch();
			}
		});
		// Starts in the narrow mode with "more" offered, then runs the first load.
		moreButton.setVisibility(View.VISIBLE);
		performSearch();
		
		
    }
    
    /**
     * Restarts the list query with the current search text; the loader is destroyed first because
     * initLoader would otherwise reuse the existing loader and ignore the new arguments, and
     * forceLoad starts the new one.
     */
    void performSearch() {
    	Bundle args = new Bundle();
        args.putString(NAME_KEY, searchName);
        
        LoaderManager lm = getLoaderManager();
		lm.destroyLoader(CONTACT_LIST_LOADER);
        lm.initLoader(CONTACT_LIST_LOADER, args, this).forceLoad();
    }
    
    /**
     * Resolves a contact id to the name and server id placed in the activity's result; being
     * static, it holds only the Context it is given.
     */
    private static class ReturnTask extends AsyncTask<Long, Void, Bundle> {

    	private final Context context;
    	
    	protected ReturnTask(Context context) {
			this.context = context;
		}
    	
		@Override
		protected Bundle doInBackground(Long... contactIds) {
			Cursor cursor = null;
			Bundle b;
			long contactId = contactIds[0];
			
			try {
				// Restricted to data rows from the app's account type, whose sourceid column holds
				// the server id.
				cursor = context.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, 
						new String[] { 
							"_id", 
							Data.DISPLAY_NAME_ALTERNATIVE, 
							Data.CONTACT_ID, 
							"sourceid" 
						},
						Data.CONTACT_ID + " = ? AND account_type = ?",
						new String[] { Long.toString(contactId), "ch.torsatec.account" }, null);
				
				// Only the first matching row is read: column 1 is the alternative display name,
				// column 3 the sourceid.
				cursor.moveToNext();
				b = new Bundle();
				b.putString(NAME_KEY, cursor.getString(1));
				b.putString(SERVER_ID_KEY, cursor.getString(3));
			} finally {
				try { cursor.close(); } catch (Exception e) { ; }
			}
			
			return b;
		}
    }
    
    /**
     * Column indexes shared by both projections: contact id first, a display name second.
     */
    private static final class ListQuery {
		static final String[] PROJECTION_RAW = {
			Data.CONTACT_ID,
			Data.DISPLAY_NAME_ALTERNATIVE,
			Data._ID
		};
		
		static final String[] PROJECTION_FILTER = {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME
		};

        /**
         * Lists by alternative display name in locale-aware order.
         */
        static final String SORT_ORDER = Data.DISPLAY_NAME_ALTERNATIVE + " COLLATE LOCALIZED ASC";

        static final int COL_ID = 0;
        static final int COL_DISPLAY_NAME = 1;
    }
    
    /**
     * Writes the same keys onCreate reads, so after recreation the selected contact is reselected
     * and, through initialExpandedGroup, expanded again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE_KEY, getTitle().toString());
		outState.putBoolean(READ_ONLY_KEY, readOnly);
        
        if (selectedId != null) {
        	outState.putLong(CONTACT_ID_KEY, selectedId);
            Log.d(TAG, "saved selectedId " + selectedId);
        }
        
        if (groupId != null) {
        	outState.putLong(GROUP_ID_KEY, groupId);
        }
    }

	/**
	 * With a group id, empty search text lists all group members, searchAll queries the provider's
	 * filter URI over all contacts with the member ids passed along, and otherwise members whose
	 * display name contains the text are listed, e.g. "mei" becomes the LIKE pattern "%mei%".
	 * Without a group id only the data rows of selectedId are loaded.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> rc = null;
        switch (id) {
        case CONTACT_LIST_LOADER:
        	
        	String lookup = args.getString(NAME_KEY);
        	Log.d(TAG, "search |" + lookup + "|");      
        	
        	if (groupId != null) {
	        	if (TextUtils.isEmpty(lookup)) {
		        	rc = new CursorLoader(this,
		        			ContactsContract.Data.CONTENT_URI,
		        			ListQuery.PROJECTION_RAW,
		        			ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.Data.DATA1 + "= ?",
		        			new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Long.toString(groupId) },
		        			ListQuery.SORT_ORDER);
	        		
	        	}
	        	else if (searchAll) {
	            	// Uri.encode keeps spaces or slashes in the search text from breaking the path
	            	// segment.
	            	Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(lookup));
	            	rc = new FilteredContactCursorLoader(this,
	            			uri,
	            			ListQuery.PROJECTION_FILTER, 
	            			null, null,
	            			ListQuery.SORT_ORDER,
	            			groupJoinList, 0);
	        	} else {
	        		rc = new CursorLoader(this,
		        			ContactsContract.Data.CONTENT_URI,
		        			ListQuery.PROJECTION_RAW,
		        			ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.Data.DATA1 + "= ? AND " + ContactsContract.Data.DISPLAY_NAME + " like ?",
		        			new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Long.toString(groupId), "%"+ lookup +"%" },
		        			ListQuery.SORT_ORDER);
	        	}
	        	
        	} else {
        		rc = new CursorLoader(this,
	        			ContactsContract.Data.CONTENT_URI,
	        			ListQuery.PROJECTION_RAW,
	        			ContactsContract.Data.CONTACT_ID + "= ?",
	        			new String[] { Long.toString(selectedId) },
	        			null);
        	}
        	
        	break;
        }
        
        return rc;
	}
	
	/**
	 * Lets pickContact accept either a Fragment or an Activity as caller by routing each call to
	 * whichever one it holds.
	 */
	private static class ActivityOrFragment {
		private Fragment fragment;
		private Activity activity;

		/**
		 * Any non-Fragment argument is cast to Activity, so passing anything else throws
		 * ClassCastException here.
		 */
		ActivityOrFragment(Object activityOrFragment) {
			if (activityOrFragment instanceof Fragment) {
				this.fragment = (Fragment) activityOrFragment;
			} else {
				this.activity = (Activity) activityOrFragment;
			}
		}
		
		Context getContext() {
			// A fragment supplies the context of the activity it is attached to.
			return fragment != null ? fragment.getActivity() : activity;
		}
		
		void startActivityForResult(Intent i, int requestCode) {
			if (fragment != null)
				fragment.startActivityForResult(i, requestCode);
			else
				activity.startActivityForResult(i, requestCode);
		}
		
		void startActivity(Intent i) {
			if (fragment != null)
				fragment.startActivity(i);
			else
				activity.startActivity(i);
		}
		
		/**
		 * A fragment's onActivityResult is called directly; for an activity the method is looked
		 * up from the runtime class upward, so a subclass override is found before Activity's own.
		 */
		void onActivityResult(int requestCode, int resultCode, Intent intent) {
			if (fragment != null)
				fragment.onActivityResult(requestCode, resultCode, intent);
			else {
				// Activity.onActivityResult is protected, so it can only be reached by reflection
				try {
					Method m = null;
					// The loop stops at the first class declaring the method or after Object;
					// since Activity declares it, the search ends at Activity at the latest.
					for (Class<?> c = activity.getClass(); m == null && c != null; c = c.getSuperclass()) {
						try {
							m = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
						} catch (NoSuchMethodException e) { ; }
					}
					m.setAccessible(true);
					m.invoke(activity, requestCode, resultCode, intent);
				} catch (Throwable e) {
					// Any reflection failure is logged and the result is dropped.
					Log.w(TAG, "returning result failed", e);
				}
			}
		}
		
	}
	
	/**
	 * Starts the picker for a caller: read-only mode needs the server id of the contact to show,
	 * pick mode needs a group id. Both resolve provider ids on a worker thread and start the
	 * activity from onPostExecute; only pick mode asks for a result.
	 */
	public static void pickContact(final Object activityOrFragment, final int requestCode,
			final String groupId, final String title, final String serverId,
			final boolean readOnly) {
		
		if (readOnly && serverId == null) {
			throw new RuntimeException("serverId required if readOnly");
		}
		
		if (!readOnly && groupId == null) {
			throw new RuntimeException("groupId required if not readOnly");
		}
		
		final ActivityOrFragment requester = new ActivityOrFragment(activityOrFragment);
		
		// The explicit component means PickContact is started regardless of other handlers for
		// ACTION_PICK.
		final Intent startIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI, requester.getContext(), PickContact.class);
		if (title != null) {
			startIntent.putExtra(TITLE_KEY, title);
		}
		
		startIntent.putExtra(READ_ONLY_KEY, readOnly);
		
		
		
		// Read-only: finds the contact whose sourceid equals serverId and opens the activity with
		// startActivity, so the caller receives no result.
		if (readOnly) {
			new AsyncTask<Void, Void, Long>() {
	
				@Override
				protected Long doInBackground(Void... params) {
					
					Cursor cursor = null;
					
					
					try {
						cursor = requester.getContext().getContentResolver().query(
								ContactsContract.Data.CONTENT_URI, 
								new String[] { 
									"_id", 
									Data.CONTACT_ID 
								},
								"sourceid = ?",
								new String[] { serverId }, null);
						
						if (cursor.moveToFirst()) {
							// The first match wins; column 1 is the contact id.
							return cursor.getLong(1);
						}
						else {
							Log.d(TAG, "no contact_id found for serverId " + serverId);
						}
					} finally {
						try { cursor.close(); } catch (Exception e) { ; }
					}
					
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Long contactId) {
					startIntent.putExtra(CONTACT_ID_KEY, contactId);
					requester.startActivity(startIntent);

				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
		
			new AsyncTask<Void, Void, Object>() {
	
				@Override
				protected Object doInBackground(Void... params) {
					// Translates the group identifier into the provider's group row id, which the
					// picker receives under GROUP_ID_KEY.
					long groupRowId = Contacts.getGroupId(groupId, requester.getContext());
					
					startIntent.putExtra(GROUP_ID_KEY, groupRowId);
					    	
					Cursor cursor = null;
			    	
					try {
			    		// Lists the group's members that come from the app's account.
			    		cursor = requester.getContext().getContentResolver().query(
			    				ContactsContract.Data.CONTENT_URI, 
			    				new String[] { 
			    						"_id", 
			    						Data.DISPLAY_NAME_ALTERNATIVE,
			    						Data.CONTACT_ID,
			    						"sourceid"
			    				},
			    				Data.MIMETYPE + "= ? AND " + Data.DATA1 + "= ? AND account_type = ?",
			    				new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Long.toString(groupRowId), "ch.torsatec.account" },
			    				null);
			    		
			    		if (cursor.moveToFirst()) {
			    			
			    			// The first row's contact URI, name and server id become the result if
			    			// it proves to be the only row.
			    			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(2));
			    			String empName = cursor.getString(1);
			    			String serverId = cursor.getString(3);
			    			
			    			// exactly one contact in the group: return it without showing the picker
			    			if (!cursor.moveToNext()) {
				    			Intent msg = new Intent();
				    			msg.setData(contactUri);
				    			
				    			msg.putExtra(NAME_KEY, empName);
				    			msg.putExtra(SERVER_ID_KEY, serverId);
				    			
				    			return msg;
			    			}
			    		} 
			    		
			    		// Here serverId is the method parameter, since the one read above is
			    		// scoped to its block; when given, the matching group member's contact id
			    		// is returned so the picker opens with it selected.
			    		if (serverId != null) {
			    			// The first cursor is closed before the variable is reused; finally
			    			// closes the second.
			    			try { cursor.close(); } catch (Exception e) { ; }
			    			cursor = requester.getContext().getContentResolver().query(
			    					ContactsContract.Data.CONTENT_URI, 
				    				new String[] { 
				    						"_id", 
				    						Data.CONTACT_ID
				    				},
				    				Data.MIMETYPE + "= ? AND " + Data.DATA1 + "= ? AND sourceid = ?",
				    				new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Long.toString(groupRowId), serverId },
				    				null);
				    		
				    		if (cursor.moveToFirst()) {
				    			return cursor.getLong(1);
				    		}
			    		}
			    		
			    		return null;
					} finally {
						try { cursor.close(); } catch (Exception e) { ; }
					}
				}
				
				@Override
				protected void onPostExecute(Object result) {
					// null starts the picker with nothing preselected, an Intent goes straight to
					// the caller as an OK result without showing the picker, and a Long starts the
					// picker with that contact preselected.
					if (result == null) {
						requester.startActivityForResult(startIntent, requestCode);
					}
					else if (result instanceof Intent) {
						requester.onActivityResult(requestCode, RESULT_OK, (Intent) result);
					}
					else {
						startIntent.putExtra(CONTACT_ID_KEY, (Long) result);
						requester.startActivityForResult(startIntent, requestCode);
					}
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
        case CONTACT_LIST_LOADER:
            adapter.swapCursor(cursor);
            // Looks up the preselected contact once, expands it and scrolls to it; the id is
            // cleared even when no row matches.
            if (initialExpandedGroup !=  null) {
            	int groupCount = adapter.getGroupCount();
                
                // find position for initial id
                for (int i=0; i < groupCount; i++) {
                	Cursor curGroup = (Cursor) adapter.getGroup(i);
                	long id = curGroup.getLong(ListQuery.COL_ID);
                	// For example, with initialExpandedGroup 42 found at cursor position 3, group
                	// 3 is expanded and selected.
                	if (initialExpandedGroup.longValue() == id) {
                		getExpandableListView().expandGroup(i);
                		getExpandableListView().setSelection(i);
                		break;
                	}
                }
                initialExpandedGroup = null;
            }
            break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
        case CONTACT_LIST_LOADER:
            // Drops the old cursor so the adapter stops using it once the loader releases it.
            adapter.swapCursor(null);
            break;
		}
	}
	
	/**
	 * Unchecks the radio button in each row view currently attached to the list; rows off screen
	 * get their state from bindGroupView when bound, and views without a selector are skipped.
	 */
	protected void deselectAll() {
		ExpandableListView listView = getExpandableListView();
		int firstPos  = ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(listView.getFirstVisiblePosition()));
		int lastPos  = ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(listView.getLastVisiblePosition()));
    	int vi = 0;
        
        for (int i=0; i < listView.getChildCount(); i++) {
        	ViewGroup vg = (ViewGroup) listView.getChildAt(vi);
        	vi++;
        	if (vg != null) {
	        	RadioButton rb = (RadioButton) vg.findViewById(R.id.selector);
	        	if (rb != null) {
	        		rb.setChecked(false);
	        	}
        	}
        }
    }
	
	
	/**
	 * Collects the contact ids of the group's members, ordered by display name, on a worker thread
	 * and assigns groupJoinList when done.
	 */
	private void initGroupJoinList(final long groupId) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				List<String> ids = new ArrayList<String>();
				
				Cursor c = null;
				try {
					c = getContentResolver().query(
							Data.CONTENT_URI,
							new String[] { Data.CONTACT_ID },
							Data.MIMETYPE + " = ? AND " + Data.DATA1 + " = ?",
							new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, Long.toString(groupId) },
							Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
					
					while (c.moveToNext()) {
						ids.add(c.getString(0));
					}
				} finally {
					try { c.close(); } catch (Exception e) { ; }
				}
				
				PickContact.this.groupJoinList = ids;
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


}
