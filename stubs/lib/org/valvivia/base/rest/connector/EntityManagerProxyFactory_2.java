// Stand-in for the org.valvivia client library (no registry serves it): the REST connector's persistence manager factory.
package org.valvivia.base.rest.connector;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.jdo.PersistenceManagerFactory;

import org.valvivia.base.persistence.cci.ConfigurableProperty;

/**
 * Holds the connection factory (a ConnectionFactoryAdapter) through which the JMI layer on top of
 * it (EntityManagerFactory_1) reaches the server.
 */
public final class EntityManagerProxyFactory_2 {

    private EntityManagerProxyFactory_2() {
    }

    /** JDO's factory method. */
    public static PersistenceManagerFactory getPersistenceManagerFactory(Map<?, ?> properties) {
        Object connectionFactory = properties.get(ConfigurableProperty.ConnectionFactory.qualifiedName());
        return (PersistenceManagerFactory) Proxy.newProxyInstance(PersistenceManagerFactory.class.getClassLoader(),
                new Class<?>[]{PersistenceManagerFactory.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getConnectionFactory":
                            return connectionFactory;
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "REST connector to " + connectionFactory;
                        default:
                            throw new UnsupportedOperationException(method.toString());
                    }
                });
    }
}
