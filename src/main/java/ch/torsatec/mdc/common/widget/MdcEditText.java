/*
 * A TextView that takes its text from an MdcKeyboard instead of a system input method. Focus is an
 * app-level flag switched by clicks and by the keyboard. Input that is appended is checked against
 * either a digit mask or a regular expression, and rejected input plays a beep and is dropped.
 * Every accepted change is debounced through a Handler, so the listener fires only 250 ms after
 * the last change. Colors and backgrounds follow three states, with focus taking precedence over
 * read-only and read-only over editable.
 */
package ch.torsatec.mdc.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ch.torsatec.mdc.common.R;
import ch.torsatec.mdc.common.keyboard.MdcKeyboard;
import ch.torsatec.mdc.common.keyboard.MdcKeyboardEnabled;

import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

/**
 * {@link TextView}-Extension which is able to interact with an {@link MdcKeyboard}.
 * <br/>
 * {@link #setOnTextChangedListener(OnTextChangedListener)} can te used to call other
 * methods during changes in the input-field.
 * 
 */
public class MdcEditText extends TextView implements MdcKeyboardEnabled {

    /**
     * Called with the field itself and its current text once input has been idle for UPDATE_DELAY.
     */
    public static interface OnTextChangedListener {
        void onTextChanged(View sender, CharSequence input);
    }

    /**
     * Symbols for the default locale, used to localise the decimal separator in input patterns.
     */
    private static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols();

    /** Verzögerung bis nach der letzten Änderung der Callback durchgeführt wird */
    protected static final long UPDATE_DELAY = 250L;

    /** Generator for the reject beep in mask and pattern input, created on first use and then reused. */
    private static ToneGenerator maskBeepTone;


    // -10 = no focus at all
    private int focusPriority;
    /**
     * The focus and edit drawables may be null, and adjustColors then keeps the current
     * background. The read-only drawable is the view's original background.
     */
    private Drawable backgroundEdit;
    private Drawable backgroundFocus;
    private Drawable backgroundReadOnly;
    private MdcKeyboard keyboard;
    private Pattern inputPattern;
    private OnTextChangedListener onTextChangedListener;
    /**
     * Time of the most recent accepted change. The deferred handlers compare against it to tell
     * whether a newer change has superseded them.
     */
    long lastChange;
    private String inputMask;
    private int textColorEdit;
    private int textColorFocus;
    private boolean hasFocus;
    private int textColorReadOnly;
    private boolean readOnly;



    /**
     * Code-only constructor: no mask, no pattern and no focus priority. All text colors are the
     * current default until set otherwise.
     */
    public MdcEditText(Context context) {
        super(context);
        hasFocus = false;

        readOnly = false;
        focusPriority = -10;
        inputPattern = null;
        inputMask = null;
        backgroundFocus = null;
        backgroundEdit = null;
        onTextChangedListener = null;
        lastChange = 0;

        // The background and text color the view starts with are kept as the read-only look, so
        // read-only fields look like a plain TextView.
        backgroundReadOnly = getBackground();
        textColorReadOnly = getTextColors().getDefaultColor();

        // initialize without colors
        textColorFocus = textColorReadOnly;
        textColorEdit = textColorReadOnly;

        adjustColors();

        setOnClickListener(new ClickListener());
    }

    public MdcEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mdcEditStyle);
    }

    public MdcEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are resolved from the XML, then the given default style, then the
        // MdcEdit_Large style.
        TypedArray xa =
                context.obtainStyledAttributes(attrs, ch.torsatec.mdc.common.R.styleable.MdcEditText, defStyle,
                        ch.torsatec.mdc.common.R.style.MdcEdit_Large);

        initialize(context, xa);

        setOnClickListener(new ClickListener());
    }

    private void initialize(Context context, TypedArray xa) {

        String tmp;

        // Captured before the styled attributes are read, so the focus and edit colors fall back
        // to the plain text color when they are not given.
        textColorReadOnly = getTextColors().getDefaultColor();
        backgroundReadOnly = getBackground();

        tmp = xa.getString(ch.torsatec.mdc.common.R.styleable.MdcEditText_inputPattern);
        if (null != tmp) {
            setInputPattern(tmp);
        }

        // When a mask is set, appendInput uses it and ignores any input pattern.
        inputMask = xa.getString(ch.torsatec.mdc.common.R.styleable.MdcEditText_inputMask);

        readOnly = xa.getBoolean(ch.torsatec.mdc.common.R.styleable.MdcEditText_readOnly, false);

        focusPriority = xa.getInt(ch.torsatec.mdc.common.R.styleable.MdcEditText_focusPriority, -10);

        backgroundFocus = xa.getDrawable(ch.torsatec.mdc.common.R.styleable.MdcEditText_backgroundFocus);
        textColorFocus =
                xa.getColor(ch.torsatec.mdc.common.R.styleable.MdcEditText_textColorFocus, textColorReadOnly);

        backgroundEdit = xa.getDrawable(ch.torsatec.mdc.common.R.styleable.MdcEditText_backgroundEdit);
        textColorEdit =
                xa.getColor(ch.torsatec.mdc.common.R.styleable.MdcEditText_textColorEdit, textColorReadOnly);

        // The TypedArray is recycled once every attribute has been read and must not be used after
        // this.
        xa.recycle();

        adjustColors();
    }



    public void setInputPattern(String aPattern) {
        // Replaces the two characters \. with a backslash plus the locale's decimal separator. For
        // example, \d+\.\d{0,2} becomes \d+\,\d{0,2} where the separator is a comma. An unescaped
        // dot is left alone, and a null pattern is not accepted.
        String pattern = aPattern.replace("\\.", "\\" + DECIMAL_SYMBOLS.getDecimalSeparator());
        inputPattern = Pattern.compile(pattern);
    }

    public void setInputMask(String aInputMask) {
        inputMask = aInputMask;
    }

    /**
     * Will be ignored for MdcEditTexts which are set to {@link #isReadOnly()}
     * 
     * @param aFocusPriority
     *            the bigger number wins
     */
    public void setFocusPriority(int aFocusPriority) {
        focusPriority = aFocusPriority;
    }

    @Override
    public int getAppFocusPriority() {
        // Read-only fields always report -10, which the comment on focusPriority marks as no focus
        // at all.
        if (readOnly) {
            // readOnly-EditText should not be focused
            return -10;
        } else {
            // custom value
            return focusPriority;
        }
    }

    @Override
    public void setAppFocus(boolean aFocus) {
        // do nothing if nothing changes
        if (hasFocus == aFocus) {
            // Repeated calls with the same value return early, so the keyboard is not told twice.
            return;
        }

        // readonly can't be focused
        if (aFocus && readOnly) {
            // Gaining focus is refused while read-only, but losing it is always allowed, which
            // setReadOnly relies on.
            return;
        }

        // set values
        hasFocus = aFocus;
        // Without a keyboard the field still changes its own focus flag and colors.
        if (null != keyboard) {
            keyboard.setFocus(this, aFocus);
        }

        // update UI
        adjustColors();
    }

    public void setReadOnly(boolean aReadOnly) {

        // do nothing if nothing changes
        if (readOnly == aReadOnly) {
            return;
        }

        // Focus is dropped first so the keyboard is told through setAppFocus, and so no field
        // stays focused while read-only.
        if (aReadOnly && hasFocus) {
            // first lost focus
            setAppFocus(false);
        }

        readOnly = aReadOnly;
        // Read-only fields stop being clickable, so the ClickListener can no longer ask for focus.
        setClickable(!readOnly);

        adjustColors();

        if (null != keyboard) {
            // Runs after every read-only change, including the focus loss above, so the keyboard
            // can move focus elsewhere.
            keyboard.setFocusIfNone();
        }
    }

    /**
     * @return true=no editing, border like 1999; false= editable
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Focus takes precedence: a focused field uses the focus colors even if it is read-only.
     */
    private void adjustColors() {
        // order: focus ; readonly; edit
        if (hasFocus) {
            setTextColor(textColorFocus);
            if (backgroundFocus != null) {
                setBackgroundDrawable(backgroundFocus);
            }
        } else {
            if (readOnly) {
                setTextColor(textColorReadOnly);
                // The read-only background is always applied, so entering read-only state restores
                // the original background.
                setBackgroundDrawable(backgroundReadOnly);
            } else {
                setTextColor(textColorEdit);
                if (backgroundEdit != null) {
                    setBackgroundDrawable(backgroundEdit);
                }
            }
        }
    }

    @Override
    public void clear() {
        // setText("") replaces the text directly with no mask or pattern check. Only the debounced
        // listener call follows.
        setText("");
        if (null != onTextChangedListener) {
            lastChange = System.currentTimeMillis();
            new DefereUpdateHandler(this, lastChange).doDeferedUpdate();
        }
    }

    /**
     * verify each char of the whole subsequence
     * 
     * @param aInput
     *            sequence which sould entirely fit to the Pattern
     */
    @Override
    public void appendInput(CharSequence aInput) {
        if (null != inputMask) {
            // The text is built in a copy and written only after every input char passes, so one
            // bad char rejects the whole input.
            StringBuilder targetValue = new StringBuilder(getText());

            for (int charPos = 0, last = aInput.length(); charPos < last; charPos++) {
                char curChar = aInput.charAt(charPos);
                boolean isOk = false;

                // Only digits can fill a mask. Any other char, or a digit that arrives once the
                // mask is full, leaves isOk false.
                if (curChar >= '0' && curChar <= '9') {
                    // insert only numbers

                    // leading separators
                    while (inputMask.length() > targetValue.length()) {
                        // A mask '0' takes the digit, and any other mask char is copied in as a
                        // separator first. For mask "00.00" with text "12" and input "3", the '.'
                        // is added and then the '3', giving "12.3".
                        char nextMaskChar = inputMask.charAt(targetValue.length());
                        if (nextMaskChar == '0') {
                            // insert number
                            targetValue.append(curChar);
                            isOk = true;
                            break;
                        } else {
                            // insert separator from mask
                            targetValue.append(nextMaskChar);
                        }
                    }
                }

                // One shared ToneGenerator is reused for every beep, and failures such as no audio
                // are ignored. Nothing has been written to the field at this point.
                if (!isOk) {
                    try {
                        if (maskBeepTone == null) {
                            maskBeepTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                        }
                        maskBeepTone.startTone(ToneGenerator.TONE_PROP_BEEP);
                    } catch (Exception e) {
                        // no tone available
                    }
                    return;
                }
            }

            setText(targetValue);
        } else if (null != inputPattern) {
            // The pattern must match the whole new text, not just the appended part, so patterns
            // must also accept partial entries.
            String newValue = getText().toString() + aInput.toString();

            if (!inputPattern.matcher(newValue).matches()) {
                try {
                    if (maskBeepTone == null) {
                        maskBeepTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                    }
                    maskBeepTone.startTone(ToneGenerator.TONE_PROP_BEEP);
                } catch (Exception e) {
                    // no tone available
                }
                return;
            } else {
                setText(newValue);
            }
        } else {
            // Without a mask or pattern, every input is appended unchecked.
            setText(getText().toString() + aInput.toString());
        }

        // there was a change in this input field
        if (null != onTextChangedListener) {
            // Each change posts its own delayed message stamped with this time.
            lastChange = System.currentTimeMillis();
            new DefereUpdateHandler(this, lastChange).doDeferedUpdate();
        }
    }

    /**
     * call callBack after changes on this object inside the focused control
     */
    protected void notifiyChangeListener() {
        if (null != onTextChangedListener) {
            onTextChangedListener.onTextChanged(this, getText());
        }
    }

    protected boolean isHasFocus() {
        return hasFocus;
    }

    @Override
    public void setKeyboard(MdcKeyboard aKeyboard) {
        keyboard = aKeyboard;
    }

    public void setOnTextChangedListener(OnTextChangedListener aOnTextChangedListener) {
        onTextChangedListener = aOnTextChangedListener;
    }


   


    @Override
    public boolean hasAppFocus() {
        return hasFocus;
    }

    /**
     * Uses the default Handler constructor, so it runs on the Looper of the thread that creates
     * it. That is the thread calling appendInput or clear.
     */
    static class DefereUpdateHandler extends Handler {
        private final long createdAt;
        final MdcEditText editField;

        DefereUpdateHandler(MdcEditText aEditField, long aCreatedAt) {
            super();
            this.createdAt = aCreatedAt;
            this.editField = aEditField;
        }

        public void doDeferedUpdate() {
            // The message carries no data; the delay alone does the debouncing.
            sendMessageDelayed(obtainMessage(), UPDATE_DELAY);
        }

        @Override
        public void handleMessage(Message msg) {
            // last change was not superseded by a later one
            if (editField.lastChange <= createdAt) {
                // For example, with changes at t=0 and t=100, the first message runs at t=250,
                // sees lastChange=100, and skips. The second message runs at t=350 and notifies
                // once.
                editField.notifiyChangeListener();
            }
        }
    }

    static class ClickListener implements OnClickListener {

        public ClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The cast relies on this listener being set only on MdcEditText instances. A click
            // asks for focus, which setAppFocus refuses for read-only fields.
            MdcEditText p = (MdcEditText) v;
            p.setAppFocus(true);
        }
    }

}
