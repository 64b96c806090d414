/*
 * Maps each add-on to a fixed short code and back; get scans the constants and returns null when
 * none carries the code.
 */
package ch.torsatec.common.mdcinterface;

public enum AddOn {
    TAKE_PICTURES((short) 1),
    CREATE_SKETCHES((short) 2);

    private final short code;

    AddOn(short s) {
        this.code = s;
    }

    public short getCode() {
        return this.code;
    }

    public static AddOn get(short s) {
        for (AddOn addOn : values()) {
            if (addOn.getCode() == s) {
                return addOn;
            }
        }
        return null;
    }
}
