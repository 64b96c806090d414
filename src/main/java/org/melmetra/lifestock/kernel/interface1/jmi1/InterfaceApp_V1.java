package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * InterfaceApp_V1
 * 
 */
public interface InterfaceApp_V1
    extends org.melmetra.lifestock.kernel.interface1.cci2.InterfaceApp_V1, 
        ExternalInterface {

    /**
     * getConfig
     * 
     * @param params
     */
    public GetConfigResult getConfig (
        GetConfigParams params
    );

    /**
     * getContractTypes
     * 
     * @param params
     */
    public GetContractTypesResult getContractTypes (
        GetContractTypesParams params
    );

    /**
     * getUpdates
     * 
     * @param params
     */
    public GetUpdatesResult getUpdates (
        GetUpdatesParams1 params
    );

    /**
     * updateContract
     * 
     * @param params
     */
    public UpdateContractResult updateContract (
        UpdateContractParams params
    );

}
