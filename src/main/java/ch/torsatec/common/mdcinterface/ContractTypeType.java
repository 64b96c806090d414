/*
 * Maps three contract types to fixed short codes that do not follow declaration order; fromCode
 * scans them and returns null for any other code, such as 6.
 */
package ch.torsatec.common.mdcinterface;

public enum ContractTypeType {
    DELIVERY_ADVICE((short) 110),
    INVOICE((short) 5),
    CREDIT_CUSTOMER((short) 125);
    
    private short code;

    ContractTypeType(short s) {
        this.code = s;
    }

    public short getCode() {
        return this.code;
    }

    public static ContractTypeType fromCode(short s) {
        for (ContractTypeType contractTypeType : values()) {
            if (contractTypeType.getCode() == s) {
                return contractTypeType;
            }
        }
        return null;
    }
}
