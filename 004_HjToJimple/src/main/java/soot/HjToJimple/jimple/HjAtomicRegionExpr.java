package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.RefType;
import soot.Type;
import soot.util.Switch;

/**
 * Entry of an atomic region: the runtime translator holds the monitor of the current place over
 * its statements.
 */
public class HjAtomicRegionExpr extends HjRegionEntry implements AtomicRegionExpr {

    public HjAtomicRegionExpr() {
    }

    public HjAtomicRegionExpr(RegionExit regionExit) {
        this.regionExit = regionExit;
    }

    public void apply(Switch sw) {
    }

    public List getUseBoxes() {
        return Collections.emptyList();
    }

    public Type getType() {
        return RefType.v();
    }

    public Object clone() {
        return new HjAtomicRegionExpr(regionExit);
    }

    public String toString() {
        return entryType() + "Region Entry";
    }

    public String entryType() {
        return "Atomic";
    }
}
