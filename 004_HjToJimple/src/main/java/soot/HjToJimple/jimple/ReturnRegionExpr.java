package soot.HjToJimple.jimple;

/*
 * A region marker standing for a return of the method
 */

public interface ReturnRegionExpr extends Region {

}
