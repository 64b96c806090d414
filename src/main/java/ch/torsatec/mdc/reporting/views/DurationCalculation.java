/*
 * Lets the user enter a start and end time and derives a duration in hours, or enter a quantity
 * directly. setValues fills the three fields but leaves alone any field the user is editing. After
 * setChangeListener, editing either time recomputes hours through fireListener and reports start,
 * end and hours. Editing the quantity clears both times and reports only the parsed quantity. The
 * quantity field starts read-only until setValues says otherwise.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.common.widget.MdcTime;
import ch.torsatec.mdc.reporting.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class DurationCalculation extends GridLayout {
    /**
     * Up to three fraction digits with grouping, so 1234.5678 renders as 1,234.568 where the
     * locale groups with commas; the same format parses typed quantities.
     */
    final static NumberFormat DECIMAL_FORMAT = new DecimalFormat("##,###,##0.###");
    final MdcEditText quantityFld;
    final MdcTime starttime;
    final MdcTime endtime;

    /**
     * Last quantity from setValues or from the quantity field, null when the typed text cannot be
     * parsed.
     */
    Double quantity;

    final TextView startLbl;
    final TextView endLbl;
    final TextView quantityLbl;

    public DurationCalculation(Context context, Date defaultDate) {
        super(context);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fld_duration_calculation, this, true);
        this.starttime = (MdcTime) findViewById(R.id.startTime);
        // Both time fields use the constructor's default date.
        starttime.setDate(defaultDate);
        this.endtime = (MdcTime) findViewById(R.id.endTime);
        endtime.setDate(defaultDate);

        startLbl = (TextView) findViewById(R.id.starTime_lbl);
        endLbl = (TextView) findViewById(R.id.endTime_lbl);
        quantityFld = (MdcEditText) findViewById(R.id.quantity);
        quantityFld.setReadOnly(true);
        quantityLbl = (TextView) findViewById(R.id.quantity_lbl);
    }

    public void setLabels(String startTime, String endTime, String quantity) {
        this.startLbl.setText(startTime+":");
        this.endLbl.setText(endTime+":");
        this.quantityLbl.setText(quantity+":");
    }

    public void setValues(Date startDate, boolean startReadOnly, Date endDate, boolean endReadOnly, Double quantity, boolean qtyReadOnly) {
        // A field with app focus keeps the user's text; read-only fields align left and editable
        // ones right.
        if (!starttime.hasAppFocus()) starttime.setTime(startDate);
        starttime.setReadOnly(startReadOnly);
        starttime.setGravity(startReadOnly ? Gravity.LEFT : Gravity.RIGHT);

        if (!endtime.hasAppFocus()) endtime.setTime(endDate);
        endtime.setReadOnly(endReadOnly);
        endtime.setGravity(endReadOnly ? Gravity.LEFT : Gravity.RIGHT);

        if (!quantityFld.hasAppFocus()) quantityFld.setText(quantity != null ? DECIMAL_FORMAT.format(quantity) : null);
        quantityFld.setReadOnly(qtyReadOnly);
        quantityFld.setGravity(qtyReadOnly ? Gravity.LEFT : Gravity.RIGHT);

        // Stored even when the quantity field kept its own text.
        this.quantity = quantity;
    }

    public void clearValues() {
        starttime.setText(null);
        endtime.setText(null);
    }

    public void setChangeListener(final ChangeListener listener) {
        starttime.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence text) {
                fireListener(listener, starttime.getTime(), endtime.getTime(), quantity);
            }
        });
        endtime.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence text) {
                fireListener(listener, starttime.getTime(), endtime.getTime(), quantity);
            }
        });
        quantityFld.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence text) {
                // Typing a quantity empties both times, so a derived duration and a typed quantity
                // are never shown together.
                clearValues();
                Double value;
                try {
                    // Empty or non-numeric text makes parse throw, and the catch turns that into
                    // null.
                    value = DECIMAL_FORMAT.parse(text.toString()).doubleValue();
                } catch(Exception e) {
                    value = null;
                }
                DurationCalculation.this.quantity = value;
                // Start and end are reported as null because the quantity was typed rather than
                // derived.
                listener.onValuesChanged(null, null, quantity);
            }
        });
    }

    /**
     * Reads start and end from the fields rather than from the arguments, and reports 0.0 hours
     * when either is missing.
     */
    void fireListener(ChangeListener listener, Date startTime, Date endTime, Double quantity) {
        startTime = starttime.getTime();
        endTime = endtime.getTime();
        Double hours = 0d;
        if (startTime != null && endTime != null) {
            // A start later than the end is taken as crossing midnight: start 22:00 and end 06:00
            // move the start back one day, giving 8 hours.
            if (startTime.after(endTime)) {
                // if start is after endtime, substract 1 day
                Calendar c = Calendar.getInstance();
                c.setTime(startTime);
                c.add(Calendar.DAY_OF_YEAR, -1);
                startTime = c.getTime();
            }
            // If the start is still after the end after the shift, hours stay 0.
            if (!startTime.after(endTime)) {
                double diff_milli = endTime.getTime() - startTime.getTime();

                hours += diff_milli / (1000d * 3600d);
            }
        }
        // Rounds to two decimals: 80 minutes is 1.3333 hours, which times 100 rounds to 133,
        // giving 1.33.
        hours = Math.round(hours*100d)/100d;
        listener.onValuesChanged(startTime, endTime, hours);

    }

    public void setFocusPrio(int focusPrio) {
        starttime.setFocusPriority(focusPrio);
        // The end field gets the next priority so it comes after the start.
        endtime.setFocusPriority(focusPrio+1);
        quantityFld.setFocusPriority(focusPrio+2);
    }

    public interface ChangeListener {
        public void onValuesChanged(Date startTime, Date endTime, Double quantity);
    }
}
