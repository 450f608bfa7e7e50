package soot.HjToJimple.jimple;

import soot.jimple.Stmt;

/*
 * A statement marking where a region begins or ends in a body
 */

public interface RegionStmt extends Stmt {

  /**
   * Compare it with an entry's exit to find where that entry's region ends.
   */
  public Region getRegionExpr();

  /**
   * The statement that closes the region of this one, or null when it stands alone.
   */
  public Stmt getConnect();

  public String entryType();

  /**
   * A free int kept on the statement by a pass, e.g. the pc of a finish exit.
   */
  public int getScratch();
  public void setScratch(int scratch);
}
