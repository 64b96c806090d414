/*
 * An Android screen where the user builds a list of quantity-times-factor rows, sees each row's
 * product and a running total with a unit, and returns that total plus a text breakdown to the
 * caller. onCreate inflates the layout, adds an on-screen numeric keyboard, reads the title, unit
 * and an earlier breakdown from the intent extras, and wires the buttons and the text fields. The
 * parallel lists xValues and fValues hold the rows at matching indexes, and currentRow picks the
 * row shown in the editor. Edits change those lists and then call refreshEditor and refreshList to
 * redraw. The breakdown text written by returnResult is the format parsed back in onCreate, and
 * instance state saves and restores the lists.
 */
package ch.torsatec.mdc.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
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

public class Summ1DActivity extends Activity {
	
	/**
	 * First line of the breakdown; onCreate skips the first line of incoming details, so this
	 * header is never read as a row.
	 */
	private static final String HEADER = "Menge     Faktor\n";
	                                    //12345678x 12345678= 123456789\n
	private static final String TOTAL0 = 		   "Total               ";
	private static final String KEY_X = "x";
	private static final String KEY_F = "f";
	private static final String KEY_ROW = "row";

	public static final String KEY_TITLE = "title";
	public static final String KEY_UOM = "Uom";
	public static final String KEY_QUANTITY = "quantity";
	public static final String KEY_DETAILS = "details";
	
	/**
	 * Prints up to three fraction digits with no grouping, so 2.5 prints as "2.5" and one third as
	 * "0.333"; the decimal separator follows the default locale.
	 */
	static final NumberFormat NF = new DecimalFormat("###0.###;-###0.###");
	
	private static final String TAG = Summ1DActivity.class.getSimpleName();
	/**
	 * Group 1 is the quantity and group 2 the factor, which may be negative; spaces and an "x"
	 * between them are skipped and the trailing "= product" is ignored. For "2.5     x 3       =
	 * 7.5", group 1 is "2.5" and group 2 is "3".
	 */
	private static final Pattern ENTRY_PATTERN = Pattern.compile("\\s*([\\d\\.,]+)[\\sx]*([-\\d\\.,]+).*");
	private String uom = "";
	/**
	 * xValues and fValues must stay the same size; index i of both lists makes up row i.
	 */
	final List<Double> xValues = new ArrayList<Double>();
	final List<Double> fValues = new ArrayList<Double>();
	/**
	 * Index into both lists and the list view; it must be valid whenever refreshEditor runs.
	 */
	int currentRow;
	ListView entryList;
	ArrayAdapter<String> listAdapter;
	MdcEditText xEntry, fEntry;
	TextView sum, total;
	private MdcKeyboard keyboard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* initialize keyboard */
		keyboard = new ExtendedNumericKeyboard(this);

        LayoutInflater inflater = getLayoutInflater();
        final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.summ1d, null);
        // Sizing the areas needs the measured width of the root, so the work waits for the first
        // global layout pass, and the listener removes itself so it runs only once.
        if (rootView.getId()==R.id.summ1d_large){
        	rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		        	layoutFragmentsLarge(rootView);
		            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
			});
        } else {
        	rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        public void onGlobalLayout() {
		        	layoutFragmentsSmall(rootView);
		            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
			});
        }
        
        //add keyboard
        ViewGroup mainArea = (ViewGroup) rootView.findViewById(R.id.main);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Places the keyboard at the bottom right; the layout methods later replace these params
        // with sized ones.
        mainArea.addView(keyboard.getKeyboardView(), params); 
        
		setContentView(rootView);
		

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(Summ1DActivity.KEY_TITLE)
				&& getIntent().getExtras().getString(Summ1DActivity.KEY_TITLE) != null) {
			setTitle(getIntent().getExtras().getString(Summ1DActivity.KEY_TITLE));
		}
		
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(Summ1DActivity.KEY_UOM)
				&& getIntent().getExtras().getString(Summ1DActivity.KEY_UOM) != null) {
			// Stays empty when no unit is passed, so totals print with just a trailing space.
			uom = getIntent().getExtras().getString(Summ1DActivity.KEY_UOM);
		}

		ImageButton butOK = (ImageButton) this.findViewById(R.id.btn_ok);
		butOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		
		ImageButton butCancel = (ImageButton) this.findViewById(R.id.btn_cancel);
		butCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
			}
		});
		
		ImageButton butNew = (ImageButton) this.findViewById(R.id.btn_new);
		butNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addEntry();
			}
		});
		
		ImageButton butOptions = (ImageButton) this.findViewById(R.id.btn_options);
		butOptions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    PopupMenu popup = new PopupMenu(Summ1DActivity.this, v);
			    popup.inflate(R.menu.summ_menu);
			    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			        public boolean onMenuItemClick(MenuItem item) {
			        	if (item.getItemId() == R.id.menuitem_delete) {
			        		removeEntry();
			        	}
			            return true;
			        }
			    });
			    popup.show();
			}
		});
		
		xEntry = (MdcEditText) this.findViewById(R.id.x_entry);
		xEntry.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
			
			@Override
			public void onTextChanged(View view, CharSequence text) {
				// Text that does not parse, such as an empty field, counts as 0 for this row.
				Double x = 0.0d;
				try {
					x = NF.parse(text.toString()).doubleValue();
				} catch (Exception ex) {
				}
				xValues.set(currentRow, x);
				// Passing false leaves the focused field untouched, so the text being typed is not
				// rewritten, while the other field and the row sum are updated.
				refreshEditor(false);
				refreshList();
			}
		});
		
		fEntry = (MdcEditText) this.findViewById(R.id.f_entry);
		fEntry.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
			
			@Override
			public void onTextChanged(View view, CharSequence text) {
				Double f = 0.0d;
				try {
					f = NF.parse(text.toString()).doubleValue();
				} catch (Exception ex) {
				}
				fValues.set(currentRow, f);
				refreshEditor(false);
				refreshList();
			}
		});
		
		sum = (TextView) this.findViewById(R.id.sum);
		total = (TextView) this.findViewById(R.id.total);
		
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(Summ1DActivity.KEY_DETAILS)
				&& getIntent().getExtras().getString(Summ1DActivity.KEY_DETAILS) != null) {
			// The first line is skipped as a header and lines that do not match are ignored; an
			// exception ends the loop and is logged, and rows read before it are kept.
			String details = getIntent().getExtras().getString(Summ1DActivity.KEY_DETAILS);
			try {
				BufferedReader rd = new BufferedReader(new StringReader(details));
				rd.readLine(); //skip the first line
				String row = rd.readLine();
				while(row!=null){
					Matcher m = ENTRY_PATTERN.matcher(row);
					if (m.matches()){
						xValues.add(NF.parse(m.group(1)).doubleValue());
						fValues.add(NF.parse(m.group(2)).doubleValue());
					}
					row = rd.readLine();
				}
			} catch (Exception e) {
				Log.w(TAG, "error while parsing description", e);
			}
		}
		
		entryList = (ListView) this.findViewById(android.R.id.list);
		listAdapter = new ArrayAdapter<String>(this, R.layout.summ_list_item, R.id.line);
		entryList.setAdapter(listAdapter);
		entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selecting a list row makes it current and forces both fields to reload from the
				// lists.
				currentRow = position;
				refreshEditor(true);
			}
		}); 
		
		refreshList();
		
		// Guarantees at least one row, so currentRow 0 is valid for the editor.
		if (xValues.isEmpty()) {
			addEntry();
		}
		
		// Goes through the item click listener, which ignores the null view, to load the current
		// row into the editor.
		entryList.performItemClick(null, currentRow, 0);
		
		keyboard.attachTo(rootView);
	}
	
	/**
	 * Builds the breakdown from rows with a nonzero product only, padding each quantity and factor
	 * to eight characters. For quantity 2, factor 1.5 and unit "m", the row reads "2       x 1.5
	 * = 3" and the last line reads "Total               3 m"; the total is also returned as a
	 * double under KEY_QUANTITY.
	 */
	protected void returnResult() {
		StringBuilder details = new StringBuilder();
		details.append(HEADER);
		double total = 0;
		for (int i=0; i < xValues.size(); i++){
			double sub = xValues.get(i) * fValues.get(i);
			if (sub != 0){
				total += sub;
				details.append(String.format("%1$-8s", NF.format(xValues.get(i))));
				details.append("x ");
				details.append(String.format("%1$-8s", NF.format(fValues.get(i))));
				details.append("= ");
				details.append(NF.format(sub));
				details.append('\n');
			}
		}
		details.append(TOTAL0)
			.append(NF.format(total))
			.append(" "+uom)
			.append('\n');
		Intent resultIntent = new Intent();
		resultIntent.putExtra(KEY_QUANTITY, total);
		resultIntent.putExtra(KEY_DETAILS, details.toString());;
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * A new row starts with quantity 0 and factor 1, so its product is 0 and the quantity field
	 * shows empty until a value is typed.
	 */
	protected void addEntry() {
		xValues.add(0.0d);
		fValues.add(1.0d);
		currentRow = xValues.size()-1;
		keyboard.setFocusToFirst();
		refreshList();
		entryList.performItemClick(null, currentRow, 0);
	}

	/**
	 * Removes the current row and selects the one before it; removing row 0 leaves -1, which
	 * resets to 0. With three rows and row 2 removed, row 1 becomes current. Removing the last
	 * remaining row adds a fresh blank row, so the list is never empty.
	 */
	protected void removeEntry() {
		xValues.remove(currentRow);
		fValues.remove(currentRow);
		if (xValues.isEmpty()) {
			addEntry();
		} else {
			currentRow--;
			if (currentRow < 0 || currentRow > xValues.size()-1) {
				currentRow = 0;
			}
			keyboard.setFocusToFirst();
			refreshList();
			entryList.performItemClick(null, currentRow, 0);
		}
	}
	
	/**
	 * Zero values show as empty text rather than "0"; force is true when the selected row changes,
	 * so both fields are overwritten even if focused.
	 */
	protected void refreshEditor(boolean force){
		if (force || !xEntry.hasAppFocus()){
			xEntry.setText(xValues.get(currentRow)==0?"":NF.format(xValues.get(currentRow)));
		}
		if (force || !fEntry.hasAppFocus()){
			fEntry.setText(fValues.get(currentRow)==0?"":NF.format(fValues.get(currentRow)));
		}
		sum.setText(NF.format(xValues.get(currentRow).doubleValue() * fValues.get(currentRow).doubleValue()));
	}
	
	
	/**
	 * Splits the width in half: the list gets the left half minus the margin below the total area,
	 * the editor gets the right half above the keyboard, and the keyboard gets the right half at
	 * the bottom. With width 800 and margin 10, the list is 390 wide and the editor and keyboard
	 * are 400 wide.
	 */
	protected void layoutFragmentsLarge(ViewGroup mainView) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		View listArea = mainView.findViewById(R.id.summ_list);
		View editArea = mainView.findViewById(R.id.summ_entry);
		View keyboardView = keyboard.getKeyboardView();

		int areaMargins = getResources().getDimensionPixelSize(R.dimen.areaMargins);
		int w =(int) Math.round(mainView.getWidth() * 0.5d);

		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(w-areaMargins, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.total_area);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        
        params.rightMargin = areaMargins;
        listArea.setLayoutParams(params);
        mainView.recomputeViewAttributes(listArea);
        
        params = new android.widget.RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.summ_list);
        params.addRule(RelativeLayout.BELOW, R.id.total_area);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ABOVE, keyboardView.getId());
        params.bottomMargin = areaMargins;
        editArea.setLayoutParams(params);
        
        params = new android.widget.RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        keyboardView.setLayoutParams(params);
        
        mainView.recomputeViewAttributes(listArea);
        mainView.recomputeViewAttributes(editArea);
        mainView.recomputeViewAttributes(keyboardView);
	}
	
	
	/**
	 * Places both the list and the editor above the keyboard, and the keyboard spans nearly the
	 * whole width. With width 800 and margin 10, the list is 390 wide, the editor 400 and the
	 * keyboard 790.
	 */
	protected void layoutFragmentsSmall(ViewGroup mainView) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		View listArea = mainView.findViewById(R.id.summ_list);
		View editArea = mainView.findViewById(R.id.summ_entry);
		View keyboardView = keyboard.getKeyboardView();
		int areaMargins = getResources().getDimensionPixelSize(R.dimen.areaMargins);
		int w =(int) Math.round(mainView.getWidth() * 0.5d);

		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(w-areaMargins, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.total_area);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ABOVE, keyboardView.getId());
        params.bottomMargin = areaMargins;
        params.rightMargin = areaMargins;
        listArea.setLayoutParams(params);
        mainView.recomputeViewAttributes(listArea);
        
        params = new android.widget.RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.summ_list);
        params.addRule(RelativeLayout.BELOW, R.id.total_area);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ABOVE, keyboardView.getId());
        params.bottomMargin = areaMargins;
        editArea.setLayoutParams(params);
        
        params = new android.widget.RelativeLayout.LayoutParams(w*2-areaMargins, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        keyboardView.setLayoutParams(params);
        
        mainView.recomputeViewAttributes(listArea);
        mainView.recomputeViewAttributes(editArea);
        mainView.recomputeViewAttributes(keyboardView);
	}
	
	/**
	 * Rebuilds every list line, including rows whose product is 0, unlike the breakdown in
	 * returnResult, and shows the sum with the unit in the total view.
	 */
	void refreshList() {		
		listAdapter.clear();
		double total = 0;
		for (int i=0; i<xValues.size(); i++){
			String valX = NF.format(xValues.get(i));
			String valF = NF.format(fValues.get(i));
			double sub = xValues.get(i) * fValues.get(i);
			String valSub = NF.format(sub);
			listAdapter.add(valX+" x "+valF+" = "+valSub);
			total+=sub;
		}
		this.total.setText(NF.format(total) + " " + uom);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		keyboard.setFocusIfNone();
	}
	
	/**
	 * Bundle stores primitive double arrays, so the boxed lists are copied into arrays; the unit,
	 * title and current row are saved as well.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		double[] x = new double[xValues.size()];
		for (int i=0; i < xValues.size(); i++) {
			x[i] = xValues.get(i);
		}
		outState.putDoubleArray(KEY_X, x);

		double[] f = new double[fValues.size()];
		for (int i=0; i < fValues.size(); i++) {
			f[i] = fValues.get(i);
		}
		outState.putDoubleArray(KEY_F, f);

		outState.putString(KEY_UOM, uom);
		
		outState.putString(KEY_TITLE, getTitle().toString());
		outState.putInt(KEY_ROW, currentRow);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onCreate, so these saved rows replace whatever onCreate built
		// from the intent extras; the lists are replaced only when both arrays are present, and
		// the row defaults to 0.
		if (savedInstanceState.containsKey(KEY_X) && savedInstanceState.containsKey(KEY_F)) {
			xValues.clear();
			double[] x = savedInstanceState.getDoubleArray(KEY_X);
			for (double val : x) {
				xValues.add(val);
			}
			fValues.clear();
			double[] f = savedInstanceState.getDoubleArray(KEY_F);
			for (double val : f) {
				fValues.add(val);
			}
			currentRow = savedInstanceState.getInt(KEY_ROW, 0);
		}
		
		if (savedInstanceState.containsKey(KEY_UOM)) {
			uom = savedInstanceState.getString(KEY_UOM);
		}
		
		if (savedInstanceState.containsKey(KEY_TITLE)) {
			setTitle(savedInstanceState.getString(KEY_TITLE));
		}
		super.onRestoreInstanceState(savedInstanceState);

		// Redraws the list and reloads the editor for the restored row.
		refreshList();
		entryList.performItemClick(null, currentRow, 0);
	}
}
