/*
 * Identifies each external interface version by the Path it is addressed by. get maps an incoming
 * Path back to its version and returns UNKNOWN when none matches.
 */
package ch.torsatec.common.mdcinterface;

import org.valvivia.base.naming.Path;

public enum InterfaceVersion {
    UNKNOWN(""),
    WEBAPP_1("xri://@valvivia*org.melmetra.lifestock.kernel.interface1/provider/TORSATEC/segment/Lifestock/externalInterface/app1"),
    V1_2("xri://@valvivia*org.melmetra.lifestock.kernel.interface1/provider/TORSATEC/segment/Lifestock/externalInterface/MDC_V1_2"),
    V1_3("xri://@valvivia*org.melmetra.lifestock.kernel.interface1/provider/TORSATEC/segment/Lifestock/externalInterface/MDC_V1_3"),
    V1_4("xri://@valvivia*org.melmetra.lifestock.kernel.interface1/provider/TORSATEC/segment/Lifestock/externalInterface/MDC_V1_4");
    
    private final Path ifPath;

    InterfaceVersion(String str) {
        this.ifPath = new Path(str);
    }

    public Path getPath() {
        return this.ifPath;
    }

    /**
     * True only for V1_4; the earlier versions and the web app return false.
     */
    public boolean supportsAnimals() {
        return this == V1_4;
    }

    public boolean isWebapp() {
        return this == WEBAPP_1;
    }

    /**
     * Compares with Path.equals in declaration order; an unmatched path yields UNKNOWN rather than
     * null.
     */
    public static InterfaceVersion get(Path path) {
        for (InterfaceVersion interfaceVersion : values()) {
            if (interfaceVersion.getPath().equals(path)) {
                return interfaceVersion;
            }
        }
        return UNKNOWN;
    }

    /**
     * The newest version, the same one that supportsAnimals accepts.
     */
    public static InterfaceVersion current() {
        return V1_4;
    }
}
