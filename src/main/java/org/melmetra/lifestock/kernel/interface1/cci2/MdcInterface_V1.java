/*
 * Declares the fifteen remote operations of the V1 service interface, each taking a single
 * parameter structure and returning a result structure. Four of them, contractComplete, putMedia,
 * reserveDevice and submitLocationTrace, return org.valvivia.base.cci2.Void and hand back no
 * result data. getConfig and updateContract use the same parameter and result types as in
 * InterfaceApp_V1, while getUpdates differs in its parameters.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * interface org:melmetra:lifestock:kernel:interface1:MdcInterface:V1<p/>
 * The interface for all operations of the interface V1.<p/>
 */
public interface MdcInterface_V1
	extends org.melmetra.lifestock.kernel.interface1.cci2.ExternalInterface {

	/***************************************************************
	 *
	 * N A M E D   O P E R A T I O N   D E F I N I T I O N S
	 *
	 **************************************************************/

	public org.melmetra.lifestock.kernel.interface1.cci2.RegistrationResult activate(
		org.melmetra.lifestock.kernel.interface1.cci2.ActivationParams params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.BeginUpdateResult beginUpdate(
		org.melmetra.lifestock.kernel.interface1.cci2.BeginUpdateParams params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.CheckLoginResult checkLogin(
		org.melmetra.lifestock.kernel.interface1.cci2.CheckLoginParams params
	);

	public org.valvivia.base.cci2.Void contractComplete(
		org.melmetra.lifestock.kernel.interface1.cci2.ContractCompleteParams params
	);

	/**
	 * Returns the created order with an int status in CreateOrderResult.
	 */
	public org.melmetra.lifestock.kernel.interface1.cci2.CreateOrderResult createOrder(
		org.melmetra.lifestock.kernel.interface1.cci2.CreateOrderParams params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.CreateProductResult createProduct(
		org.melmetra.lifestock.kernel.interface1.cci2.CreateProductParams params
	);

	/**
	 * Takes a feedId plus the knownIds list and returns an int status, the obsoleteIds list and an
	 * optional new generation number and sync time.
	 */
	public org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateResult endUpdate(
		org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateParams params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.GetConfigResult getConfig(
		org.melmetra.lifestock.kernel.interface1.cci2.GetConfigParams params
	);

	/**
	 * Takes feedId, lastGeneration, lastSyncTime and sequenceNumber, unlike the locale-and-topic
	 * GetUpdatesParams1 used by InterfaceApp_V1; both return GetUpdatesResult, whose
	 * nextSequenceNumber is optional.
	 */
	public org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesResult getUpdates(
		org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.PingResult ping(
		org.melmetra.lifestock.kernel.interface1.cci2.PingParams params
	);

	public org.valvivia.base.cci2.Void putMedia(
		org.melmetra.lifestock.kernel.interface1.cci2.PutMediaParams params
	);

	/**
	 * Returns the same RegistrationResult type as activate.
	 */
	public org.melmetra.lifestock.kernel.interface1.cci2.RegistrationResult register(
		org.melmetra.lifestock.kernel.interface1.cci2.RegistrationParams params
	);

	public org.valvivia.base.cci2.Void reserveDevice(
		org.melmetra.lifestock.kernel.interface1.cci2.ReserveDeviceParams params
	);

	public org.valvivia.base.cci2.Void submitLocationTrace(
		org.melmetra.lifestock.kernel.interface1.cci2.SubmitLocationTraceParams params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.UpdateContractResult updateContract(
		org.melmetra.lifestock.kernel.interface1.cci2.UpdateContractParams params
	);

}
