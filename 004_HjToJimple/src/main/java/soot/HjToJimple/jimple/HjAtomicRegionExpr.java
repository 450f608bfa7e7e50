package soot.HjToJimple.jimple;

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

    /**
     * The copy shares this entry's exit and carries no other state.
     */
    public Object clone() {
        return new HjAtomicRegionExpr(regionExit);
    }

    public String toString() {
        // Prints as "AtomicRegion Entry", with no space after the kind.
        return entryType() + "Region Entry";
    }

    public String entryType() {
        return "Atomic";
    }
}
