/*
 * A labelled checkbox field: setValue shows a nullable Boolean and can lock it, and a user click
 * toggles the box and reports the new state to the listener set by setOnCheckedListener.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import ch.torsatec.mdc.reporting.R;

public class BooleanFld extends LinearLayout {

    public static interface OnCheckedListener {
        void itemChecked(boolean newValue);
    }

    final CheckedTextView checkedText;

    public BooleanFld(Context context) {
        super(context);
        LayoutInflater li =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fld_boolean, this, true);
        checkedText = (CheckedTextView)findViewById(R.id.checked_text);
    }
    public void setLabel(String value) {
        checkedText.setText(value);
    }

    public void setLabel(int resourceId) {
        checkedText.setText(getContext().getResources().getString(resourceId));
    }
    public void setValue(Boolean value, boolean readOnly) {
        // null shows as unchecked. setValue never calls the listener, so only user clicks are
        // reported.
        checkedText.setChecked(value != null && value.booleanValue() == true);
        checkedText.setEnabled(!readOnly);
    }
    /**
     * Replaces any earlier listener. The box is toggled before the call, so the listener gets the
     * new state, for example false after a click on a checked field.
     */
    public void setOnCheckedListener(final OnCheckedListener listener) {
        checkedText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                checkedText.toggle();
                listener.itemChecked(checkedText.isChecked());
            }
        });
    }
}
