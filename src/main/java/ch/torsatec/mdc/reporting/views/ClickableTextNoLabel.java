/*
 * A text field without a label whose taps go to a listener the owner sets, and which can be
 * switched read-only.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ch.torsatec.mdc.common.widget.MdcTextView;
import ch.torsatec.mdc.reporting.R;

public class ClickableTextNoLabel extends LinearLayout {

    private final MdcTextView text;

    public ClickableTextNoLabel(Context context) {
        this(context, R.layout.fld_clickable_text_no_label);
    }

    /**
     * The given layout must hold an MdcTextView with id text; otherwise the cast fails or later
     * calls meet a null view.
     */
    public ClickableTextNoLabel(Context context, int resourceId) {
        super(context);
        LayoutInflater li =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(resourceId, this, true);
        text = (MdcTextView)findViewById(R.id.text);
    }

    public void setText(String value, boolean readOnly) {
        text.setReadOnly(readOnly);
        text.setText(value);
    }

    /**
     * Attaches the listener to the inner text view rather than to this layout, so only taps on the
     * text are delivered.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        text.setOnClickListener(listener);
    }

    public boolean isReadOnly() {
        return text.isReadOnly();
    }
}
