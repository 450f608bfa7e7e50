package soot.HjToJimple.util;

import soot.Local;
import soot.Value;

/**
 * The place an activity runs at, named by a local.
 */
public interface Place extends HjObject {

	Value getPlaceValue();

	/**
	 * Takes a Local, while getPlaceValue returns any Value.
	 */
	void setPlaceLocal(Local placeLocal);
}
