/*
 * Shows device contacts as an expandable list whose group rows show a display name and whose
 * detail child is filled in asynchronously. Typing in the search field or pressing the more/less
 * buttons calls performSearch, which restarts the single list loader. onCreateLoader then picks a
 * query from the current text and the searchAll flag, and onLoadFinished swaps the resulting
 * cursor into the adapter. Expanding a group builds a detail view, and LoadDetailTask reads
 * addresses, phones, notes and, for own-account contacts, employee phones off the UI thread. Those
 * results are shared through detailCache.
 */
package ch.torsatec.mdc.provider.activity;

import android.app.ExpandableListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.ListWithExpandableDetailAdapter;
import ch.torsatec.mdc.provider.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactInformation extends ExpandableListActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final int CONTACT_LIST_LOADER = 0;
	private static final String NAME_KEY = "name";

	ListWithExpandableDetailAdapter adapter;

	private boolean searchAll = false;

	private String searchName = null;

	/**
	 * Columns read by the group list. COL_DISPLAY_NAME and COL_ID are positions in PROJECTION_RAW,
	 * so reordering the array means changing them too. Sorting uses the alternative display name
	 * with localized collation, the same name each group row shows.
	 */
	private static final class ListQuery {
		static final String[] PROJECTION_RAW = new String[] {
				Phone.DISPLAY_NAME_ALTERNATIVE, // 0
				Contacts._ID // 1
		};
		static final int COL_DISPLAY_NAME = 0;
		static final int COL_ID = 1;
		final static String SORT_ORDER = Phone.DISPLAY_NAME_ALTERNATIVE
				+ " COLLATE LOCALIZED ASC";
	}

	static final String TAG = ContactInformation.class.getSimpleName();

	/**
	 * Keyed by contact id. It is synchronized because LoadDetailTask writes it on a background
	 * thread and again in onPostExecute on the UI thread. Nothing here removes entries, so details
	 * stay as first loaded while the activity lives.
	 */
	final Map<Long, ContactDetails> detailCache = Collections.synchronizedMap(new HashMap<Long, ContactDetails>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ViewGroup root = (ViewGroup) getLayoutInflater().inflate(
				R.layout.expandable_list, null);
		setContentView(root);

		((TextView) findViewById(R.id.search_text))
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Open groups are collapsed before the list is queried again, because
						// group positions will refer to different contacts once the new cursor
						// arrives.
						for (int i = 0; i < adapter.getGroupCount(); i++) {
							if (getExpandableListView().isGroupExpanded(i)) {
								getExpandableListView().collapseGroup(i);
							}
						}

						searchName = s.toString();
						performSearch();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});

		((ImageButton) findViewById(R.id.cancel_button))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		adapter = new ListWithExpandableDetailAdapter(this,
				R.layout.group_item_open, R.layout.group_item_closed,
				R.layout.contact_detail) {

			@Override
			protected void bindGroupView(View view, Context context,
					Cursor cursor, boolean isExpanded) {
				final TextView name = (TextView) view.findViewById(R.id.name);

				String value = cursor.getString(ListQuery.COL_DISPLAY_NAME);
				name.setText(value);
			}

			@Override
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {

				// Column 1 is ListQuery.COL_ID, the contact id of this group's row.
				final Long contactId = ((Cursor) adapter.getGroup(groupPosition))
						.getLong(1);
				// A recycled child tagged with this contact already holds its details, so it is
				// returned as is. Otherwise a fresh view is built with a null convertView, because
				// populateDetails only appends rows and would mix in another contact's data.
				if (convertView != null && contactId.equals(convertView.getTag()))
					return convertView; 
					
				Log.d(TAG, "create new View contactId:" + contactId
						+ " convert:"
						+ (convertView != null ? convertView.getTag() : "NULL"));

				final View childView = super.getChildView(groupPosition,
						childPosition, isLastChild, null, parent);
				childView.setTag(contactId);

				// The cache lookup happens inside doInBackground, so a contact loaded before
				// returns at once without any queries, while a new one is queried off the UI
				// thread.
				new LoadDetailTask() {
					@Override
					protected void onPostExecute(ContactDetails details) {
						detailCache.put(contactId, details);
						populateDetails(childView, details);
					}
				}.execute(contactId);

				return childView;
			}
		};
		setListAdapter(adapter);

		final ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
		// Keeps at most one group expanded: opening one group collapses every other expanded
		// group.
		listView.setOnGroupExpandListener(new OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					if (listView.isGroupExpanded(i)) {
						if (i != groupPosition) {
							listView.collapseGroup(i);
						}
					}
				}
			}
		});
		listView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
			}
		});

		final ImageButton moreButton = (ImageButton) findViewById(R.id.more_button);
		final ImageButton lessButton = (ImageButton) findViewById(R.id.less_button);

		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moreButton.setVisibility(View.GONE);
				lessButton.setVisibility(View.VISIBLE);
				// With searchAll set, onCreateLoader uses the provider's filter URI instead of the
				// display-name LIKE match.
				searchAll = true;
				performSearch();
			}
		});

		lessButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lessButton.setVisibility(View.GONE);
				moreButton.setVisibility(View.VISIBLE);
				searchAll = false;
				performSearch();
			}
		});

		moreButton.setVisibility(View.VISIBLE);
		performSearch();
	}

	/**
	 * The loader is destroyed first because initLoader reuses an existing loader with the same id
	 * and ignores new arguments. forceLoad then starts the query. The filter travels in the Bundle
	 * under NAME_KEY, while searchAll is read from the field when the loader is created.
	 */
	void performSearch() {
		Bundle args = new Bundle();
		args.putString(NAME_KEY, searchName);

		LoaderManager loaderManager = getLoaderManager();
		loaderManager.destroyLoader(CONTACT_LIST_LOADER);
		loaderManager.initLoader(CONTACT_LIST_LOADER, args, this)
				.forceLoad();
	}


	/**
	 * Result of LoadDetailTask for one contact. Lists start empty, and the String fields stay null
	 * when no matching data row exists; populateDetails uses that to skip the postal row and hide
	 * the note.
	 */
	static class ContactDetails {
		String postalAddress;
		List<String> mobileAddress = new ArrayList<String>();
		List<String> phoneAddress = new ArrayList<String>();
		List<EmployeeDetails> employees = new ArrayList<EmployeeDetails>();
		String noteText;
	}

	static class EmployeeDetails {
		long id;
		String name;
		List<String> mobileAddress = new ArrayList<String>();
		List<String> phoneAddress = new ArrayList<String>();
	}

	/**
	 * Appends label/content rows to detail_table in this order: postal address, each mobile
	 * number, each other phone number, then one row per employee with the name as label. An
	 * employee's numbers are joined by newlines, each followed by a mobile or phone suffix. For
	 * example, one mobile m and one work number w give m plus the mobile suffix, a newline, then w
	 * plus the phone suffix. The note view is shown only when noteText is set.
	 */
	protected void populateDetails(final View parentView, ContactDetails item) {
		final TableLayout table = (TableLayout) parentView
				.findViewById(R.id.detail_table);

		LayoutInflater inflater = getLayoutInflater();

		if (item.postalAddress != null) {

			final TableRow row = (TableRow) inflater.inflate(
					R.layout.contact_detail_row1, null, false);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView content = (TextView) row.findViewById(R.id.content);

			label.setText(getResources().getString(
					R.string.partner_postal_address));
			content.setText(item.postalAddress);

			table.addView(row);
		}

		for (String number : item.mobileAddress) {
			final TableRow row = (TableRow) inflater.inflate(
					R.layout.contact_detail_row1, null, false);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView content = (TextView) row.findViewById(R.id.content);

			label.setText(getResources()
					.getString(R.string.partner_mobilenumber));
			content.setText(number);

			table.addView(row);
		}

		for (String number : item.phoneAddress) {
			final TableRow row = (TableRow) inflater.inflate(
					R.layout.contact_detail_row1, null, false);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView content = (TextView) row.findViewById(R.id.content);

			label.setText(getResources().getString(R.string.partner_phonenumber));
			content.setText(number);

			table.addView(row);
		}

		final String mobileSuffix = " ("
				+ parentView.getResources().getString(R.string.partner_mobilenumber)
				+ ")";
		final String phoneSuffix = " ("
				+ parentView.getResources().getString(R.string.partner_phonenumber)
				+ ")";

		for (EmployeeDetails employee : item.employees) {
			final TableRow row = (TableRow) inflater.inflate(
					R.layout.contact_detail_row1, null, false);
			TextView label = (TextView) row.findViewById(R.id.label);
			TextView content = (TextView) row.findViewById(R.id.content);

			label.setText(employee.name);

			StringBuilder number = new StringBuilder();
			// sep stays empty for the first number, so the text never starts with a newline.
			String sep = "";
			for (String s : employee.mobileAddress) {
				number.append(sep + s + mobileSuffix);
				sep = "\n";
			}
			for (String s : employee.phoneAddress) {
				number.append(sep + s + phoneSuffix);
				sep = "\n";
			}

			content.setText(number.toString());
			table.addView(row);
		}

		TextView noteText = (TextView) parentView.findViewById(R.id.note);
		if (item.noteText != null) {
			noteText.setText(item.noteText);
			noteText.setVisibility(View.VISIBLE);
		}
		else {
			noteText.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds ContactDetails for one contact id with up to four content resolver queries and caches
	 * the result before handing it to onPostExecute.
	 */
	class LoadDetailTask extends AsyncTask<Long, Void, ContactDetails> {

		@Override
		protected ContactDetails doInBackground(Long... arg0) {
			long contactId = arg0[0];
			
			if (detailCache.containsKey(contactId))
				return detailCache.get(contactId);
			
			long now = System.currentTimeMillis();
			ContactDetails details = new ContactDetails();

			Cursor cursor = null;
			Cursor cursor2= null;
			Cursor employeeCursor = null;
			Cursor cursor3 = null;


			try {
				// read basic information
				cursor = getContentResolver().query(Data.CONTENT_URI,
						new String[] { StructuredName.MIMETYPE,
								StructuredName.DATA1, StructuredName.DATA2 },
						StructuredName.CONTACT_ID + "=? ",
						new String[] { Long.toString(contactId) }, null);
				// data1 holds the value and data2 the phone type. A later postal or note row
				// overwrites an earlier one. Work fax numbers are dropped, and every other
				// non-mobile phone type counts as a phone number.
				while (cursor.moveToNext()) {
					String mime = cursor.getString(0);
					int type = cursor.getInt(2);
					if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
						details.postalAddress = cursor.getString(1);
					} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
						if (Phone.TYPE_MOBILE == type) {
							details.mobileAddress.add(cursor.getString(1));
						} else if (Phone.TYPE_FAX_WORK != type) {
							details.phoneAddress.add(cursor.getString(1));
						}
					} else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
						details.noteText = cursor.getString(1);
					}
				}

				// A row exists only if the contact has a raw contact of the app's own account
				// type. Its SOURCE_ID is the value that employee data rows carry in SYNC1.
				cursor2 = getContentResolver().query(Data.CONTENT_URI,
						new String[] { StructuredName._ID, RawContacts.SOURCE_ID }, 
						Data.CONTACT_ID+" = ? AND "+RawContacts.ACCOUNT_TYPE+" = ?",
						new String[] {Long.toString(contactId), "ch.torsatec.account"}, null );
				// employees are only loaded for contacts of the own account
				if (cursor2.moveToNext()) {
					String employerId = cursor2.getString(1);
				
					StringBuilder sb = new StringBuilder();
					sb.append(StructuredName.CONTACT_ID + " in (");
					String sep = "";
					List<String> ids = new ArrayList<String>();
					employeeCursor = getContentResolver().query(Data.CONTENT_URI, 
							new String[] {StructuredName.CONTACT_ID}, 
							StructuredName.SYNC1+"= ?", 
							new String[] {employerId}, null);
					// Adds one placeholder per matching data row. For example, rows for contacts 7
					// and 9 give "contact_id in ( ? , ? )" with arguments "7" and "9". A contact
					// with several such rows appears several times, which IN accepts.
					while (employeeCursor.moveToNext()) {
						sb.append(sep+" ? ");
						ids.add(Long.toString(employeeCursor.getLong(0)));
						sep = ",";
					}
					sb.append(")");
					// Ordering by contact id keeps each employee's rows next to each other, which
					// the grouping loop below relies on.
					cursor3 = getContentResolver().query(Data.CONTENT_URI,
							new String[] { StructuredName.MIMETYPE,	
									StructuredName.DATA1, StructuredName.DATA2,
									StructuredName.CONTACT_ID, StructuredName.DISPLAY_NAME_ALTERNATIVE  },
							sb.toString(),
							ids.toArray(new String[0]),
							StructuredName.CONTACT_ID);

					EmployeeDetails employee = null;
					while (cursor3.moveToNext()) {
						long id = cursor3.getLong(3);
						// A new EmployeeDetails starts whenever the contact id changes. The name
						// comes from the first structured-name row, and only mobile, work and home
						// numbers are kept.
						if (employee==null || employee.id != id) {
							employee = new EmployeeDetails();
							employee.id = id;
							details.employees.add(employee);
						}
						String mime = cursor3.getString(0);
						if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
							if (employee.name==null) {
								employee.name = cursor3.getString(4);
							}
						}
						else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
							int type = cursor3.getInt(2);
							if (Phone.TYPE_MOBILE == type) {
								employee.mobileAddress.add(cursor3.getString(1));
							}
							else if (Phone.TYPE_WORK == type || Phone.TYPE_HOME == type) {
								employee.phoneAddress.add(cursor3.getString(1));
							}
						}
					}
					// Employees without a name sort first; the rest are ordered by
					// String.compareTo on the name.
					Collections.sort(details.employees, new Comparator<EmployeeDetails>() {

						@Override
						public int compare(EmployeeDetails lhs, EmployeeDetails rhs) {
							if (lhs.name == null)
								return rhs.name == null ? 0 : -1;
							if (rhs.name == null)
								return 1;
							return	lhs.name.compareTo(rhs.name);
						}
					});
				}
				
			} finally {
				// Each close is wrapped on its own, so a cursor left null by a skipped branch or
				// an earlier failure does not stop the others from closing.
				try {
					cursor.close();
				} catch (Exception e) {
				}
				try {
					cursor2.close();
				} catch (Exception e) {
				}
				try {
					employeeCursor.close();
				} catch (Exception e) {
				}
				try {
					cursor3.close();
				} catch (Exception e) {
				}
			}
			
			detailCache.put(contactId, details);
			long elapsed = System.currentTimeMillis() - now;
			Log.d(TAG, "contact details loaded in "+elapsed+" ms");
			return details;

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Three queries are possible. An empty or null filter lists every contact. With searchAll,
		// the provider's filter URI does its own name matching. Otherwise display names containing
		// the text match; for example, "ann" becomes the LIKE argument "%ann%".
		switch (id) {
		case CONTACT_LIST_LOADER:
			String filter = args.getString(NAME_KEY);
			Log.d(TAG, "search |" + filter + "|");
			if (TextUtils.isEmpty(filter)) {
				// Since there's no search string, use the content URI that
				// searches the entire Contacts table
				return new CursorLoader(this, Contacts.CONTENT_URI,
						ListQuery.PROJECTION_RAW, // Just the columns we're interested in
						null, // select everything
						null, // select everything
						ListQuery.SORT_ORDER);
			} else {
				if (searchAll) {
					// Searches for a contacts that matches the search string from
					// the user interface
					Uri contentUri = Uri.withAppendedPath(
							Contacts.CONTENT_FILTER_URI, Uri.encode(filter));

					return new CursorLoader(this, contentUri,
							ListQuery.PROJECTION_RAW, // Just the columns we're interested in
							null,
							null,
							ListQuery.SORT_ORDER);
				} else {
					return new CursorLoader(this, Contacts.CONTENT_URI,
							ListQuery.PROJECTION_RAW, // Just the columns we're interested in
							Contacts.DISPLAY_NAME + " like ?",
							new String[] { "%" + filter + "%" },
							ListQuery.SORT_ORDER);
				}
			}

		default:
			// An invalid id was passed in
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if (loader.getId() == CONTACT_LIST_LOADER) {
			adapter.swapCursor(c);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == CONTACT_LIST_LOADER) {
			// Washes out the old cursor from the adapter.
			adapter.swapCursor(null);
		}
	}
}
