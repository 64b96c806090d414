/*
 * Home-screen widget that shows the configured reporter's name, the selected equipment name, and
 * that reporter's summed work time for today and yesterday. Updates arrive either through the
 * framework's onUpdate or through a broadcast carrying WIDGET_UPDATE_INTENT, and both paths call
 * refreshWidget once per placed widget id. refreshWidget takes a Content snapshot from getContent,
 * which reads preferences and queries the content providers, and hides every row whose value is
 * null. getWorkhours walks contracts, then their positions, then each position's employee config
 * entry to total one reporter's time for one day.
 */
package ch.torsatec.mdc.reporting;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.contracts.Contracts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Widget showing the reporter, the equipment and the work hours of today and yesterday.
 */
public class AmacosWidget extends AppWidgetProvider {

    private static final String TAG = AmacosWidget.class.getSimpleName();

    /**
     * Custom broadcast action; receiving it makes onReceive redraw every instance of this provider
     * currently placed.
     */
    public static final String WIDGET_UPDATE_INTENT = "ch.torsatec.reporting.WIDGET_UPDATE";

    /**
     * Instance formatters used only by getWorkhours: hours get no leading zero and minutes are
     * padded to two digits, so 7 hours and 5 minutes print as 7:05.
     */
    private final NumberFormat HOUR_FMT = new DecimalFormat("##0");
    private final NumberFormat MIN_FMT = new DecimalFormat("00");

    /**
     * Plain holder for the four display strings; a field left null means refreshWidget hides the
     * matching view.
     */
    private static final class Content {

        String reporterName;

        String equipmentName;

        String workToday;

        String workYesterday;

        protected Content() {
        }
    }

    /**
     * getContent runs once per id inside refreshWidget, so the preference reads and provider
     * queries repeat for each widget instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate");
        for (int appWidgetId : appWidgetIds) {
            refreshWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a complete RemoteViews for one widget id and pushes it. Visibility is set in both
     * branches of every check so that a row hidden in an earlier update reappears once its data
     * exists, and vice versa.
     */
    private void refreshWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.amacos_widget);
        Content content = getContent(context);
        if (content.reporterName != null) {
            updateViews.setViewVisibility(R.id.reporter, View.VISIBLE);
            updateViews.setTextViewText(R.id.reporter, content.reporterName);
        } else {
            updateViews.setViewVisibility(R.id.reporter, View.GONE);
        }
        if (content.equipmentName != null) {
            updateViews.setViewVisibility(R.id.equipment, View.VISIBLE);
            updateViews.setTextViewText(R.id.equipment, content.equipmentName);
        } else {
            updateViews.setViewVisibility(R.id.equipment, View.GONE);
        }
        // The work rows hide their label together with the value so no empty caption is left
        // behind.
        if (content.workToday != null) {
            updateViews.setViewVisibility(R.id.work_today, View.VISIBLE);
            updateViews.setViewVisibility(R.id.label_today, View.VISIBLE);
            updateViews.setTextViewText(R.id.work_today, content.workToday);
        } else {
            updateViews.setViewVisibility(R.id.work_today, View.GONE);
            updateViews.setViewVisibility(R.id.label_today, View.GONE);
        }
        if (content.workYesterday != null) {
            updateViews.setViewVisibility(R.id.work_yesterday, View.VISIBLE);
            updateViews.setViewVisibility(R.id.label_yesterday, View.VISIBLE);
            updateViews.setTextViewText(R.id.work_yesterday, content.workYesterday);
        } else {
            updateViews.setViewVisibility(R.id.work_yesterday, View.GONE);
            updateViews.setViewVisibility(R.id.label_yesterday, View.GONE);
        }
        boolean keyguard = false;
        // getAppWidgetOptions requires API 16, hence the check against 15; on older versions
        // keyguard stays false and the click handler is always attached.
        if (Build.VERSION.SDK_INT > 15) {
            Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            // A missing category yields the default -1, which never equals the keyguard category,
            // so such widgets are treated as home-screen widgets.
            int category = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                    -1);
            if (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
                // widget is displayed on keyguard screen
                keyguard = true;
            }

        }

        // On the lock screen no click handler is set, so tapping the widget there does not launch
        // the app; elsewhere a tap on the root view opens MainActivity.
        if (!keyguard) {
            // setup intent to launch the main activity
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context,
                    MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
        }
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * super.onReceive runs first so AppWidgetProvider still dispatches the standard widget actions
     * such as update to onUpdate; only the custom action is handled here, by asking the manager
     * for all ids bound to this provider.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (WIDGET_UPDATE_INTENT.equals(intent.getAction())) {
            Log.d(TAG, "refresh content");
            ComponentName cn = new ComponentName(context, AmacosWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
            for (int appWidgetId : appWidgetIds) {
                refreshWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    /**
     * Work times are computed only when a reporter id is set, because positions are matched
     * against that id. Yesterday is taken as the current time minus DateHelper.ONE_DAY;
     * getWorkhours then passes each date through DateHelper.bod before building its query window.
     */
    private Content getContent(Context context) {
        Content result = new Content();
        String reporterId = Preferences.getReporterId(context);
        if (reporterId != null) {
            result.reporterName = Contacts.getDisplayName(reporterId, context);
        }
        String equipment = Preferences.getResourceId(context);
        if (equipment != null) {
            result.equipmentName = Configuration.getResourceName(equipment, context);
        }
        if (reporterId != null) {
            Date today = new Date();
            result.workToday = getWorkhours(reporterId, today, context);
            today = new Date(System.currentTimeMillis() - DateHelper.ONE_DAY);
            result.workYesterday = getWorkhours(reporterId, today, context);
        }
        return result;
    }

    /**
     * Returns the reporter's total time on contracts that are not cancelled and whose
     * contractDate1 lies in the half-open window from DateHelper.bod(date) to that value plus
     * ONE_DAY, formatted as H:MM h, or null when the total is zero.
     */
    private String getWorkhours(String reporterId, Date date, Context context) {
        double workhours = 0;
        Cursor contracts = null;
        try {
            StringBuilder where = new StringBuilder();
            long contractDate = DateHelper.bod(date).getTime();
            where.append("contractDate1 >= ? AND contractDate1 < ?")
                    .append(" AND contractState NOT IN (?)");
            // Only _id is fetched, and the CANCELED state is passed as its enum ordinal rendered
            // as a string, matching how the selection compares contractState.
            contracts = context.getContentResolver().query(Contracts.Contract.CONTENT_URI,
                    new String[] { "_id" },
                    where.toString(),
                    new String[] { Long.toString(contractDate),
                            Long.toString(contractDate
                                    + DateHelper.ONE_DAY),
                            Integer.toString(Contracts.Contract.ContractState.CANCELED.ordinal()) },
                    null);
            // For each matching contract the positions sub-URI is queried for id, quantity and
            // unit; each cursor level has its own try/finally so inner cursors are closed before
            // the next contract is read.
            while (contracts.moveToNext()) {
                Uri contractUri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI,
                        contracts.getLong(0));
                Cursor positions = null;
                try {
                    Uri positionsUri = Contracts.Position.contentUri(contractUri);
                    positions = context.getContentResolver().query(positionsUri,
                            new String[] { "_id",
                                    "quantity",
                                    "uom" },
                            null, null, null);
                    // sum up the quantities of the positions reported by this employee
                    while (positions.moveToNext()) {
                        // Positions without a quantity are skipped before paying for the extra
                        // config query.
                        if (!positions.isNull(1)) {
                            Uri positionUri = ContentUris.withAppendedId(positionsUri,
                                    positions.getLong(0));
                            // The position's employee entry is addressed by appending "employee"
                            // to its config URI, and only the first returned row is inspected.
                            Uri configUri = Contracts.ConfigPosition.contentUri(positionUri);
                            configUri = Uri.withAppendedPath(configUri, "employee");
                            Cursor config = null;
                            try {
                                config = context.getContentResolver().query(configUri,
                                        new String[] { "stringValue" },
                                        null, null, null);
                                if (config.moveToNext()) {
                                    if (!config.isNull(0)) {
                                        String value = config.getString(0);
                                        // reporterId cannot be null here because getContent only
                                        // calls this method when it is set.
                                        if (value.equals(reporterId)) {
                                            // this is the user who reported this
                                            String workhour = positions.getString(2);
                                            // Units other than "h" and "min" add nothing. Minutes
                                            // are converted to hours, so a position of 90 min adds
                                            // 1.5.
                                            if ("h".equals(workhour)) {
                                                double value2 = positions.getDouble(1);
                                                workhours += value2;
                                            } else if ("min".equals(workhour)) {
                                                double value2 = positions
                                                        .getDouble(1);
                                                workhours += value2 / 60.0;
                                            }
                                        }
                                    }
                                }
                            } finally {
                                // Closing in finally releases the cursor even when reading throws,
                                // and any exception from close itself is swallowed so it cannot
                                // replace the original one.
                                try {
                                    config.close();
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }
                    }
                } finally {
                    try {
                        positions.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } finally {
            try {
                contracts.close();
            } catch (Exception e) {
                // ignore
            }
        }
        // A zero total returns null so refreshWidget hides that row. Otherwise hours are rounded
        // to whole minutes, almost half-up: 1.2575 h is 75.45 min, adding 0.499999 and truncating
        // gives 75, printed as 1:15 h; 2.5 h gives exactly 150 min, printed as 2:30 h.
        if (workhours != 0.0) {
            int minutes = (int) (workhours * 60.0 + 0.499999);
            return HOUR_FMT.format(minutes / 60) + ":"
                    + MIN_FMT
                            .format(minutes % 60)
                    + " h";
        } else {
            return null;
        }
    }
}
