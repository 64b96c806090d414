/*
 * Loading is chained: LoadOpenRepository fetches the open groups, then TransportValidation checks
 * them. Only after that does each group enter the list together with its problem text. The adapter
 * draws each group with its loading rows and a checkbox, and checked keys gather in selectedKeys.
 * The OK button is enabled only while that set is non-empty; it passes the keys to
 * CloseRepositoryTask and returns the task's names.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.tasks.CloseRepositoryTask;
import ch.torsatec.mdc.provider.tasks.LoadOpenRepository;
import ch.torsatec.mdc.reporting.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Closes loading groups (transports): lists the open groups with their loadings and what keeps
 * each from being closed (TransportValidation: the group must be empty, its reports and positions
 * complete). The checked groups are closed with their reports (CloseRepositoryTask). Result:
 * repositoryNumber (the groups' keys) and repositoryName (their new names), index by index.
 */
public class CloseRepositoryActivity extends ListActivity {
	public static final String REPOSITORY_ID_KEY = "repositoryNumber";
	public static final String REPOSITORY_NAME_KEY = "repositoryName";

	/**
	 * Plain quantity with at most two decimals, e.g. 1234.5 gives 1,234.5.
	 */
	static final NumberFormat NF = new DecimalFormat("###,###,##0.##;-###,###,##0.##");
	/**
	 * Always signed, so a loading reads e.g. +3.5 or -2.
	 */
	static final NumberFormat NF1 = new DecimalFormat("+###,###,##0.##;-###,###,##0.##");
	/**
	 * Day, month and time, without the year.
	 */
	static final DateFormat DF = new SimpleDateFormat("dd.MM HH:mm");

	ImageButton buttonOk;
	MyAdapter listAdapter;
	/** Per shown group: why it cannot be closed, empty if it can. */
	final List<String> problems = new ArrayList<>();
	/**
	 * Keys of the checked groups. Each checkbox reads this set, so the selection survives views
	 * being rebuilt.
	 */
	final Set<String> selectedKeys = new HashSet<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.pick_repository);

		listAdapter = new MyAdapter();
		setListAdapter(listAdapter);

		buttonOk = (ImageButton) findViewById(R.id.btn_ok);
		buttonOk.setEnabled(false);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once so a second tap cannot start a second close task.
				buttonOk.setEnabled(false);
				// keys is handed to the task and also put in the result, so the task's names line
				// up with the keys by index. Their order is the set's iteration order.
				final String[] keys = selectedKeys.toArray(new String[0]);
				new CloseRepositoryTask(CloseRepositoryActivity.this) {
					@Override
					protected void onPostExecute(String[] names) {
						Intent intent = new Intent();
						intent.putExtra(REPOSITORY_ID_KEY, keys);
						intent.putExtra(REPOSITORY_NAME_KEY, names);
						setResult(RESULT_OK, intent);
						finish();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keys);
			}
		});

		ImageButton btnCancel = (ImageButton) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		new LoadOpenRepository(this) {
			@Override
			protected void onPostExecute(final Repository[] repositories) {
				// With nothing open, an info text is shown and OK stays disabled.
				if (repositories.length == 0) {
					TextView info = (TextView) findViewById(R.id.info);
					info.setText(R.string.nothing_to_close);
					info.setVisibility(View.VISIBLE);
					return;
				}
				// The groups go in as the single varargs parameter, hence the array holding the
				// array.
				new TransportValidation(CloseRepositoryActivity.this) {
					@Override
					protected void onPostExecute(ValidationResult[][] results) {
						for (int i = 0; i < repositories.length; i++) {
							StringBuilder message = new StringBuilder();
							// results is read at the same index as repositories. The messages of
							// all failed checks are joined without a separator and trimmed, so an
							// empty string means the group can be closed.
							for (ValidationResult r : results[i]) {
								if (!r.isValid()) {
									message.append(r.getMessage());
								}
							}
							// problems grows before the adapter, so getView always finds an entry
							// at its position.
							problems.add(message.toString().trim());
							listAdapter.add(repositories[i]);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Repository[][] { repositories });
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	class MyAdapter extends ArrayAdapter<LoadOpenRepository.Repository> {
		MyAdapter() {
			super(CloseRepositoryActivity.this, R.layout.close_repository_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated each time, so the loading rows are built from scratch and
			// never duplicated.
			View view = getLayoutInflater().inflate(R.layout.close_repository_item, parent, false);
			final LoadOpenRepository.Repository repository = getItem(position);
			((TextView) view.findViewById(R.id.product)).setText(repository.getName());
			((TextView) view.findViewById(R.id.quantity)).setText(NF.format(repository.getQuantity()));
			((TextView) view.findViewById(R.id.uom)).setText(repository.getUom());

			TableLayout loadings = (TableLayout) view.findViewById(R.id.loadings);
			for (LoadOpenRepository.Loading loading : repository.getLoadings()) {
				TableRow row = new TableRow(getContext());
				row.addView(cell(DF.format(loading.getLoadedAt())));
				row.addView(cell(loading.getPartner()));
				TextView quantity = cell(NF1.format(loading.getQuantity()) + " " + repository.getUom());
				quantity.setGravity(Gravity.RIGHT);
				row.addView(quantity);
				loadings.addView(row);
			}

			String problem = problems.get(position);
			TextView message = (TextView) view.findViewById(R.id.message);
			message.setText(problem);
			message.setVisibility(problem.isEmpty() ? View.GONE : View.VISIBLE);

			CheckBox selector = (CheckBox) view.findViewById(R.id.selector);
			// A group with problems cannot be checked.
			selector.setEnabled(problem.isEmpty());
			// The state is set before the listener is attached, so restoring it does not change
			// selectedKeys.
			selector.setChecked(selectedKeys.contains(repository.getRepositoryKey()));
			selector.setOnCheckedChangeListener((button, checked) -> {
				if (checked) {
					selectedKeys.add(repository.getRepositoryKey());
				} else {
					selectedKeys.remove(repository.getRepositoryKey());
				}
				buttonOk.setEnabled(!selectedKeys.isEmpty());
			});
			return view;
		}

		private TextView cell(String text) {
			TextView tv = new TextView(getContext());
			tv.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
			tv.setPadding(0, 0, 8, 0);
			tv.setText(text);
			return tv;
		}
	}
}
