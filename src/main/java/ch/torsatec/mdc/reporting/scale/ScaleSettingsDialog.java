/*
 * Builds the scale settings screen in code as one vertical layout: a radio group of scale types, a
 * manual-entry check box, number fields for the constant-weight period and variance, and a list of
 * bonded Bluetooth devices. Each control starts from the value in Preferences and writes back
 * through the preferences editor with apply on every change, so there is no save step.
 */
package ch.torsatec.mdc.reporting.scale;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.settings.Preferences.ScaleType;
import ch.torsatec.mdc.reporting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the scale: its type, the paired Bluetooth device, manual weight entry and how long and
 * how closely the weight must stay put to count as constant. Each change is stored at once; the
 * scale service picks it up when the app starts again.
 */
public class ScaleSettingsDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation comes from the app preferences and is set before any view is built.
		setRequestedOrientation(Preferences.getScreenOrientation(this));

		RadioGroup types = new RadioGroup(this);
		String[] names = getResources().getStringArray(R.array.scale_types);
		for (ScaleType t : ScaleType.values()) {
			RadioButton b = new RadioButton(this);
			// Button ids are ordinal plus one, and both check and the listener rely on that: the
			// second type has ordinal 1 and id 2, and tapping it stores values()[2 - 1].
			b.setId(t.ordinal() + 1);
			// The scale_types array must give a name for each ScaleType in the same order, or this
			// index runs past its end.
			b.setText(names[t.ordinal()]);
			types.addView(b);
		}
		types.check(Preferences.getScaleType(this).ordinal() + 1);
		types.setOnCheckedChangeListener((group, checkedId) ->
				Preferences.getEditor(this).setScaleType(ScaleType.values()[checkedId - 1]).apply());

		CheckBox manual = new CheckBox(this);
		manual.setText(R.string.scale_manual_weight_entry);
		manual.setChecked(Preferences.isManualWeightEntry(this));
		manual.setOnCheckedChangeListener((view, on) -> Preferences.getEditor(this).setManualWeightEntry(on).apply());

		TextView periodLabel = new TextView(this);
		periodLabel.setText(R.string.scale_detection_period);
		EditText period = number(Long.toString(Preferences.getConstantWeightDetectionPeriod(this)), value -> {
			// Only a positive period is stored; 0 is ignored and the old value stays.
			if (value > 0) {
				Preferences.getEditor(this).setConstantWeightDetectionPeriod(value).apply();
			}
		});
		TextView varianceLabel = new TextView(this);
		varianceLabel.setText(R.string.scale_detection_variance);
		// The variance is stored for any parsed number, cast to int.
		EditText variance = number(Integer.toString(Preferences.getConstantWeightDetectionVariance(this)),
				value -> Preferences.getEditor(this).setConstantWeightDetectionVariance((int) value).apply());

		TextView deviceLabel = new TextView(this);
		deviceLabel.setText(R.string.scale_device);
		final List<String> addresses = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		String current = Preferences.getScaleDevice(this);
		// Index 0 is the none row with a null address, so a null stored device matches it.
		addresses.add(null);
		labels.add(getString(R.string.settings_none));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice d : adapter.getBondedDevices()) {
				addresses.add(d.getAddress());
				labels.add(d.getName() + " (" + d.getAddress() + ")");
			}
		}
		// A stored device that is not bonded, or any stored device when there is no adapter, is
		// added as a last row labelled with its address, so the current choice can still be shown
		// checked.
		if (!addresses.contains(current)) {
			addresses.add(current);
			labels.add(current);
		}
		ListView devices = new ListView(this);
		devices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		devices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels));
		devices.setItemChecked(addresses.indexOf(current), true);
		// addresses and labels are filled in step, so the clicked position is also the index of
		// the address to store.
		devices.setOnItemClickListener((parent, view, position, id) ->
				Preferences.getEditor(this).setScaleDevice(addresses.get(position)).apply());

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(types);
		root.addView(manual);
		root.addView(periodLabel);
		root.addView(period);
		root.addView(varianceLabel);
		root.addView(variance);
		root.addView(deviceLabel);
		// Height 0 with weight 1 makes the device list take the space left below the other views.
		root.addView(devices, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	interface NumberListener {
		void changed(long value);
	}

	/** A field for a whole number that reports each valid entry. */
	private EditText number(String value, final NumberListener listener) {
		EditText field = new EditText(this);
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		field.setText(value);
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Long.parseLong also fails on an empty field, so clearing it stores nothing.
					listener.changed(Long.parseLong(s.toString()));
				} catch (NumberFormatException e) {
					// keep the stored value until the entry is a number
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		return field;
	}
}
