package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * KeywordListT
 * 
 */
public interface KeywordListT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.KeywordListT {

    /**
     * getName
     * 
     */
    public java.lang.String getName(
    );

}
