package soot.HjToJimple.jimple;

/*
 * A signal region entry
 */

public interface SignalRegionExpr extends RegionEntry {

}
