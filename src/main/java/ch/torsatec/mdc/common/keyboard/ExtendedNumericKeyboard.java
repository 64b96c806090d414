/*
 * Routes key presses from an inflated on-screen keyboard to whichever registered field holds the
 * app focus, and lets the return key move that focus through the fields in priority order. The
 * constructor makes this object the view's key listener, while attachTo and registerAdditionalView
 * collect fields by walking view trees and hand each field this keyboard. Focus is kept in
 * focusedOn and chosen by the fields' app focus priorities: the lowest non-negative value comes
 * first, and a negative value means the field cannot be focused. With no focused field, a key
 * press only beeps.
 */
package ch.torsatec.mdc.common.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewGroup;

import ch.torsatec.mdc.common.R;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Instead of a single fixed field, this keyboard allows the user to switch
 * between all registered keyboard-enabled fields.
 */
public class ExtendedNumericKeyboard implements
		android.inputmethodservice.KeyboardView.OnKeyboardActionListener,
		MdcKeyboard {

	/**
	 * Built once with the default locale, so the '.' and '-' keys type that locale's symbols, for
	 * example ',' as the decimal separator in many European locales.
	 */
	private static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols();
	private static final int CR = 13;

	final Activity activity;

	Keyboard keyboardNumeric;

	KeyboardView keyboardView;

	/**
	 * Field that receives key input, or null when none has the app focus.
	 */
	MdcKeyboardEnabled focusedOn;

	/**
	 * Fields in the order they were found; adding does not check membership, so duplicates are
	 * possible, and order decides ties in setFocusIfNone.
	 */
	List<MdcKeyboardEnabled> fields = new ArrayList<MdcKeyboardEnabled>();

	private ToneGenerator toneG;

	public ExtendedNumericKeyboard(Activity activity) {
		this.activity = activity;

		keyboardNumeric = new Keyboard(activity, R.xml.keyboard_extended);
		keyboardView = (KeyboardView) activity.getLayoutInflater().inflate(
				R.layout.keyboard, null);
		keyboardView.setKeyboard(keyboardNumeric);
		keyboardView.setOnKeyboardActionListener(this);
		keyboardView.setPreviewEnabled(false);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		if (focusedOn != null) {
			// Delete clears the whole field rather than one character, and return moves the focus
			// without typing anything.
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				focusedOn.clear();
			} else if (primaryCode == CR) {
				setFocusToNext();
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
					// Any failure creating or playing the tone is swallowed, so a missing beep
					// never stops key handling.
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
			// The strict comparison keeps the earliest field on equal priorities. For example,
			// priorities -1, 3, 1 select the field with 1; if all are negative, newFocus stays
			// null and any current focus is dropped.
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
	public void setFocus(MdcKeyboardEnabled keyboardEnabled, boolean b) {
		// Only the bookkeeping changes: unfocusing a field that is not current, or refocusing the
		// current one, is ignored, and the new field is not highlighted here.
		if (keyboardEnabled == focusedOn && !b) {
			focusedOn = null;
		} else if (keyboardEnabled != focusedOn && b) {
			if (focusedOn != null) {
				focusedOn.setAppFocus(false);
			}
			focusedOn = keyboardEnabled;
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

	private void processViewGroup(ViewGroup group, boolean remove) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof MdcKeyboardEnabled) {
				if (remove) {
					fields.remove(child);
				} else {
					fields.add((MdcKeyboardEnabled) child);
				}
				((MdcKeyboardEnabled) child).setKeyboard(this);
			} else if (child instanceof ViewGroup) {
				// A field that is itself a ViewGroup is not searched, because the field test comes
				// first.
				processViewGroup((ViewGroup) child, remove);
			}
		}
	}

	@Override
	public void setFocusToFirst() {
		if (focusedOn != null) {
			focusedOn.setAppFocus(false);
			setFocusIfNone();
		}
	}

	@Override
	public void clearFocus() {
		if (focusedOn != null) {
			focusedOn.setAppFocus(false);
		}
		focusedOn = null;
	}

	/**
	 * Moves the focus to the field with the next higher priority, wrapping
	 * around to the lowest priority when there is none.
	 */
	private void setFocusToNext() {
		MdcKeyboardEnabled next = null;
		MdcKeyboardEnabled highest = null;
		for (MdcKeyboardEnabled field : fields) {
			// Needs a non-null focusedOn, which onKey ensures. With priorities 0, 1, 2, focus on 1
			// gives next = 2, while focus on 2 finds nothing higher and wraps to the field with 0.
			// Fields sharing the current priority fall in neither branch.
			if (field.getAppFocusPriority() >= 0
					&& field.getAppFocusPriority() < focusedOn.getAppFocusPriority()) {
				if (highest == null
						|| field.getAppFocusPriority() < highest
								.getAppFocusPriority()) {
					highest = field;
				}
			} else if (field.getAppFocusPriority() > focusedOn
					.getAppFocusPriority()) {
				if (next == null
						|| field.getAppFocusPriority() < next
								.getAppFocusPriority()) {
					next = field;
				}
			}
		}
		if (next != null) {
			next.setAppFocus(true);
		} else if (highest != null) {
			highest.setAppFocus(true);
		}
	}

	@Override
	public void registerAdditionalView(ViewGroup group) {
		processViewGroup(group, false);
	}

	@Override
	public void unregisterView(ViewGroup group) {
		processViewGroup(group, true);
	}

}
