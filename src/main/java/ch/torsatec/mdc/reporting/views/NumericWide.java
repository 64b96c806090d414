/*
 * Wraps a labelled numeric edit field and forwards focus priority, input mask, input pattern and
 * the change listener straight to the inner MdcEditText; setText also switches read-only mode and
 * alignment.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.reporting.R;

public class NumericWide extends LinearLayout {

    private final MdcEditText text;
    private final TextView label;

    public NumericWide(Context context) {
        super( context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_numeric_wide, this,true);
        text = (MdcEditText)findViewById( R.id.text);
        label = (TextView)findViewById( R.id.label);
    }

    public void setFocusPrio( int prio) {
        this.text.setFocusPriority( prio);
    }

    public void setOnTextChangedListener( MdcEditText.OnTextChangedListener textChangedListener) {
        this.text.setOnTextChangedListener( textChangedListener);
    }

    public void setLabel( String label) {
        // Only this plain-string variant appends a colon; the resource-id variant shows the string
        // as stored.
        this.label.setText( label + ":");
    }

    public void setLabel( int labelStringId) {
        this.label.setText( getContext().getResources().getString( labelStringId));
    }

    public void setInputMask( String inputMask) {
        text.setInputMask( inputMask);
    }

    /**
     * Read-only mode and alignment are applied on every call, left when read-only and right when
     * editable, but the text is replaced only while the field lacks app focus.
     */
    public void setText( String textStr, boolean readOnly) {
        text.setReadOnly( readOnly);
        text.setGravity(readOnly ? Gravity.LEFT : Gravity.RIGHT);
        if( !text.hasAppFocus()) {
            text.setText( textStr);
        }
    }

    public void setInputPattern( String inputPattern) {
        this.text.setInputPattern( inputPattern);
    }
}
