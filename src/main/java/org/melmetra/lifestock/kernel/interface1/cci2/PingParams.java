/*
 * Read-only parameters of a ping: app version, device and Android details, device and Firebase
 * ids, locale, reporter and resource. It also carries last sync dates for config, contacts,
 * contracts and products, and the count, oldest date and partner of open reports. Every getter
 * returns an object type, so any value, including the Integer count and the Boolean trace flag,
 * can be null.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

public interface PingParams {

	public Integer getAppVersionCode();

	public String getAppVersionName();

    public String getDeviceId();
    
    public String getFirebaseId();

    public Date getLastSyncConfig();

    public Date getLastSyncContacts();

    public Date getLastSyncContracts();

    public Date getLastSyncProducts();

    public String getLocale();

    public Date getOldestOpenReportDate();

    public String getOldestOpenReportPartner();

    public Integer getOpenReportCount();

    public String getReporter();

    /**
     * The getter uses the is-prefix although it returns a boxed Boolean, so callers must check for
     * null before unboxing.
     */
    public Boolean isRecordingTrace();

    public String getResource();
    
	public String getAndroidRelease();

	public String getDeviceManufacturer();

	public String getDeviceModel();

    /**
     * Member lists the names alphabetically, not in getter order, so its ordinals do not follow
     * the declarations above.
     */
    enum Member {
    	androidRelease,
    	appVersionCode,
    	appVersionName,
    	deviceId,
    	deviceManufacturer,
    	deviceModel,
    	firebaseId,
    	lastSyncConfig,
    	lastSyncContacts,
    	lastSyncContracts,
    	lastSyncProducts,
    	locale,
    	oldestOpenReportDate,
    	oldestOpenReportPartner,
    	openReportCount,
    	recordingTrace,
    	reporter,
    	resource
    }

}
