package soot.HjToJimple.jimple;

/*
 * An isolate region entry
 */

public interface IsolateRegionExpr extends RegionEntry {

}
