/*
 * A labelled spinner for choosing a location, which reports the chosen location's EAN. The
 * locations come either from the constructor or, on the first setValue, from a background
 * LoadLocationTask. setToValue then selects the entry whose EAN matches. For a null value it
 * instead appends a null placeholder, rendered as the please-select string, and selects it. The
 * selection listener is detached during that programmatic change, and selecting the placeholder is
 * never reported.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.torsatec.mdc.provider.tasks.LoadLocationTask;
import ch.torsatec.mdc.provider.tasks.LoadLocationTask.LocationData;
import ch.torsatec.mdc.reporting.R;

public class LocationFld extends LinearLayout {
    private final Spinner spinner;
    private final TextView label;
    /**
     * Holds the locations in order, optionally followed by one trailing null placeholder.
     */
    final ArrayAdapter<LocationData> adapter;

    /**
     * Null until it is given or loaded; setToValue needs it set.
     */
    LocationData[] locations;

    public LocationFld(Context context, LocationData[] locations) {
        this(context);
        this.locations = locations;
        // Fills the adapter directly, so setValue skips loading.
        adapter.addAll(locations);
    }

    public LocationFld(Context context) {
        super(context);
        final LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.fld_spinner_with_label, this, true);
        this.spinner = (Spinner) findViewById(R.id.spinner);
        this.label = (TextView) findViewById(R.id.label);

        adapter = new ArrayAdapter<LocationData>(getContext(), android.R.layout.simple_spinner_item) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when one is offered, otherwise inflates the dropdown row
                // layout.
                TextView tv = (TextView) convertView;
                if (tv == null) {
                    tv = (TextView) inf.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                }
                final LocationData data = getItem(position);
                tv.setText(data != null ? data.getName() : getContext().getResources().getString(R.string.please_select));
                return tv;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter supplies the TextView, whose text is then overwritten with the
                // item at position.
                TextView tv = (TextView) super.getView(0, convertView, parent);
                final LocationData data = getItem(position);
                tv.setText(data != null ? data.getName() : getContext().getResources().getString(R.string.please_select));
                return tv;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public void setLabel(String text) {
        label.setText(text + ":");
    }

    public void setLabel(int res) {
        label.setText(String.valueOf(getContext().getResources().getString(res)));
    }

    protected void setToValue(String value) {
        // The current listener is detached and restored afterwards, so this programmatic selection
        // doesn't reach it.
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        if (value != null) {
            // A count above locations.length means the null placeholder is present, so the list is
            // rebuilt without it.
            if (adapter.getCount() > locations.length) {
                adapter.clear();
                adapter.addAll(locations);
            }
            int selPos = 0;
            // Linear search by EAN; when nothing matches, the current selection stays.
            for (LocationData d : locations) {
                if (d.getEan().equals(value)) {
                    spinner.setSelection(selPos, false);
                    break;
                }
                selPos += 1;
            }
        } else {
            // Adds the placeholder at most once and selects it: with 3 locations it sits at
            // position 3.
            if (adapter.getCount() <= locations.length) adapter.add(null);
            spinner.setSelection(adapter.getCount()-1, false);
        }
        spinner.setOnItemSelectedListener(listener);

    }

    public void setValue(final String value, boolean readOnly) {

        // The enabled state changes at once, even when the selection waits for loading.
        spinner.setEnabled(!readOnly);

        if (locations == null) {
            // The value is applied only after the locations arrive.
            new LoadLocationTask(getContext()) {
                @Override
                protected void onPostExecute(LocationData[] locationData) {
                    if (locations == null) {
                        locations = locationData;
                        adapter.addAll(locations);
                    }
                    setToValue(value);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setToValue(value);
        }
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        AdapterView.OnItemSelectedListener o = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final LocationData data = adapter.getItem(position);
                // The null placeholder produces no callback.
                if (data != null) listener.onItemSelected(data.getEan());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //noop

            }
        };
        spinner.setOnItemSelectedListener(o);
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(String value);
    }
}
