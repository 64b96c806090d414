package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * RegistrationParams
 * 
 */
public interface RegistrationParams
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.RegistrationParams {

    /**
     * getAlias
     * 
     */
    public java.lang.String getAlias(
    );

    /**
     * getBusiness
     * 
     */
    public java.lang.String getBusiness(
    );

    /**
     * getCity
     * 
     */
    public java.lang.String getCity(
    );

    /**
     * getEmail
     * 
     */
    public java.lang.String getEmail(
    );

    /**
     * getFirstName
     * 
     */
    public java.lang.String getFirstName(
    );

    /**
     * getGender
     * 
     */
    public java.lang.String getGender(
    );

    /**
     * getLastName
     * 
     */
    public java.lang.String getLastName(
    );

    /**
     * getPhoneNumber
     * 
     */
    public java.lang.String getPhoneNumber(
    );

    /**
     * getService
     * 
     */
    public int getService(
    );

    /**
     * getStreet
     * 
     */
    public java.lang.String getStreet(
    );

    /**
     * getStreetNumber
     * 
     */
    public java.lang.String getStreetNumber(
    );

    /**
     * getUserIdToken
     * 
     */
    public java.lang.String getUserIdToken(
    );

    /**
     * getZip
     * 
     */
    public java.lang.String getZip(
    );

}
