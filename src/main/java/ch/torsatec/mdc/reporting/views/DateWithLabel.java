/*
 * Shows a labelled, tappable date field backed by a Date value. setValue stores the date and
 * renders it in the locale's short date style. setOnChangedListener makes a tap open a material
 * date picker that starts on the current value or on the constructor's default, and makes a long
 * press clear the date. Picked and cleared dates are reported to the listener, while the shown
 * text and stored value change only through setValue and the long-press clear.
 */
package ch.torsatec.mdc.reporting.views;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.common.widget.MdcTextView;
import ch.torsatec.mdc.reporting.R;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateWithLabel extends LinearLayout {
    private final static String TAG = DateWithLabel.class.getSimpleName();
    /**
     * Locale short style, shared by every instance.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);

    private final MdcTextView text;

    private final TextView label;

    /**
     * Current date, null when the field is empty; the picker starts on it when it is set.
     */
    Date value;
    /**
     * Date the picker starts on while value is null.
     */
    Date defaultDate;

    public DateWithLabel (Context context, Date defaultDate) {
        super(context);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fld_clickable_text_with_label3, this, true);
        this.text = (MdcTextView) findViewById(R.id.text);
        this.label = (TextView) findViewById(R.id.label);
        this.defaultDate = defaultDate;
    }

    public void setLabel(String text) {
        // Appends a colon; the resource overload below shows the string unchanged.
        label.setText(text+":");
    }

    /**
     * Read-only state is applied before the text, and a null date shows an empty field.
     */
    public void setValue(Date date, boolean readOnly) {
        text.setReadOnly(readOnly);
        this.value = date;
        if (date != null) {
            text.setText(DATE_FORMAT.format(date));
        } else {
            text.setText(null);
        }
    }

    public void setLabel(int res) {
        label.setText(String.valueOf(getContext().getResources().getString(res)));
    }

    public boolean isReadOnly() {
        return text.isReadOnly();
    }

    /**
     * The view's Context must be an Activity, since the picker is shown through its
     * FragmentManager. Otherwise the failure is logged and reported, and no click handlers are
     * attached, so taps and long presses do nothing.
     */
    public void setOnChangedListener(OnChangedListener listener) {
        final FragmentManager fragmentManager;
        try {
            Activity activity = (Activity) getContext();
            fragmentManager = activity.getFragmentManager();
        } catch(ClassCastException e) {
            Log.e(TAG, "cannot get FragmentManager", e);
            SupportHelper.submitException(TAG,new RuntimeException("cannot get FragmentManager", e));
            return;
        }

        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read-only is checked at tap time, so later setValue calls take effect without
                // rewiring the listener.
                if (isReadOnly()) return; // noop

                DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePickerDialog view, int selectedYear, int selectedMonth, int selectedDay) {
                        Calendar c = Calendar.getInstance();
                        // clear() zeroes the time fields, so the reported Date is local midnight
                        // of the chosen day; the month is zero-based as in Calendar, so March
                        // arrives as 2.
                        c.clear();
                        c.set(selectedYear, selectedMonth, selectedDay);
                        listener.onChanged(c.getTime());
                    }
                };

                Calendar c = Calendar.getInstance();
                // The picker opens on the stored date, or on defaultDate while nothing is stored.
                Date d = value != null ? value : defaultDate;
                c.setTime(d);

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(datePickerListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setAccentColor(getResources().getColor(R.color.blue));
                datePickerDialog.show(fragmentManager, "Datepickerdialog");
            }
        });
        text.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press even when read-only, so no click follows
                // it.
                if (isReadOnly()) return true; // noop
                // Text and value are cleared together and null is reported, followed by 150 ms of
                // vibration as feedback.
                text.setText(null);
                value = null;
                listener.onChanged(null);
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                return true;
            }
        });
    }

    public interface OnChangedListener {
        public void onChanged(Date date);
    }
}
