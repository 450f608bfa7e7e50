package soot.HjToJimple.jimple;

import java.util.List;

/*
 * An isolated region entry
 */

public interface IsolatedRegionExpr extends RegionEntry {

  /**
   * The HjObjects the region is isolated on, or null for none.
   */
  public List getObjects();
  /**
   * Null means the region is isolated on no objects.
   */
  public void setObjects(List objectList);
}
