/*
 * Lets the user edit a ContractModel.StandardFilter, which holds a day, an open-or-all contract
 * state and a contract type, and hands the edited filter back to the fragment that opened the
 * dialog. onCreate rebuilds the filter from the saved state or from the arguments built by
 * newInstance. The listeners wired in onCreateView then change that one filter object in place,
 * and onSaveInstanceState writes it back out. OK sends the filter as a bundle and cancel sends
 * RESULT_CANCELED, both through the target fragment's onActivityResult, so a target fragment must
 * be set before the dialog is shown. The contract type spinner starts empty and is filled later by
 * a background task.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.provider.tasks.ContractTypeData;
import ch.torsatec.mdc.provider.tasks.LoadContractTypeTask;
import ch.torsatec.mdc.reporting.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class StandardFilterDialog extends DialogFragment {

	final static String TAG = StandardFilterDialog.class.getSimpleName();
	
	public final static int DIALOG_ID = 100;

	/**
	 * The l suffix makes the product a long, which is 86,400,000 ms.
	 */
	static final long ONE_DAY = 1000l * 60 * 60 * 24;

	static final long SEVEN_DAYS = 7 * ONE_DAY;

	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

	private static final DateFormat dayFormat = new SimpleDateFormat("EE");
	
	public final static String KEY_FILTER_BUNDLE = "filter";

	ContractModel.StandardFilter filter;

	/**
	 * Taken once when the fragment is created, so the forward-step limit stays fixed while the
	 * dialog is open.
	 */
	Date now = new Date();

	/**
	 * Puts the filter bundle under KEY_FILTER_BUNDLE, which is the key onCreate reads it back
	 * from.
	 */
	public static StandardFilterDialog newInstance(Bundle filter) {
		StandardFilterDialog panel = new StandardFilterDialog();
		Bundle b = new Bundle();
		b.putBundle(KEY_FILTER_BUNDLE, filter);
		panel.setArguments(b);

		return panel;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, 
			                 ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.standard_filter_dialog, container, true);

		((TextView) v.findViewById(R.id.filter_date)).setText(dayFormat.format(filter.getDate()) + " " + dateFormat.format(filter.getDate()));
		((ImageButton) v.findViewById(R.id.filter_date_minus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stepping back has no lower bound.
				filter.setDate(new Date(filter.getDate().getTime() - ONE_DAY));
				showDate();
			}

		});
		((ImageButton) v.findViewById(R.id.filter_date_fast_minus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filter.setDate(new Date(filter.getDate().getTime() - SEVEN_DAYS));
				showDate();
			}
		});

		((ImageButton) v.findViewById(R.id.filter_date_plus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date newDate = new Date(filter.getDate().getTime() + ONE_DAY);
				// A single step forward applies only if the new date is strictly before now;
				// otherwise the click changes nothing.
				if (newDate.before(now)) {
					filter.setDate(newDate);
					showDate();
				}
			}
		});

		((ImageButton) v.findViewById(R.id.filter_date_fast_plus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date newDate = new Date(filter.getDate().getTime() + SEVEN_DAYS);
				// Unlike the one-day step, an overshoot is clamped to now rather than ignored. For
				// example, if the date is now minus 3 days, +7 days would pass now, so the date
				// becomes now.
				if (newDate.before(now)) {
					filter.setDate(newDate);
				} else {
					filter.setDate(now);
				}
				showDate();
			}

		});

		((RadioButton) v.findViewById(R.id.filter_open)).setChecked(!filter.isFilterAll());
		((RadioButton) v.findViewById(R.id.filter_all)).setChecked(filter.isFilterAll());
		((RadioGroup) v.findViewById(R.id.contractstate_selection))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any checked id other than filter_all means open contracts only.
						filter.setFilterAll(checkedId == R.id.filter_all);
					}
				});

		final Spinner spinner = (Spinner) v.findViewById(R.id.contractType);
		// The adapter is created empty here; the load task below adds the entries once the types
		// arrive.
		final ArrayAdapter<TGEntry> spinnerAdapter = new ArrayAdapter<StandardFilterDialog.TGEntry>(getActivity(),
				android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TGEntry et = spinnerAdapter.getItem(position);
				// The first "all" entry has a null key, so choosing it stores a null contract type
				// id.
				filter.setContractType(et.key, et.name);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		((ImageButton) v.findViewById(R.id.filter_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra(KEY_FILTER_BUNDLE, filter.asBundle());
				// Returns the filter as it stands after the user's edits.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);
				dismiss();
			}
		});

		((ImageButton) v.findViewById(R.id.filter_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
				dismiss();
			}
		});
		
		getDialog().setTitle(R.string.title_standard_filter);

		new LoadContractTypeTask(getActivity()) {
			@Override
			protected void onPostExecute(ContractTypeData[] result) {
				// The task can finish after the view is gone; in that case the spinner is not
				// touched.
				if (getView() == null) {
					Log.w(TAG, "no view");
					return;
				}
				
				Set<ReportType> reportTypes = new HashSet<ReportType>();
				Spinner contractType = (Spinner) getView().findViewById(R.id.contractType);
				@SuppressWarnings("unchecked")
				ArrayAdapter<StandardFilterDialog.TGEntry> adapter = (ArrayAdapter<StandardFilterDialog.TGEntry>) contractType.getAdapter();
				String all = getResources().getString(R.string.all_contract_types);
				// "All contract types" always sits at position 0.
				adapter.add(new TGEntry(all, null));
				// pos is the index to select, and it stays at 0 ("all") if nothing matches. pos2
				// is the adapter index that the next STANDARD entry will get. Example: with types
				// A (STANDARD), B (SCHEDULED) and C (STANDARD) and C matching the filter, the
				// adapter holds all, A, C and pos ends at 2.
				int pos = 0;
				int pos2 = 1;
				for (ContractTypeData ctd : result) {
					reportTypes.add(ctd.getReportType());

					// Only STANDARD types are listed, so pos2 counts only those.
					if (ctd.getReportType() == ReportType.STANDARD) {
						adapter.add(new TGEntry(ctd.getName(), ctd.getContractTypeId()));
						if (ctd.getContractTypeId().equals(filter.getContractTypeId())) {
							pos = pos2;
						}
						pos2++;
					}
				}
				contractType.setSelection(pos, false);

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return v;
	}

	/**
	 * Needs a live view, and uses the same day-name plus short-date text as the first display.
	 */
	void showDate() {
		((TextView) getView().findViewById(R.id.filter_date)).setText(dayFormat.format(filter.getDate()) + " " + dateFormat.format(filter.getDate()));
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments, so edits survive recreation. Both hold the filter
		// under the same key.
		Bundle f = savedInstanceState == null ? getArguments() : savedInstanceState;

		f = f.getBundle(KEY_FILTER_BUNDLE);

		filter = new ContractModel.StandardFilter(f);
		setStyle(STYLE_NORMAL, R.style.Theme_Torsatec_Dialog);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBundle(KEY_FILTER_BUNDLE, filter.asBundle());
		super.onSaveInstanceState(outState);
	}

	/**
	 * One spinner row. ArrayAdapter shows toString, which is the name, and key is the contract
	 * type id.
	 */
	class TGEntry {
		final String name;
		final String key;
		protected TGEntry(String name, String key) {
			super();
			this.name = name;
			this.key = key;
		}

		@Override
		public String toString() {
			return name;
		}
	}
	
	
}
