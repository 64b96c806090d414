/*
 * Computes the money columns of contract positions and the totals of contracts. Each public method
 * first reads the contract's contractType, then reads that type's calculationRule from the
 * configuration provider, and uses it to choose gross (VAT included), net (VAT excluded) or no
 * calculation. Position amounts come from price, quantity, discount percent and the product's
 * sales tax rate. Contract totals are summed from amounts already stored on the positions, so
 * positions must be recalculated and saved before recalculateContract gives current totals.
 * Results are returned as ContentValues for the caller to write; nothing here updates the
 * provider.
 */
package ch.torsatec.mdc.provider.contracts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.torsatec.common.mdcinterface.CalcRule;
import ch.torsatec.mdc.provider.config.Configuration;
import ch.torsatec.mdc.provider.products.Products;

/**
 * {@link CalculationRules} vereint die Regeln zur Berechnung von Positionen/Contracts
 */
class CalculationRules {

    private CalculationRules() {
        // nicht instanziierbar
    }

    private static final String TAG = CalculationRules.class.getSimpleName();

    /**
     * berechnet Betraege und Preise einer Position
     *
     * @param positionUri uri of position to calculate
     * @param context     context in wich calculation is calculated
     * @return changed values
     */
    public static ContentValues recalculatePosition(Uri positionUri, Context context) {
        // The contract id is taken from the second path segment, so the position URI must carry it
        // there; a path with fewer segments throws IndexOutOfBoundsException.
        String contractId = positionUri.getPathSegments().get(1);
        Uri contractUri = Uri.withAppendedPath(Contracts.Contract.CONTENT_URI, contractId);
        // Stays NO_RULE when the contract row or its contract type row is not found.
        CalcRule rule = CalcRule.NO_RULE;
        Cursor cursor = context.getContentResolver().query(contractUri, new String[]{"contractType"}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                Cursor cursor2 = context.getContentResolver().query(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, cursor.getString(0)), new String[]{"calculationRule"}, null, null, null);
                try {
                    if (cursor2.moveToNext()) {
                        // The stored integer is used as an ordinal of CalcRule, so reordering the
                        // enum changes the meaning of stored values, and an out-of-range number
                        // throws.
                        rule = CalcRule.values()[cursor2.getInt(0)];
                    }
                } finally {
                    // Close failures are swallowed so they cannot replace the result or an
                    // exception already thrown in the try block.
                    try {
                        cursor2.close();
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }
        } finally {
            try {
                cursor.close();
            } catch (Throwable e) {
                // ignore
            }
        }

        ContentValues values = new ContentValues();
        // The column order here fixes the indexes 0 to 3 that are read below.
        cursor = context.getContentResolver().query(positionUri, new String[]{"pricePerUnit", "quantity", "discountPercent", "productId"}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                double tax = getSalesTaxRate(cursor.getString(3), context);
                // Null columns count as zero, so a position without price or quantity gets amounts
                // of 0 instead of failing.
                double price = cursor.isNull(0) ? 0 : cursor.getDouble(0);
                double quantity = cursor.isNull(1) ? 0 : cursor.getDouble(1);
                int discountPercent = cursor.isNull(2) ? 0 : cursor.getInt(2);

                switch (rule) {
                    case NO_RULE:
                        // Explicit nulls clear amounts left from an earlier calculation once the
                        // caller writes these values back.
                        values.putNull("baseAmount");
                        values.putNull("discountAmount");
                        values.putNull("taxAmount");
                        values.putNull("amount");
                        break;
                    case PRICES_INCL_VAT:
                        calc_pos_taxIncluded(values, price, quantity, tax, discountPercent);
                        break;
                    case PRICES_EXCL_VAT:
                        calc_pos_taxExcluded(values, price, quantity, tax, discountPercent);
                        break;
                }
            }
        } finally {
            try {
                cursor.close();
            } catch (Throwable e) {
                // ignore
            }
        }

        // Empty when the position row does not exist.
        return values;
    }

    /**
     * Variant for values that are not stored yet: inputs come from c, absent keys default to 0 and
     * a missing productId gives a tax rate of 0; only the rule is read from the provider, through
     * contractUri.
     */
    public static ContentValues recalculatePosition(ContentValues c, Uri contractUri, Context context) {
        double price = c.getAsDouble("pricePerUnit") != null ? c.getAsDouble("pricePerUnit") : 0;
        double quantity = c.getAsDouble("quantity") != null ? c.getAsDouble("quantity") : 0;
        int discountPercent = c.getAsInteger("discountPercent") != null ? c.getAsInteger("discountPercent") : 0;
        double tax = getSalesTaxRate(c.getAsString("productId"), context);

        CalcRule rule = CalcRule.NO_RULE;
        Cursor cursor = context.getContentResolver().query(contractUri, new String[]{"contractType"}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                Cursor cursor2 = context.getContentResolver().query(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, cursor.getString(0)), new String[]{"calculationRule"}, null, null, null);
                try {
                    if (cursor2.moveToNext()) {
                        rule = CalcRule.values()[cursor2.getInt(0)];
                    }
                } finally {
                    try {
                        cursor2.close();
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }
        } finally {
            try {
                cursor.close();
            } catch (Throwable e) {
                // ignore
            }
        }

        ContentValues values = new ContentValues();
        switch (rule) {
            case NO_RULE:
                values.putNull("baseAmount");
                values.putNull("discountAmount");
                values.putNull("taxAmount");
                values.putNull("amount");
                break;
            case PRICES_INCL_VAT:
                calc_pos_taxIncluded(values, price, quantity, tax, discountPercent);
                break;
            case PRICES_EXCL_VAT:
                calc_pos_taxExcluded(values, price, quantity, tax, discountPercent);
                break;
        }
        return values;
    }

    /**
     * Gross pricing, where the price already contains tax, so the tax is extracted from the
     * discounted total. Example: price 10, quantity 3, 10% discount and tax 8 give 30.00, a
     * discount of 3.00, amount 27.00, taxAmount 27*8/108 = 2.0 and baseAmount 25.0, which is net
     * of both discount and tax.
     */
    private static void calc_pos_taxIncluded(ContentValues values, double price, double quantity, double tax, int discountPercent) {
        double baseAmount = round2(quantity * price);
        double discount = round2(baseAmount * discountPercent / 100.0);
        baseAmount = baseAmount - discount;
        // Tax is kept to four decimals; the stored baseAmount is amount minus this tax and is not
        // rounded again.
        double taxAmount = round4(baseAmount * tax / (100.0 + tax));
        values.put("baseAmount", baseAmount - taxAmount);
        values.put("discountAmount", discount);
        values.put("taxAmount", taxAmount);
        values.put("amount", baseAmount);
    }

    /**
     * Net pricing, where tax is added on top. The same inputs (10, 3, 10%, 8) give baseAmount
     * 30.00, discount 3.00, taxAmount 8*27/100 = 2.16 and amount 29.16; baseAmount here is stored
     * before the discount, unlike under the gross rule.
     */
    private static void calc_pos_taxExcluded(ContentValues values, double price, double quantity, double tax, int discountPercent) {
        double baseAmount = round2(quantity * price);
        double discount = round2(baseAmount * discountPercent / 100.0);
        double amount = baseAmount - discount;
        double taxAmount = round4(tax * amount / 100.0);
        amount = round2(amount + taxAmount);
        values.put("baseAmount", baseAmount);
        values.put("discountAmount", discount);
        values.put("taxAmount", taxAmount);
        values.put("amount", amount);
    }

    /**
     * Returns totalAmount and totalAmountIncludingTax for the contract at contractUri; under
     * NO_RULE both are null.
     */
    public static ContentValues recalculateContract(Uri contractUri, Context context) {
        CalcRule rule = CalcRule.NO_RULE;
        Cursor auftragCursor = context.getContentResolver().query(contractUri, new String[]{"contractType"}, null, null, null);
        try {
            if (auftragCursor.moveToNext()) {
                Cursor c = context.getContentResolver().query(Uri.withAppendedPath(Configuration.ContractType.CONTENT_URI, auftragCursor.getString(0)), new String[]{"calculationRule"}, null, null, null);
                try {
                    if (c.moveToNext()) {
                        rule = CalcRule.values()[c.getInt(0)];
                    }
                } finally {
                    try {
                        c.close();
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }
        } finally {
            try {
                auftragCursor.close();
            } catch (Throwable e) {
                // ignore
            }
        }

        ContentValues values = new ContentValues();
        switch (rule) {
            case NO_RULE:
                values.putNull("totalAmount");
                values.putNull("totalAmountIncludingTax");
                break;
            case PRICES_INCL_VAT:
                calc_contract_taxIncluded(values, contractUri, context);
                break;
            case PRICES_EXCL_VAT:
                calc_contract_taxExcluded(values, contractUri, context);
                break;
        }
        return values;
    }

    /**
     * Under gross pricing, amount already contains tax, so the net total is the sum of amounts
     * minus the sum of taxes. Positions with 27.0/2.0 and 10.8/0.8 give totalAmount 35.0 and 37.8
     * including tax. A contract without positions gets 0 for both.
     */
    private static void calc_contract_taxIncluded(ContentValues values, Uri contractUri, Context context) {
        double totalAmount = 0;
        double totalTaxAmount = 0;
        Cursor cursor = context.getContentResolver().query(Contracts.Position.contentUri(contractUri), new String[]{"amount", "taxAmount"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                double amount = cursor.isNull(0) ? 0 : cursor.getDouble(0);
                double taxAmount = cursor.isNull(1) ? 0 : cursor.getDouble(1);
                totalAmount += amount;
                totalTaxAmount += taxAmount;
            }
            // The sums are not rounded, so floating-point drift over many positions passes
            // through.
            values.put("totalAmount", totalAmount - totalTaxAmount);
            values.put("totalAmountIncludingTax", totalAmount);
        } finally {
            try {
                cursor.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    /**
     * Under net pricing, baseAmount is stored before the discount, so the summed discounts are
     * subtracted. One position with 30.00/3.00/2.16 gives totalAmount 27.0 and 29.16 including
     * tax.
     */
    private static void calc_contract_taxExcluded(ContentValues values, Uri contractUri, Context context) {
        double totalAmount = 0;
        double totalDiscountAmount = 0;
        double totalTaxAmount = 0;
        Cursor cursor = context.getContentResolver().query(Contracts.Position.contentUri(contractUri), new String[]{"baseAmount", "discountAmount", "taxAmount"}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                double baseAmount = cursor.isNull(0) ? 0 : cursor.getDouble(0);
                double discountAmount = cursor.isNull(1) ? 0 : cursor.getDouble(1);
                double taxAmount = cursor.isNull(2) ? 0 : cursor.getDouble(2);
                totalAmount += baseAmount;
                totalDiscountAmount += discountAmount;
                totalTaxAmount += taxAmount;
            }
            totalAmount = totalAmount - totalDiscountAmount;
            values.put("totalAmount", totalAmount);
            values.put("totalAmountIncludingTax", totalAmount + totalTaxAmount);
        } finally {
            try {
                cursor.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    /**
     * Rounds to two decimals, half up. The 0.000001 added after scaling pushes a product that
     * binary error leaves just under a .5 boundary over it, so 1.005 yields 1.01 rather than 1.0.
     */
    private static double round2(double v) {
        return Math.round(v * 100.0 + 0.000001) / 100.0;
    }

    /**
     * Same scheme at four decimals, used for tax amounts.
     */
    private static double round4(double v) {
        return Math.round(v * 10000.0 + 0.000001) / 10000.0;
    }

    /**
     * The projection and the column index belong together; changing one requires changing the
     * other.
     */
    private static final String[] PROD_PROJ = new String[]{"salesTaxRate"};

    private static final int COL_SALES_TAX_RATE = 0;

    /**
     * Liefert den Steuersatz fuer ein bestimmtes Produkt
     */
    private static double getSalesTaxRate(String productId, Context context) {
        // No product means no tax; a missing product row or a null rate also yields 0.
        if (productId == null) return 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(Products.Product.CONTENT_URI, productId), PROD_PROJ, null, null, null);
            if ((cursor != null) && cursor.moveToNext()) {
                return cursor.isNull(COL_SALES_TAX_RATE) ? 0 : cursor.getDouble(COL_SALES_TAX_RATE);
            }
            return 0;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

}
