package soot.HjToJimple.jimple;

import soot.jimple.Expr;

/*
 * The expression held by a region statement: the entry or the exit of a region
 */

public interface Region extends Expr {

  /**
   * The kind of region, e.g. "Finish"; the entries print it before "Region Entry".
   */
  public String entryType();
}
