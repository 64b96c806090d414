package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * PingParams
 * 
 */
public interface PingParams
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.PingParams {

    /**
     * getAndroidRelease
     * 
     */
    public java.lang.String getAndroidRelease(
    );

    /**
     * getAppVersionCode
     * 
     */
    public java.lang.Integer getAppVersionCode(
    );

    /**
     * getAppVersionName
     * 
     */
    public java.lang.String getAppVersionName(
    );

    /**
     * getDeviceId
     * 
     */
    public java.lang.String getDeviceId(
    );

    /**
     * getDeviceManufacturer
     * 
     */
    public java.lang.String getDeviceManufacturer(
    );

    /**
     * getDeviceModel
     * 
     */
    public java.lang.String getDeviceModel(
    );

    /**
     * getFirebaseId
     * 
     */
    public java.lang.String getFirebaseId(
    );

    /**
     * getLastSyncConfig
     * 
     */
    public java.util.Date getLastSyncConfig(
    );

    /**
     * getLastSyncContacts
     * 
     */
    public java.util.Date getLastSyncContacts(
    );

    /**
     * getLastSyncContracts
     * 
     */
    public java.util.Date getLastSyncContracts(
    );

    /**
     * getLastSyncProducts
     * 
     */
    public java.util.Date getLastSyncProducts(
    );

    /**
     * getLocale
     * 
     */
    public java.lang.String getLocale(
    );

    /**
     * getOldestOpenReportDate
     * 
     */
    public java.util.Date getOldestOpenReportDate(
    );

    /**
     * getOldestOpenReportPartner
     * 
     */
    public java.lang.String getOldestOpenReportPartner(
    );

    /**
     * getOpenReportCount
     * 
     */
    public java.lang.Integer getOpenReportCount(
    );

    /**
     * isRecordingTrace
     * 
     */
    public java.lang.Boolean isRecordingTrace(
    );

    /**
     * getReporter
     * 
     */
    public java.lang.String getReporter(
    );

    /**
     * getResource
     * 
     */
    public java.lang.String getResource(
    );

}
