// Stand-in for the org.valvivia client library (no registry serves it): JDOHelper's bootstrap and lookup.
package org.valvivia.kernel.jdo;

import java.util.Map;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.valvivia.base.accessor.jmi.spi.EntityManagerFactory_1;
import org.valvivia.base.persistence.cci.ConfigurableProperty;

public final class ReducedJDOHelper {

    private ReducedJDOHelper() {
    }

    /** Calls the static getPersistenceManagerFactory(Map) of the class named by PersistenceManagerFactoryClass. */
    public static PersistenceManagerFactory getPersistenceManagerFactory(Map<String, Object> properties) {
        String className = (String) properties.get(ConfigurableProperty.PersistenceManagerFactoryClass.qualifiedName());
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (PersistenceManagerFactory) Class.forName(className, true,
                    loader != null ? loader : ReducedJDOHelper.class.getClassLoader())
                    .getMethod("getPersistenceManagerFactory", Map.class).invoke(null, properties);
        } catch (ReflectiveOperationException e) {
            throw new JDOFatalUserException("no persistence manager factory " + className, e);
        }
    }

    /** The persistence manager an object was got from, or null. */
    public static PersistenceManager getPersistenceManager(Object object) {
        return EntityManagerFactory_1.getPersistenceManager(object);
    }
}
