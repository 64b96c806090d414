/*
 * An editable text widget whose focus is managed by the app rather than by Android, and which
 * reports its text to one listener. setAppFocus switches focus on or off: it selects the text,
 * shows or hides the soft keyboard, tells the attached MdcKeyboard and recolors the field. The
 * listener is called when focus is dropped, on Done or Back, and after clear or appendInput once
 * no newer change has come within UPDATE_DELAY. The hasFocus and readOnly flags, with
 * adjustColors, pick which text color and background are shown.
 */
package ch.torsatec.mdc.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import ch.torsatec.mdc.common.R;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.keyboard.MdcKeyboardEnabled;

public class MdcStandardText extends MultiAutoCompleteTextView implements MdcKeyboardEnabled {

	private MdcKeyboard keyboard;
	private boolean hasFocus = false;
	private boolean readOnly = false;
	/**
	 * -10 is also what getAppFocusPriority reports for a read-only field, so a field with no
	 * priority set ranks the same as a read-only one.
	 */
	private int focusPriority = -10;
	private Drawable backgroundFocus = null;
	private Drawable backgroundEdit = null;
	private Drawable backgroundReadOnly;
	private int textColorFocus;
	private int textColorReadOnly;
	private int textColorEdit;
	OnTextChangedListener onTextChangedListener = null;
	
	protected static final long UPDATE_DELAY = 250L;
	
	/**
	 * Time in milliseconds of the last programmatic change; DefereUpdateHandler compares it with
	 * its own creation time to drop outdated notifications.
	 */
	long lastChange = 0l;

	public MdcStandardText(Context context) {
		super(context);
		// Without attributes all three text colors equal the current default and no focus or edit
		// drawables exist, so adjustColors only ever sets that one color.
		backgroundReadOnly = getBackground();
		textColorReadOnly = textColorFocus = textColorEdit = getTextColors().getDefaultColor();
		adjustColors();
        
		setOnClickListener(new ClickListener());
	}
	
	static class ClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			((MdcStandardText)v).setAppFocus(true);
		}
	}
	
	public MdcStandardText(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.mdcEditStyle);
	}
	
	public MdcStandardText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MdcEditText, defStyle, R.style.MdcEdit_Large);
		initialize(context, a);
		setOnClickListener(new ClickListener());
	}
	
	private void initialize(Context context, TypedArray a) {
        textColorReadOnly = getTextColors().getDefaultColor();
        backgroundReadOnly = getBackground();
        // Colors for focus and edit fall back to the field's current default color when the style
        // leaves them out; missing drawables stay null, and adjustColors then keeps the current
        // background.
        readOnly = a.getBoolean(R.styleable.MdcEditText_readOnly, false);
        focusPriority = a.getInt(R.styleable.MdcEditText_focusPriority, -10);
		backgroundFocus = a.getDrawable(R.styleable.MdcEditText_backgroundFocus);
		textColorFocus = a.getColor(R.styleable.MdcEditText_textColorFocus,textColorReadOnly);
		backgroundEdit = a.getDrawable(R.styleable.MdcEditText_backgroundEdit);
		textColorEdit = a.getColor(R.styleable.MdcEditText_textColorEdit, textColorReadOnly);
		
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setOnEditorActionListener(new  TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				    // Done both hides the soft keyboard and reports the text, and returns true so
				    // the action is treated as handled.
				    notifiyChangeListener();
					return true;
				}
				return false;
			}
        });
        a.recycle();
        adjustColors();
	}
	
	public void setFocusPriority(int newFocusPriority) {
		focusPriority = newFocusPriority;
	}

	@Override
	public int getAppFocusPriority() {
		if( readOnly )
			return -10;
		return focusPriority;
	}

	@Override
	public void setAppFocus(boolean newFocus) {
		if( hasFocus == newFocus )
			return;
		// A read-only field refuses focus, but focus can still be taken away from it.
		if( newFocus && readOnly )
			return;
		hasFocus = newFocus;
		if( newFocus ) {
			// The view must be focusable in touch mode before requestFocus, or the request fails
			// when the device is in touch mode.
			setFocusableInTouchMode(true);
			selectAll();
			requestFocus();
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
		} else {
			setFocusableInTouchMode(false);
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		    // Losing focus is the point where edits are reported to the listener.
		    notifiyChangeListener();
		}
		if( keyboard != null )
			keyboard.setFocus(this, newFocus);
		adjustColors();

	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Report the current text when the user leaves the input with back
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
			notifiyChangeListener();
		return super.onKeyPreIme(keyCode, event);
	}
	
	public void setReadOnly(boolean newReadOnly) {
		if( readOnly == newReadOnly )
			return;
		// Focus is dropped while readOnly is still false, so the listener is notified and the
		// colors are reset before the read-only state takes over.
		if( newReadOnly && hasFocus )
			setAppFocus(false);
		readOnly = newReadOnly;
		setClickable(!readOnly);
		adjustColors();
		if( keyboard != null )
			keyboard.setFocusIfNone(); 
	}
	
	/**
	 * Focus wins over read-only, and read-only wins over edit; a null focus or edit drawable
	 * leaves whatever background is already set.
	 */
	private void adjustColors() {
		if( hasFocus ) {
			setTextColor(textColorFocus);
			if( backgroundFocus != null )
				setBackgroundDrawable(backgroundFocus);
		} else if( readOnly ) {
			setTextColor(textColorReadOnly);
			setBackgroundDrawable(backgroundReadOnly);
		} else {
			setTextColor(textColorEdit);
			if( backgroundEdit != null )
				setBackgroundDrawable(backgroundEdit);
		}
	}
	
	public void clear() {
		setText("");
		// A deferred update is scheduled only when a listener is set, so without one lastChange is
		// not updated.
		if( onTextChangedListener != null ) {
			lastChange = System.currentTimeMillis();
			DefereUpdateHandler h = new DefereUpdateHandler(this,lastChange);
			h.doDeferedUpdate();
		}
	}
	
	public void appendInput(CharSequence input) {
		setText(getText().toString()+input.toString());
		if( onTextChangedListener != null ) {
			lastChange = System.currentTimeMillis();
			DefereUpdateHandler h = new DefereUpdateHandler(this,lastChange);
			h.doDeferedUpdate();
		}
	}
	
	protected void notifiyChangeListener() {
		if( onTextChangedListener != null ) {
			onTextChangedListener.onTextChanged(this,getText());
		}
	}
	
	protected boolean isHasFocus() {
		return hasFocus;
	}

	@Override
	public void setKeyboard(MdcKeyboard keyboard) {
		this.keyboard = keyboard;
	}

	public void setOnTextChangedListener(OnTextChangedListener onTextChangeListener) {
		this.onTextChangedListener = onTextChangeListener;
	}
	
	public static interface OnTextChangedListener {
		void onTextChanged(View caller,CharSequence newValue);
	}
	
	// Notifies the listener only if no further change happened within the delay
	static class DefereUpdateHandler extends Handler {
		final MdcStandardText editField;
		private final long createdAt;

		DefereUpdateHandler(MdcStandardText editField,long createdAt) {
			this.createdAt = createdAt;
			this.editField = editField;
		}
		
		public void doDeferedUpdate() {
			// The handler runs on the looper of the thread that created it, so clear and
			// appendInput must be called from a thread that has a looper.
			Message msg = obtainMessage();
			sendMessageDelayed(msg, MdcStandardText.UPDATE_DELAY);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if( editField.lastChange <= createdAt )
				editField.notifiyChangeListener();
		}
		
	}

	@Override
	public boolean hasAppFocus() {
		return hasFocus;
	}
	
}
