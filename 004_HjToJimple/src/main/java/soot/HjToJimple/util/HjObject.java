package soot.HjToJimple.util;

import java.util.List;

import soot.Value;
import soot.ValueBox;

/**
 * An HJ object (place, point, clock, distribution, array) named in a region: its value, usually a
 * local, is held in a box.
 */
public interface HjObject {

	Value getLocalValue();

	/**
	 * The box holding the value, or null when none is set.
	 */
	ValueBox getLocalValueBox();

	void setLocalValue(Value localValue);

	/**
	 * The boxes of the values the object reads, so that passes can find them and replace the
	 * values in place.
	 */
	List<ValueBox> getUseBoxes();

	/**
	 * Each implementation returns a new object of its own class.
	 */
	HjObject clone();
}
