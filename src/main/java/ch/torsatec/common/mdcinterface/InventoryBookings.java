/*
 * Maps inventory booking kinds to the short codes 0 to 3; fromCode returns null for any code
 * outside that range.
 */
package ch.torsatec.common.mdcinterface;

public enum InventoryBookings {
    NONE((short) 0),
    INCOMMING((short) 1),
    OUTGOING((short) 2),
    INVENTORY((short) 3);
    
    private short code;

    InventoryBookings(short s) {
        this.code = s;
    }

    public short getCode() {
        return this.code;
    }

    /**
     * Tests each code in turn: for example, 2 returns OUTGOING and 4 returns null.
     */
    public static InventoryBookings fromCode(short s) {
        if (s == 0) {
            return NONE;
        }
        if (s != 1) {
            if (s == 2) {
                return OUTGOING;
            }
            if (s == 3) {
                return INVENTORY;
            }
            return null;
        }
        return INCOMMING;
    }
}
