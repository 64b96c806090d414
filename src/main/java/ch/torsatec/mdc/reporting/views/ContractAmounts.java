/*
 * Shows a contract's total amount with and without tax, each beside the currency code taken from
 * the preferences.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.GridLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.reporting.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ContractAmounts extends GridLayout {

    private TextView totalAmount;
    private TextView totalAmountIncludingTax;
    /**
     * Always two decimals with grouping, for example 1234.5 gives "1,234.50"; the grouping and
     * decimal symbols follow the default locale. One instance is shared by all views.
     */
    private static final NumberFormat PRICE_FORMAT = new DecimalFormat("###,##0.00");

    public ContractAmounts(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.fld_contract_amounts, this, true);
        // The currency code is read only in the constructor, so a later change in the preferences
        // shows only in views built afterwards.
        totalAmount = (TextView)findViewById(R.id.totalAmount);
        totalAmountIncludingTax = (TextView)findViewById(R.id.totalAmountIncludingTax);
        ((TextView)findViewById(R.id.totalAmountCurrency)).setText(Preferences.getCurrency(getContext()).getCurrencyCode());
        ((TextView)findViewById(R.id.totalAmountIncludingTaxCurrency)).setText(Preferences.getCurrency(getContext()).getCurrencyCode());
    }

    public void setAmounts(double amount, double amountIncludingTax) {
        totalAmount.setText(PRICE_FORMAT.format(amount));
        totalAmountIncludingTax.setText(PRICE_FORMAT.format(amountIncludingTax));
    }

}
