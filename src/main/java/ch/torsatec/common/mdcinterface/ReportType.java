package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is the server's ContractTypeT.reportType and is kept in the databases and in the
 * preferences ("reportType"): STANDARD is the fallback 0, the transport pair stays adjacent (load
 * before unload) and ANIMAL_WEIGHTING, which only interface V1_4 supports, comes last. Don't reorder.
 */
public enum ReportType {
    STANDARD,
    TRANSPORTATION_LOAD,
    TRANSPORTATION_UNLOAD,
    SCHEDULED,
    ROUTE_POSITION,
    ANIMAL_WEIGHTING
}
