/*
 * Drives the three settings screens under Robolectric and checks what they store in Preferences
 * and which broadcasts they send. A bonded Bluetooth device is set up before each test so that the
 * printer and scanner lists have a device to pick. Each test clicks list rows or views by
 * position, then reads the result back through the Preferences getters. Captured intents are only
 * checked after the main looper has been idled.
 */
package ch.torsatec.mdc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.common.settings.Preferences.ScannerType;
import ch.torsatec.mdc.common.settings.Printing;
import ch.torsatec.mdc.common.settings.Scanner;
import ch.torsatec.mdc.common.settings.ScreenOrientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The Robolectric application used both for registering receivers and for every Preferences
	 * lookup; each test starts with the settings unset, as the first assertions of each test
	 * confirm.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void pairDevice() {
		// The only bonded device; its address comes back as "BT:" plus the address for the printer
		// and as the bare address for the scanner.
		BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(d).setName("Device");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(d));
	}

	/**
	 * Shared by every receiver that broadcasts() registers, so all intents matching a test's
	 * action land in this one list in arrival order.
	 */
	private final List<Intent> received = new ArrayList<>();

	/** What a receiver of the app gets of this action. */
	private List<Intent> broadcasts(String action) {
		// The receiver is never unregistered, and the returned list is live: it only fills when
		// the looper delivers, so callers idle the main looper before reading it.
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within the app.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		return received;
	}

	/**
	 * Relies on each settings activity using a ListView as its content view, so that list is the
	 * first child of android.R.id.content.
	 */
	private static ListView list(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void printerIsChosenAndRemoved() {
		assertNull(Preferences.getPrintingDevice(app));
		// Registered before the activity starts so that every PrinterChanged broadcast it sends is
		// captured.
		List<Intent> sent = broadcasts("ch.torsatec.mdc.Preferences.PrinterChanged");
		Printing a = Robolectric.setupActivity(Printing.class);
		// Row 1 is the bonded device; row 0 is the entry that clears the choice, as the later
		// click followed by assertNull shows.
		shadowOf(list(a)).performItemClick(1);
		assertEquals("BT:00:11:22:33:44:55", Preferences.getPrintingDevice(app));
		// Picking a device both stores it and closes the screen.
		assertTrue(a.isFinishing());
		a = Robolectric.setupActivity(Printing.class);
		// A new screen marks the stored device as checked, so the list reflects what Preferences
		// holds.
		assertEquals(1, list(a).getCheckedItemPosition());
		shadowOf(list(a)).performItemClick(0);
		assertNull(Preferences.getPrintingDevice(app));
		// Delivers the two PrinterChanged broadcasts: the first carries the chosen address, and
		// the second, sent after the reset, has no newAddress extra.
		shadowOf(getMainLooper()).idle();
		assertEquals("BT:00:11:22:33:44:55", sent.get(0).getStringExtra("ch.torsatec.mdc.Preferences.newAddress"));
		assertNull(sent.get(1).getStringExtra("ch.torsatec.mdc.Preferences.newAddress"));
	}

	@Test
	public void screenOrientationIsChosen() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Preferences.getScreenOrientation(app));
		// Row 2 of the orientation list is stored as landscape; before any choice the value is
		// unspecified.
		shadowOf(list(Robolectric.setupActivity(ScreenOrientation.class))).performItemClick(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Preferences.getScreenOrientation(app));
	}

	@Test
	public void scannerIsChosen() {
		assertEquals(ScannerType.NONE, Preferences.getScannerType(app));
		List<Intent> sent = broadcasts("ch.torsatec.mdc.Preferences.ScannerChanged");
		Scanner a = Robolectric.setupActivity(Scanner.class);
		// The Scanner content view is a ViewGroup whose child 0 is the scanner-type RadioGroup,
		// with its buttons in ScannerType ordinal order, child 1 is the create-positions CheckBox
		// and child 3 is the device list.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		((RadioGroup) root.getChildAt(0)).getChildAt(ScannerType.OBSARA.ordinal()).performClick();
		((CheckBox) root.getChildAt(1)).performClick();
		// Row 1 is the bonded device; unlike the printer, the scanner address is stored without
		// the "BT:" prefix.
		shadowOf((ListView) root.getChildAt(3)).performItemClick(1);
		assertEquals(ScannerType.OBSARA, Preferences.getScannerType(app));
		// A single click on the checkbox leaves the create-positions option false.
		assertFalse(Preferences.isCreatePositionsWithScanner(app));
		assertEquals("00:11:22:33:44:55", Preferences.getScannerDevice(app));
		shadowOf(getMainLooper()).idle();
		// The three changes (type, option and device) together produce three ScannerChanged
		// broadcasts.
		assertEquals(3, sent.size());
	}
}
