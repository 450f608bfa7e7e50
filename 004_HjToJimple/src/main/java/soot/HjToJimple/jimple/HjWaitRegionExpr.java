package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.RefType;
import soot.Type;
import soot.util.Switch;

/**
 * A wait statement: it stands alone, with no exit.
 */
public class HjWaitRegionExpr extends HjRegionEntry implements WaitRegionExpr {

	public void apply(Switch sw) {
	}

	public List getUseBoxes() {
		return Collections.emptyList();
	}

	public Type getType() {
		return RefType.v();
	}

	public Object clone() {
		return new HjWaitRegionExpr();
	}

	public String toString() {
		return entryType();
	}

	public String entryType() {
		return "Wait";
	}
}
