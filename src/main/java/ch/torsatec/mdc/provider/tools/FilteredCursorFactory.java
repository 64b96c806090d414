/*
 * Filters a cursor to the rows whose id column is in a given list, without copying any data.
 * createUsingJoinList scans the wrapped cursor once and records the matching positions. Filtered
 * then maps its own positions 0..n-1 onto those recorded positions and routes every move through
 * moveToPosition. Rows added to the wrapped cursor after the scan are not seen.
 */
package ch.torsatec.mdc.provider.tools;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FilteredCursorFactory {

    public enum JoinType {
        /** keeps the rows whose id is in the join list; no list (not loaded yet) keeps none */
        INNER_JOIN
    }

    private FilteredCursorFactory() {
    }

    /**
     * Ids are compared as strings read with getString. Example: ids ["3", "7"] over rows with ids
     * 1, 3, 5, 7 at positions 0 to 3 keeps positions [1, 3], giving a count of 2. A null cursor
     * returns null, and a null list keeps nothing.
     */
    public static Cursor createUsingJoinList(Cursor cursor, int idCol, List<String> ids, JoinType joinType) {
        if (cursor == null) {
            return null;
        }
        Set<String> keep = ids == null ? new HashSet<String>() : new HashSet<String>(ids);
        List<Integer> rows = new ArrayList<Integer>();
        // Rewinds first, so the scan covers every row wherever the caller left the cursor.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (keep.contains(cursor.getString(idCol))) {
                rows.add(cursor.getPosition());
            }
        }
        return new Filtered(cursor, rows);
    }

    private static final class Filtered extends CursorWrapper {
        private final List<Integer> rows;
        /**
         * Filtered position: -1 is before first and rows.size() is after last.
         */
        private int pos = -1;

        Filtered(Cursor cursor, List<Integer> rows) {
            super(cursor);
            this.rows = rows;
            // The scan left the wrapped cursor after its last row; this call puts both it and pos
            // before the first row.
            moveToPosition(-1);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public int getPosition() {
            return pos;
        }

        @Override
        public boolean moveToPosition(int position) {
            // Clamps the position to -1 .. size. Example with 2 rows: moveToPosition(5) sets pos
            // to 2 and parks the wrapped cursor after its last row, so no filtered-out row is
            // current.
            pos = Math.max(-1, Math.min(position, rows.size()));
            if (pos < 0 || pos >= rows.size()) {
                getWrappedCursor().moveToPosition(pos < 0 ? -1 : getWrappedCursor().getCount());
                return false;
            }
            return getWrappedCursor().moveToPosition(rows.get(pos));
        }

        @Override
        public boolean move(int offset) {
            return moveToPosition(pos + offset);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            // With no rows this becomes moveToPosition(-1), which returns false.
            return moveToPosition(rows.size() - 1);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(pos + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(pos - 1);
        }

        @Override
        public boolean isFirst() {
            return pos == 0 && !rows.isEmpty();
        }

        @Override
        public boolean isLast() {
            return pos == rows.size() - 1 && !rows.isEmpty();
        }

        @Override
        public boolean isBeforeFirst() {
            // With no rows this and isAfterLast are both true, as for an empty cursor.
            return rows.isEmpty() || pos == -1;
        }

        @Override
        public boolean isAfterLast() {
            return rows.isEmpty() || pos == rows.size();
        }
    }
}
