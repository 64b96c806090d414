/*
 * Checks that the input screens continue from earlier results and that fields obey mask and focus
 * rules. Activities are relaunched with the details text of an earlier run and build on it.
 * MdcEditText and NumericKeyboard are also exercised directly, outside any input activity.
 */
package ch.torsatec.mdc.common;

import static ch.torsatec.mdc.common.ActivitiesTest.click;
import static ch.torsatec.mdc.common.ActivitiesTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import ch.torsatec.mdc.common.activity.CounterActivity;
import ch.torsatec.mdc.common.activity.StopWatchActivity;
import ch.torsatec.mdc.common.activity.Summ1DActivity;
import ch.torsatec.mdc.common.keyboard.NumericKeyboard;
import ch.torsatec.mdc.common.widget.MdcEditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the input screens rest on: resuming from earlier details, masks, read-only fields. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * quantity is only put when it is an Integer. With null, as the stop watch and Summ1D tests
	 * pass, the activity gets no quantity extra at all.
	 */
	private static <T extends Activity> T resume(Class<T> c, String uom, String details, Object quantity) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("Uom", uom).putExtra("details", details);
		if (quantity instanceof Integer) {
			i.putExtra("quantity", (Integer) quantity);
		}
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void counterGoesOnFromTheGivenCount() {
		// Starting from the passed count 5, one plus gives 6, and the given details text stays at
		// the head of the new details.
		CounterActivity a = resume(CounterActivity.class, "Stk", "earlier counts\n", 5);
		click(a, R.id.btn_plus);
		click(a, R.id.btn_ok);
		Intent r = result(a);
		assertEquals(6, r.getIntExtra("quantity", 0));
		assertTrue(r.getStringExtra("details").startsWith("earlier counts\n"));
	}

	@Test
	@Config(instrumentedPackages = "ch.torsatec.mdc.common.activity")
	public void stopWatchAddsToItsEarlierTimes() {
		String details = null;
		// Each run feeds the previous run's details back in, so the second run adds its 30 minutes
		// to the first, giving 30 then 60. OK starts disabled and must be enabled after stop,
		// which click asserts.
		for (int run = 1; run <= 2; run++) {
			StopWatchActivity a = resume(StopWatchActivity.class, "min", details, null);
			assertFalse(a.findViewById(R.id.btn_ok).isEnabled());
			click(a, R.id.btn_start);
			ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
			click(a, R.id.btn_stop);
			click(a, R.id.btn_ok);
			assertEquals(30.0 * run, result(a).getDoubleExtra("quantity", 0), 0.001);
			details = result(a).getStringExtra("details");
		}
	}

	@Test
	public void summ1dGoesOnFromTheGivenEntries() {
		// With no new input, the given details are read back into entries: 5 + (-4) = 1.
		Summ1DActivity a = resume(Summ1DActivity.class, "m",
				"Menge     Faktor\n2.5     x 2       = 5\n4       x -1      = -4\nTotal               1 m\n", null);
		click(a, R.id.btn_ok);
		Intent r = result(a);
		assertEquals(1.0, r.getDoubleExtra("quantity", 0), 0.001);
		assertTrue(r.getStringExtra("details").contains("4       x -1      = -4\n"));
	}

	@Test
	public void maskRefusesAWholeInputWithOneBadChar() {
		MdcEditText f = new MdcEditText(RuntimeEnvironment.getApplication());
		f.setInputMask("0-0");
		// The mask supplies the '-' after 1. Then 2x is refused as a whole and not cut to 2, while
		// a plain 2 is accepted, giving 1-2.
		f.appendInput("1");
		f.appendInput("2x");
		assertEquals("1", f.getText().toString());
		f.appendInput("2");
		assertEquals("1-2", f.getText().toString());
	}

	@Test
	public void readOnlyFieldGivesUpItsFocus() {
		Activity a = Robolectric.setupActivity(Activity.class);
		MdcEditText first = new MdcEditText(a), second = new MdcEditText(a);
		first.setFocusPriority(0);
		second.setFocusPriority(1);
		LinearLayout root = new LinearLayout(a);
		root.addView(first);
		root.addView(second);
		NumericKeyboard kb = new NumericKeyboard(a);
		kb.attachTo(root);
		kb.setFocusIfNone();
		assertTrue(first.hasAppFocus());
		// Making first read-only hands focus to second, the next by priority. A click does not
		// take focus back, and first's priority then reads -10.
		first.setReadOnly(true);
		assertTrue(second.hasAppFocus());
		first.performClick();
		assertFalse(first.hasAppFocus());
		assertEquals(-10, first.getAppFocusPriority());
	}
}
