package org.valvivia.security.authorization1.jmi1;

import javax.jmi.reflect.RefPackage;

import org.valvivia.security.authorization1.cci2.ModelClassPrivilegeQuery;
import org.valvivia.security.authorization1.cci2.ModelElementPrivilegeQuery;
import org.valvivia.security.authorization1.cci2.ModelReferencePrivilegeQuery;
import org.valvivia.security.authorization1.cci2.PolicyQuery;
import org.valvivia.security.authorization1.cci2.ResourcePrivilegeQuery;
import org.valvivia.security.authorization1.cci2.SegmentQuery;

/**
 * This class declares the operation to acquire the refClass objects for the
 * VM-specific instances of the classes. The returned instances can be used to
 * call static factory operations on these classes.
 */
public interface Authorization1Package
	extends
		RefPackage
{

	/**
	 * The package's authority
	 */
	String AUTHORITY_XRI = "xri://@valvivia*org.valvivia.security.authorization1";


	/**
	 * Gets the reference to the <code>ModelClassPrivilege</code> class.
	 * @return a reference to the <code>ModelClassPrivilege</code> class
	 */

	ModelClassPrivilegeClass getModelClassPrivilege();


	/**
	 * Gets the reference to the <code>ModelReferencePrivilege</code> class.
	 * @return a reference to the <code>ModelReferencePrivilege</code> class
	 */

	ModelReferencePrivilegeClass getModelReferencePrivilege();


	/**
	 * Gets the reference to the <code>Policy</code> class.
	 * @return a reference to the <code>Policy</code> class
	 */

	PolicyClass getPolicy();


	/**
	 * Gets the reference to the <code>ResourcePrivilege</code> class.
	 * @return a reference to the <code>ResourcePrivilege</code> class
	 */

	ResourcePrivilegeClass getResourcePrivilege();


	/**
	 * Gets the reference to the <code>Segment</code> class.
	 * @return a reference to the <code>Segment</code> class
	 */

	SegmentClass getSegment();


	/** Creates an ModelClassPrivilegeQuery instance
	 *
	 * @return the created instance
	 */
	ModelClassPrivilegeQuery createModelClassPrivilegeQuery();


	/** Creates an ModelElementPrivilegeQuery instance
	 *
	 * @return the created instance
	 */
	ModelElementPrivilegeQuery createModelElementPrivilegeQuery();


	/** Creates an ModelReferencePrivilegeQuery instance
	 *
	 * @return the created instance
	 */
	ModelReferencePrivilegeQuery createModelReferencePrivilegeQuery();


	/** Creates an PolicyQuery instance
	 *
	 * @return the created instance
	 */
	PolicyQuery createPolicyQuery();


	/** Creates an ResourcePrivilegeQuery instance
	 *
	 * @return the created instance
	 */
	ResourcePrivilegeQuery createResourcePrivilegeQuery();


	/** Creates an SegmentQuery instance
	 *
	 * @return the created instance
	 */
	SegmentQuery createSegmentQuery();

}
