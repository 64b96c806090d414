/*
 * A dialog fragment that edits a transport filter. The filter can be set to open items, a single
 * day or a transportation group; the date steps by one day or seven days, and the group comes from
 * a spinner fed by a cursor loader. onCreate rebuilds the filter from the saved state or the
 * "filter" argument, and the view listeners then change it in place. On OK the filter is handed
 * back as a bundle to the target fragment's onActivityResult and the dialog dismisses.
 * filterOnChanged shows only the control that matches the current mode.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.reporting.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TransportFilterDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String TAG = TransportFilterDialog.class.getSimpleName();
  public static final int DIALOG_ID = 101;
  private static final int TRANSPORTGROUP_LOADER = 1;

  /**
   * Working copy of the filter, built in onCreate and changed by every listener, so it must exist
   * before onCreateView reads it.
   */
  ContractModel.TransportationFilter filter;
  /**
   * Captured once, when the instance is created; forward date steps are bounded by this instant,
   * not by the live clock.
   */
  Date now = new Date();
  /**
   * One day in milliseconds (86,400,000); the seven-day constant below multiplies this long value.
   */
  static final long ONE_DAY = 24 * 60 * 60 * 1000;
  static final long SEVEN_DAYS = 7 * ONE_DAY;
  private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
  /**
   * "EE" gives the short weekday name in the default locale; the date label shows it in front of
   * the short date.
   */
  private static final DateFormat dayFormat = new SimpleDateFormat("EE");

  RadioButton openButton;
  RadioButton dayButton;
  RadioButton groupButton;
  Spinner groupSpinner;
  SimpleCursorAdapter groupAdapter;
  ViewGroup dateSelection;

  /**
   * Stores the filter bundle under "filter", the same key onCreate reads back. The caller must
   * also set a target fragment, because both the OK and cancel buttons report to
   * getTargetFragment().
   */
  public static TransportFilterDialog newInstance(Bundle filter) {
    TransportFilterDialog dialog = new TransportFilterDialog();
    Bundle args = new Bundle();
    args.putBundle("filter", filter);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.transport_filter_dialog, container, true);

    dateSelection = (ViewGroup) view.findViewById(R.id.date_selection);
    ((TextView) view.findViewById(R.id.filter_date)).setText(dayFormat.format(filter.getDate())
        + " " + dateFormat.format(filter.getDate()));

    ((ImageButton) view.findViewById(R.id.filter_date_minus))
    .setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Stepping back has no lower bound.
        filter.setDate(new Date(filter.getDate().getTime() - ONE_DAY));
        showDate();
      }
    });

    ((ImageButton) view.findViewById(R.id.filter_date_fast_minus))
    .setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        filter.setDate(new Date(filter.getDate().getTime() - SEVEN_DAYS));
        showDate();
      }
    });

    ((ImageButton) view.findViewById(R.id.filter_date_plus)).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Date newDate = new Date(filter.getDate().getTime() + ONE_DAY);
        // A one-day step is taken only if the new date stays before now; otherwise the click does
        // nothing.
        if (newDate.before(now)) {
          filter.setDate(newDate);
          showDate();
        }
      }
    });

    ((ImageButton) view.findViewById(R.id.filter_date_fast_plus))
    .setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Date newDate = new Date(filter.getDate().getTime() + SEVEN_DAYS);
        // Unlike the one-day step, this step clamps: if the date is 3 days before now, adding 7
        // days would pass now, so the date becomes now itself.
        if (newDate.before(now)) {
          filter.setDate(newDate);
        } else {
          filter.setDate(now);
        }
        showDate();
      }
    });

    openButton = (RadioButton) view.findViewById(R.id.filter_on_open);
    // The buttons are checked before the change listener is attached, so setting them does not
    // fire filterOnChanged; visibility is applied once at the end of onCreateView.
    openButton.setChecked(filter.getFilterOn() == ContractModel.FilterOn.OPEN);
    dayButton = (RadioButton) view.findViewById(R.id.filter_on_day);
    dayButton.setChecked(filter.getFilterOn() == ContractModel.FilterOn.DAY);
    groupButton = (RadioButton) view.findViewById(R.id.filter_on_group);
    groupButton.setChecked(filter.getFilterOn() == ContractModel.FilterOn.GROUP);
    ((RadioGroup)view.findViewById(R.id.filteron_selection)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unmatched id leaves the mode unchanged, but filterOnChanged still runs.
        if (checkedId == R.id.filter_on_open) {
          filter.setFilterOn(ContractModel.FilterOn.OPEN);
        } else if (checkedId == R.id.filter_on_day) {
          filter.setFilterOn(ContractModel.FilterOn.DAY);
        } else if (checkedId == R.id.filter_on_group) {
          filter.setFilterOn(ContractModel.FilterOn.GROUP);
        }
        filterOnChanged();
      }
    });

    groupSpinner = (Spinner) view.findViewById(R.id.transportationGroup);
    // The adapter starts with no cursor and is filled by swapCursor in onLoadFinished; only the
    // "name" column is shown, in text1.
    groupAdapter = new SimpleCursorAdapter(getActivity(),
        android.R.layout.simple_spinner_dropdown_item, null,
        new String[] {"name"}, new int[] {
            android.R.id.text1}, 0);
    groupSpinner.setAdapter(groupAdapter);
    groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,
          long id) {
        // The spinner position equals the cursor row because the adapter lists rows in cursor
        // order; the group counts as closed only when isClosed is exactly 1.
        Cursor cursor = groupAdapter.getCursor();
        cursor.moveToPosition(position);
        filter.setTransportationGroup(cursor.getString(GroupQuery.COL_KEY),
            cursor.getString(GroupQuery.COL_NAME),
            cursor.getInt(GroupQuery.COL_CLOSED) == 1);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    ((ImageButton) view.findViewById(R.id.filter_ok)).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent data = new Intent();
        // The result carries the edited filter under the same "filter" key used for the input.
        data.putExtra("filter", filter.asBundle());
        getTargetFragment().onActivityResult(getTargetRequestCode(), android.app.Activity.RESULT_OK, data);
        dismiss();
      }
    });
    ((ImageButton) view.findViewById(R.id.filter_cancel)).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Cancel reports RESULT_CANCELED with an empty intent, so the caller gets none of the
        // edits.
        getTargetFragment().onActivityResult(getTargetRequestCode(), android.app.Activity.RESULT_CANCELED, new Intent());
        dismiss();
      }
    });
    getDialog().setTitle(R.string.title_transport_filter);
    filterOnChanged();
    // forceLoad starts the group query at once; the empty bundle is ignored by onCreateLoader.
    getLoaderManager().initLoader(TRANSPORTGROUP_LOADER, new Bundle(), this).forceLoad();
    return view;
  }

  /**
   * Uses getView(), so it works only after onCreateView has returned; the date buttons call it
   * after each change.
   */
  void showDate() {
    ((TextView) getView().findViewById(R.id.filter_date)).setText(dayFormat.format(filter.getDate())
        + " " + dateFormat.format(filter.getDate()));
  }

  void filterOnChanged() {
    // INVISIBLE rather than GONE keeps the hidden control's space in the layout.
    switch (filter.getFilterOn()) {
      case OPEN:
        dateSelection.setVisibility(View.INVISIBLE);
        groupSpinner.setVisibility(View.INVISIBLE);
        break;
      case DAY:
        dateSelection.setVisibility(View.VISIBLE);
        groupSpinner.setVisibility(View.INVISIBLE);
        break;
      case GROUP:
        dateSelection.setVisibility(View.INVISIBLE);
        groupSpinner.setVisibility(View.VISIBLE);
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state takes precedence over the arguments, so edits survive recreation; both bundles
    // use the "filter" key.
    Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
    Bundle filterArgs = args.getBundle("filter");
    filter = new ContractModel.TransportationFilter(filterArgs);
    setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Torsatec_Dialog);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBundle("filter", filter.asBundle());
    super.onSaveInstanceState(outState);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Log.d(TAG, "loader created " + id);
    // Only the group loader id is known; any other id yields null.
    switch (id) {
      case TRANSPORTGROUP_LOADER:
        return new CursorLoader(getActivity(),
            GroupQuery.URI,
            GroupQuery.PROJECTION,
            null,
            null,
            GroupQuery.ORDER_BY);
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    int loaderId = loader.getId();
    switch (loaderId) {
      case TRANSPORTGROUP_LOADER:
        // Walks the fresh cursor from before its first row, counting positions from 0. For
        // example, a matching key in the third row selects position 2; with no match, no selection
        // is set.
        if (filter.getTransportationGroupId() != null) {
          int position = 0;
          while (cursor.moveToNext()) {
            if (filter.getTransportationGroupId().equals(
                cursor.getString(GroupQuery.COL_KEY))) {
              groupSpinner.setSelection(position);
              break;
            }
            position++;
          }
        } else if (cursor.moveToFirst()) {
          groupSpinner.setSelection(0);
        }
        // The group option is disabled when no groups exist.
        groupButton.setEnabled(cursor.getCount() > 0);
        groupAdapter.swapCursor(cursor);
        break;
    }

  }

  @Override
  public void onLoaderReset(Loader<Cursor> loadder) {
  }

  /**
   * The projection order fixes the indexes below: name 0, key 1, isClosed 2. The _ID column is
   * included because cursor adapters require an "_id" column.
   */
  private static class GroupQuery {
    static final Uri URI = Contracts.TransportationGroup.CONTENT_URI;
    /**
     * Newest groups first.
     */
    static final String ORDER_BY = "createdAt DESC";
    static final String PROJECTION[] = {
      "name",
      "key",
      "isClosed",
      BaseColumns._ID,
    };
    static final int COL_NAME = 0;
    static final int COL_KEY = 1;
    static final int COL_CLOSED = 2;
  }
}
