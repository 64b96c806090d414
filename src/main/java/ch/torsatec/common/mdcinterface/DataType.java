/*
 * Lists value types: string, integer, boolean, date-time, decimal, or NONE.
 */
package ch.torsatec.common.mdcinterface;

public enum DataType {
    STRING,
    INTEGER,
    BOOLEAN,
    DATETIME,
    DECIMAL,
    NONE
}
