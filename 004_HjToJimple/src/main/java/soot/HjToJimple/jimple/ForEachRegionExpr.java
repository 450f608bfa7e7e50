/*
 * Declares a region entry for a foreach region that holds its bound locals, one LoopDomain, and
 * lists of clocks and places. Each list can be replaced whole, read, or changed one member at a
 * time through the add, remove and has methods, and apply takes a Switch.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.util.Switch;

/* 
 * A foreach finish region entry
 */

public interface ForEachRegionExpr extends RegionEntry {
  
  public void apply(Switch sw);

  public void addLocal(Local local);
  public List<Local> getLocals();
  public void addLocals(List<Local> locals);
  public void setLocals(List<Local> locals);

  public void setDomains(LoopDomain domains);
  public LoopDomain getDomains();
  
  public void setClocks(List<Clock> clocks);
  public List<Clock> getClocks();
  public boolean addClock(Clock clock);
  public void addClocks(List<Clock> clocks);
  public boolean removeClock(Clock clock);
  public boolean hasClock(Clock clock);
  
  public void setPlaces(List<Place> places);
  public List<Place> getPlaces();
  public boolean addPlace(Place place);
  public void addPlaces(List<Place> places);
  public boolean removePlace(Place place);
  public boolean hasPlace(Place place);
}
