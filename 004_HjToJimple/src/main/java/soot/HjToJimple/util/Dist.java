package soot.HjToJimple.util;

import soot.Value;

/**
 * A distribution of points to places, named by a local or given as an HJ expression.
 */
public interface Dist extends HjObject {

	/**
	 * Returns the same value as getLocalValue; null for a Dist_c made with no value.
	 */
	Value getDistValue();
}
