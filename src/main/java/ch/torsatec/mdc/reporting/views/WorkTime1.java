/*
 * Captures two time spans of one day, an optional break chosen from a map of labelled minute
 * values, and a worked-hours quantity, and reports changes through ChangeListener. The spinner is
 * set up and handled as in WorkTime: it is filled from the map's keys plus a trailing
 * please-select entry, and setValues and clearValues change its selection with the listener
 * detached. Edits to any time or to the break go through fireListener, which works out the hours
 * from both spans minus the break. Editing the quantity instead clears the times and the break and
 * reports the typed quantity alone.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.common.widget.MdcTime;
import ch.torsatec.mdc.reporting.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 2 Zeiten erfassen 11:05-12:00 12:30-13:00
 */
public class WorkTime1 extends GridLayout {

    /**
     * Formats and parses the quantity with digit grouping and at most three fraction digits, using
     * the default locale's symbols; e.g. 1234.5 formats as "1,234.5" in an English locale, and
     * 7.8333 as "7.833".
     */
    static final NumberFormat DECIMAL_FORMAT = new DecimalFormat("##,###,##0.###");

    final MdcTime starttime1;
    final MdcTime endtime1;
    final TextView start1Lbl;
    final MdcTime starttime2;
    final MdcTime endtime2;
    final TextView start2Lbl;
    final TextView breakLbl;
    final Spinner breaktime;
    /**
     * Shows the hours worked out by fireListener or typed by the user; it is read-only from the
     * constructor until setValues sets it from its argument.
     */
    final MdcEditText quantityFld;
    final TextView quantityLbl;
    final ArrayAdapter<String> adapter;
    final Map<String, Object> valueMap;
    /**
     * Break minutes last set by setValues or chosen in the spinner, or null; fireListener
     * subtracts it, and the spinner listener compares against it to report only real changes.
     */
    Integer breakt;

    public WorkTime1(final Context context, final Date d, final Map<String, Object> valueMap) {
        super(context);
        this.valueMap = valueMap;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_worktime1, this, true);

        starttime1 = (MdcTime) findViewById(R.id.startTime1);
        starttime1.setDate(d);
        endtime1 = (MdcTime) findViewById(R.id.endTime1);
        endtime1.setDate(d);
        start1Lbl = (TextView) findViewById(R.id.starTime1_lbl);

        starttime2 = (MdcTime) findViewById(R.id.startTime2);
        starttime2.setDate(d);
        endtime2 = (MdcTime) findViewById(R.id.endTime2);
        endtime2.setDate(d);
        start2Lbl = (TextView) findViewById(R.id.starTime2_lbl);

        breakLbl = (TextView) findViewById(R.id.breakTime_lbl);

        quantityFld = (MdcEditText) findViewById(R.id.quantity);
        quantityFld.setReadOnly(true);

        quantityLbl = (TextView) findViewById(R.id.quantity_lbl);
        if (valueMap == null) {
            breaktime = null;
            adapter = null;
        } else {
            breaktime = (Spinner) findViewById(R.id.breakTime);
            breaktime.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.breakTime_lbl)).setVisibility(View.VISIBLE);
            adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            breaktime.setAdapter(adapter);
            for (String s : this.valueMap.keySet()) {
                adapter.add(s);
            }
            // The please-select entry always sits last, so a count greater than valueMap.size()
            // means it is present; choosing it gives a null break, as long as its text is not also
            // a map key.
            adapter.add(getContext().getResources().getText(R.string.please_select).toString());
            breaktime.setSelection(adapter.getCount() - 1, false);
        }
    }

    /**
     * start1 and start2 label the two spans; a null brk leaves the break label unchanged.
     */
    public void setLabels(String start1, String start2, String brk, String quantity) {
        start1Lbl.setText(start1 + ":");
        start2Lbl.setText(start2 + ":");
        if (brk != null) {
            breakLbl.setText(brk + ":");
        }
        quantityLbl.setText(quantity + ":");
    }

    public void setValues(Date start1, boolean start1RdOnly, Date end1, boolean end1RdOnly,
                          Date start2, boolean start2RdOnly, Date end2, boolean end2RdOnly,
                          Integer brk, final boolean brkRdOnly,
                          final Double quantity, final boolean quantityRdOnly) {
        // A field that reports app focus keeps its text, so a value being typed is not
        // overwritten; read-only fields are left-aligned and editable ones right-aligned.
        if (!starttime1.hasAppFocus()) {
            starttime1.setTime(start1);
        }
        starttime1.setReadOnly(start1RdOnly);
        starttime1.setGravity(start1RdOnly ? Gravity.LEFT : Gravity.RIGHT);

        if (!endtime1.hasAppFocus()) {
            endtime1.setTime(end1);
        }
        endtime1.setReadOnly(end1RdOnly);
        endtime1.setGravity(end1RdOnly ? Gravity.LEFT : Gravity.RIGHT);

        if (!starttime2.hasAppFocus()) {
            starttime2.setTime(start2);
        }
        starttime2.setReadOnly(start2RdOnly);
        starttime2.setGravity(start2RdOnly ? Gravity.LEFT : Gravity.RIGHT);

        if (!endtime2.hasAppFocus()) {
            endtime2.setTime(end2);
        }
        endtime2.setReadOnly(end2RdOnly);
        endtime2.setGravity(end2RdOnly ? Gravity.LEFT : Gravity.RIGHT);

        if (breaktime != null) {
            breaktime.setEnabled(!brkRdOnly);

            final AdapterView.OnItemSelectedListener itemListener = breaktime
                    .getOnItemSelectedListener();
            // The listener is detached while the selection changes and restored afterwards, so
            // that selections made here are not handled as user choices.
            breaktime.setOnItemSelectedListener(null);
            if (brk != null) {
                if (adapter.getCount() > valueMap.size()) {
                    adapter.remove(adapter.getItem(adapter.getCount() - 1));
                }
                int i = 0;
                // Spinner positions follow the map's iteration order, so the index of the first
                // value equal to brk is its position; e.g. values 0, 30, 60 and brk 60 select
                // position 2.
                for (Object o : valueMap.values()) {
                    if (o.equals(brk)) {
                        breaktime.setSelection(i, false);
                        break;
                    }
                    i++;
                }
            } else {
                if (!(adapter.getCount() > valueMap.size())) {
                    adapter.add(getContext().getResources().getText(R.string.please_select).toString());
                }
                breaktime.setSelection(adapter.getCount() - 1, false);
            }
            breaktime.setOnItemSelectedListener(itemListener);
            this.breakt = brk;
        }

        // Quantity text is replaced only when the field lacks app focus, and a null quantity
        // empties it.
        if (!quantityFld.hasAppFocus()) {
            quantityFld.setText(quantity != null ? DECIMAL_FORMAT.format(quantity) : null);
        }
        quantityFld.setReadOnly(quantityRdOnly);
        quantityFld.setGravity(quantityRdOnly ? Gravity.LEFT : Gravity.RIGHT);
    }

    /**
     * Called by the quantity listener, so typed hours replace both spans and the break: the times
     * are emptied, please-select is shown again and breakt is reset.
     */
    private void clearValues() {
        starttime1.setText(null);
        endtime1.setText(null);
        starttime2.setText(null);
        endtime2.setText(null);
        if (breaktime != null) {
            final AdapterView.OnItemSelectedListener itemListener = breaktime
                    .getOnItemSelectedListener();
            breaktime.setOnItemSelectedListener(null);
            if (!(adapter.getCount() > valueMap.size())) {
                adapter.add(getContext().getResources().getText(R.string.please_select).toString());
            }
            breaktime.setSelection(adapter.getCount() - 1, false);
            breaktime.setOnItemSelectedListener(itemListener);
        }
        this.breakt = null;
    }

    public void setChangeListener(final ChangeListener listener) {
        starttime1.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

            public void onTextChanged(View arg0, CharSequence arg1) {
                fireListener(listener);
            }
        });
        endtime1.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

            public void onTextChanged(View arg0, CharSequence arg1) {
                fireListener(listener);
            }
        });
        starttime2.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

            public void onTextChanged(View arg0, CharSequence arg1) {
                fireListener(listener);
            }
        });
        endtime2.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

            public void onTextChanged(View arg0, CharSequence arg1) {
                fireListener(listener);
            }
        });
        // Reports only the parsed quantity, with all times and the break null; text that does not
        // parse, including empty text, gives a null quantity.
        quantityFld.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

            public void onTextChanged(View arg0, CharSequence arg1) {
                clearValues();
                Double d = null;
                try {
                    d = DECIMAL_FORMAT.parse(arg1.toString()).doubleValue();
                } catch (Exception ex) {
                    d = null;
                }
                listener.onValuesChanged(null, null, null, null, null, d);
            }
        });
        if (breaktime != null) {
            final AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {

                // Unlike WorkTime, choosing a break here does not mark any time field as focused;
                // it only updates breakt and recomputes the hours.
                public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                    String sel = adapter.getItem(i);
                    if (!eq((Integer) valueMap.get(sel), breakt)) {
                        breakt = (Integer) valueMap.get(sel);
                        fireListener(listener);
                    }
                }

                boolean eq(final Object o1, final Object o2) {
                    if (o1 == null && o2 == null) {
                        return true;
                    } else if (o1 == null || o2 == null) { return false; }
                    return o1.equals(o2);
                }

                public void onNothingSelected(AdapterView<?> adapterview) {
                }
            };
            breaktime.setOnItemSelectedListener(itemListener);
        }
    }

    /**
     * Reads the four times, moves starts back a day for spans that cross midnight, sums both spans
     * in hours, subtracts the break and reports the shifted times with the result.
     */
    public void fireListener(final ChangeListener listener) {
        Date s1 = starttime1.getTime();
        Date e1 = endtime1.getTime();
        Date s2 = starttime2.getTime();
        Date e2 = endtime2.getTime();
        Double hours = 0D;
        boolean oneDay = false;
        // A first span whose start is after its end crosses midnight, so its start moves to the
        // day before and oneDay records this; e.g. 22:00 to 06:00 counts 8 hours.
        if (s1 != null && e1 != null) {
            if (s1.after(e1)) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(s1);
                cal.add(Calendar.DAY_OF_YEAR, -1);
                s1 = cal.getTime();
                oneDay = true;
            }
            // Only a span whose start is not after its end is counted, and the shift above lets an
            // overnight span count.
            if (!s1.after(e1)) {
                hours += ((e1.getTime() - s1.getTime()) / (1000D * 60 * 60));
            }
        }

        if (s2 != null && e2 != null) {
            // When both spans cross midnight the result is zero, which also discards the hours of
            // the first span already added.
            if (s2.after(e2) && oneDay) {
                hours = 0D;
            } else {
                // If only the second span crosses midnight, the whole first span is taken to lie
                // on the day before as well, so s1 and e1 move back a day with s2; e.g.
                // 18:00-22:00 then 23:00-02:00 gives 4 + 3 = 7 hours.
                if (s2.after(e2)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(s2);
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                    s2 = cal.getTime();
                    if (s1 != null) {
                        cal.setTime(s1);
                        cal.add(Calendar.DAY_OF_YEAR, -1);
                        s1 = cal.getTime();
                    }
                    if (e1 != null) {
                        cal.setTime(e1);
                        cal.add(Calendar.DAY_OF_YEAR, -1);
                        e1 = cal.getTime();
                    }
                }
                if (!s2.after(e2)) {
                    hours += ((e2.getTime() - s2.getTime()) / (1000D * 60 * 60));
                }
            }
        }
        // The break is in minutes, so 30 subtracts 0.5 hours, and a break longer than the worked
        // time gives 0 rather than a negative value; e.g. 08:00-12:00 and 13:00-17:30 with 30
        // minutes give 4 + 4.5 - 0.5 = 8.0.
        if (breakt != null) {
            hours -= (breakt / 60D);
            if (hours < 0) {
                hours = 0D;
            }
        }
        // Rounds to two decimals, e.g. 7.8333 becomes 7.83; with no complete span and no break the
        // result is 0.0.
        hours = Math.round(hours * 100D) / 100D;

        // Reports the shifted times, not the raw field values, together with the break and the
        // hours.
        listener.onValuesChanged(s1, e1, s2, e2, breakt, hours);
    }

    /**
     * quantity holds the hours worked out or typed; when it comes from the quantity field, every
     * other argument is null.
     */
    public interface ChangeListener {

        void onValuesChanged(final Date s1, final Date e1, final Date s2, final Date e2,
                             final Integer brk, final Double quantity);
    }

    /**
     * Focus runs through start1, end1, start2, end2 and quantity on consecutive priorities
     * starting at prio.
     */
    public void setFocusPrio(int prio) {
        starttime1.setFocusPriority(prio);
        endtime1.setFocusPriority(prio + 1);
        starttime2.setFocusPriority(prio + 2);
        endtime2.setFocusPriority(prio + 3);
        quantityFld.setFocusPriority(prio + 4);
    }
}
