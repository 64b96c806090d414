package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is the status of the server's BeginUpdate, GetUpdates and EndUpdate results:
 * success first, then success with more pages to come. Don't reorder.
 */
public enum SyncStatus {
    OK,
    OK_WITH_MORE,
    SERVER_ERROR,
    MUST_RESTART
}
