/*
 * Runs the normal CursorLoader query, then passes its cursor, an id column index and a join list
 * to FilteredCursorFactory in inner-join mode. It returns the cursor the factory builds.
 */
package ch.torsatec.mdc.provider.activity;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import ch.torsatec.mdc.provider.tools.FilteredCursorFactory;

import java.util.List;

public class FilteredContactCursorLoader extends CursorLoader {

	private List<String> groupJoinList;
	
	/**
	 * Index of the column in the query result that is handed to the factory as the id column.
	 */
	final int idCol;


	public FilteredContactCursorLoader(Context context, Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder, List<String> groupJoinList, int idCol) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		this.groupJoinList = groupJoinList;
		this.idCol = idCol;
	}

	
	@Override
	public Cursor loadInBackground() {
		Cursor innerCursor = super.loadInBackground();
		return FilteredCursorFactory.createUsingJoinList(innerCursor, idCol, groupJoinList, FilteredCursorFactory.JoinType.INNER_JOIN);
	}
	
}
