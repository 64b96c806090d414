/*
 * Filter and sort conditions over PingParams, with members declared in the same alphabetical order
 * as PingParams.Member. Each member gets an order method. Members treated as optional also get a
 * feature predicate plus forAll and thereExists variants typed to their values, while the rest get
 * a single predicate. This split does not follow the getter types, since every PingParams getter
 * returns an object.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.BooleanTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface PingParamsQuery
    extends AnyTypePredicate {
    

	/**
	 * androidRelease, deviceId, deviceManufacturer, deviceModel and locale are queried as
	 * mandatory strings, with one predicate each.
	 */
	public StringTypePredicate androidRelease();
    public StringTypeOrder orderByAndroidRelease();

    /**
     * appVersionCode and openReportCount compare as Integer.
     */
    public OptionalFeaturePredicate appVersionCode();
    public ComparableTypePredicate<Integer> forAllAppVersionCode();
    public ComparableTypePredicate<Integer> thereExistsAppVersionCode();
    public SimpleTypeOrder orderByAppVersionCode();

    /**
     * appVersionName, firebaseId, oldestOpenReportPartner, reporter and resource are optional
     * strings whose forAll and thereExists methods return string predicates.
     */
    public OptionalFeaturePredicate appVersionName();
    public StringTypePredicate forAllAppVersionName();
    public StringTypePredicate thereExistsAppVersionName();
    public StringTypeOrder orderByAppVersionName();

    public StringTypePredicate deviceId();
    public StringTypeOrder orderByDeviceId();
    
    public StringTypePredicate deviceManufacturer();
    public StringTypeOrder orderByDeviceManufacturer();

    public StringTypePredicate deviceModel();
    public StringTypeOrder orderByDeviceModel();
    
    public OptionalFeaturePredicate firebaseId();
    public StringTypePredicate forAllFirebaseId();
    public StringTypePredicate thereExistsFirebaseId();
    public StringTypeOrder orderByFirebaseId();

    /**
     * The four lastSync members and oldestOpenReportDate compare as Date and sort with a plain
     * SimpleTypeOrder.
     */
    public OptionalFeaturePredicate lastSyncConfig();
    public ComparableTypePredicate<Date> forAllLastSyncConfig();
    public ComparableTypePredicate<Date> thereExistsLastSyncConfig();
    public SimpleTypeOrder orderByLastSyncConfig();

    public OptionalFeaturePredicate lastSyncContacts();
    public ComparableTypePredicate<Date> forAllLastSyncContacts();
    public ComparableTypePredicate<Date> thereExistsLastSyncContacts();
    public SimpleTypeOrder orderByLastSyncContacts();

    public OptionalFeaturePredicate lastSyncContracts();
    public ComparableTypePredicate<Date> forAllLastSyncContracts();
    public ComparableTypePredicate<Date> thereExistsLastSyncContracts();
    public SimpleTypeOrder orderByLastSyncContracts();

    public OptionalFeaturePredicate lastSyncProducts();
    public ComparableTypePredicate<Date> forAllLastSyncProducts();
    public ComparableTypePredicate<Date> thereExistsLastSyncProducts();
    public SimpleTypeOrder orderByLastSyncProducts();

    public StringTypePredicate locale();
    public StringTypeOrder orderByLocale();

    public OptionalFeaturePredicate oldestOpenReportDate();
    public ComparableTypePredicate<Date> forAllOldestOpenReportDate();
    public ComparableTypePredicate<Date> thereExistsOldestOpenReportDate();
    public SimpleTypeOrder orderByOldestOpenReportDate();

    public OptionalFeaturePredicate oldestOpenReportPartner();
    public StringTypePredicate forAllOldestOpenReportPartner();
    public StringTypePredicate thereExistsOldestOpenReportPartner();
    public StringTypeOrder orderByOldestOpenReportPartner();

    public OptionalFeaturePredicate openReportCount();
    public ComparableTypePredicate<Integer> forAllOpenReportCount();
    public ComparableTypePredicate<Integer> thereExistsOpenReportCount();
    public SimpleTypeOrder orderByOpenReportCount();

    /**
     * recordingTrace is the only member whose quantifiers return BooleanTypePredicate; it sorts
     * with a plain SimpleTypeOrder.
     */
    public OptionalFeaturePredicate recordingTrace();
    public BooleanTypePredicate forAllRecordingTrace();
    public BooleanTypePredicate thereExistsRecordingTrace();
    public SimpleTypeOrder orderByRecordingTrace();

    public OptionalFeaturePredicate reporter();
    public StringTypePredicate forAllReporter();
    public StringTypePredicate thereExistsReporter();
    public StringTypeOrder orderByReporter();

    public OptionalFeaturePredicate resource();
    public StringTypePredicate forAllResource();
    public StringTypePredicate thereExistsResource();
    public StringTypeOrder orderByResource();
    
}
