package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * interface org:melmetra:lifestock:kernel:interface1:InterfaceApp:V1<p/>
 * The interface for all operations of the app interface V1.<p/>
 */
public interface InterfaceApp_V1
	extends org.melmetra.lifestock.kernel.interface1.cci2.ExternalInterface {

	/***************************************************************
	 *
	 * N A M E D   O P E R A T I O N   D E F I N I T I O N S
	 *
	 **************************************************************/

	public org.melmetra.lifestock.kernel.interface1.cci2.GetConfigResult getConfig(
		org.melmetra.lifestock.kernel.interface1.cci2.GetConfigParams params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.GetContractTypesResult getContractTypes(
		org.melmetra.lifestock.kernel.interface1.cci2.GetContractTypesParams params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesResult getUpdates(
		org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams1 params
	);

	public org.melmetra.lifestock.kernel.interface1.cci2.UpdateContractResult updateContract(
		org.melmetra.lifestock.kernel.interface1.cci2.UpdateContractParams params
	);

}
