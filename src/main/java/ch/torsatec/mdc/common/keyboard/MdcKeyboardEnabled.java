package ch.torsatec.mdc.common.keyboard;

public interface MdcKeyboardEnabled {

	/**
	 * Returns an integer representing the position of this field in which it is
	 * highlighted if the app has focus.
	 * 
	 * @return Zero or bigger if it is a highlightable view else the return
	 *         value is negative.
	 */
	int getAppFocusPriority();

	/**
	 * Highlight the view if it should be the active field of the app. Set to
	 * false if it is not possible to set the app focus to that view. If it is
	 * possible and should be set true, than call first setAppFocus() on the
	 * view which has now the focus and then to the selected one.
	 */
	void setAppFocus(boolean b);

	boolean hasAppFocus();

	/**
	 * Sets the keyboard this field is attached to, or null when it is
	 * detached.
	 */
	void setKeyboard(MdcKeyboard mdcKeyboard);

	void appendInput(CharSequence chars);

	void clear();
}
