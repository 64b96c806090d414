/*
 * Deletes every open transportation group (isClosed = 0) that no group position references. It
 * maps each open group's key to its row id, removes each key that appears in
 * position.transportationGroup, and deletes the groups left in the map. For example, open groups A
 * (id 5) and B (id 7), with positions only in A, leave B in the map, so row 7 is deleted.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import ch.torsatec.mdc.provider.contracts.Contracts;

import java.util.HashMap;
import java.util.Map;

public class RepositoryCleanupTask extends AsyncTask<Void,Void,Void> {

    protected RepositoryCleanupTask(Context context){
        this.context=context;
    }
    private final Context context;

    @Override
    protected Void doInBackground(Void... params) {
        Cursor c=null;
        Cursor cGroups=null;
        Map<String,Long> activeGroups=new HashMap<String, Long>();
        try {
            cGroups=context.getContentResolver().query(Contracts.TransportationGroup.CONTENT_URI,new String[]{"_id","key"},"isClosed = 0",null,null);
            while (cGroups.moveToNext()){
                // If two open groups share a key, the later row's id replaces the earlier one in
                // the map.
                activeGroups.put(cGroups.getString(1),cGroups.getLong(0));
            }
            c=context.getContentResolver().query(Contracts.TransportationGroupPosition.CONTENT_URI,new String[]{"position.transportationGroup"},null,null,null);
            while (c.moveToNext())
                activeGroups.remove(c.getString(0));
        } finally {
            try {
                cGroups.close();
            } catch (Exception ignored) {
            }
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        for (Long id:activeGroups.values()) {
            Uri uri= ContentUris.withAppendedId(Contracts.TransportationGroup.CONTENT_URI,id);
            context.getContentResolver().delete(uri,null,null);
        }
        return null;
    }
}
