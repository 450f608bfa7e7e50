package soot.HjToJimple.util;

import soot.Value;

/**
 * A phaser an activity registers on, with a registration mode. It is named by a local or by an
 * element of a phaser array (array local, index and an optional offset added to the index).
 */
public interface Clock extends HjObject {

	/**
	 * True when the clock was built from an array element, never for a clock made from a local.
	 */
	boolean isArrayAccess();

	/**
	 * Null unless isArrayAccess.
	 */
	Value getArrayLocal();

	Value getArrayIndex();

	/**
	 * Null when the index is used as it is.
	 */
	Value getArrayOffset();

	/**
	 * The registration mode, as the runtime's Clock.IntToMode(int) takes it.
	 */
	int getMode();
}
