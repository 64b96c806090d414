/*
 * Builds the scanner settings screen in code: a radio group of scanner types, a checkbox for
 * creating positions, and a list of paired Bluetooth readers. Every control writes its own setting
 * through changed(), which applies the edit and then broadcasts ScannerChanged within this
 * package. Unlike Printing, the activity stays open after each choice, so several settings can be
 * changed in one visit.
 */
package ch.torsatec.mdc.common.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.torsatec.mdc.common.R;
import ch.torsatec.mdc.common.settings.Preferences.ScannerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the barcode scanner (type, the paired reader's Bluetooth address) and whether scanning
 * creates positions. Each change is stored at once and broadcast as ScannerChanged.
 */
public class Scanner extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RadioGroup types = new RadioGroup(this);
		String[] names = getResources().getStringArray(R.array.settings_scanner_types);
		for (ScannerType t : ScannerType.values()) {
			RadioButton b = new RadioButton(this);
			// Ids are ordinal + 1 (OBSARA 1, HANDHELD 2, NONE 3). The listener subtracts 1 to get
			// back to the constant, so both places must change together.
			b.setId(t.ordinal() + 1);
			b.setText(names[t.ordinal()]);
			types.addView(b);
		}
		types.check(Preferences.getScannerType(this).ordinal() + 1);
		types.setOnCheckedChangeListener((group, checkedId) ->
				changed(Preferences.getEditor(this).setScannerType(ScannerType.values()[checkedId - 1])));

		CheckBox create = new CheckBox(this);
		create.setText(R.string.settings_create_positions_with_scanner);
		create.setChecked(Preferences.isCreatePositionsWithScanner(this));
		create.setOnCheckedChangeListener((view, on) ->
				changed(Preferences.getEditor(this).setCreatePositionsWithScanner(on)));

		TextView readerLabel = new TextView(this);
		readerLabel.setText(R.string.settings_scanner_device);
		final List<String> addresses = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		String current = Preferences.getScannerDevice(this);
		// The prefix is empty because the scanner stores the bare Bluetooth address, whereas the
		// printer stores a "BT:" port. A stored reader that is no longer paired is still listed,
		// so it stays checked.
		Printing.pairedDevices(this, "", current, addresses, labels);
		// indexOf(current) finds the matching entry; a null current matches the "none" entry at
		// index 0.
		ListView readers = Printing.singleChoice(this, labels, addresses.indexOf(current));
		readers.setOnItemClickListener((parent, view, position, id) ->
				changed(Preferences.getEditor(this).setScannerDevice(addresses.get(position))));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(types);
		root.addView(create);
		root.addView(readerLabel);
		// A height of 0 with weight 1 lets the reader list fill the space left below the other
		// controls.
		root.addView(readers, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	private void changed(Preferences.Editor editor) {
		// Applying before broadcasting means receivers already read the new value.
		editor.apply();
		sendBroadcast(new Intent("ch.torsatec.mdc.Preferences.ScannerChanged").setPackage(getPackageName()));
	}
}
