/*
 * Package-level entry point for the realm1 model. It creates query objects for each queryable type
 * and builds the CredentialRequestParams, CredentialValidateParams and ValidationResult structs
 * from their field values. It also returns the class proxies through which Group, Permission,
 * Principal, Privilege, Realm, Role and Segment instances are created or fetched by identity.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Realm1 package interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Realm1Package extends
	javax.jmi.reflect.RefPackage {

	// Interface fields are implicitly static and final, so callers can read this authority string
	// as Realm1Package.AUTHORITY_XRI without a package instance.
	public static final String AUTHORITY_XRI = "xri://@valvivia*org.valvivia.security.realm1";

	public org.valvivia.security.realm1.cci2.AuthenticationContextQuery createAuthenticationContextQuery(
	);

	public CredentialRequestParams createCredentialRequestParams(
		AuthenticationContext context
	);

	public org.valvivia.security.realm1.cci2.CredentialQuery createCredentialQuery(
	);

	// Arguments come in the order context, state, value, which matches getContext, getState and
	// getValue on CredentialValidateParams.
	public CredentialValidateParams createCredentialValidateParams(
		AuthenticationContext context,
		byte [] state,
		byte [] value
	);

	public org.valvivia.security.realm1.cci2.GroupQuery createGroupQuery(
	);

	public org.valvivia.security.realm1.cci2.PermissionQuery createPermissionQuery(
	);

	public org.valvivia.security.realm1.cci2.PolicyQuery createPolicyQuery(
	);

	public org.valvivia.security.realm1.cci2.PrivilegeQuery createPrivilegeQuery(
	);

	public org.valvivia.security.realm1.cci2.PrincipalQuery createPrincipalQuery(
	);

	public org.valvivia.security.realm1.cci2.RealmQuery createRealmQuery(
	);

	public org.valvivia.security.realm1.cci2.RoleQuery createRoleQuery(
	);

	public org.valvivia.security.realm1.cci2.SegmentQuery createSegmentQuery(
	);

	public org.valvivia.security.realm1.cci2.SubjectQuery createSubjectQuery(
	);

	// code is a boxed Short and so can carry null, whereas accepted is a primitive and always has
	// a value; the four arguments match the four ValidationResult getters.
	public ValidationResult createValidationResult (
		boolean accepted,
		String challenge,
		Short code,
		byte [] state
	);

	public org.valvivia.security.realm1.jmi1.GroupClass getGroup(
	);

	public org.valvivia.security.realm1.jmi1.PermissionClass getPermission(
	);

	public org.valvivia.security.realm1.jmi1.PrincipalClass getPrincipal(
	);

	public org.valvivia.security.realm1.jmi1.PrivilegeClass getPrivilege(
	);

	public org.valvivia.security.realm1.jmi1.RealmClass getRealm(
	);

	public org.valvivia.security.realm1.jmi1.RoleClass getRole(
	);

	public org.valvivia.security.realm1.jmi1.SegmentClass getSegment(
	);

}
