/*
 * Records a truck's entry and exit weights from a live scale reading by showing either the stored
 * weights or buttons for taking them. Callers push the scale value through updateWeight, which
 * relabels whichever take-button is visible. A button press reports currentWeight to the
 * ChangeListener as either the entry or the exit weight, with the other one null. setValues
 * decides which rows show: stored-value rows (row1, row2) or button rows (row1b, row2b).
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.torsatec.mdc.reporting.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TruckWeights extends LinearLayout{

    static final String TAG = TruckWeights.class.getSimpleName();
    /**
     * Groups thousands and keeps up to three decimals, for example 12345.6789 becomes 12,345.679
     * in an English locale, and 500.0 becomes 500.
     */
    static final NumberFormat DECIMAL_FORMAT = new DecimalFormat("##,###,##0.###");

    private final Button btn1;
    private final Button btn2;
    private final View row1;
    private final View row2;
    private final View row1b;
    private final View row2b;
    private final TextView text1;
    private final TextView text2;
    /**
     * Concatenated into every weight text when that text is built, so setUom has to come before
     * setValues and updateWeight or the text reads "null".
     */
    String uom;
    /**
     * Stays null until updateWeight is first called; a button pressed before that reports null as
     * the weight.
     */
    Double currentWeight;
    ChangeListener listener = null;


    public TruckWeights(Context context, boolean fullscreen){
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layout = fullscreen?R.layout.fullscreen_fld_truck_weights:R.layout.fld_truck_weights;
        inflater.inflate(layout,this,true);
        btn1 = (Button) findViewById(R.id.button1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeEntryWeight();
            }
        });
        btn2 = (Button) findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeExitWeight();
            }
        });
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        row1 = findViewById(R.id.row1);
        row1b = findViewById(R.id.row1b);
        row2 = findViewById(R.id.row2);
        row2b = findViewById(R.id.row2b);
    }

    public void clearValues(){
    }

    private void takeExitWeight(){
        // Reports only the exit weight; null for the entry tells the listener that this call
        // leaves the entry weight unchanged.
        if(listener!=null)
            listener.onValuesChanged(null, currentWeight);
    }

    private void takeEntryWeight(){
        // Reports only the entry weight, with null for the exit.
        if(listener!=null)
            listener.onValuesChanged(currentWeight, null);
    }

    /**
     * Only one button row is visible in any state set by setValues, so at most one button label is
     * refreshed; entry takes precedence. With 12000.5 and uom "kg" the button reads "12,000.5 kg"
     * followed by the take-from-scale label.
     */
    public void updateWeight(double currentWeight){
        this.currentWeight = currentWeight;
        if(row1b.getVisibility()==VISIBLE){
            btn1.setText(DECIMAL_FORMAT.format(this.currentWeight) + " " + uom+" "+getContext().getString(R.string.label_take_from_scale));
        }
        else if(row2b.getVisibility()==VISIBLE){
            btn2.setText(DECIMAL_FORMAT.format(this.currentWeight) + " " + uom+" "+getContext().getString(R.string.label_take_from_scale));
        }
    }

    public void setValues(Double entryWeight, Double exitWeight, boolean readOnly){
        // In read-only mode or when both weights exist, both values are shown as text and no
        // buttons; a missing weight shows as empty text.
        if(readOnly||(entryWeight!=null&&exitWeight!=null)){
            row1b.setVisibility(GONE);
            row2b.setVisibility(GONE);
            row1.setVisibility(VISIBLE);
            row2.setVisibility(VISIBLE);
            if (entryWeight != null) {
                text1.setText(DECIMAL_FORMAT.format(entryWeight) + " " + uom);
            } else {
                text1.setText(null);
            }
            if (exitWeight != null) {
                text2.setText(DECIMAL_FORMAT.format(exitWeight) + " " + uom);
            } else {
                text2.setText(null);
            }
        }
        else{
            // With no entry weight yet only the entry button shows, so the exit cannot be taken
            // first.
            if(entryWeight==null){
                row1b.setVisibility(VISIBLE);
                row1.setVisibility(GONE);
                row2b.setVisibility(GONE);
                row2.setVisibility(GONE);
            }
            else if(exitWeight==null){
                row1b.setVisibility(GONE);
                row1.setVisibility(VISIBLE);
                row2b.setVisibility(VISIBLE);
                row2.setVisibility(GONE);
                if (entryWeight != null) {
                    text1.setText(DECIMAL_FORMAT.format(entryWeight) + " " + uom);
                } else {
                    text1.setText(null);
                }
            }
        }
    }

    public void setUom(String uom){
        this.uom=uom;
    }

    public void setChangeListener(ChangeListener listener){
        this.listener=listener;
    }

    public interface ChangeListener{
        void onValuesChanged(Double entryWeight, Double exitWeight);
    }

}
