/*
 * A labelled text field in a normal or fullscreen layout, whose text taps go to a listener the
 * owner sets and which can be switched read-only.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcTextView;
import ch.torsatec.mdc.reporting.R;

public class ClickableTextWithLabel extends LinearLayout {
    private final MdcTextView text;
    private final TextView label;

    public ClickableTextWithLabel(Context context, boolean fullscreen) {
        this(context, fullscreen ? R.layout.fullscreen_fld_clickable_text_with_label : R.layout.fld_clickable_text_with_label);
    }
    /**
     * The layout must hold an MdcTextView with id text and a TextView with id label; a missing
     * view leaves its field null, and a view of another type fails the cast.
     */
    public ClickableTextWithLabel(Context context, int resourceId) {
        super(context);
        LayoutInflater li =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(resourceId, this, true);
        text = (MdcTextView)findViewById(R.id.text);
        label = (TextView)findViewById(R.id.label);
    }

    /**
     * Appends a colon, so "Name" shows as "Name:"; the resource overload below shows its string
     * unchanged.
     */
    public void setLabel(String value) {
        label.setText(value + ":");
    }

    public void setText(String value, boolean readOnly) {
        text.setReadOnly(readOnly);
        text.setText(value);
    }

    public void setLabel(int resourceId) {
        label.setText(getContext().getResources().getString(resourceId));
    }


    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Only taps on the text view are delivered; taps on the label or the rest of the layout
        // are not.
        text.setOnClickListener(listener);
    }

    public boolean isReadOnly() {
        return text.isReadOnly();
    }
}
