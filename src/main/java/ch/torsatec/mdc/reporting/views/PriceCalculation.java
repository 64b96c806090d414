/*
 * Lets the user view or edit a purchase price, an exchange rate and a margin as three formatted
 * number fields. Each value is mirrored in a Double field that setValues and clearValues set from
 * outside and the text-change callbacks set from user input, so every listener call carries the
 * latest of all three values. setValues formats numbers for display and decides per field whether
 * it is editable, while setChangeListener parses edits back into numbers and reports them.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.common.widget.MdcEditText;
import ch.torsatec.mdc.reporting.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PriceCalculation extends LinearLayout {

    /**
     * Groups thousands and keeps at most three fraction digits, using the default locale's
     * symbols; in an English locale 1234.5678 shows as 1,234.568 and 0.5 as 0.5. The same instance
     * parses user input back.
     */
    final static NumberFormat DECIMAL_FORMAT = new DecimalFormat( "##,###,##0.###");

    final TextView labelPrice;
    final MdcEditText priceFld;
    /**
     * Null means the field is empty or its text did not parse; exchangeRate and margin follow the
     * same rule.
     */
    Double pricePurchase;
    final TextView labelExchangeRate;
    final MdcEditText exchangeRateFld;
    Double exchangeRate;
    final TextView labelMargin;
    final MdcEditText marginFld;
    Double margin;

    public PriceCalculation(Context context) {
        super( context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_price_calculation, this,true);
        labelPrice = (TextView)findViewById(R.id.label_price_purchase);
        priceFld = (MdcEditText)findViewById(R.id.price_purchase);
        labelExchangeRate = (TextView)findViewById(R.id.label_exchange_rate);
        exchangeRateFld = (MdcEditText)findViewById(R.id.exchange_rate);
        labelMargin = (TextView)findViewById(R.id.label_margin);
        marginFld = (MdcEditText)findViewById(R.id.margin);
    }

    /**
     * The three fields take consecutive priorities in display order: price gets prio, exchange
     * rate prio + 1, margin prio + 2.
     */
    public void setFocusPrio( int prio) {
        priceFld.setFocusPriority( prio);
        exchangeRateFld.setFocusPriority( prio + 1);
        marginFld.setFocusPriority( prio + 2);
    }

    public void setLabels( String priceLabel, String exchangeRateLabel, String marginLabel) {
        this.labelPrice.setText( priceLabel + ":");
        this.labelExchangeRate.setText( exchangeRateLabel + ":");
        this.labelMargin.setText( marginLabel + ":");
    }

    public void setValues( Double price, boolean priceReadOnly, Double exchangeRate, boolean exchangeRateReadOnly, Double margin, boolean marginReadOnly) {

        // The text is left alone while the field has app focus, yet the mirrored value below is
        // still overwritten, so it can differ from the displayed text until the next edit.
        if( !priceFld.hasAppFocus()) {
            priceFld.setText( price != null ? DECIMAL_FORMAT.format( price) : null);
        }
        priceFld.setReadOnly( priceReadOnly);
        // Read-only fields are left-aligned, editable ones right-aligned.
        priceFld.setGravity(priceReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.pricePurchase = price;

        if( !exchangeRateFld.hasAppFocus()) {
            exchangeRateFld.setText( exchangeRate != null ? DECIMAL_FORMAT.format( exchangeRate) : null);
        }
        exchangeRateFld.setReadOnly( exchangeRateReadOnly);
        exchangeRateFld.setGravity(exchangeRateReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.exchangeRate = exchangeRate;

        if( !marginFld.hasAppFocus()) {
            marginFld.setText( margin != null ? DECIMAL_FORMAT.format( margin) : null);
        }
        marginFld.setReadOnly( marginReadOnly);
        marginFld.setGravity(marginReadOnly ? Gravity.LEFT : Gravity.RIGHT);
        this.margin = margin;
    }

    public void clearValues() {
        // Unlike setValues, this clears the text even in a focused field.
        priceFld.setText( null);
        pricePurchase = null;

        exchangeRateFld.setText( null);
        exchangeRate = null;

        marginFld.setText( null);
        margin = null;
    }

    public void setChangeListener( final ChangeListener listener) {
        priceFld.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence s) {
                Double price = null;
                try {
                    // Empty or non-numeric text throws and leaves the value null; parsing stops at
                    // the first unusable character, so in an English locale "12abc" yields 12 and
                    // "1,234.5" yields 1234.5.
                    price = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
                } catch (Exception ex) {
                    // do nothing;
                }
                pricePurchase = price;
                // The other two values come from their mirrors, as last set by setValues or by
                // their own fields.
                listener.onValuesChanged( pricePurchase, exchangeRate, margin);
            }
        });
        exchangeRateFld.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence s) {
                Double exchangeRate = null;
                try {
                    exchangeRate = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
                } catch (Exception ex) {
                    // do nothing;
                }
                PriceCalculation.this.exchangeRate = exchangeRate;
                listener.onValuesChanged( pricePurchase, PriceCalculation.this.exchangeRate, margin);
            }
        });
        marginFld.setOnTextChangedListener(new MdcEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, CharSequence s) {
                Double margin = null;
                try {
                    margin = DECIMAL_FORMAT.parse(s.toString()).doubleValue();
                } catch (Exception ex) {
                    // do nothing;
                }
                PriceCalculation.this.margin = margin;
                listener.onValuesChanged( pricePurchase, exchangeRate, PriceCalculation.this.margin);
            }
        });
    }

    /**
     * Receives all three values after any single field changes; each may be null.
     */
    public interface ChangeListener {
        public void onValuesChanged( Double pricePurchase, Double exchangeRate, Double margin);
    }
}
