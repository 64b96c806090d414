/*
 * Declares the identity shape shared by the external service interfaces that extend it.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * interface org:melmetra:lifestock:kernel:interface1:ExternalInterface<p/>
 * Remote service interface.<p/>
 */
public interface ExternalInterface {

	/**
	 * Identifies a service object by an id string, its qualifier type and a segment identity.
	 */
	public static interface Identity
		extends org.oasisopen.cci2.Identity {

		public String getId(
		);

		public org.oasisopen.cci2.QualifierType getIdType(
		);

		public org.valvivia.base.cci2.Segment.Identity getSegment(
		);

	}

}
