// Stand-in for the org.valvivia base library (no registry serves it): an object's XRI path.
package org.valvivia.base.naming;

public final class Path {

    private final String xri;

    public Path(String xri) {
        this.xri = xri;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Path && ((Path) that).xri.equals(this.xri);
    }

    @Override
    public int hashCode() {
        return this.xri.hashCode();
    }

    @Override
    public String toString() {
        return this.xri;
    }
}
