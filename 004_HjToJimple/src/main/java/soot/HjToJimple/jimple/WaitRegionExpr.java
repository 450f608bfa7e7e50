package soot.HjToJimple.jimple;

/*
 * A wait region entry
 */

public interface WaitRegionExpr extends RegionEntry {

}
