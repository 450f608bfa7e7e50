package soot.HjToJimple.jimple;

import soot.UnitPrinter;

/**
 * Base of the region entries: holds the exit that closes the region and prints the entry as its
 * toString text.
 */
public abstract class HjRegionEntry implements RegionEntry {
  protected RegionExit regionExit;

  public RegionExit getExit() {
    return regionExit;
  }

  public void setExit(RegionExit regionExit) {
    this.regionExit = regionExit;
  }

  public abstract Object clone();

  public void toString(UnitPrinter up) {
    up.literal(toString());
  }

  /**
   * An entry is equivalent only to itself, as the passes pair entries and exits by identity.
   */
  public boolean equivTo(Object c) {
    return equals(c);
  }

  public int equivHashCode() {
    return hashCode();
  }
}
