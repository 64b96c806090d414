/*
 * An Android screen where the user enters rows of length, width and factor, and the screen sums
 * the products into one quantity. Three parallel lists hold the rows. Edits in the three input
 * fields write into the selected row, then refreshEditor and refreshList redraw that row's
 * product, the list and the total. Rows are first read from a details text passed in the launching
 * intent, or from saved instance state; if there are none, one default row is added. OK builds a
 * text report with the sum and returns both, cancel returns RESULT_CANCELED, and a one-shot layout
 * listener sizes the list, editor and keyboard once the root has a width.
 */
package ch.torsatec.mdc.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.R;
import ch.torsatec.mdc.common.keyboard.ExtendedNumericKeyboard;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.widget.MdcEditText;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * addEntry and removeEntry change all three value lists together, so index i in each list
 * describes the same row.
 */
public class Summ2DActivity extends Activity {

	private static final String TAG = Summ2DActivity.class.getSimpleName();

	public static final String KEY_TITLE = "title";

	public static final String KEY_DETAILS = "details";

	public static final String KEY_QUANTITY = "quantity";

	public static final String KEY_UOM = "Uom";

	private static final String KEY_X = "x";

	private static final String KEY_Y = "y";

	private static final String KEY_F = "f";

	private static final String KEY_ROW = "row";

	/**
	 * First line of the returned details, and the line skipped when details are parsed back in.
	 * Each label is padded to 10 characters, matching the 8-wide value plus "x " used per column
	 * in returnResult.
	 */
	private static final String HEADER = "Länge     Breite    Faktor\n";

	private static final String TOTAL0 = "Total                         ";

	/**
	 * Formats without grouping and with at most three fraction digits, e.g. 2.5 gives "2.5" and
	 * 1.23456 gives "1.235". It also parses user input, so an empty field fails to parse and is
	 * treated as 0 by the callers.
	 */
	static final NumberFormat NF = new DecimalFormat("###0.###;-###0.###");

	/**
	 * Reads three numbers separated by spaces or "x", and only the third may be negative. For "2.5
	 * x 3       x 1       = 7.5" the groups are 2.5, 3 and 1, and the trailing ".*" swallows the
	 * product. The total line starts with letters, so it never matches.
	 */
	private static final Pattern ENTRY_PATTERN = Pattern.compile("\\s*([\\d\\.,]+)[\\sx]*([\\d\\.,]+)[\\sx]*([-\\d\\.,]+).*");

	final List<Double> xValues = new ArrayList<Double>();

	final List<Double> yValues = new ArrayList<Double>();

	final List<Double> fValues = new ArrayList<Double>();

	/**
	 * Unit appended after the total on screen and in the report; it stays empty unless the intent
	 * or saved state supplies one.
	 */
	private String uom = "";

	MdcEditText xEntry;

	MdcEditText yEntry;

	MdcEditText fEntry;

	TextView sum;

	TextView total;

	ListView entryList;

	ArrayAdapter<String> listAdapter;

	/**
	 * Index of the row shown in the editor, and the index every field listener writes to, so it
	 * must always point into the lists.
	 */
	int currentRow;

	private MdcKeyboard keyboard;

	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		keyboard = new ExtendedNumericKeyboard(this);

		final ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.summ2d, null);

		// The resource system picks the layout variant, and the variant is recognised by the
		// root's id.
		final boolean large = root.getId() == R.id.summ2d_large;

		if (large) {
			// The sizes depend on root.getWidth(), which is 0 before the first layout pass. So
			// sizing waits for a global layout and then unregisters itself so it runs only once.
			root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					layoutFragmentsLarge(root);
					root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					layoutFragmentsSmall(root);
					root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}

		final ViewGroup main = (ViewGroup) root.findViewById(R.id.main);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Placed bottom-right for now; the layout methods later replace these params with computed
		// widths.
		main.addView(keyboard.getKeyboardView(), layoutParams);

		setContentView(root);

		// Intent
		if (getIntent() != null && getIntent().getExtras().containsKey(KEY_TITLE) && getIntent().getExtras().getString(KEY_TITLE) != null) {
			setTitle(getIntent().getExtras().getString(KEY_TITLE));
		}

		if (getIntent() != null && getIntent().getExtras().containsKey(KEY_UOM) && getIntent().getExtras().getString(KEY_UOM) != null) {
			uom = getIntent().getExtras().getString(KEY_UOM);
		}

		// buttons
		((ImageButton) findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				returnResult();
			}
		});

		((ImageButton) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				final Intent intent = new Intent();
				// Cancel returns an empty intent and reports no quantity.
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});

		((ImageButton) findViewById(R.id.btn_new)).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				addEntry();
			}
		});

		((ImageButton) findViewById(R.id.btn_options)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(Summ2DActivity.this, v);
				popup.inflate(R.menu.summ_menu);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Delete is the only item acted on, yet every click is reported as
						// handled.
						if (item.getItemId() == R.id.menuitem_delete) {
							removeEntry();
						}
						return true;
					}
				});
				popup.show();
			}
		});

		// entry

		xEntry = (MdcEditText) findViewById(R.id.x_entry);
		xEntry.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

			@Override
			public void onTextChanged(final View view, final CharSequence newText) {
				// A parse failure, such as on a cleared field, stores 0.0 for the row.
				// refreshEditor(false) then leaves the focused field untouched so typed text is
				// not replaced by reformatted text, while the product and list still update.
				Double d = 0.0;
				try {
					d = NF.parse(newText.toString()).doubleValue();
				} catch (final Exception e) {
					// ignore
				}

				xValues.set(currentRow, d);
				refreshEditor(false);
				refreshList();
			}
		});

		yEntry = (MdcEditText) findViewById(R.id.y_entry);
		yEntry.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

			@Override
			public void onTextChanged(final View view, final CharSequence newText) {
				// Same handling as the length field, writing into the width list.
				Double d = 0.0;
				try {
					d = NF.parse(newText.toString()).doubleValue();
				} catch (final Exception e) {
					// ignore
				}

				yValues.set(currentRow, d);
				refreshEditor(false);
				refreshList();
			}
		});

		fEntry = (MdcEditText) findViewById(R.id.f_entry);
		fEntry.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

			@Override
			public void onTextChanged(final View view, final CharSequence newText) {
				// Same handling again for the factor; note that a cleared factor becomes 0, not 1.
				Double d = 0.0;
				try {
					d = NF.parse(newText.toString()).doubleValue();
				} catch (final Exception e) {
					// ignore
				}

				fValues.set(currentRow, d);
				refreshEditor(false);
				refreshList();
			}
		});

		sum = (TextView) findViewById(R.id.sum);
		total = (TextView) findViewById(R.id.total);

		// description
		if (getIntent() != null && getIntent().getExtras().containsKey(KEY_DETAILS) && getIntent().getExtras().getString(KEY_DETAILS) != null) {
			final String description = getIntent().getExtras().getString(KEY_DETAILS);

			try {
				final BufferedReader reader = new BufferedReader(new StringReader(description));

				// Skips the header line that returnResult writes first. Non-matching lines, such
				// as the total line, are then ignored one by one.
				reader.readLine();
				String line = reader.readLine();
				while (line != null) {
					final Matcher matcher = ENTRY_PATTERN.matcher(line);
					if (matcher.matches()) {
						xValues.add(NF.parse(matcher.group(1)).doubleValue());
						yValues.add(NF.parse(matcher.group(2)).doubleValue());
						fValues.add(NF.parse(matcher.group(3)).doubleValue());
					}
					line = reader.readLine();
				}
			} catch (final Exception e) {
				// A parse error stops reading, but rows added before it are kept.
				Log.w(TAG, "error while parsing description", e);
			}
		}

		// list
		entryList = (ListView) findViewById(android.R.id.list);
		listAdapter = new ArrayAdapter<String>(this, R.layout.summ_list_item, R.id.line);
		entryList.setAdapter(listAdapter);
		entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Selecting a row forces all three fields to reload, since the user is not typing
				// into that row yet.
				currentRow = position;
				refreshEditor(true);
			}
		});

		// row
		refreshList();

		// Guarantees at least one row, so currentRow is a valid index for the field listeners.
		if (xValues.isEmpty()) {
			addEntry();
		}

		// Clicking with a null view still fires the item listener, which loads currentRow into the
		// editor.
		entryList.performItemClick(null, currentRow, 0);

		keyboard.attachTo(root);
	}

	/**
	 * Rows whose product is 0 are left out of the report, so empty rows disappear, and the sum
	 * equals the total of the listed products. Each value is left-justified in 8 characters;
	 * longer values are not cut and push the following columns right. For example 2.5, 3, 1 gives
	 * "2.5     x 3       x 1       = 7.5".
	 */
	protected void returnResult() {
		final StringBuilder details = new StringBuilder();
		details.append(HEADER);
		double sum = 0;
		for (int i = 0; i < xValues.size(); i++) {
			final double product = xValues.get(i) * yValues.get(i) * fValues.get(i);
			if (product != 0) {
				sum += product;

				details.append(String.format("%1$-8s", NF.format(xValues.get(i)))).append("x ");
				details.append(String.format("%1$-8s", NF.format(yValues.get(i)))).append("x ");
				details.append(String.format("%1$-8s", NF.format(fValues.get(i)))).append("= ");
				details.append(NF.format(product));
				details.append('\n');
			}
		}

		// Always ends with a space before the unit, even when the unit is empty.
		details.append(TOTAL0).append(NF.format(sum)).append(" " + uom);
		details.append('\n');

		final Intent intent = new Intent();
		// The caller receives the sum as a double extra and the report as a string extra.
		intent.putExtra(KEY_QUANTITY, sum);
		intent.putExtra(KEY_DETAILS, details.toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * A new row starts at 0 × 0 × 1, so entering only length and width already yields their
	 * product. It becomes the last row and is selected with focus on the first field.
	 */
	protected void addEntry() {
		xValues.add(0.0);
		yValues.add(0.0);
		fValues.add(1.0);
		currentRow = xValues.size() - 1;

		keyboard.setFocusToFirst();
		refreshList();
		entryList.performItemClick(null, currentRow, 0);
	}

	/**
	 * Removes the selected row and selects the one before it. For example, removing row 2 of 3
	 * selects row 1, and removing row 0 gives -1, which is clamped to 0. Emptying the list adds a
	 * fresh default row instead.
	 */
	protected void removeEntry() {
		xValues.remove(currentRow);
		yValues.remove(currentRow);
		fValues.remove(currentRow);

		if (xValues.isEmpty()) {
			addEntry();
		} else {
			currentRow--;
			if (currentRow < 0 || currentRow > xValues.size() - 1) {
				currentRow = 0;
			}

			keyboard.setFocusToFirst();
			refreshList();
			entryList.performItemClick(null, currentRow, 0);
		}
	}

	/**
	 * Zero values are shown as empty fields. With force false, a field holding app focus keeps its
	 * text, which avoids rewriting what the user is typing. The product shown is for the selected
	 * row only.
	 */
	protected void refreshEditor(final boolean force) {
		if (force || !xEntry.hasAppFocus()) {
			xEntry.setText(xValues.get(currentRow) != 0 ? NF.format(xValues.get(currentRow)) : "");
		}

		if (force || !yEntry.hasAppFocus()) {
			yEntry.setText(yValues.get(currentRow) != 0 ? NF.format(yValues.get(currentRow)) : "");
		}

		if (force || !fEntry.hasAppFocus()) {
			fEntry.setText(fValues.get(currentRow) != 0 ? NF.format(fValues.get(currentRow)) : "");
		}

		sum.setText(NF.format(xValues.get(currentRow) * yValues.get(currentRow) * fValues.get(currentRow)));
	}

	/**
	 * The list gets the left half minus a margin, the editor the right half above the keyboard,
	 * and the keyboard the right half at the bottom. For a width of 1000 and a margin of 16, that
	 * is a list of 484 plus 16 margin, an editor of 500 and a keyboard of 500.
	 */
	protected void layoutFragmentsLarge(final ViewGroup root) {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		final View entryListFragment = root.findViewById(R.id.summ_list);
		final View entryEditorFragment = root.findViewById(R.id.summ_entry);
		final View keyboardFragment = keyboard.getKeyboardView();

		final int spaceSize = getResources().getDimensionPixelSize(R.dimen.areaMargins);

		final int width = (int) Math.round(root.getWidth() * 0.5);

		final RelativeLayout.LayoutParams listInfo = new RelativeLayout.LayoutParams(width - spaceSize, RelativeLayout.LayoutParams.MATCH_PARENT);
		listInfo.addRule(RelativeLayout.BELOW, R.id.total_area);
		listInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		listInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		listInfo.rightMargin = spaceSize;
		entryListFragment.setLayoutParams(listInfo);
		root.recomputeViewAttributes(entryListFragment);

		final RelativeLayout.LayoutParams entryInfo = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
		entryInfo.addRule(RelativeLayout.RIGHT_OF, R.id.summ_list);
		entryInfo.addRule(RelativeLayout.BELOW, R.id.total_area);
		entryInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		entryInfo.addRule(RelativeLayout.ABOVE, keyboardFragment.getId());
		entryInfo.bottomMargin = spaceSize;
		entryEditorFragment.setLayoutParams(entryInfo);

		final RelativeLayout.LayoutParams keyboardInfo = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		keyboardInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		keyboardInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		keyboardFragment.setLayoutParams(keyboardInfo);

		root.recomputeViewAttributes(entryListFragment);
		root.recomputeViewAttributes(entryEditorFragment);
		root.recomputeViewAttributes(keyboardFragment);
	}

	/**
	 * Here the list also ends above the keyboard, and the keyboard spans both columns at leftWidth
	 * + rightWidth. For a width of 1000 and a margin of 16, that is 484 + 500 = 984 aligned right,
	 * with the list's 16 margin filling the rest.
	 */
	protected void layoutFragmentsSmall(final ViewGroup root) {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		final View entryListFragment = root.findViewById(R.id.summ_list);
		final View entryEditorFragment = root.findViewById(R.id.summ_entry);
		final View keyboardFragment = keyboard.getKeyboardView();

		final int spaceSize = getResources().getDimensionPixelSize(R.dimen.areaMargins);

		final int rightWidth = (int) Math.round(root.getWidth() * 0.5);
		final int leftWidth = rightWidth - spaceSize;

		final RelativeLayout.LayoutParams listInfo = new RelativeLayout.LayoutParams(leftWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		listInfo.addRule(RelativeLayout.BELOW, R.id.total_area);
		listInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		listInfo.addRule(RelativeLayout.ABOVE, keyboardFragment.getId());
		listInfo.rightMargin = spaceSize;
		listInfo.bottomMargin = spaceSize;
		entryListFragment.setLayoutParams(listInfo);
		root.recomputeViewAttributes(entryListFragment);

		final RelativeLayout.LayoutParams entryInfo = new RelativeLayout.LayoutParams(rightWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
		entryInfo.addRule(RelativeLayout.RIGHT_OF, R.id.summ_list);
		entryInfo.addRule(RelativeLayout.BELOW, R.id.total_area);
		entryInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		entryInfo.addRule(RelativeLayout.ABOVE, keyboardFragment.getId());
		entryInfo.bottomMargin = spaceSize;
		entryEditorFragment.setLayoutParams(entryInfo);

		final RelativeLayout.LayoutParams keyboardInfo = new RelativeLayout.LayoutParams(leftWidth + rightWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		keyboardInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		keyboardInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		keyboardFragment.setLayoutParams(keyboardInfo);

		root.recomputeViewAttributes(entryListFragment);
		root.recomputeViewAttributes(entryEditorFragment);
		root.recomputeViewAttributes(keyboardFragment);
	}

	/**
	 * Rebuilds the whole list on every call, including after each keystroke. The total covers
	 * every row, and zero-product rows add nothing to it.
	 */
	void refreshList() {
		listAdapter.clear();

		double sum = 0;
		for (int i = 0; i < xValues.size(); i++) {
			final String xVal = NF.format(xValues.get(i));
			final String yVal = NF.format(yValues.get(i));
			final String fVal = NF.format(fValues.get(i));
			final double sumVal = xValues.get(i) * yValues.get(i) * fValues.get(i);
			final String sumStr = NF.format(sumVal);

			listAdapter.add(xVal + " x " + yVal + " x " + fVal + " = " + sumStr);
			sum += sumVal;
		}

		total.setText(NF.format(sum) + " " + uom);
	}

	@Override
	protected void onResume() {
		super.onResume();

		keyboard.setFocusIfNone();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Bundles hold primitive arrays, so each boxed list is copied out value by value.
		double[] xValuesPrimitive = new double[xValues.size()];
		for (int i = 0; i < xValues.size(); i++) {
			xValuesPrimitive[i] = xValues.get(i);
		}
		outState.putDoubleArray(KEY_X, xValuesPrimitive);

		double[] yValuesPrimitive = new double[yValues.size()];
		for (int i = 0; i < yValues.size(); i++) {
			yValuesPrimitive[i] = yValues.get(i);
		}
		outState.putDoubleArray(KEY_Y, yValuesPrimitive);

		double[] fValuesPrimitive = new double[fValues.size()];
		for (int i = 0; i < fValues.size(); i++) {
			fValuesPrimitive[i] = fValues.get(i);
		}
		outState.putDoubleArray(KEY_F, fValuesPrimitive);

		outState.putString(KEY_UOM, uom);
		outState.putString(KEY_TITLE, getTitle().toString());
		// The selected row is saved so the editor can reopen the same row.
		outState.putInt(KEY_ROW, currentRow);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate, which may already have parsed intent rows or added a default
		// row. Clearing the lists replaces those with the saved rows, but only when all three
		// arrays are present.
		if (savedInstanceState.containsKey(KEY_X) && savedInstanceState.containsKey(KEY_Y) && savedInstanceState.containsKey(KEY_F)) {
			xValues.clear();
			for (double x : savedInstanceState.getDoubleArray(KEY_X)) {
				xValues.add(x);
			}

			yValues.clear();
			for (double y : savedInstanceState.getDoubleArray(KEY_Y)) {
				yValues.add(y);
			}

			fValues.clear();
			for (double f : savedInstanceState.getDoubleArray(KEY_F)) {
				fValues.add(f);
			}
			// Falls back to row 0 if no index was saved.
			currentRow = savedInstanceState.getInt(KEY_ROW, 0);
		}

		if (savedInstanceState.containsKey(KEY_UOM)) {
			uom = savedInstanceState.getString(KEY_UOM);
		}

		if (savedInstanceState.containsKey(KEY_TITLE)) {
			setTitle(savedInstanceState.getString(KEY_TITLE));
		}

		super.onRestoreInstanceState(savedInstanceState);

		// The list and editor are redrawn from the restored rows, since onCreate drew them from
		// the intent data.
		refreshList();
		entryList.performItemClick(null, currentRow, 0);
	}

}
