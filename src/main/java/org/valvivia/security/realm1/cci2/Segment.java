package org.valvivia.security.realm1.cci2;

/**
 * Segment
 *
 */
public interface Segment extends
	org.valvivia.base.cci2.Segment {

}
