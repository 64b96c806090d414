/*
 * A pair of numeric start and end fields, each with an optional label and unit. setValues pushes
 * formatted numbers and read-only flags into the fields, and the text-changed listeners parse user
 * input back. Each edit passes both current values to the ChangeListener, the untouched one coming
 * from the stored start or end. setFocusPrio gives the two fields consecutive focus priorities,
 * start first.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.reporting.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Counter extends LinearLayout {
    private final MdcEditText fldStart;
    private final TextView labelStart;
    private final TextView uomStart;
    private final MdcEditText fldEnd;
    private final TextView labelEnd;
    private final TextView uomEnd;
    /**
     * Up to three decimals with grouping, for example 1234567.5 formats as "1,234,567.5". The same
     * format also parses input, with symbols from the default locale.
     */
    static final NumberFormat DECIMAL_FORMAT = new DecimalFormat("##,###,##0.###");

    /**
     * Last known values, updated both by setValues and by user edits, so each change callback can
     * send the full pair.
     */
    Double start;
    Double end;

    public static interface ChangeListener {
        void onValuesChanged(Double newStart, Double newEnd);
    }

    public Counter(Context context, boolean displayUom, boolean fullscreen) {
        super(context);
        LayoutInflater li =(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without units the fullscreen flag is ignored and the plain layout is used.
        li.inflate(displayUom ? (fullscreen ? R.layout.fullscreen_fld_counter_with_uom : R.layout.fld_counter_with_uom) : R.layout.fld_counter_no_uom, this, true);
        fldStart = (MdcEditText)findViewById(R.id.start);
        labelStart = (TextView)findViewById(R.id.label_start);
        uomStart = (TextView)findViewById(R.id.uom_start);
        fldEnd = (MdcEditText)findViewById(R.id.end);
        labelEnd = (TextView)findViewById(R.id.label_end);
        uomEnd = (TextView)findViewById(R.id.uom_end);
    }

    /**
     * Only non-null arguments show and fill their view; a null leaves the view as it was and never
     * hides a unit shown earlier.
     */
    public void setUoms(String start, String end) {
        if (start != null) {
            uomStart.setVisibility(View.VISIBLE);
            uomStart.setText(start);
        }
        if (end != null) {
            uomEnd.setVisibility(View.VISIBLE);
            uomEnd.setText(end);
        }
    }

    public void setLabels(String labelStart, String labelEnd) {
        if (labelStart != null) {
            this.labelStart.setVisibility(View.VISIBLE);
            this.labelStart.setText(labelStart + ":");
        }
        if (labelEnd != null) {
            this.labelEnd.setVisibility(View.VISIBLE);
            this.labelEnd.setText(labelEnd + ":");
        }
    }

    public void setValues(Double start, boolean startReadOnly, Double end, boolean endReadOnly) {
        // A field with app focus keeps what the user is typing, but the stored value is still
        // replaced, so start can differ from the visible text until the next edit.
        if (!fldStart.hasAppFocus()) {
            fldStart.setText(start == null ? null : DECIMAL_FORMAT.format(start));
        }
        fldStart.setReadOnly(startReadOnly);
        // Read-only values align left, editable ones right.
        fldStart.setGravity(startReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.start = start;
        if (!fldEnd.hasAppFocus()) {
            fldEnd.setText(end == null ? null : DECIMAL_FORMAT.format(end));
        }
        fldEnd.setReadOnly(endReadOnly);
        fldEnd.setGravity(endReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.end = end;
    }

    public void clearValues () {
          fldStart.setText(null);
          start = null;
          fldEnd.setText(null);
          end = null;
    }

    public void setChangeListener(final ChangeListener listener) {
        fldStart.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View view, CharSequence newText) {
                Double value = null;
                // Empty or unparseable text gives null. parse reads only a leading number, so
                // "12kg" gives 12.0 and "1,234.5" gives 1234.5.
                try { value = DECIMAL_FORMAT.parse(newText.toString()).doubleValue(); } catch (Exception ignore) {}
                start = value;
                listener.onValuesChanged(start, end);
            }
        });

        fldEnd.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View view, CharSequence newText) {
                Double value = null;
                try { value = DECIMAL_FORMAT.parse(newText.toString()).doubleValue(); } catch (Exception ignore) {}
                end = value;
                listener.onValuesChanged(start, end);
            }
        });
    }

    public void setFocusPrio(int nextFocusPrio) {
        fldStart.setFocusPriority(nextFocusPrio);
        // One Counter takes two consecutive priorities, start before end.
        fldEnd.setFocusPriority(nextFocusPrio + 1);
    }

}
