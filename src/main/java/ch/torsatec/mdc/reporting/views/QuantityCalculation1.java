/*
 * Shows two numeric quantity fields, each with an optional unit text and, in the labelled layouts,
 * a caption. Values are kept both as formatted text and as Double mirrors: setValues and
 * clearValues write both from outside, while the text-change callbacks parse user edits into the
 * mirrors and report the pair to a ChangeListener. The constructor flags only choose which layout
 * is inflated.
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

public class QuantityCalculation1 extends LinearLayout {

    /**
     * Groups thousands and keeps up to three fraction digits in the default locale's symbols; in
     * an English locale 2.5 shows as 2.5 and 1000 as 1,000.
     */
    final static NumberFormat DECIMAL_FORMAT = new DecimalFormat( "##,###,##0.###");

    private final MdcEditText field1;
    Double value1;
    private final TextView uom1;
    private final MdcEditText field2;
    Double value2;
    private final TextView uom2;

    private final TextView label1;
    private final TextView label2;

    public QuantityCalculation1(Context context, boolean showLabels, boolean fullscreen) {
        super( context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // With showLabels false the unlabelled layout is used and fullscreen is ignored; with
        // labels, fullscreen picks the fullscreen variant.
        inflater.inflate(
                showLabels
                        ? fullscreen ? R.layout.fullscreen_fld_quantity_calculation1_with_label : R.layout.fld_quantity_calculation1_with_label
                        : R.layout.fld_quantity_calculation1,
                this,true);

        field1 = (MdcEditText)findViewById(R.id.text1);
        uom1 = (TextView)findViewById(R.id.uom1);
        field2 = (MdcEditText)findViewById(R.id.text2);
        uom2 = (TextView)findViewById(R.id.uom2);

        // These stay null when the inflated layout has no caption views; setLabel(String, String)
        // checks for that.
        label1 = (TextView)findViewById( R.id.label1);
        label2 = (TextView)findViewById( R.id.label2);
    }

    public void setUoms( String uom1Str, String uom2Str) {
        // A null unit leaves that unit view's visibility and text as they were, so a unit once
        // shown stays until replaced.
        if( uom1Str != null) {
            uom1.setVisibility(VISIBLE);
            uom1.setText( uom1Str);
        }
        if( uom2Str != null) {
            uom2.setVisibility(VISIBLE);
            uom2.setText( uom2Str);
        }
    }

    public void setValues( Double value1, boolean value1ReadOnly, Double value2, boolean value2ReadOnly) {

        // While the field has app focus its text is kept, but value1 is still replaced below.
        if( !field1.hasAppFocus()) {
            field1.setText(value1 != null ? DECIMAL_FORMAT.format( value1) : null);
        }
        field1.setReadOnly( value1ReadOnly);
        field1.setGravity(value1ReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.value1 = value1;

        if( !field2.hasAppFocus()) {
            field2.setText(value2 != null ? DECIMAL_FORMAT.format( value2) : null);
        }
        field2.setReadOnly( value2ReadOnly);
        field2.setGravity(value2ReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.value2 = value2;
    }

    public void clearValues() {
        field1.setText( null);
        value1 = null;
        field2.setText( null);
        value2 = null;
    }

    public void setChangeListener(final ChangeListener listener) {
        field1.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence s) {
                Double val1= null;
                try {
                    // Text that does not parse, an empty field included, sets value1 to null
                    // instead of keeping the old number.
                    val1 = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
                } catch (Exception ex) {
                    // do nothing;
                }
                QuantityCalculation1.this.value1 = val1;
                // Both mirrors are passed, so an edit in field1 reports value2 as last stored.
                listener.onValuesChanged(QuantityCalculation1.this.value1, QuantityCalculation1.this.value2);
            }
        });
        field2.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence s) {
                Double v2 = null;
                try {
                    v2 = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
                } catch (Exception ex) {
                    // do nothing;
                }
                QuantityCalculation1.this.value2 = v2;
                listener.onValuesChanged(QuantityCalculation1.this.value1, QuantityCalculation1.this.value2);
            }
        });
    }

    public void setFocusPrio( int prio) {
        // field2 comes right after field1 in focus order.
        field1.setFocusPriority( prio);
        field2.setFocusPriority( prio + 1);
    }

    public void setLabel(String label1, String label2) {
        // A null caption clears the label, a non-null one gets a trailing colon, and a label view
        // missing from the layout is skipped.
        if( label1 != null && this.label1 != null) {
            this.label1.setText( label1 + ":");
        }
        else {
            if( this.label1 != null) this.label1.setText( null);
        }

        if( label2 != null && this.label2 != null) {
            this.label2.setText( label2 + ":");
        }
        else {
            if( this.label2 != null) this.label2.setText( null);
        }
    }

    public void setLabel( int label1StringId, int label2StringId) {
        this.label1.setText( getContext().getResources().getString( label1StringId));
        this.label2.setText( getContext().getResources().getString( label2StringId));
    }

    /**
     * Called with both current values after either field changes; either may be null.
     */
    public interface ChangeListener {
        public void onValuesChanged( Double value1, Double value2);
    }
}
