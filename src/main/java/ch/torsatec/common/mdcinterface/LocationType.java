package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is the server's LocationT.locationType: storage locations came first, stables came
 * with animals. Don't reorder.
 */
public enum LocationType {
    STORAGE,
    STABLE
}
