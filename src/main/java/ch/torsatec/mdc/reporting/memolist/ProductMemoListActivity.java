/*
 * Shows the stored product memos as a list sorted by name, with a delete button on each row. The
 * repository's id-to-name map is turned into ProductMemoEntry objects and sorted once, when the
 * screen is created. A delete removes the memo from storage and from the adapter, so the list
 * updates without a reload. The cancel button just closes the screen.
 */
package ch.torsatec.mdc.reporting.memolist;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.torsatec.mdc.common.settings.Preferences;
import ch.torsatec.mdc.reporting.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProductMemoListActivity extends ListActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(Preferences.getScreenOrientation(this));

        View layout = getLayoutInflater().inflate(R.layout.memolist, null);
        setContentView(layout);

        // The repository map is keyed by id with the name as value, so key and value swap places
        // when each entry is built.
        List<ProductMemoEntry> data = new ArrayList<>();
        for (Map.Entry<String,String> storedData : ProductMemoRepository.getEntries(this).entrySet()) {
            data.add(new ProductMemoEntry(storedData.getValue(), storedData.getKey()));
        }
        // Plain String.compareTo is case-sensitive: for example "Zinc" sorts before "apple"
        // because upper-case letters come first.
        Collections.sort(data, (a, b) -> a.name.compareTo(b.name));

        setListAdapter(new ArrayAdapter<ProductMemoEntry>(this, R.layout.memolist_item, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call and convertView is never reused, so each
                // row's delete listener always captures the entry at its current position.
                View view = getLayoutInflater().inflate(R.layout.memolist_item, null);
                ImageButton deleteButton = (ImageButton)view.findViewById(R.id.delete_button);
                TextView name = view.findViewById(R.id.name);

                ProductMemoEntry entry = getItem(position);

                name.setText(entry.name);
                // Deletes from storage first, then from the adapter; removing from the adapter
                // makes the list redraw.
                deleteButton.setOnClickListener(v -> {
                    ProductMemoRepository.delete(entry.id, ProductMemoListActivity.this);
                    ((ArrayAdapter<ProductMemoEntry>) getListAdapter()).remove(entry);
                });

                return view;
            }
        });

        ImageButton cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> finish());
    }

    /**
     * One memo row; toString returns the name, which is what a plain ArrayAdapter would display.
     */
    private static class ProductMemoEntry {
        final String name;
        final String id;

        public ProductMemoEntry(String name, String id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
