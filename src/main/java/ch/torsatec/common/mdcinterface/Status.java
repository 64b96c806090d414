package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is the status of the server's results (GetConfig, CreateOrder, CreateProduct,
 * UpdateContract): success first. Don't reorder.
 */
public enum Status {
    OK,
    REJECTED,
    EXCEPTION
}
