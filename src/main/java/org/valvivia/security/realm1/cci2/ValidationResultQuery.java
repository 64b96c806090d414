/*
 * Declares the filter and sort handles for querying ValidationResult values, and is itself usable
 * as a predicate through AnyTypePredicate. Challenge, code and state each get a forAll and a
 * thereExists predicate, typed as string, comparable Short and any-type tests, plus an
 * OptionalFeaturePredicate; accepted gets only a boolean predicate. All four features have an
 * orderBy method returning a SimpleTypeOrder.
 */
package org.valvivia.security.realm1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypePredicate;

/**
 * ValidationResult query
 *
 */
public interface ValidationResultQuery extends org.w3c.cci2.AnyTypePredicate {

	public abstract StringTypePredicate forAllChallenge();

	public abstract ComparableTypePredicate<Short> forAllCode(
	);

	public abstract AnyTypePredicate forAllState(
	);

	public abstract StringTypePredicate thereExistsChallenge();

	public abstract ComparableTypePredicate<Short> thereExistsCode(
	);

	public abstract AnyTypePredicate thereExistsState(
	);

	public abstract org.w3c.cci2.BooleanTypePredicate accepted();

	public abstract org.w3c.cci2.OptionalFeaturePredicate challenge();

	public abstract org.w3c.cci2.OptionalFeaturePredicate code();

	public abstract org.w3c.cci2.SimpleTypeOrder orderByAccepted();

	public abstract org.w3c.cci2.SimpleTypeOrder orderByChallenge();

	public abstract SimpleTypeOrder orderByCode();

	public abstract SimpleTypeOrder orderByState();

	public abstract OptionalFeaturePredicate state();

}
