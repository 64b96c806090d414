package ch.torsatec.common.mdcinterface;

/**
 * The code is the topic of the server's BeginUpdateParams.
 */
public enum SyncTopic {
    CONTACTS((short) 1),
    LOCATIONS((short) 2),
    PRODUCT_FILTERS((short) 3),
    PRODUCTS((short) 4),
    ORDERS((short) 5),
    ORDER_GROUPS((short) 6);

    private final short code;

    SyncTopic(short s) {
        this.code = s;
    }

    public short getCode() {
        return this.code;
    }
}
