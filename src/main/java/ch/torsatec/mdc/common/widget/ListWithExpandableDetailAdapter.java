/*
 * Presents each row of a Cursor as a group of an ExpandableListView, with exactly one child that
 * serves as the row's detail view. The group layout switches between a collapsed and an expanded
 * resource, and subclasses fill it in bindGroupView. swapCursor attaches the cursor and registers
 * two observers that keep dataValid and the list in sync. Group position equals cursor position,
 * and ids come from the cursor's "_id" column.
 */
package ch.torsatec.mdc.common.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * This adapter uses a {@link BaseExpandableListAdapter} in the background
 * to have only one viewType but
 * two different states of a line:
 * <ul>
 * <li>Collapsed</li>
 * <li>Expanded</li>
 * </ul>
 * 
 */
public abstract class ListWithExpandableDetailAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "ListWithExpandableDetailAdapter";

    private final int groupLayoutCollapsed;
    private final int groupLayoutExpanded;

    /**
     * It stays true only while a usable cursor is attached. The view-creating methods throw when
     * it is false, and the count and id methods return 0 instead.
     */
    boolean dataValid = false;
    private MyContentObserver contentObserver;
    private MyDataSetObserver dataSetObserver;
    /**
     * Column index of "_id", or -1 while no cursor is attached. It is set only in swapCursor.
     */
    private int rowIdColumn;
    private Cursor cursor;
    private Context context;
    /**
     * Detail view given by the deprecated constructor. When it is set, getChildView uses it
     * instead of inflating detailViewId.
     */
    private View detailView;
    /**
     * Layout id inflated for a child when no detail view instance was given, and -1 otherwise.
     */
    private int detailViewId;

    protected LayoutInflater inflater;

    /**
     * No detail layout is set here, so getChildView has no layout to inflate. The cursor must
     * still be set with swapCursor before the list shows anything.
     */
    public ListWithExpandableDetailAdapter(Context context, int aGroupLayoutExpandedId, int aGroupLayoutCollapsedId) {
        contentObserver = new MyContentObserver();
        dataSetObserver = new MyDataSetObserver();
        rowIdColumn = -1;
        detailViewId = -1;
        groupLayoutCollapsed = aGroupLayoutCollapsedId;
        groupLayoutExpanded = aGroupLayoutExpandedId;

        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ListWithExpandableDetailAdapter(Context context, int aGroupLayoutExpandedId,
            int aGroupLayoutCollapsedId, int aDetailViewId) {
        contentObserver = new MyContentObserver();
        dataSetObserver = new MyDataSetObserver();
        rowIdColumn = -1;
        detailViewId = -1;
        groupLayoutCollapsed = aGroupLayoutCollapsedId;
        groupLayoutExpanded = aGroupLayoutExpandedId;

        this.context = context;
        detailViewId = aDetailViewId;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Use {@link #ListWithExpandableDetailAdapter(Context, int, int, int)} instead.
     */
    @Deprecated
    public ListWithExpandableDetailAdapter(Context context, int aGroupLayoutExpandedId,
            int aGroupLayoutCollapsedId, View aDetailView) {
        contentObserver = new MyContentObserver();
        dataSetObserver = new MyDataSetObserver();
        rowIdColumn = -1;
        detailViewId = -1;
        groupLayoutCollapsed = aGroupLayoutCollapsedId;
        groupLayoutExpanded = aGroupLayoutExpandedId;

        this.context = context;
        detailView = aDetailView;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Swap in a new Cursor, returning the old Cursor. The returned old Cursor is not closed.
     * 
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one. If the given new Cursor is the
     *         same instance is the previously set Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again changes nothing and returns null, so the caller cannot
        // mistake it for an old cursor to close.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        if (oldCursor != null) {
            if (contentObserver != null) {
                // The observers are moved from the old cursor to the new one, so notifications
                // from a replaced cursor no longer reach this adapter.
                oldCursor.unregisterContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(dataSetObserver);
            }
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (contentObserver != null) {
                newCursor.registerContentObserver(contentObserver);
            }
            if (dataSetObserver != null) {
                newCursor.registerDataSetObserver(dataSetObserver);
            }
            // A cursor without an "_id" column is rejected here, but only after it has been stored
            // and its observers registered.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // Passing null empties the list: getGroupCount returns 0 and listeners are told the
            // data is invalid.
            notifyDataSetInvalidated();
        }
        return oldCursor;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The single child shares its group's id, which is the row's "_id" value.
        return getGroupId(groupPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // The cursor is only moved, never read, here. The move checks that the row exists before
        // the detail view is returned.
        if (!cursor.moveToPosition(groupPosition)) {
            throw new IllegalStateException("couldn't move cursor to position " + groupPosition);
        }

        View v = convertView;
        if (v == null) {
            // A recycled convertView is returned as it is, so any per-row content in the detail
            // view must be set by other code.
            if (detailView != null) {
                v = detailView;
            } else {
                v = inflater.inflate(detailViewId, parent, false);
            }
        }

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // each group always has one child nested which can be shown later
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The returned object is the shared cursor moved to the row, not a copy. Another call that
        // moves the cursor changes what it points at.
        if (dataValid && cursor != null) {
            cursor.moveToPosition(groupPosition);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public int getGroupCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        if (dataValid && cursor != null) {
            if (cursor.moveToPosition(groupPosition)) {
                // Reads "_id" of the row as the stable id. A position the cursor cannot reach
                // gives 0.
                return cursor.getLong(rowIdColumn);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // Unlike getChildView, a failed move only logs a warning and still binds whatever row the
        // cursor is on.
        if (!cursor.moveToPosition(groupPosition)) {
            Log.w(TAG, "couldn't move cursor to position " + groupPosition + " of " + cursor.getCount());
        }

        // A new view is inflated on every call and convertView is not reused, so the expanded or
        // collapsed layout always matches isExpanded.
        View v = inflater.inflate(isExpanded ? groupLayoutExpanded : groupLayoutCollapsed, parent, false);

        bindGroupView(v, context, cursor, isExpanded);

        return v;
    }

    /**
     * Ids come from the "_id" column, so they stay tied to the row when positions shift.
     */
    @Override
    public boolean hasStableIds() {
        // group has datasource in childs
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected void onContentChanged() {
        if (cursor != null && !cursor.isClosed()) {
            // requery reloads the cursor in place, and its result becomes the new validity flag.
            // The data set observer then reports the reload.
            dataValid = cursor.requery();
        }
    }

    /**
     * Called for every group view with the cursor already moved to that group's row. The view is
     * freshly inflated from the layout that matches isExpanded.
     */
    protected abstract void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded);

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // no data in child
        return null;
    }



    private class MyContentObserver extends ContentObserver {

        public MyContentObserver() {
            // The Handler is bound to the Looper of the thread that creates the adapter, so
            // onChange runs on that thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true also delivers changes made through this same cursor, not only changes
            // from elsewhere.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private class MyDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // Keeps dataValid in step with the cursor's own change and invalidate events and
            // passes them on to the list's observers.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataValid = false;
            notifyDataSetInvalidated();
        }
    }
}
