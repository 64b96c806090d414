package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is the server's OrderGroupT.groupType, kept in orderGroups.type. Don't reorder.
 */
public enum OrderGroupType {
    TRANSPORTATION_ROUTE
}
