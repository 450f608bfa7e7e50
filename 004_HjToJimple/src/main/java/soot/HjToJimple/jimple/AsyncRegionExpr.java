/*
 * Declares a region entry for an async region that holds a list of clocks and a list of places.
 * Setters replace a whole list, single members can be added, removed or tested, and apply takes a
 * Switch.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Place;
import soot.util.Switch;

/* 
 * An async finish region entry
 * 
 */

public interface AsyncRegionExpr extends RegionEntry {

  public void apply(Switch sw);

  public void setClocks(List<Clock> clocks); 
  public List<Clock> getClocks();
  public boolean addClock(Clock clock);
  public void addClocks(List<Clock> clocks);
  public boolean removeClock(Clock clock);
  public boolean hasClock(Clock clock);
  
  public void setPlaces(List<Place> places);
  public List<Place> getPlaces();
  public Place getPlace();
  public boolean addPlace(Place place);
  public void addPlaces(List<Place> places);
  public boolean removePlace(Place place);
  public boolean hasPlace(Place place);
}
