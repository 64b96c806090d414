/*
 * Enumerates postal, phone, fax and email address kinds.
 */
package ch.torsatec.common.mdcinterface;

public enum AddressType {
    POSTAL_BUSINESS,
    PHONE_PRIVATE,
    PHONE_BUSINESS,
    PHONE_MOBILE,
    EMAIL_PRIVATE,
    EMAIL_BUSINESS,
    PHONE_FAX,
    POSTAL_PRIVATE
}
