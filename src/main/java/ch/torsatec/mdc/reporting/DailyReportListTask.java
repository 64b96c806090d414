/*
 * Builds, off the UI thread, one HTML fragment describing every non-canceled contract dated on a
 * given day, preceded by quantity totals per product, overall and per route. createReportList
 * queries the contracts, loads each contract and its positions, and writes table rows through the
 * appendRow family. While doing so it calls add once per position, filling the shared total and
 * name maps. createSummary reads those maps, so it must run only after the list has been built;
 * doInBackground keeps that order but places the summary first in the returned text.
 */
package ch.torsatec.mdc.reporting;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.common.DateHelper;
import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.provider.contacts.Contacts;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DailyReportListTask extends AsyncTask<Calendar, Void, String> {
    /**
     * Two fixed decimals with grouping, in the default locale's symbols, used for quantities and
     * totals; for example 1234.5 becomes "1,234.50" under an English locale.
     */
    private static final NumberFormat NF = new DecimalFormat("###,##0.00");
    private static final DateFormat TF = new SimpleDateFormat("HH:mm");
    private static final DateFormat DATE_FMT = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Up to two decimals and no trailing zeros, so 7.70 prints as "7.7" and 8.0 as "8".
     */
    private static final NumberFormat DECIMAL_FMT = new DecimalFormat("###,###,##0.##");
    private static final NumberFormat PRICE_FMT = new DecimalFormat("###,###,##0.00");
    /**
     * Whole numbers only; fractions are rounded by DecimalFormat's default half-even mode, so 2.5
     * prints as "2".
     */
    private static final NumberFormat INTEGER_FMT = new DecimalFormat("###,###,##0");
    private static final DateFormat DATETIME_FMT = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    private final Context context;

    DailyReportListTask(Context context) {
        this.context = context;
    }

    /**
     * Summed position quantity per product server id, over all of the day's contracts; filled only
     * by add.
     */
    Map<String, Double> grandTotals = new HashMap<>();
    /**
     * Route id to (product id to summed quantity); only positions whose contract has a route id
     * are counted here.
     */
    Map<String, Map<String, Double>> routeTotals = new HashMap<>();
    Map<String, String> routeNames = new HashMap<>();
    Map<String, String> productNames = new HashMap<>();
    Map<String, String> productUoms = new HashMap<>();
    /**
     * Product sort key per product id; add stores "zzzz" instead of null so the summary comparator
     * never compares a null key.
     */
    Map<String, String> productSorts = new HashMap<>();
    @Override
    protected String doInBackground(Calendar... calendars) {
        // The report list must be built first because it fills the maps that createSummary reads;
        // when no contract matches it returns "" and the maps stay empty.
        String result = createReportList(calendars[0]);
        String summary = createSummary();
        return summary + result;
    }

    /**
     * Sorts products by sort key, then by name, and routes by name, then emits one grand-total
     * table followed by one table per route. Every key in productNames also has an entry in
     * productSorts and grandTotals, because add writes all three together.
     */
    private String createSummary() {
        StringBuilder builder = new StringBuilder();
        List<Map.Entry<String, String>> pentries = new ArrayList<>(productNames.entrySet());
        List<Map.Entry<String, String>> rentries = new ArrayList<>(routeNames.entrySet());
        Collections.sort(pentries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                // Ties on the sort key fall back to the product name; for example, two "zzzz"
                // products are ordered alphabetically.
                int c = productSorts.get(o1.getKey()).compareTo(productSorts.get(o2.getKey()));
                if (c == 0) {
                    return o1.getValue().compareTo(o2.getValue());
                } else {
                    return c;
                }
            }
        });
        Collections.sort(rentries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        builder.append("<h2>");
        builder.append(context.getResources().getString(R.string.title_report_totals));
        builder.append("</h2>");
        builder.append("<table>");
        for (Map.Entry<String, String> pentry : pentries) {
            // The unit shown is the one from the last position add saw for that product, since
            // productUoms is overwritten on every call.
            appendRow(pentry.getValue(), NF.format(grandTotals.get(pentry.getKey())), productUoms.get(pentry.getKey()), 0, builder);
        }
        builder.append("</table>");
        for (Map.Entry<String, String> rentry : rentries) {
            // Every route id in routeNames also has a map in routeTotals, because add fills both
            // only under a non-null route id.
            final Map<String, Double> rtotals = routeTotals.get(rentry.getKey());
            builder.append("<table>");
            builder.append("<h2>");
            builder.append(rentry.getValue());
            builder.append("</h2>");
            for (Map.Entry<String, String> pentry : pentries) {
                // A route lists only the products actually delivered on it, in the same product
                // order as the grand totals.
                if (!rtotals.containsKey(pentry.getKey())) continue;
                appendRow(pentry.getValue(), NF.format(rtotals.get(pentry.getKey())), productUoms.get(pentry.getKey()), 0, builder);
            }
            builder.append("</table>");
        }
        return builder.toString();
    }

    @NonNull
    private String createReportList(Calendar day) {
        StringBuilder builder = new StringBuilder();
        builder.append("<h2>");
        builder.append(context.getResources().getString(R.string.title_report_summary));
        builder.append("</h2>");

        builder.append("<table>");
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            // The selection is the half-open range [start of day, start of day + ONE_DAY), so a
            // contract stamped exactly at the next midnight belongs to the next day.
            long begin = DateHelper.bod(day.getTime()).getTime();
            selection
                    .append("contractDate1 >= ?")
                    .append(" AND contractDate1 < ?")
                    .append(" AND contractState NOT IN (?)")
            ;

            cursor = context.getContentResolver().query(Contracts.Contract.CONTENT_URI,
                    new String[]{"_id", "partnerName", "contractType", "contractDate1"},
                    selection.toString(),
                    new String[]{Long.toString(begin), Long.toString(begin + DateHelper.ONE_DAY), Integer.toString(Contracts.Contract.ContractState.CANCELED.ordinal())},
                    "sortKey COLLATE LOCALIZED ASC, contractDate1 ASC");
            // With no contracts the heading and the opened table are dropped and an empty string
            // is returned; the finally block still closes the cursor.
            if (cursor.getCount() == 0) {
                return "";
            }
            while (cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, cursor.getLong(0));
                LoadContractTask.ContractData contractData = LoadContractTask.getContractData(uri, context);
                // A contract whose type is no longer known shows the general needs and no calculation rule.
                final ReportType reportType = contractData.getContractType() != null ? contractData.getContractType().getReportType() : ReportType.STANDARD;
                final CalcRule calculationRule = contractData.getContractType() != null ? contractData.getContractType().getCalculationRule() : CalcRule.NO_RULE;
                // A 25px spacer row separates contracts; it is skipped before the first one.
                if (!cursor.isFirst()) {
                    builder.append("<tr><td style=\"padding-top: 25px;\"/></tr>");
                }
                builder.append("<tr>");
                builder.append("<td colspan=\"3\" style=\"border-top:1px solid; border-bottom:1px solid;\">");
                builder.append("<b>");
                builder.append(contractData.getPartnerName());
                builder.append("</b></td>");
                builder.append("</tr>");
                // The type name is replaced by "???" when the contract has no type; the time cell
                // shows only HH:mm.
                appendRow(contractData.getContractType() != null ? contractData.getContractType().getName() : "???", TF.format(contractData.getContractDate()), context.getResources().getString(R.string.label_time), 0, builder);
                if (contractData.getResourceId() != null) {
                    appendRow(context.getResources().getString(R.string.label_equipment), contractData.getResourceName(), 1, builder);
                }
                if (contractData.getOrderName() != null) {
                    appendRow(context.getResources().getString(R.string.label_order), contractData.getOrderName(), 1, builder);
                }
                if (contractData.getCarrierId() != null) {
                    // The label for the carrier row comes from the contract type, so it differs
                    // between types.
                    appendRow(contractData.getContractType() != null ? contractData.getContractType().getThirdPartyLabel() : "???", contractData.getCarrierName(), 1, builder);
                }
                if (contractData.getRelatedProductId() != null) {
                    appendRow(context.getString(R.string.label_relatedproduct), contractData.getRelatedProductName(), 1, builder);
                }
                // Contract-level configuration values are filtered by the type's report type and
                // sorted by priority inside appendConfig.
                appendConfig(contractData.getConfigValues().getAll(), reportType, 1, builder, context);
                if (contractData.getComment() != null) {
                    // The free-text comment gets its own monospace row with its line breaks kept.
                    appendRow(contractData.getComment(), 1, builder);
                }
                LoadPositionTask.PositionData[] positions = LoadPositionTask.getPositions(uri, context);
                double estimatedAmount = 0.0;
                boolean amountWithoutPrice = false;
                for (LoadPositionTask.PositionData posData : positions) {
                    // Uses the position's own price unless it is null or zero, and otherwise falls
                    // back to the product's list price.
                    Double pricePerUnit = (posData.getPricePerUnit() != null && posData.getPricePerUnit() != 0)
                            ? posData.getPricePerUnit()
                            : posData.getProduct().getPricePerUnit();
                    // Adds quantity × price to the estimate, for example 3 × 12.50 adds 37.50. A
                    // position missing a quantity or a non-zero price sets the flag that later
                    // marks the estimate with "(!)".
                    if (posData.getQuantity() != null && pricePerUnit != null && pricePerUnit != 0) {
                        estimatedAmount += posData.getQuantity() * pricePerUnit;
                    } else {
                        amountWithoutPrice = true;
                    }

                    // Feeds the summary maps; add ignores positions whose quantity is null.
                    add(contractData.getRouteId(),
                            contractData.getRouteName(),
                            posData.getProduct().getServerId(),
                            posData.getProduct().getName(),
                            posData.getProduct().getSortKey(),
                            posData.getUom(),
                            posData.getQuantity());

                    builder.append("<tr><td style=\"padding-top: 6px;\"/></tr>");
                    // A null quantity shows as an empty cell instead of a formatted number.
                    appendPosRow(posData.getName(), posData.getQuantity() == null? "" : NF.format(posData.getQuantity()), posData.getUom(), 2, builder);
                    ConfigData priceCfg = posData.getConfigValues().getWithEditor(ConfigEditor.PRICE);
                    ConfigData discountCfg = posData.getConfigValues().getWithEditor(ConfigEditor.DISCOUNT);
                    // Contract types with a calculation rule always show price, tax rate and
                    // amount rows. Otherwise price and discount appear only when the matching
                    // config entry exists and is not hidden for this report type.
                    if (calculationRule != CalcRule.NO_RULE) {
                        appendRow(context.getString(R.string.label_price_per_unit), (posData.getPricePerUnit() != null) ? PRICE_FMT.format(posData.getPricePerUnit()) : "", Preferences.getCurrency(context).getCurrencyCode() + "/" + posData.getUom(), 2, builder);
                        // The discount row is skipped when the percent truncates to zero, so 0.4 %
                        // is not shown.
                        if (posData.getDiscountPercent() != null && posData.getDiscountPercent().intValue() != 0) {
                            appendRow(context.getString(R.string.label_discount), INTEGER_FMT.format(posData.getDiscountPercent()), "%", 2, builder);
                        }
                        appendRow(context.getString(R.string.label_salesTaxRate), (posData.getProduct().getSalesTaxRate() != null) ? DECIMAL_FMT.format(posData.getProduct().getSalesTaxRate()) : "", "%", 2, builder);
                        appendRow(context.getString(R.string.label_amount), (posData.getAmount() != null) ? PRICE_FMT.format(posData.getAmount()) : "", Preferences.getCurrency(context).getCurrencyCode(), 2, builder);
                    } else {
                        if (priceCfg != null &&
                                priceCfg.getNeed(reportType) != Need.HIDDEN) {
                            appendRow(context.getString(R.string.label_price_per_unit), (posData.getPricePerUnit() != null) ? PRICE_FMT.format(posData.getPricePerUnit()) : "", Preferences.getCurrency(context).getCurrencyCode() + "/" + posData.getUom(), 2, builder);
                        }
                        if (discountCfg != null &&
                                discountCfg.getNeed(reportType) != Need.HIDDEN &&
                                posData.getDiscountPercent() != null && posData.getDiscountPercent().intValue() != 0) {
                            appendRow(context.getString(R.string.label_discount), INTEGER_FMT.format(posData.getDiscountPercent()), "%", 2, builder);
                        }
                    }
                    // Position-level configuration values follow the price rows, at the same
                    // indent.
                    appendConfig(posData.getConfigValues().getAll(), reportType, 2, builder, context);
                    if (posData.getAssignedEan() != null) {
                        appendRow(context.getString(R.string.label_ean), posData.getAssignedEan(), 2, builder);
                    }
                    if (posData.getLocation() != null) {
                        appendRow(context.getString(R.string.label_location), posData.getLocationName(), 2, builder);
                    }
                }
                // With a calculation rule the stored contract totals, net and including tax, are
                // shown. Otherwise only the locally estimated amount is shown, and only if it is
                // non-zero; for example, positions 2 × 10.00 plus one without a price give
                // "20.00(!)".
                if (calculationRule != CalcRule.NO_RULE) {
                    appendRow(context.getString(R.string.label_totalAmount), PRICE_FMT.format(contractData.getTotalAmount()), Preferences.getCurrency(context).getCurrencyCode(), 1, builder);
                    appendRow(context.getString(R.string.label_totalAmountIncludingTax), PRICE_FMT.format(contractData.getTotalAmountIncludingTax()), Preferences.getCurrency(context).getCurrencyCode(), 1, builder);
                } else {
                    if (estimatedAmount != 0) {
                        appendRow(context.getString(R.string.label_estimated_amount), PRICE_FMT.format(estimatedAmount) + (amountWithoutPrice ? "(!)" : ""), Preferences.getCurrency(context).getCurrencyCode(), 1, builder);
                    }
                }

            }
        } finally {
            // Any exception from close is swallowed, so it never replaces the returned text or an
            // exception already in flight.
            try {
                cursor.close();
            } catch (Exception ignore) {
            }
        }

        builder.append("</table>");
        return builder.toString();
    }

    /**
     * Appends one italic row per visible configuration value, sorted by ascending priority. The
     * array is cloned first so that the caller's array keeps its order.
     */
    private static void appendConfig(ConfigData[] configData, ReportType reportType, int indent, StringBuilder builder, Context context) {
        final ConfigData[] configValues = configData.clone();
        Arrays.sort(configValues, new Comparator<ConfigData>() {
            @Override
            public int compare(ConfigData lhs, ConfigData rhs) {
                Short lprio = lhs.getPriority();
                Short rprio = rhs.getPriority();
                return lprio.compareTo(rprio);
            }
        });
        for (ConfigData cd : configValues) {
            // Entries hidden for this report type, and entries without a value, produce no row.
            if (cd.getNeed(reportType) != Need.HIDDEN && cd.getValue() != null) {
                // Falls back to the config type when no label is set.
                String label = ((cd.getLabel()) != null) ? cd.getLabel() : cd.getConfigType();
                String value = "";
                String uom = "";
                // For mapped values the shown text is the map key whose value equals the stored
                // value; if nothing matches, the value cell stays empty, and mapped entries never
                // show a unit.
                if (cd.hasValueMap()) {
                    for (Map.Entry<String, Object> mentry : cd.getValueMap().entrySet()) {
                        if (mentry.getValue().equals(cd.getValue())) {
                            value = mentry.getKey();
                            break;
                        }
                    }
                } else {
                    switch (cd.getDataType()) {
                        case BOOLEAN:
                            Boolean bval = (Boolean) cd.getValue();
                            value = (bval) ? context.getString(R.string.yes) : context.getString(R.string.no);
                            break;
                        case DATETIME:
                            Date date = (Date) cd.getValue();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            // A value at exactly midnight is treated as a pure date and printed
                            // without a time.
                            if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0) {
                                value = DATE_FMT.format(date);
                            } else {
                                value = DATETIME_FMT.format(date);
                            }
                            break;
                        case DECIMAL:
                            value = DECIMAL_FMT.format(cd.getValue());
                            break;
                        case INTEGER:
                            value = INTEGER_FMT.format(cd.getValue());
                            break;
                        case STRING:
                            String tmp = ((String) cd.getValue()).trim();
                            // Employee and location entries hold ids that are resolved to display
                            // names.
                            if (cd.getConfigEditor() == ConfigEditor.EMPLOYEE) {
                                value = Contacts.getDisplayName(tmp, context);
                            } else if (cd.getConfigEditor() == ConfigEditor.LOCATION) {
                                value = Products.getLocationName(tmp, context);
                            } else {
                                // Plain strings keep their line breaks as HTML breaks.
                                value = tmp.replace("\n", "<br>");
                            }
                            break;
                    }
                    // The unit is only set for non-mapped values.
                    if (cd.getUom() != null) {
                        uom = cd.getUom();
                    }
                }
                appendCfgRow(label, value, uom, indent, builder);
            }
        }
    }
    /**
     * Three cells: plain label, right-aligned value, left-aligned unit. The label is indented by
     * 8px per level, so indent 2 gives 16px.
     */
    private static void appendRow(String label, String value, String uom, int indent, StringBuilder builder) {
        builder.append("<tr>");
        builder.append("<td style=\"padding-left:");
        builder.append(Integer.toString(indent * 8));
        builder.append("px; ");
        builder.append("\">");
        builder.append(label);
        builder.append("</td>");
        builder.append("<td align=\"right\" ");
        builder.append("style=\"padding-left:3px; ");
        builder.append("\">");
        builder.append(value);
        builder.append("</td>");
        builder.append("<td align=\"left\" ");
        builder.append("style=\"padding-left:3px; ");
        builder.append("\">");
        builder.append(uom);
        builder.append("</td>");
        builder.append("</tr>");
    }
    /**
     * Two cells, with the value spanning the value and unit columns. One trailing colon is cut
     * from the label, so "Order:" prints as "Order".
     */
    private static void appendRow(String label, String value, int indent, StringBuilder builder) {
        builder.append("<tr>");
        builder.append("<td style=\"padding-left:");
        builder.append(Integer.toString(indent * 8));
        builder.append("px; ");
        builder.append("\">");
        label = label.endsWith(":") ? label.substring(0, label.length() - 1) : label;
        builder.append(label);
        builder.append("</td>");
        builder.append("<td align=\"left\" colspan=\"2\" ");
        builder.append("style=\"padding-left:3px; ");
        builder.append("\">");
        builder.append(value);
        builder.append("</td>");
        builder.append("</tr>");
    }

    /**
     * One monospace cell spanning all three columns; newlines become HTML breaks.
     */
    private static void appendRow(String value, int indent, StringBuilder builder) {
        builder.append("<tr>");
        builder.append("<td align=\"left\" colspan=\"3\"  style=\"padding-left:");
        builder.append(Integer.toString(indent * 8));
        builder.append("px; font-family: monospace; ");
        builder.append("\">");
        builder.append(value.replace("\n", "<br>"));
        builder.append("</td>");
        builder.append("</tr>");
    }

    /**
     * Same layout as the three-cell appendRow, but every cell is italic and one trailing colon is
     * cut from the label.
     */
    private static void appendCfgRow(String label, String value, String uom, int indent, StringBuilder builder) {
        builder.append("<tr>");
        builder.append("<td style=\"padding-left:");
        builder.append(Integer.toString(indent * 8));
        builder.append("px; ");
        builder.append("\">");
        builder.append("<i>");
        label = label.endsWith(":") ? label.substring(0, label.length() - 1) : label;
        builder.append(label);
        builder.append("</i>");
        builder.append("</td>");
        builder.append("<td align=\"right\" ");
        builder.append("style=\"padding-left:3px; ");
        builder.append("\">");
        builder.append("<i>");
        builder.append(value);
        builder.append("</i>");
        builder.append("</td>");
        builder.append("<td align=\"left\" ");
        builder.append("style=\"padding-left:3px; ");
        builder.append("\">");
        builder.append("<i>");
        builder.append(uom);
        builder.append("</i>");
        builder.append("</td>");
        builder.append("</tr>");
    }
    /**
     * Same layout as the three-cell appendRow, but with a bold label to mark the start of a
     * position.
     */
    private static void appendPosRow(String label, String value, String uom, int indent, StringBuilder builder) {
        builder.append("<tr>");
        builder.append("<td style=\"padding-left:");
        builder.append(Integer.toString(indent * 8));
        builder.append("px; ");
        builder.append("\">");
        builder.append("<b>");
        builder.append(label);
        builder.append("</b>");
        builder.append("</td>");
        builder.append("<td align=\"right\" ");
        builder.append("style=\"padding-left:3px; ");
        builder.append("\">");
        builder.append(value);
        builder.append("</td>");
        builder.append("<td align=\"left\" ");
        builder.append("style=\"padding-left:3px; ");
        builder.append("\">");
        builder.append(uom);
        builder.append("</td>");
        builder.append("</tr>");
    }
    /**
     * Adds a position's quantity to the product's grand total and, when the contract has a route,
     * to that route's total. Two positions of one product with 5 and 3 give 8. Names, units and
     * sort keys are overwritten by the latest call for the same id.
     */
    private void add(String routeId, String routeName, String productId, String productName, String productSort, String uom, Double quantity) {
        if (quantity == null) return;
        if (!grandTotals.containsKey(productId)) {
            grandTotals.put(productId, 0.0d);
        }
        grandTotals.put(productId, grandTotals.get(productId) + quantity);
        productNames.put(productId, productName);
        productUoms.put(productId, uom);
        if (productSort != null) {
            productSorts.put(productId, productSort);
        } else {
            // A missing sort key is stored as "zzzz" so the summary comparator never meets a null.
            productSorts.put(productId, "zzzz");
        }
        // Positions of contracts without a route count only toward the grand totals.
        if (routeId != null) {
            if (!routeTotals.containsKey(routeId)) {
                routeTotals.put(routeId, new HashMap<String, Double>());
            }
            if (!routeTotals.get(routeId).containsKey(productId)) {
                routeTotals.get(routeId).put(productId, 0.0d);
            }
            routeTotals.get(routeId).put(productId, routeTotals.get(routeId).get(productId) + quantity);
            routeNames.put(routeId, routeName);
        }
    }
}
