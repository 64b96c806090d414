/*
 * A text view that only switches between a read-only look and an edit look. The read-only color
 * and background are taken from the view as it was built, and the edit ones come from the
 * MdcEditText style attributes. setReadOnly switches between the two through adjustColors.
 */
package ch.torsatec.mdc.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import ch.torsatec.mdc.common.R;

public class MdcTextView extends TextView {

	private boolean readOnly = false;
	private Drawable backgroundEdit = null;
	private Drawable backgroundReadOnly;
	private int textColorReadOnly;
	private int textColorEdit;

	protected MdcTextView(Context context) {
		super(context);
		backgroundReadOnly = getBackground();
		// Without attributes both colors equal the current default color and no edit drawable
		// exists, so switching modes changes nothing that can be seen.
		textColorReadOnly = textColorEdit = getTextColors().getDefaultColor();
		adjustColors();
	}

	public MdcTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.mdcEditStyle);
	}

	public MdcTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MdcEditText, defStyle, R.style.MdcEdit_Large);
		initialize(context, a);
	}

	private void initialize(Context context, TypedArray a) {
        textColorReadOnly = getTextColors().getDefaultColor();
        backgroundReadOnly = getBackground();
        readOnly = a.getBoolean(R.styleable.MdcEditText_readOnly, false);
		backgroundEdit = a.getDrawable(R.styleable.MdcEditText_backgroundEdit);
		// If the style has no edit color, the read-only color is used, so the two modes then
		// differ only in their background.
		textColorEdit = a.getColor(R.styleable.MdcEditText_textColorEdit, textColorReadOnly);
        a.recycle();
        adjustColors();
	}

	public void setReadOnly(boolean newReadOnly) {
		if (readOnly == newReadOnly)
			return;
		readOnly = newReadOnly;
		adjustColors();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	private void adjustColors() {
		if (readOnly) {
			setTextColor(textColorReadOnly);
			setBackgroundDrawable(backgroundReadOnly);
		} else {
			setTextColor(textColorEdit);
			// A null edit drawable keeps the current background, so after a read-only phase the
			// read-only background stays in edit mode.
			if (backgroundEdit != null)
				setBackgroundDrawable(backgroundEdit);
		}
	}
}
