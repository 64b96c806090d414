package org.valvivia.security.authentication1.jmi1;

import java.util.List;

import javax.jmi.reflect.RefPackage;

import org.valvivia.security.authentication1.cci2.AuthenticationContextQuery;
import org.valvivia.security.authentication1.cci2.ChallengeResponseQuery;
import org.valvivia.security.authentication1.cci2.CredentialQuery;
import org.valvivia.security.authentication1.cci2.PasscodeQuery;
import org.valvivia.security.authentication1.cci2.PasswordQuery;
import org.valvivia.security.authentication1.cci2.SegmentQuery;
import org.valvivia.security.authentication1.cci2.SendPasscodeQuery;

/**
 * This class declares the operation to acquire the refClass objects for the
 * VM-specific instances of the classes. The returned instances can be used to
 * call static factory operations on these classes.
 */
public interface Authentication1Package
	extends
		RefPackage
{

	/**
	 * The package's authority
	 */
	String AUTHORITY_XRI = "xri://@valvivia*org.valvivia.security.authentication1";


	/**
	 * Gets the reference to the <code>AuthenticationContext</code> class.
	 * @return a reference to the <code>AuthenticationContext</code> class
	 */

	AuthenticationContextClass getAuthenticationContext();


	/**
	 * Gets the reference to the <code>ChallengeResponse</code> class.
	 * @return a reference to the <code>ChallengeResponse</code> class
	 */

	ChallengeResponseClass getChallengeResponse();


	/**
	 * Gets the reference to the <code>Passcode</code> class.
	 * @return a reference to the <code>Passcode</code> class
	 */

	PasscodeClass getPasscode();


	/**
	 * Gets the reference to the <code>Password</code> class.
	 * @return a reference to the <code>Password</code> class
	 */

	PasswordClass getPassword();


	/**
	 * Gets the reference to the <code>Segment</code> class.
	 * @return a reference to the <code>Segment</code> class
	 */

	SegmentClass getSegment();


	/**
	 * Gets the reference to the <code>SendPasscode</code> class.
	 * @return a reference to the <code>SendPasscode</code> class
	 */

	SendPasscodeClass getSendPasscode();


	/** Creates an AuthenticationContextQuery instance
	 *
	 * @return the created instance
	 */
	AuthenticationContextQuery createAuthenticationContextQuery();


	/** Creates an ChallengeResponseQuery instance
	 *
	 * @return the created instance
	 */
	ChallengeResponseQuery createChallengeResponseQuery();


	/** Creates an CredentialQuery instance
	 *
	 * @return the created instance
	 */
	CredentialQuery createCredentialQuery();


	/** Creates an PasscodeQuery instance
	 *
	 * @return the created instance
	 */
	PasscodeQuery createPasscodeQuery();


	/** Creates an PasswordQuery instance
	 *
	 * @return the created instance
	 */
	PasswordQuery createPasswordQuery();


	/** Creates an SegmentQuery instance
	 *
	 * @return the created instance
	 */
	SegmentQuery createSegmentQuery();


	/** Creates an SendPasscodeQuery instance
	 *
	 * @return the created instance
	 */
	SendPasscodeQuery createSendPasscodeQuery();


	/** Creates an CredentialResetParams instance
	 *
	 * @param challenge List<byte[]>
	 * @param value byte[]
	 *
	 * @return the created instance
	 */
	CredentialResetParams createCredentialResetParams(List<byte[]> challenge, byte[] value);


	/** Creates an PasswordChangeParams instance
	 *
	 * @param oldPassword byte[]
	 * @param password byte[]
	 *
	 * @return the created instance
	 */
	PasswordChangeParams createPasswordChangeParams(byte[] oldPassword, byte[] password);

}
