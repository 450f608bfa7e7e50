/*
 * Keeps the distribution in the inherited box, so getDistValue reflects setLocalValue; the
 * no-argument constructor leaves it null.
 */
package soot.HjToJimple.util;

import soot.Value;

public class Dist_c extends HjObject_c implements Dist {

	public Dist_c() {

	}

	public Dist_c(Value distValue) {
		super(distValue);
	}

	public Value getDistValue() {
		return getLocalValue();
	}

	/**
	 * The copy shares the same value.
	 */
	public HjObject clone() {
		return new Dist_c(getLocalValue());
	}

	public String toString() {
		return "Dist: " + getDistValue();
	}
}
