// Stand-in for the org.valvivia client library (no registry serves it): multiplicities of model features.
package org.valvivia.base.mof.cci;

public enum Multiplicity {
    LIST("list");

    private final String code;

    Multiplicity(String code) {
        this.code = code;
    }

    /** The code used as record name of a multi-valued feature, e.g. "list". */
    @Override
    public String toString() {
        return this.code;
    }
}
