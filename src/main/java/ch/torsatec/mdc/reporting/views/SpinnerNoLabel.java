/*
 * Shows the keys of a String-to-value map in a drop-down with no label, with an optional unit text
 * beside it, and reports the map value behind the chosen key. The adapter holds one row per key in
 * keySet order plus a trailing "please select" prompt row. Because of that layout, a row count
 * above the map size means the prompt is present. setValue selects a row by its value and adds or
 * drops the prompt row, muting the listener while it does so. The wrapper installed by
 * setOnItemSelectedListener turns positions back into values through whatever map is current.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.torsatec.common.mdcinterface.DataType;
import ch.torsatec.mdc.reporting.R;

import java.util.Map;

public class SpinnerNoLabel extends LinearLayout {

    private final Spinner spinner;
    private final TextView uom;

    ArrayAdapter<String> adapter;
    final DataType dataType;
    Map<String,Object> valueMap;

    public SpinnerNoLabel(Context context, Map<String, Object> valueMap, DataType dataType){
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_spinner_no_label,this,true);
        spinner = (Spinner) findViewById(R.id.spinner);
        uom = (TextView) findViewById(R.id.uom);
        this.dataType=dataType;
        this.valueMap = valueMap;

        adapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        for(String k : valueMap.keySet())
            adapter.add(k);
        // The prompt goes last, so its position is always getCount()-1: with three keys it sits at
        // index 3 and is preselected without animation.
        adapter.add(getContext().getResources().getText(R.string.please_select).toString());
        spinner.setSelection(adapter.getCount()-1,false);
    }

    /**
     * Rebuilds all rows from the new map, so any earlier selection is lost and the prompt row is
     * selected again.
     */
    public void updateValueMap(Map<String,Object> valueMap){
        this.valueMap = valueMap;
        adapter.clear();
        for(String k : valueMap.keySet())
            adapter.add(k);
        adapter.add(getContext().getResources().getText(R.string.please_select).toString());
        spinner.setSelection(adapter.getCount() - 1,false);
    }

    public void setUom(String uom){
        if(uom!=null){
            this.uom.setVisibility(VISIBLE);
            this.uom.setText(uom);
        }
        else{
            this.uom.setVisibility(GONE);
        }
    }

    public void setValue(Object value, boolean readOnly){
        spinner.setEnabled(!readOnly);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        // Detaching the listener keeps the programmatic selections below from reaching the caller
        // as if the user had picked them; the saved listener is put back at the end.
        spinner.setOnItemSelectedListener(null);
        if(value!=null){
            // Once a real value is shown the prompt row is removed, so the user cannot choose it
            // again.
            if(adapter.getCount()>valueMap.size()){
                //mind the empty row
                adapter.remove(adapter.getItem(adapter.getCount()-1));
            }
            // The index counted in values() order is used as the adapter position, matching the
            // keys added in keySet order when both views walk the map alike; with {A=1, B=2} and
            // value 2, i reaches 1 and row "B" is selected. If no value matches, the selection
            // stays as it was.
            int i=0;
            for(Object o : valueMap.values()){
                if(o.equals(value)) {
                    spinner.setSelection(i, false);
                    break;
                }
                i++;
            }
        }
        else{
            // The prompt is re-added only when it was removed before, so repeated null calls never
            // stack several prompt rows.
            if(adapter.getCount()<=valueMap.size()){
                adapter.add(getContext().getResources().getText(R.string.please_select).toString());
            }
            spinner.setSelection(adapter.getCount()-1,false);
        }
        spinner.setOnItemSelectedListener(listener);
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener){
        AdapterView.OnItemSelectedListener internalListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedText = adapter.getItem(position);
                // For the prompt row its display text is looked up as a key, which yields null
                // unless the map happens to hold that text as a key.
                Object value = valueMap.get(selectedText);
                listener.onItemSelected(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        spinner.setOnItemSelectedListener(internalListener);
    }

    public interface OnItemSelectedListener{
        void onItemSelected(Object value);
    }

}
