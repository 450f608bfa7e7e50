/*
 * Models an isolate region entry that holds only an optional region exit. It reports no used
 * values, its apply does nothing, and a clone shares the same exit.
 */
package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.RefType;
import soot.Type;
import soot.util.Switch;

public class HjIsolateRegionExpr extends HjRegionEntry implements IsolateRegionExpr {
    public HjIsolateRegionExpr() {
    }

    public HjIsolateRegionExpr(RegionExit regionExit) {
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
        return new HjIsolateRegionExpr(regionExit);
    }

    public String toString() {
        // entryType supplies the prefix with no space between, giving "IsolateRegion Entry".
        return entryType() + "Region Entry";
    }

    public String entryType() {
        return "Isolate";
    }
}
