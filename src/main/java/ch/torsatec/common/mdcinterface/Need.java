package ch.torsatec.common.mdcinterface;

/**
 * The ordinal is the server's ConfigItemT need/needLoad/needUnload and is kept in the config columns:
 * from no input (hidden) up to required input. Don't reorder.
 */
public enum Need {
    HIDDEN,
    READONLY,
    OPTIONAL,
    REQUIRED
}
