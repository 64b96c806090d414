/*
 * A time entry field that shows and reads times as HH:mm and attaches them to a fixed day. setDate
 * stores that day cut to midnight, setTime writes the formatted time as text, and getTime parses
 * the text back and sets its hours and minutes on a copy of that day. Typed decimal separators
 * become colons, so "9.30" typed where the separator is '.' becomes "9:30".
 */
package ch.torsatec.mdc.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MdcTime extends MdcEditText {

    private static final DateFormat FORMAT = new SimpleDateFormat("HH:mm");
    private static final char DECIMAL_SEPARATOR;
    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // The separator comes from the default locale when the class is loaded.
        DECIMAL_SEPARATOR = dfs.getDecimalSeparator();
    }

    private Calendar date;

	public MdcTime(Context context) {
		super(context);
        setDate(new Date());
	}

	public MdcTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setDate(new Date());
	}

	public MdcTime(Context context, AttributeSet attrs) {
		super(context, attrs);
        setDate(new Date());
	}

    @Override
    public void appendInput(CharSequence input) {
        // Every occurrence of the separator in the input is replaced before it goes to the
        // parent's appendInput.
        super.appendInput(input.toString().replace(DECIMAL_SEPARATOR, ':'));
    }

    public void setDate(Date date) {
        this.date = Calendar.getInstance();
        this.date.setTime(date);
        // Only the calendar day of the given date is kept, so getTime always adds the parsed hours
        // and minutes to midnight.
        this.date.set(Calendar.HOUR_OF_DAY, 0);
        this.date.set(Calendar.MINUTE, 0);
        this.date.set(Calendar.SECOND, 0);
        this.date.set(Calendar.MILLISECOND, 0);
    }

    public void setTime(Date newTime) {
        if( newTime != null )
            setText(FORMAT.format(newTime));
        else
            setText(null);
    }

    public Date getTime() {
        // Empty text means no time, and null is returned.
        if (getText() == null || getText().length() == 0)
            return null;

        String[] timeSplit = getText().toString().split(":");

        // Text that is not numeric before the colon, such as ":30", makes parseInt throw
        // NumberFormatException.
        int hrs = Integer.parseInt(timeSplit[0]);
        int min = 0;
        if( timeSplit.length > 1 ) {
            String minStr = timeSplit[1];
            if( minStr.length() == 1 )
                minStr = minStr + "0";
            min = Integer.parseInt(minStr);
        }
        // The stored day is cloned so that later calls do not share or change it.
        Calendar result = (Calendar) date.clone();
        result.set(Calendar.HOUR_OF_DAY, hrs);
        result.set(Calendar.MINUTE, min);
        return result.getTime();
    }

}
