/*
 * Shows three linked numeric fields for an area, an areal density and a package size, each with a
 * unit text and, in the labelled layouts, a caption. The three Double fields mirror the numbers:
 * setValues and clearValues write text and mirrors from outside, and each field's text-change
 * callback parses the edit into its mirror and passes all three mirrors to the ChangeListener. The
 * views text1 to text3, uom1 to uom3 and label1 to label3 map to area, density and package size,
 * in that order.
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

public class QuantityCalculation2 extends LinearLayout {

    /**
     * Shows numbers with thousands grouping and up to three fraction digits in the default
     * locale's symbols, so in an English locale 12500.25 shows as 12,500.25; the same format
     * parses input.
     */
    final static NumberFormat DECIMAL_FORMAT = new DecimalFormat( "##,###,##0.###");

    private final MdcEditText areaFld;
    /**
     * Null when the area field is empty or its text failed to parse; arealDensity and packageSize
     * follow the same rule.
     */
    Double area;
    private final TextView areaUom;
    private final MdcEditText arealDensityFld;
    Double arealDensity;
    private final TextView arealDensityUom;
    private final MdcEditText packageSizeFld;
    Double packageSize;
    private final TextView packageSizeUom;
    private final TextView label1;
    private final TextView label2;
    private final TextView label3;

    public QuantityCalculation2(Context context, boolean showLabels, boolean fullscreen) {
        super( context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // The unlabelled layout is used whenever showLabels is false, whatever fullscreen says.
        inflater.inflate(
                showLabels
                        ? fullscreen ? R.layout.fullscreen_fld_quantity_calculation2_with_label : R.layout.fld_quantity_calculation2_with_label
                        : R.layout.fld_quantity_calculation2,
                this,true);
        areaFld = (MdcEditText)findViewById(R.id.text1);
        areaUom = (TextView)findViewById(R.id.uom1);
        arealDensityFld = (MdcEditText)findViewById(R.id.text2);
        arealDensityUom = (TextView)findViewById(R.id.uom2);
        packageSizeFld = (MdcEditText)findViewById(R.id.text3);
        packageSizeUom = (TextView)findViewById(R.id.uom3);
        // These stay null if the chosen layout has no caption views; setLabel with strings checks
        // for that.
        label1 = (TextView)findViewById( R.id.label1);
        label2 = (TextView)findViewById( R.id.label2);
        label3 = (TextView)findViewById( R.id.label3);
    }

    public void setValues( Double area, boolean areaReadOnly, Double arealDensity, boolean arealDensityReadOnly, Double packageSize, boolean packageSizeReadOnly) {

        // A field with app focus keeps its current text, but its mirror is still overwritten
        // below, so a later edit in another field reports the value given here rather than what
        // the focused field shows.
        if( !areaFld.hasAppFocus()) {
            areaFld.setText(area != null ? DECIMAL_FORMAT.format( area) : null);
        }
        areaFld.setReadOnly( areaReadOnly);
        // Read-only fields align left, editable ones right.
        areaFld.setGravity(areaReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.area = area;

        if( !arealDensityFld.hasAppFocus()) {
            arealDensityFld.setText(arealDensity != null ? DECIMAL_FORMAT.format( arealDensity) : null);
        }
        arealDensityFld.setReadOnly( arealDensityReadOnly);
        arealDensityFld.setGravity(arealDensityReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.arealDensity = arealDensity;

        if( !packageSizeFld.hasAppFocus()) {
            packageSizeFld.setText(packageSize != null ? DECIMAL_FORMAT.format( packageSize) : null);
        }
        packageSizeFld.setReadOnly( packageSizeReadOnly);
        packageSizeFld.setGravity(packageSizeReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.packageSize = packageSize;
    }

    public void setUom( String arealUom, String arealDensityUom, String packageUom) {
        // Unlike QuantityCalculation1.setUoms, units are set directly, so a null empties the unit
        // text, and visibility is never changed.
        this.areaUom.setText( arealUom);
        this.arealDensityUom.setText( arealDensityUom);
        this.packageSizeUom.setText( packageUom);
    }

    public void clearValues() {
        // The text is cleared even in a focused field, and all three mirrors become null.
        areaFld.setText( null);
        area = null;
        arealDensityFld.setText( null);
        arealDensity = null;
        packageSizeFld.setText( null);
        packageSize = null;
    }

    public void setChangeListener( final ChangeListener listener) {
        areaFld.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence s) {
                Double value = null;
                try {
                    // Parsing reads from the start and stops at the first unusable character, so
                    // in an English locale "1,250.5 m2" yields 1250.5; empty or non-numeric text
                    // throws and leaves area null.
                    value = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
                } catch (Exception ex) {
                    // do nothing;
                }
                QuantityCalculation2.this.area = value;
                // All three mirrors are passed, so an area edit reports density and package size
                // as last stored.
                listener.onValuesChanged( QuantityCalculation2.this.area, QuantityCalculation2.this.arealDensity, QuantityCalculation2.this.packageSize);
            }
        });
        arealDensityFld.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence s) {
                Double value = null;
                try {
                    value = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
                } catch (Exception ex) {
                    // do nothing;
                }
                QuantityCalculation2.this.arealDensity = value;
                listener.onValuesChanged( QuantityCalculation2.this.area, QuantityCalculation2.this.arealDensity, QuantityCalculation2.this.packageSize);
            }
        });
        packageSizeFld.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence s) {
                Double value = null;
                try {
                    value = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
                } catch (Exception ex) {
                    // do nothing;
                }
                QuantityCalculation2.this.packageSize = value;
                listener.onValuesChanged( QuantityCalculation2.this.area, QuantityCalculation2.this.arealDensity, QuantityCalculation2.this.packageSize);
            }
        });
    }

    public void setFocusPrio( int prio) {
        // Focus order runs area, density, package size, with priorities prio to prio + 2.
        areaFld.setFocusPriority( prio);
        arealDensityFld.setFocusPriority( prio + 1);
        packageSizeFld.setFocusPriority( prio + 2);
    }

    public void setLabel(String label1, String label2, String label3) {
        // A null caption clears that label, a non-null one gets a trailing colon, and a label view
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
        if( label3 != null && this.label3 != null) {
            this.label3.setText( label3 + ":");
        }
        else {
            if( this.label3 != null) this.label3.setText( null);
        }
    }

    public void setLabel( int label1Rid,  int label2Rid, int label3Rid) {
        // Resource captions are shown as stored, without the colon that the string variant adds.
        this.label1.setText( getContext().getResources().getString( label1Rid));
        this.label2.setText( getContext().getResources().getString( label2Rid));
        this.label3.setText( getContext().getResources().getString( label3Rid));
    }

    /**
     * Receives all three current values after any one field changes; each may be null.
     */
    public interface ChangeListener {
        public void onValuesChanged( Double area, Double arealDensity, Double packageSize);
    }
}
