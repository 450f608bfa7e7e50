package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.RefType;
import soot.Type;
import soot.UnitPrinter;
import soot.util.Switch;

/**
 * Exit of a region. The passes find the end of a region by comparing the expression of each
 * region statement with the entry's exit, so an exit stands for one region only.
 */
public class HjRegionExit implements RegionExit {
  protected RegionEntry regionEntry;

  public HjRegionExit() {
  }

  public HjRegionExit(RegionEntry regionEntry) {
    this.regionEntry = regionEntry;
  }

  public RegionEntry getEntry() {
    return regionEntry;
  }

  public void setEntry(RegionEntry regionEntry) {
    this.regionEntry = regionEntry;
  }

  public void apply(Switch sw) {
  }

  public List getUseBoxes() {
    return Collections.emptyList();
  }

  public Type getType() {
    return RefType.v();
  }

  public Object clone() {
    // The copy points at the same entry, but that entry's exit stays this object, so the passes do
    // not take the copy as that region's end.
    return new HjRegionExit(regionEntry);
  }

  /**
   * The kind of the region it closes, or "" when no entry is set.
   */
  public String entryType() {
    return regionEntry == null ? "" : regionEntry.entryType();
  }

  public String toString() {
    return entryType() + "Region Exit";
  }

  public void toString(UnitPrinter up) {
    up.literal(toString());
  }

  public boolean equivTo(Object c) {
    // Object identity: two exits of the same entry are not equivalent.
    return equals(c);
  }

  public int equivHashCode() {
    return hashCode();
  }
}
