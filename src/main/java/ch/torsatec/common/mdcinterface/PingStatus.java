package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is the server's PingResult.status: success first. Don't reorder.
 */
public enum PingStatus {
    OK,
    REJECTED,
    OUTDATED
}
