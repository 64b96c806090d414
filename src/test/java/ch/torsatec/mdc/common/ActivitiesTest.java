/*
 * Drives the input activities under Robolectric. Each test launches one activity with a unit of
 * measure extra, clicks or types on it while the main looper runs, then reads the result Intent
 * the activity finished with. RulesTest and KeyboardTest import the static helpers start, click,
 * type and result. The looper idling inside those helpers lets posted UI work run before the next
 * assertion.
 */
package ch.torsatec.mdc.common;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;

import ch.torsatec.mdc.common.activity.CounterActivity;
import ch.torsatec.mdc.common.activity.HtmlViewer;
import ch.torsatec.mdc.common.activity.StopWatchActivity;
import ch.torsatec.mdc.common.activity.Summ1DActivity;
import ch.torsatec.mdc.common.activity.Summ2DActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	/**
	 * Extras come as alternating key and value pairs, so an odd count throws
	 * ArrayIndexOutOfBoundsException. setup() takes the activity through create, start and resume
	 * before it is returned.
	 */
	static <T extends Activity> T start(Class<T> c, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static void click(Activity a, int id) {
		// Asserting enabled first makes a click on a disabled button fail the test instead of
		// doing nothing. Idling afterwards runs whatever the click posted to the main looper.
		assertTrue(a.findViewById(id).isEnabled());
		a.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Presses the keys with these labels ('\n' = Enter) on the keyboard view in a, 50 ms apart. */
	static void type(Activity a, String keys) {
		KeyboardView kv = a.findViewById(R.id.keyboard);
		// The listener is read by reflection and keys are fired through it directly, so no touch
		// events are simulated. A label with no matching key makes get() throw
		// NoSuchElementException.
		KeyboardView.OnKeyboardActionListener l = ReflectionHelpers.callInstanceMethod(kv, "getOnKeyboardActionListener");
		for (char c : keys.toCharArray()) {
			String label = c == '\n' ? "Enter" : String.valueOf(c);
			Keyboard.Key key = kv.getKeyboard().getKeys().stream().filter(k -> label.contentEquals(k.label)).findFirst().get();
			l.onKey(key.codes[0], key.codes);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The final 300 ms lets tasks posted with a delay after the last key run before the caller
		// asserts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static Intent result(Activity a) {
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	@Test
	public void counterCountsUpAndDown() {
		// Two pluses and one minus from zero give 1. The details log one line per click with the
		// new count in two digits, and the regex checks the last two lines.
		CounterActivity a = start(CounterActivity.class, "Uom", "Stk");
		click(a, R.id.btn_plus);
		click(a, R.id.btn_plus);
		click(a, R.id.btn_minus);
		click(a, R.id.btn_ok);
		Intent r = result(a);
		assertEquals(1, r.getIntExtra("quantity", -1));
		assertTrue(r.getStringExtra("details").matches("(?s).*\\(\\+1\\) = 02 Stk\n.*\\(-1\\) = 01 Stk\n"));
	}

	@Test
	@Config(instrumentedPackages = "ch.torsatec.mdc.common.activity") // its clock is the test's
	public void stopWatchGivesHours() {
		StopWatchActivity a = start(StopWatchActivity.class, "Uom", "h");
		click(a, R.id.btn_start);
		// Advancing the clock 90 minutes and idling one second lets the display refresh to 01 and
		// 30. The result is 90 / 60 = 1.5 in the hour unit.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(90));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("01", ((android.widget.TextView) a.findViewById(R.id.hours)).getText().toString());
		assertEquals("30", ((android.widget.TextView) a.findViewById(R.id.minutes)).getText().toString());
		click(a, R.id.btn_stop);
		click(a, R.id.btn_ok);
		Intent r = result(a);
		assertEquals(1.5, r.getDoubleExtra("quantity", 0), 0.001);
		assertTrue(r.getStringExtra("details").endsWith("Total               01:30 h\n"));
	}

	@Test
	@Config(instrumentedPackages = "ch.torsatec.mdc.common.activity")
	public void stopWatchCarriesRoundedMinutesIntoTheHour() {
		StopWatchActivity a = start(StopWatchActivity.class, "Uom", "h");
		click(a, R.id.btn_start);
		// 59 min 40 s rounds to 60 minutes, which must show as 01:00 and not 00:60.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(59 * 60 + 40));
		click(a, R.id.btn_stop);
		assertTrue(((android.widget.TextView) a.findViewById(R.id.details)).getText().toString().contains(" 01:00 h\n"));
	}

	@Test
	public void summ1dAddsDeletesAndTotals() {
		Summ1DActivity a = start(Summ1DActivity.class, "Uom", "m");
		// Enter moves from quantity to factor, where C clears before 2 is typed. After a new row
		// with only 3, the total is 2.5 × 2 + 3 × 1 = 8. The delete leaves 5, so it removed the 3
		// row.
		type(a, "2.5\nC2");                 // 2.5 x 2
		click(a, R.id.btn_new);
		type(a, "3");                       // 3 x 1
		assertEquals("8 m", ((android.widget.TextView) a.findViewById(R.id.total)).getText().toString());
		click(a, R.id.btn_options);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menuitem_delete));
		click(a, R.id.btn_ok);
		Intent r = result(a);
		assertEquals(5.0, r.getDoubleExtra("quantity", 0), 0.001);
		assertTrue(r.getStringExtra("details").contains("2.5     x 2       = 5\nTotal               5 m"));
	}

	@Test
	public void summ2dMultipliesLengthAndWidth() {
		Summ2DActivity a = start(Summ2DActivity.class, "Uom", "m2");
		type(a, "2\n3");
		click(a, R.id.btn_ok);
		assertEquals(6.0, result(a).getDoubleExtra("quantity", 0), 0.001);
	}

	@Test
	public void htmlViewerLoadsTheGivenPage() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HtmlViewer.class)
				.setData(Uri.parse("data:text/html,<p>Hello</p>"));
		HtmlViewer a = Robolectric.buildActivity(HtmlViewer.class, i).setup().get();
		// The WebView is the first child of the content view, and the page it loaded must be the
		// Intent's data URI unchanged.
		WebView w = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("data:text/html,<p>Hello</p>", shadowOf(w).getLastLoadedUrl());
		assertFalse(a.isFinishing());
	}
}
