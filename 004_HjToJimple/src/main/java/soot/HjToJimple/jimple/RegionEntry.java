package soot.HjToJimple.jimple;

/*
 * A region entry, linked to the exit that closes its region
 */

public interface RegionEntry extends Region {

  /**
   * Entry and exit point at each other; in HjRegionEntry, setting the exit does not update the
   * exit's entry.
   */
  public RegionExit getExit();
  public void setExit(RegionExit regionExit);
}
