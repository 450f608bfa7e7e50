package soot.HjToJimple.jimple;

import soot.Value;

/*
 * A region entry that does nothing at run time, e.g. the status label of an async
 */

public interface NopRegionExpr extends RegionEntry {

  /**
   * The value the nop carries, e.g. the ready status of an async.
   */
  public Value getNopValue();
  public void setNopValue(Value nopValue);
}
