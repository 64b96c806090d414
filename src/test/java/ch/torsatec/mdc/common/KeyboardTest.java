/*
 * Checks the custom keyboards against MdcEditText fields. Keys typed through ActivitiesTest.type
 * go to the focused field, which applies its input mask or pattern and refuses input that would
 * break it. show() puts the fields and keyboard view in one layout, attaches the keyboard and sets
 * initial focus, and it must run before typing.
 */
package ch.torsatec.mdc.common;

import static ch.torsatec.mdc.common.ActivitiesTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import ch.torsatec.mdc.common.keyboard.ExtendedNumericKeyboard;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.keyboard.NumericKeyboard;
import ch.torsatec.mdc.common.widget.MdcEditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.torsatec.mdc.common.widget") // its clock is the test's
public class KeyboardTest {

	/**
	 * Each test instance gets a fresh bare Activity to host the views.
	 */
	private final Activity a = Robolectric.setupActivity(Activity.class);

	private MdcEditText field(int priority) {
		MdcEditText f = new MdcEditText(a);
		f.setFocusPriority(priority);
		return f;
	}

	private void show(MdcKeyboard kb, MdcEditText... fields) {
		LinearLayout root = new LinearLayout(a);
		for (MdcEditText f : fields) {
			root.addView(f);
		}
		root.addView(kb.getKeyboardView());
		a.setContentView(root);
		kb.attachTo(root);
		kb.setFocusIfNone();
	}

	@Test
	public void numericKeyboardFillsAMask() {
		MdcEditText time = field(0);
		time.setInputMask("00:00");
		show(new NumericKeyboard(a), time);
		// The mask inserts its ':' literal, so typing 123 shows 12:3.
		type(a, "123");
		assertEquals("12:3", time.getText().toString());
		type(a, "45");                      // the 5 overflows the mask
		assertEquals("12:34", time.getText().toString());
		type(a, "C1.");                     // C clears, a non-digit is refused
		assertEquals("1", time.getText().toString());
	}

	@Test
	public void extendedKeyboardFollowsPatternAndMovesOn() {
		MdcEditText first = field(0), second = field(1);
		first.setInputPattern("\\d{0,2}(\\.\\d?)?");
		List<CharSequence> changes = new ArrayList<>();
		first.setOnTextChangedListener((v, text) -> changes.add(text.toString()));
		show(new ExtendedNumericKeyboard(a), first, second);
		// A key is kept only if the whole text still matches the pattern. So 1, 1. and 1.2 pass,
		// then 1.23 and 1.2- are refused.
		type(a, "1.23-");                   // "1.23" and "1.2-" do not match
		assertEquals("1.2", first.getText().toString());
		assertEquals(List.of("1.2"), changes); // one report after typing stops
		// Enter moves focus from first to second, 7 goes into second, and Enter on the last field
		// wraps back to first.
		type(a, "\n7\n");                   // Enter goes to the next field, and from the last to the first
		assertEquals("7", second.getText().toString());
		assertTrue(first.hasAppFocus());
		assertFalse(second.hasAppFocus());
	}
}
