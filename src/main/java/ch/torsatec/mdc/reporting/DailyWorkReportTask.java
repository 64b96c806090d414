/*
 * Runs from execute(calendar), and only the first Calendar is used. doInBackground queries the ids
 * of the day's contracts, then loads each contract and its positions through LoadContractTask and
 * LoadPositionTask. It converts each position to hours and sums them per employee display name in
 * a TreeMap, which yields the rows sorted by name. The HTML is built after the cursor is closed.
 */
package ch.torsatec.mdc.reporting;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds, off the UI thread, the HTML table of the hours worked on a given day, one row per
 * employee. Work is every position in "h" or "min" of the day's non-canceled contracts (as the
 * home-screen widget counts it); it belongs to the position's employee, or else to the contract's
 * reporter. Returns "" when there is no work that day.
 */
public class DailyWorkReportTask extends AsyncTask<Calendar, Void, String> {
    /**
     * "##0" prints hours with no leading zeros (at least one digit); "00" pads minutes to two
     * digits.
     */
    private static final NumberFormat HOUR_FMT = new DecimalFormat("##0");
    private static final NumberFormat MIN_FMT = new DecimalFormat("00");
    private final Context context;

    public DailyWorkReportTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Calendar... calendars) {
        // employee name -> hours, sorted by name
        Map<String, Double> hours = new TreeMap<>();
        // begin is local midnight of the chosen day. The query window is [begin, begin + ONE_DAY)
        // in the milliseconds stored in contractDate1.
        long begin = DateHelper.bod(calendars[0].getTime()).getTime();
        // Canceled contracts are excluded by comparing the stored state with the ordinal of
        // CANCELED.
        Cursor cursor = context.getContentResolver().query(Contracts.Contract.CONTENT_URI,
                new String[]{"_id"},
                "contractDate1 >= ? AND contractDate1 < ? AND contractState NOT IN (?)",
                new String[]{Long.toString(begin), Long.toString(begin + DateHelper.ONE_DAY),
                        Integer.toString(Contracts.Contract.ContractState.CANCELED.ordinal())},
                null);
        try {
            while (cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, cursor.getLong(0));
                LoadContractTask.ContractData contract = LoadContractTask.getContractData(uri, context);
                for (LoadPositionTask.PositionData position : LoadPositionTask.getPositions(uri, context)) {
                    // A position without a quantity adds nothing and is skipped.
                    if (position.getQuantity() == null) {
                        continue;
                    }
                    double h;
                    if ("h".equals(position.getUom())) {
                        h = position.getQuantity();
                    } else if ("min".equals(position.getUom())) {
                        // Example: a quantity of 90 in "min" counts as 1.5 hours.
                        h = position.getQuantity() / 60.0;
                    } else {
                        continue;
                    }
                    ConfigData employee = position.getConfigValues().getWithType("employee");
                    // The employee config value wins when it is set; otherwise the contract's
                    // reporter is used. If both are null, the hours are listed under "???".
                    String employeeId = employee != null && employee.getValue() != null
                            ? (String) employee.getValue() : contract.getReporterId();
                    String name = employeeId != null ? Contacts.getDisplayName(employeeId, context) : "???";
                    // Keyed by display name, so different employees who share a name are summed
                    // into one row.
                    hours.put(name, (hours.containsKey(name) ? hours.get(name) : 0.0) + h);
                }
            }
        } finally {
            // Closes the cursor even when loading a contract or position throws.
            cursor.close();
        }
        if (hours.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("<h2>").append(context.getString(R.string.title_work_report)).append("</h2>");
        builder.append("<table>");
        for (Map.Entry<String, Double> entry : hours.entrySet()) {
            double h = entry.getValue();
            // Rounds to whole minutes before splitting, so minutes never show 60. Example: 1.5 h +
            // 0.26 h = 1.76 h, which is 105.6 and rounds to 106 minutes, shown as 1:46.
            long minutes = Math.round(h * 60.0);
            builder.append("<tr><td>").append(entry.getKey()).append("</td>");
            builder.append("<td align=\"right\" style=\"padding-left:3px;\">")
                    .append(HOUR_FMT.format(minutes / 60)).append(':').append(MIN_FMT.format(minutes % 60))
                    .append("</td><td style=\"padding-left:3px;\">h</td></tr>");
        }
        builder.append("</table>");
        return builder.toString();
    }
}
