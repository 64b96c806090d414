/*
 * Loads the name and EAN of every storage location in the background, sorted by name, and returns
 * them as an array of LocationData; the cursor is closed in the finally block whatever happens.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import ch.torsatec.common.mdcinterface.LocationType;
import ch.torsatec.mdc.provider.products.Products;

public class LoadLocationTask extends AsyncTask<Void, Void, LoadLocationTask.LocationData[]> {

    private final Context context;

    public LoadLocationTask(Context context) {
        this.context = context;
    }

    @Override
    protected LocationData[] doInBackground(Void... params) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Products.Location.CONTENT_URI, new String[]{"name", "ean"}, "locationType = ?",
                    new String[]{Integer.toString(LocationType.STORAGE.ordinal())}, "name ASC");
            // The array length equals the row count and the loop fills it in sort order; an empty
            // result gives an empty array.
            final LocationData[] repos = new LocationData[cursor.getCount()];
            for (int idx = 0; cursor.moveToNext(); idx++) {
                repos[idx] = new LocationData(cursor.getString(0), cursor.getString(1));
            }
            return repos;
        } finally {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static class LocationData {

        private final String name;
        private final String ean;

        public LocationData(String name, String ean) {
            this.name = name;
            this.ean = ean;
        }

        public String getName() {
            return name;
        }

        public String getEan() {
            return ean;
        }
    }
}
