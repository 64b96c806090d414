/*
 * Read-only product filter entry with an id, a name and a partner id.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface ProductFilterT {

    String getId();

    String getName();

    String getPartnerId();

    enum Member {
        id,
        name,
        partnerId;
    }
}
