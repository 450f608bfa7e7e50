/*
 * Holds a no-op region entry with an optional title and value, and builds its text from them;
 * applying a switch does nothing.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.RefType;
import soot.Type;
import soot.Value;
import soot.util.Switch;

public class HjNopRegionExpr extends HjRegionEntry implements NopRegionExpr {
	private String nopTitle;
	private Value nopValue;

	public HjNopRegionExpr() {
		super();
	}

	public HjNopRegionExpr(Value v) {
		nopValue = v;
	}

	public HjNopRegionExpr(String title) {
		nopTitle = title;
	}

	public HjNopRegionExpr(String title, Value value) {
		nopTitle = title;
		nopValue = value;
	}

	public Value getNopValue() {
		return nopValue;
	}

	public void setNopValue(Value nopValue) {
		this.nopValue = nopValue;
	}

	public void apply(Switch sw) {
	}

	public Type getType() {
		return RefType.v();
	}

	public Object clone() {
		// The copy takes the same title and value references and the same region exit.
		HjNopRegionExpr copy = new HjNopRegionExpr(nopTitle, nopValue);
		copy.regionExit = regionExit;
		return copy;
	}

	public List getUseBoxes() {
		// Lists a box for the value followed by the value's own use boxes; with no value the list
		// is empty.
		ArrayList useBoxesList = new ArrayList();
		if (nopValue != null) {
			useBoxesList.add(new HjValueBox(nopValue));
			useBoxesList.addAll(nopValue.getUseBoxes());
		}
		return useBoxesList;
	}

	public String toString() {
		if (regionExit != null) {
			return entryType() + "Region Entry";
		} else {
			return entryType();
		}
	}

	public String entryType() {
		// A title wins over a value: title "x" gives "Nop x " with a trailing space.
		if (nopTitle != null) {
			return "Nop " + nopTitle + " ";
		} else if (nopValue != null) {
			return "Nop " + nopValue;
		} else {
			return "Nop";
		}
	}

}
