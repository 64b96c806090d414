package ch.torsatec.mdc.common.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ch.torsatec.mdc.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the receipt printer: none, or one of the paired Bluetooth devices (StarIO port "BT:address").
 * A choice is stored and broadcast as PrinterChanged with the new port (null for none).
 */
public class Printing extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> ports = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		pairedDevices(this, "BT:", Preferences.getPrintingDevice(this), ports, labels);
		ListView list = singleChoice(this, labels, ports.indexOf(Preferences.getPrintingDevice(this)));
		list.setOnItemClickListener((parent, view, position, id) -> {
			String port = ports.get(position);
			Preferences.getEditor(this).setPrintingDevice(port).apply();
			sendBroadcast(new Intent("ch.torsatec.mdc.Preferences.PrinterChanged").setPackage(getPackageName())
					.putExtra("ch.torsatec.mdc.Preferences.newAddress", port));
			finish();
		});
		setContentView(list);
	}

	/**
	 * Fills values with null (none) and prefix + address of each paired Bluetooth device (and the
	 * current value if it is not among them), labels with what the user sees for each.
	 */
	static void pairedDevices(Context ctx, String prefix, String current, List<String> values, List<String> labels) {
		values.add(null);
		labels.add(ctx.getString(R.string.settings_none));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice d : adapter.getBondedDevices()) {
				values.add(prefix + d.getAddress());
				labels.add(d.getName() + " (" + d.getAddress() + ")");
			}
		}
		if (!values.contains(current)) {
			values.add(current);
			labels.add(current);
		}
	}

	static ListView singleChoice(Activity activity, List<String> labels, int checked) {
		ListView list = new ListView(activity);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, labels));
		list.setItemChecked(checked, true);
		return list;
	}
}
