/*
 * Holds a phaser registration in one of two forms. The first is a single local in the inherited
 * box; the second is an array element split into separate boxes for the array, the index and an
 * optional offset, so each part is reported as a use and can be replaced in place. isArrayAccess
 * tells the forms apart by whether the array box exists, and getUseBoxes, clone and toString
 * follow the same split.
 */
package soot.HjToJimple.util;

import java.util.List;

import soot.Local;
import soot.Value;
import soot.ValueBox;

public class Clock_c extends HjObject_c implements Clock {

	protected HjValueBox arrayLocalBox;
	protected HjValueBox arrayIndexBox;
	protected HjValueBox arrayOffsetBox;
	protected int mode;

	public Clock_c(Local clockLocal, int mode) {
		// The local goes into the inherited box and the array boxes stay null, so isArrayAccess is
		// false.
		super(clockLocal);
		this.mode = mode;
	}

	/**
	 * The phaser arrayLocal[arrayIndex + arrayOffset]; arrayOffset may be null.
	 */
	public Clock_c(Value arrayLocal, Value arrayIndex, Value arrayOffset, int mode) {
		// No local is set here, so getLocalValue returns null until setLocalValue is called.
		arrayLocalBox = new HjValueBox(arrayLocal);
		arrayIndexBox = new HjValueBox(arrayIndex);
		if (arrayOffset != null) {
			arrayOffsetBox = new HjValueBox(arrayOffset);
		}
		this.mode = mode;
	}

	public boolean isArrayAccess() {
		return arrayLocalBox != null;
	}

	public Value getArrayLocal() {
		return arrayLocalBox == null ? null : arrayLocalBox.getValue();
	}

	public Value getArrayIndex() {
		return arrayIndexBox == null ? null : arrayIndexBox.getValue();
	}

	public Value getArrayOffset() {
		return arrayOffsetBox == null ? null : arrayOffsetBox.getValue();
	}

	public int getMode() {
		return mode;
	}

	/**
	 * The local's box, then the array local, index and offset boxes of an array element.
	 */
	public List getUseBoxes() {
		List<ValueBox> useBoxes = super.getUseBoxes();
		if (arrayLocalBox != null) {
			useBoxes.add(arrayLocalBox);
			useBoxes.add(arrayIndexBox);
			if (arrayOffsetBox != null) {
				useBoxes.add(arrayOffsetBox);
			}
		}
		return useBoxes;
	}

	/**
	 * The copy shares the values; the local set for an array element is copied too.
	 */
	public HjObject clone() {
		Clock_c clock;
		if (isArrayAccess()) {
			// The clone gets new boxes, so replacing a value in the copy's boxes leaves the
			// original's boxes as they were.
			clock = new Clock_c(getArrayLocal(), getArrayIndex(), getArrayOffset(), mode);
			if (getLocalValue() != null) {
				clock.setLocalValue(getLocalValue());
			}
		} else {
			clock = new Clock_c((Local) getLocalValue(), mode);
		}
		return clock;
	}

	public String toString() {
		if (isArrayAccess()) {
			return "Clock: " + getArrayLocal() + "[" + getArrayIndex()
					+ (getArrayOffset() == null ? "" : " + " + getArrayOffset()) + "] mode " + mode;
		}
		return "Clock: " + getLocalValue() + " mode " + mode;
	}
}
