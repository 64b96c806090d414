// Stand-in for the org.valvivia client library (no registry serves it): the JDO properties the client reads.
package org.valvivia.base.persistence.cci;

public enum ConfigurableProperty {
    ConnectionFactory("javax.jdo.option.ConnectionFactory"),
    PersistenceManagerFactoryClass("javax.jdo.PersistenceManagerFactoryClass");

    private final String qualifiedName;

    ConfigurableProperty(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public String qualifiedName() {
        return this.qualifiedName;
    }
}
