package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.RefType;
import soot.Type;
import soot.UnitPrinter;
import soot.util.Switch;

/**
 * Base of the region entries: holds the exit that closes the region and prints the entry as its
 * toString text. An entry is no value of its own: it visits nothing, reads no locals unless it
 * says so, and has no type of its own.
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

  /**
   * Switch visitors see nothing for an entry.
   */
  public void apply(Switch sw) {
  }

  public List getUseBoxes() {
    return Collections.emptyList();
  }

  public Type getType() {
    return RefType.v();
  }

  public void toString(UnitPrinter up) {
    // Printing goes through toString as a literal, so subclasses change the printed form only by
    // overriding toString.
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
