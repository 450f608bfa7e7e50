package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.List;

import soot.Value;
import soot.ValueBox;

public abstract class HjObject_c implements HjObject {

	/**
	 * Null until a value is set; once made, the box is kept, so boxes already handed out stay
	 * current.
	 */
	protected HjValueBox localBox;

	public HjObject_c() {

	}

	/**
	 * A null value leaves the object without a value.
	 */
	public HjObject_c(Value localValue) {
		if (localValue != null) {
			setLocalValue(localValue);
		}
	}

	public Value getLocalValue() {
		return localBox == null ? null : localBox.getValue();
	}

	public ValueBox getLocalValueBox() {
		return localBox;
	}

	/**
	 * The first value gets a box; later values replace the boxed value, so the box stays the same.
	 */
	public void setLocalValue(Value localValue) {
		if (localBox == null) {
			localBox = new HjValueBox(localValue);
		} else {
			localBox.setValue(localValue);
		}
	}

	/**
	 * The box of the value, if one is set.
	 */
	public List<ValueBox> getUseBoxes() {
		// A new list on each call; subclasses append their own boxes to it.
		List<ValueBox> useBoxes = new ArrayList<ValueBox>();
		if (localBox != null) {
			useBoxes.add(localBox);
		}
		return useBoxes;
	}

	public abstract HjObject clone();
}
