package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is sent to the server as ContractT.operation. Don't reorder.
 */
public enum Operation {
    CREATE,
    UPDATE,
    DELETE
}
