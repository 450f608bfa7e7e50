package soot.HjToJimple.jimple;

/*
 * A next region entry
 */

public interface NextRegionExpr extends RegionEntry {

  /**
   * The id passed to the runtime's doNext1 for a next with a clause.
   */
  public String getNextOperationId();
}
