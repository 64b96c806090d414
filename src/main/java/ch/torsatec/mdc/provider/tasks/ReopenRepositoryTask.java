/*
 * Reopens a closed transportation group given its key. It finds every contract with a position in
 * the group and calls the provider's "reopen" method on each of that contract's positions, then on
 * the contract itself. Finally it clears the group's closed state. The product name found for the
 * group is written back onto the group row and is also the task's result. All lookups finish and
 * their cursors close before any reopen call is made.
 */
package ch.torsatec.mdc.provider.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;

import java.util.HashSet;
import java.util.Set;

/**
 * async task which reopens a closed repository
 */
public class ReopenRepositoryTask extends AsyncTask<String, Void, String> {

    private static final String TAG="ReopenRepositoryTask";
    private final Context context;

    public ReopenRepositoryTask(Context context){

        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String groupKey=params[0];
        Log.d(TAG, "reopen group " + groupKey);
        Cursor c = null;
        Cursor cGroup = null;
        Cursor cProduct = null;
        String name;
        // A set, so a contract with several positions in the group is reopened only once.
        Set<Long> contractIds=new HashSet<Long>();
        Uri uriGroup;
        try {
            c=context.getContentResolver().query(Contracts.TransportationGroupPosition.CONTENT_URI,new String[]{"contract._id"},"position.transportationGroup = ?",new String[] {groupKey},null);
            while (c.moveToNext()){
                contractIds.add(c.getLong(0));
            }

             cGroup = context.getContentResolver().query(Contracts.TransportationGroup.CONTENT_URI,
                    new String[]{"productId", "_id"}, "key = ?",
                    new String[]{groupKey},
                    null);
            cGroup.moveToNext();
            // The group row supplies the product id, which is appended as a path segment to the
            // product URI, and the group's own row id, which builds the URI updated at the end.
            String productId = cGroup.getString(0);
            uriGroup= ContentUris.withAppendedId(Contracts.TransportationGroup.CONTENT_URI,cGroup.getLong(1));

            cProduct = context.getContentResolver().query(Uri.withAppendedPath(Products.Product.CONTENT_URI, productId),
                    new String[]{"name"},
                    null,
                    null,
                    null);
            cProduct.moveToNext();
            name=cProduct.getString(0);
        } finally {
            try {
                c.close();
            } catch (Exception ignored) {
            }
            try {
                cGroup.close();
            } catch (Exception ignored) {
            }
            try {
                cProduct.close();
            } catch (Exception ignored) {
            }
        }
        for (Long id:contractIds) {
            Uri uriContract = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, id);
            Log.d(TAG, "reopen contract " + uriContract);
            // Reset before each query so the finally block never closes the previous contract's
            // cursor a second time, and a query that throws leaves nothing to close.
            c = null;
            try {
                c = context.getContentResolver().query(Contracts.Position.contentUri(uriContract), new String[]{"_id"}, null, null, null);
                while (c.moveToNext()) {
                    // Positions are reopened before their contract; each call passes its own URI
                    // as the call target and again as the "uri" entry of the extras bundle.
                    Uri uriPosition=ContentUris.withAppendedId(Contracts.Position.contentUri(uriContract),c.getLong(0));
                    Log.d(TAG, "reopen position " + uriPosition);
                    Bundle b = new Bundle();
                    b.putParcelable("uri", uriPosition);
                    context.getContentResolver().call(uriPosition, "reopen", null, b);
                }
            } finally {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
            Bundle b = new Bundle();
            b.putParcelable("uri", uriContract);
            context.getContentResolver().call(uriContract, "reopen", null, b);
        }
        // Runs only after every contract has been reopened, and overwrites the group's name with
        // the product name read above.
        ContentValues values=new ContentValues();
        values.put("name",name);
        values.putNull("closedAt");
        values.put("isClosed",0);
        context.getContentResolver().update(uriGroup,values,null,null);
        return name;
    }


}
