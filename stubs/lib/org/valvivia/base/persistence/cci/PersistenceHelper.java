// Stand-in for the org.valvivia client library (no registry serves it): access to a persistence manager's unit of work.
package org.valvivia.base.persistence.cci;

import javax.jdo.PersistenceManager;

import org.valvivia.base.accessor.jmi.spi.EntityManagerFactory_1;

public final class PersistenceHelper {

    private PersistenceHelper() {
    }

    public static UnitOfWork currentUnitOfWork(PersistenceManager persistenceManager) {
        return EntityManagerFactory_1.unitOfWork(persistenceManager);
    }
}
