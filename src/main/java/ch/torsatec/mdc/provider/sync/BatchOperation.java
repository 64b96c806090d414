/*
 * Collects content-provider operations for one authority and applies them in a single applyBatch
 * call. Callers add operations, then call execute, which returns the URI of each result in order
 * and empties the list. On failure it reports the error, clears the list and throws an
 * IllegalStateException instead.
 */
package ch.torsatec.mdc.provider.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import ch.torsatec.mdc.common.SupportHelper;

import java.util.ArrayList;
import java.util.List;

public final class BatchOperation {
	private final String TAG = "BatchOperation";

	private final ArrayList<ContentProviderOperation> operations;
	private final ContentResolver resolver;
	private final String authority;

	public BatchOperation(ContentResolver resolver, String authority) {
		this.resolver = resolver;
		this.authority = authority;
		this.operations = new ArrayList<ContentProviderOperation>();
	}

	public int size() {
		return this.operations.size();
	}

	public void add(ContentProviderOperation operation) {
		this.operations.add(operation);
	}

	public List<Uri> execute() {
		List<Uri> result = new ArrayList<Uri>();
		// An empty batch returns an empty list without calling the resolver.
		if (this.operations.size() == 0) {
			return result;
		}
		try {
			ContentProviderResult[] results = this.resolver.applyBatch(this.authority, this.operations);

			// we got some results, try to get the Uris
			
			if(results!=null && results.length>0){
				for (int i = 0; i < results.length; i++) {
					// Entries can be null for operations such as updates or deletes, whose results
					// carry a count rather than a URI.
					result.add(results[i].uri);
				}
			}
		} catch (OperationApplicationException e) {
			SupportHelper.submitException(TAG, e);
			Log.e(TAG, "storing data failed", e);
			// The list is cleared on failure too, so a later execute does not resend the
			// operations that failed.
			this.operations.clear();
			throw new IllegalStateException("storing data failed", e);
		} catch (RemoteException e) {
			SupportHelper.submitException(TAG, e);
			Log.e(TAG, "storing data failed", e);
			this.operations.clear();
			throw new IllegalStateException("storing data failed", e);
		}
		this.operations.clear();
		return result;
	}
}
