package soot.HjToJimple.jimple;

/*
 * A region exit, linked back to the entry it closes
 */

public interface RegionExit extends Region {

  /**
   * The entry this exit closes; null when none is set.
   */
  public RegionEntry getEntry();
  public void setEntry(RegionEntry regionEntry);
}
