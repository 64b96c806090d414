package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * MdcInterface_V1
 * 
 */
public interface MdcInterface_V1
    extends org.melmetra.lifestock.kernel.interface1.cci2.MdcInterface_V1, 
        ExternalInterface {

    /**
     * activate
     * 
     * @param params
     */
    public RegistrationResult activate (
        ActivationParams params
    );

    /**
     * beginUpdate
     * 
     * @param params
     */
    public BeginUpdateResult beginUpdate (
        BeginUpdateParams params
    );

    /**
     * checkLogin
     * 
     * @param params
     */
    public CheckLoginResult checkLogin (
        CheckLoginParams params
    );

    /**
     * contractComplete
     * 
     * @param params
     */
    public org.valvivia.base.jmi1.Void contractComplete (
        ContractCompleteParams params
    );

    /**
     * createOrder
     * 
     * @param params
     */
    public CreateOrderResult createOrder (
        CreateOrderParams params
    );

    /**
     * createProduct
     * 
     * @param params
     */
    public CreateProductResult createProduct (
        CreateProductParams params
    );

    /**
     * endUpdate
     * 
     * @param params
     */
    public EndUpdateResult endUpdate (
        EndUpdateParams params
    );

    /**
     * getConfig
     * 
     * @param params
     */
    public GetConfigResult getConfig (
        GetConfigParams params
    );

    /**
     * getUpdates
     * 
     * @param params
     */
    public GetUpdatesResult getUpdates (
        GetUpdatesParams params
    );

    /**
     * ping
     * 
     * @param params
     */
    public PingResult ping (
        PingParams params
    );

    /**
     * putMedia
     * 
     * @param params
     */
    public org.valvivia.base.jmi1.Void putMedia (
        PutMediaParams params
    );

    /**
     * register
     * 
     * @param params
     */
    public RegistrationResult register (
        RegistrationParams params
    );

    /**
     * reserveDevice
     * 
     * @param params
     */
    public org.valvivia.base.jmi1.Void reserveDevice (
        ReserveDeviceParams params
    );

    /**
     * submitLocationTrace
     * 
     * @param params
     */
    public org.valvivia.base.jmi1.Void submitLocationTrace (
        SubmitLocationTraceParams params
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
