/*
 * Feeds key presses from an inflated keyboard view into the registered field that holds the app
 * focus, and beeps when no field does. Fields are gathered by walking view trees; each field
 * receives this keyboard through setKeyboard when registered and null when removed. Focus starts
 * at the field with the lowest non-negative priority and is otherwise changed by the fields
 * through setFocus, with each focus change logged.
 */
package ch.torsatec.mdc.common.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import ch.torsatec.mdc.common.R;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class NumericKeyboard implements
		android.inputmethodservice.KeyboardView.OnKeyboardActionListener,
		MdcKeyboard {
	private static final String TAG = NumericKeyboard.class.getSimpleName();
	private static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols();

	final Activity activity;

	Keyboard keyboardNumeric;

	KeyboardView keyboardView;

	MdcKeyboardEnabled focusedOn;

	List<MdcKeyboardEnabled> fields = new ArrayList<MdcKeyboardEnabled>();

	ToneGenerator toneG;

	/**
	 * Both other constructors end here; the one-argument form uses the default keyboard layout and
	 * the numeric key definitions.
	 */
	public NumericKeyboard(Activity activity, int keyboardViewId, int xmlId) {
		this.activity = activity;

		keyboardNumeric = new Keyboard(activity, xmlId);
		keyboardView = (KeyboardView) activity.getLayoutInflater().inflate(
				keyboardViewId, null);
		keyboardView.setKeyboard(keyboardNumeric);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setPreviewEnabled(false);
	}

	public NumericKeyboard(Activity activity) {
		this(activity, R.layout.keyboard);
	}

	public NumericKeyboard(Activity activity, int keyboardViewId) {
		this(activity, keyboardViewId, R.xml.keyboard_numeric);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (focusedOn != null) {
			// Delete clears the whole field. Every other key is appended as a single character,
			// with '.' and '-' first mapped to the default locale's symbols.
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				focusedOn.clear();
			} else {
				char c = (char) primaryCode;
				if (c == '.') {
					c = DECIMAL_SYMBOLS.getDecimalSeparator();
				} else if (c == '-') {
					c = DECIMAL_SYMBOLS.getMinusSign();
				}
				focusedOn.appendInput(new String(new char[] { c }));
			}
		} else {
			// no field to type into: give an audible hint
			try {
				if (toneG == null) {
					// Created on the first beep and reused after that; failures are ignored so key
					// handling goes on.
					toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
				}
				toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onPress(int primaryCode) {

	}

	@Override
	public void onRelease(int primaryCode) {

	}

	@Override
	public void onText(CharSequence text) {

	}

	@Override
	public void swipeLeft() {

	}

	@Override
	public void swipeRight() {

	}

	@Override
	public void swipeDown() {

	}

	@Override
	public void swipeUp() {

	}

	@Override
	public KeyboardView getKeyboardView() {
		return keyboardView;
	}

	@Override
	public void setFocusIfNone() {
		MdcKeyboardEnabled newFocus = null;
		int minPrio = Integer.MAX_VALUE;
		for (MdcKeyboardEnabled mdc : fields) {
			int prio = mdc.getAppFocusPriority();
			// The lowest non-negative priority wins, and ties go to the earlier field; for
			// example, priorities -1, 3, 1 select the field with 1.
			if (prio >= 0 && prio < minPrio) {
				newFocus = mdc;
				minPrio = prio;
			}
		}

		if (focusedOn != newFocus) {
			if (focusedOn != null) {
				focusedOn.setAppFocus(false);
			}
			if (newFocus != null) {
				newFocus.setAppFocus(true);
			}
			focusedOn = newFocus;
		}
	}

	@Override
	public void clearFocus() {
		if (focusedOn != null) {
			focusedOn.setAppFocus(false);
			Log.d(TAG, "focus cleared");
		}
		focusedOn = null;
	}

	@Override
	public void setFocus(MdcKeyboardEnabled keyboardEnabled, boolean b) {
		// Only focusedOn changes here, plus un-highlighting the previous field; the newly focused
		// field is not highlighted by this method.
		if (keyboardEnabled == focusedOn && !b) {
			focusedOn = null;
			Log.d(TAG, "focus none ");
		} else if (keyboardEnabled != focusedOn && b) {
			if (focusedOn != null) {
				focusedOn.setAppFocus(false);
				Log.d(TAG, "focus changed ");
			} else {
				Log.d(TAG, "focus set");
			}
			focusedOn = keyboardEnabled;
		} else {
			Log.d(TAG, "focus unchanged");
		}
	}

	@Override
	public void attachTo(View view) {
		if (view instanceof ViewGroup) {
			processViewGroup((ViewGroup) view, false);
		} else if (view instanceof MdcKeyboardEnabled) {
			fields.add((MdcKeyboardEnabled) view);
			((MdcKeyboardEnabled) view).setKeyboard(this);
		}
	}

	private int processViewGroup(ViewGroup group, boolean remove) {
		int i = 0;
		for (int j = 0; j < group.getChildCount(); j++) {
			View child = group.getChildAt(j);
			if (child instanceof MdcKeyboardEnabled) {
				// A field that holds the focus loses it first through setFocus, which clears
				// focusedOn without calling setAppFocus(false).
				if (focusedOn == child) {
					setFocus((MdcKeyboardEnabled) child, false);
				}
				if (remove) {
					fields.remove(child);
					((MdcKeyboardEnabled) child).setKeyboard(null);
					// Counts down on removal, so unregistering a group with two fields returns -2,
					// whether or not they were in the list.
					i--;
				} else {
					fields.add((MdcKeyboardEnabled) child);
					((MdcKeyboardEnabled) child).setKeyboard(this);
					i++;
				}
			} else if (child instanceof ViewGroup) {
				// Nested groups add their own net count; a field that is itself a ViewGroup is not
				// descended into.
				i += processViewGroup((ViewGroup) child, remove);
			}
		}
		return i;
	}

	/**
	 * Re-set the focus of this keyboard to the first field.
	 */
	@Override
	public void setFocusToFirst() {
		if (focusedOn != null) {
			focusedOn.setAppFocus(false);
			// Nulling focusedOn first makes setFocusIfNone treat the chosen field as new, so it
			// gets setAppFocus(true) even if it was already focused.
			focusedOn = null;
		}
		setFocusIfNone();
	}

	@Override
	public void registerAdditionalView(ViewGroup group) {
		int i = processViewGroup(group, false);
		Log.d(TAG, i + " fields added");
	}

	@Override
	public void unregisterView(ViewGroup group) {
		int i = processViewGroup(group, true);
		Log.d(TAG, i + " fields removed");
	}

}
