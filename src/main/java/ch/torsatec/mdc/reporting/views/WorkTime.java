/*
 * Shows a start time, an end time and, when a map of break choices is given, a break spinner, and
 * reports edits through ChangeListener. The constructor inflates the layout and fills the spinner
 * from the map's keys plus a trailing please-select entry. setValues and clearValues push values
 * in from outside, and setChangeListener wires the time fields and the spinner so that each edit
 * calls fireListener with both times and the break minutes. The field breakt holds the current
 * break and is shared by setValues, clearValues and the spinner listener.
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

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class WorkTime extends GridLayout {

    final MdcTime starttime;
    final MdcTime endtime;
    final TextView startLbl;
    final TextView endLbl;
    final TextView breakLbl;
    final Spinner breaktime;
    final ArrayAdapter<String> adapter;
    /**
     * Maps each spinner label to its break value, which the spinner listener reads as Integer
     * minutes; when null, the widget has no break spinner and breaktime and adapter stay null.
     */
    final Map<String, Object> valueMap;
    /**
     * Break minutes last set by setValues or chosen in the spinner, or null when there is none;
     * the spinner listener compares against it so that choosing the same value again reports
     * nothing.
     */
    Integer breakt;

    public WorkTime(final Context context, final Date d, final Map<String, Object> valueMap) {
        super(context);
        this.valueMap = valueMap;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_worktime, this, true);

        starttime = (MdcTime) findViewById(R.id.startTime);
        starttime.setDate(d);
        endtime = (MdcTime) findViewById(R.id.endTime);
        endtime.setDate(d);
        startLbl = (TextView) findViewById(R.id.starTime_lbl);
        endLbl = (TextView) findViewById(R.id.endTime_lbl);
        breakLbl = (TextView) findViewById(R.id.breakTime_lbl);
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
            // Adapter positions follow the map's iteration order, and setValues relies on this
            // when it turns a break value back into a position.
            for (String s : this.valueMap.keySet()) {
                adapter.add(s);
            }
            // The please-select entry always sits last, so a count greater than valueMap.size()
            // means it is present; e.g. three break options give four items with it and three
            // without. Choosing it gives a null break, as long as its text is not also a map key.
            adapter.add(getContext().getResources().getText(R.string.please_select).toString());
            breaktime.setSelection(adapter.getCount() - 1, false);
        }
    }

    /**
     * Appends a colon to each label; a null brk leaves the break label's text unchanged.
     */
    public void setLabels(String start, String end, String brk) {
        startLbl.setText(start + ":");
        endLbl.setText(end + ":");
        if (brk != null) {
            breakLbl.setText(brk + ":");
        }
    }

    public void setValues(Date start, boolean startRdOnly, Date end, boolean endRdOnly, Integer brk,
                          final boolean brkRdOnly) {
        // A field that reports app focus keeps its text, so a time being typed, or the end time
        // marked by the spinner listener, is not overwritten.
        if (!starttime.hasAppFocus()) {
            starttime.setTime(start);
        }
        starttime.setReadOnly(startRdOnly);
        // Read-only times are left-aligned and editable ones right-aligned.
        starttime.setGravity(startRdOnly ? Gravity.LEFT : Gravity.RIGHT);

        if (!endtime.hasAppFocus()) {
            endtime.setTime(end);
        }
        endtime.setReadOnly(endRdOnly);
        endtime.setGravity(endRdOnly ? Gravity.LEFT : Gravity.RIGHT);

        if (breaktime != null) {
            breaktime.setEnabled(!brkRdOnly);

            // The current listener is taken off while the selection is changed and put back
            // afterwards, so that selections made here are not handled as user choices.
            final AdapterView.OnItemSelectedListener itemListener = breaktime
                    .getOnItemSelectedListener();
            breaktime.setOnItemSelectedListener(null);
            if (brk != null) {
                // Drops the trailing please-select entry once a real break is known.
                if (adapter.getCount() > valueMap.size()) {
                    adapter.remove(adapter.getItem(adapter.getCount() - 1));
                }
                // Walks the values in the same order the keys were added, so the index of the
                // first value equal to brk is its spinner position; e.g. values 0, 30, 60 and brk
                // 30 select position 1.
                int i = 0;
                for (Object o : valueMap.values()) {
                    if (o.equals(brk)) {
                        breaktime.setSelection(i, false);
                        break;
                    }
                    i++;
                }
            } else {
                // With no break, the please-select entry is added back if it is missing and is
                // then selected.
                if (!(adapter.getCount() > valueMap.size())) {
                    adapter.add(getContext().getResources().getText(R.string.please_select).toString());
                }
                breaktime.setSelection(adapter.getCount() - 1, false);
            }
            breaktime.setOnItemSelectedListener(itemListener);
            this.breakt = brk;
        }
    }

    /**
     * Empties both time fields, shows the please-select entry again and forgets the break,
     * detaching the spinner listener in the same way as setValues.
     */
    public void clearValues() {
        starttime.setText(null);
        endtime.setText(null);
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

    /**
     * Each time field reports on any text change, while the spinner reports only when the chosen
     * entry maps to a break value different from breakt, and it updates breakt before calling
     * fireListener.
     */
    public void setChangeListener(final ChangeListener listener) {
        starttime.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

            public void onTextChanged(View arg0, CharSequence arg1) {
                fireListener(listener, starttime.getTime(), endtime.getTime(), breakt);
            }
        });
        endtime.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {

            public void onTextChanged(View arg0, CharSequence arg1) {
                fireListener(listener, starttime.getTime(), endtime.getTime(), breakt);
            }
        });
        if (breaktime != null) {
            final AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                    String sel = adapter.getItem(i);
                    // The cast expects the map's values to be Integer minutes; the please-select
                    // entry gives null here.
                    if (!eq((Integer) valueMap.get(sel), breakt)) {
                        // Endzeit als fokussiert markieren, damit setValues sie nicht überschreibt
                        endtime.setAppFocus(true);
                        breakt = (Integer) valueMap.get(sel);
                        fireListener(listener, starttime.getTime(), endtime.getTime(), breakt);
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
     * When end is before start, the span crosses midnight and start moves back one day while end
     * stays; e.g. start 22:00 and end 06:00 on the same date are reported as 22:00 on the day
     * before and 06:00. Otherwise both times, which may be null, are passed on unchanged.
     */
    void fireListener(final ChangeListener listener, Date start, final Date end, final Integer breakMinutes) {
        if (start != null && end != null && end.before(start)) {
            Calendar calStart = Calendar.getInstance();
            calStart.setTime(start);
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(end);
            calStart.add(Calendar.DAY_OF_YEAR, -1);
            listener.onValuesChanged(calStart.getTime(), calEnd.getTime(), breakMinutes);
        } else {
            listener.onValuesChanged(start, end, breakMinutes);
        }
    }

    /**
     * Receives start and end, with start already shifted for overnight spans, and the break in
     * minutes or null.
     */
    public interface ChangeListener {

        void onValuesChanged(final Date start, final Date end, final Integer brk);
    }

    /**
     * Start gets prio and end gets prio + 1, so focus runs from start to end.
     */
    public void setFocusPrio(int prio) {
        starttime.setFocusPriority(prio);
        endtime.setFocusPriority(prio + 1);
    }
}
