/*
 * Models a next region entry that draws a distinct number from a static counter shared by all
 * instances and exposes it as a string through getNextOperationId. It reports no used values, and
 * its printed form depends on whether a region exit is attached.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.RefType;
import soot.Type;
import soot.util.Switch;

public class HjNextRegionExpr extends HjRegionEntry implements NextRegionExpr {
    /**
     * Both constructors increment this, so ids start at 0 and follow creation order across all
     * instances.
     */
    private static int regionCounter = 0;
    public int nextOperationId;

    public HjNextRegionExpr() {
        nextOperationId = regionCounter++;
    }

    public HjNextRegionExpr(RegionExit regionExit) {
        nextOperationId = regionCounter++;
        this.regionExit = regionExit;
    }

    public String getNextOperationId() {
        return nextOperationId + "";
    }

    public void apply(Switch sw) {
    }

    public Type getType() {
        return RefType.v();
    }

    public Object clone() {
        // The clone drops the region exit and draws a new id, so it prints as just "Next" and its
        // id differs from the original's.
        return new HjNextRegionExpr();
    }

    public List getUseBoxes() {
        return new ArrayList();
    }

    public String toString() {
        if (regionExit != null)
            return entryType() + "Region Entry";
        else
            return entryType();
    }

    public String entryType() {
        return "Next";
    }
}
