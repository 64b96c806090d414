/*
 * Static helper answering a Realm's segment by calling that Realm's own getSegment.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Realm default implementations
 *
 */
@SuppressWarnings("unused")
public final class Realm$_CC {

public static org.valvivia.security.realm1.cci2.Segment $default$getSegment(
	Realm this_
){
	return this_.getSegment();
}

}
