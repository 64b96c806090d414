/*
 * Carries the fields of a registration request. Most are strings for person and address data, plus
 * an int service and a user id token. The Member enum names each feature, with one constant per
 * getter.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface RegistrationParams
{

    public enum Member
    {
        alias,
        business,
        city,
        email,
        firstName,
        gender,
        lastName,
        phoneNumber,
        service,
        street,
        streetNumber,
        userIdToken,
        zip,
    }

    String getAlias();

    String getBusiness();

    String getCity();

    String getEmail();

    String getFirstName();

    String getGender();

    String getLastName();

    String getPhoneNumber();

    int getService();

    String getStreet();

    String getStreetNumber();

    String getUserIdToken();

    String getZip();

}
