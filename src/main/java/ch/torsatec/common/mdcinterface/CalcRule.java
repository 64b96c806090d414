/*
 * Three price rules: none, prices excluding VAT, prices including VAT.
 */
package ch.torsatec.common.mdcinterface;

public enum CalcRule {
    NO_RULE,
    PRICES_EXCL_VAT,
    PRICES_INCL_VAT
}
