package soot.HjToJimple.jimple;

/*
 * An atomic region entry
 */

public interface AtomicRegionExpr extends RegionEntry {

}
