/*
 * Contract through which screens and fields drive a keyboard: providing its view, registering
 * field views, and moving or clearing the app focus.
 */
package ch.torsatec.mdc.common.keyboard;

import android.view.View;
import android.view.ViewGroup;

public interface MdcKeyboard {

	public abstract View getKeyboardView();

	void setFocusIfNone();

	void setFocus(MdcKeyboardEnabled keyboardEnabled, boolean b);

	public void attachTo(View view);

	public void setFocusToFirst();

	public void registerAdditionalView(ViewGroup group);

	public void unregisterView(ViewGroup group);

	void clearFocus();

}
