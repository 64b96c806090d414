package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.List;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:BusinessConfigT<p/>
 * Structure describing the configuration of the business.<p/><ul>
 * <li><code>businessAddress</code>
 * <li><code>businessId</code>
 * <li><code>businessName</code>
 * <li><code>clientEmployeeGroupId</code>
 * <li><code>coordinates</code>
 * <li><code>currency</code>
 * <li><code>keywordList</code>
 * <li><code>logo</code>
 * <li><code>mediaInfo</code>
 * <li><code>resources</code>
 * <li><code>settingsProtection</code>
 * <li><code>vatNumber</code>
 * </ul>
 */
public interface BusinessConfigT {

	public String getBusinessAddress(
	);

	public String getBusinessId(
	);

	public String getBusinessName(
	);

	public String getClientEmployeeGroupId(
	);

	public <T extends LngLatT> List<T> getCoordinates(
	);

	public String getCurrency(
	);

	public <T extends KeywordListT> List<T> getKeywordList(
	);

	public byte[] getLogo(
	);

	public <T extends MediaInfoT> List<T> getMediaInfo(
	);

	public <T extends ResourceT> List<T> getResources(
	);

	public String getSettingsProtection(
	);

	public String getVatNumber(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		businessAddress,

		/**
		 * structure field; field type xs:string
		 */
		businessId,

		/**
		 * structure field; field type xs:string
		 */
		businessName,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		clientEmployeeGroupId,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:LngLatT
		 * list;
		 */
		coordinates,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		currency,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:KeywordListT
		 * list;
		 */
		keywordList,

		/**
		 * structure field; field type xs:base64Binary
		 * optional;
		 */
		logo,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:MediaInfoT
		 * list;
		 */
		mediaInfo,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:ResourceT
		 * list;
		 */
		resources,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		settingsProtection,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		vatNumber

	}

}
