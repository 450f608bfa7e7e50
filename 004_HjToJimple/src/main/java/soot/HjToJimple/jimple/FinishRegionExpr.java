/*
 * Declares a finish region entry that also carries a list of places, which callers can replace,
 * extend, query and prune.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.Place;

/*
 * A finish region entry
 */

public interface FinishRegionExpr extends RegionEntry {

  public void setPlaces(List<Place> places);
  public List<Place> getPlaces();
  public boolean addPlace(Place place);
  public void addPlaces(List<Place> places);
  public boolean removePlace(Place place);
  public boolean hasPlace(Place place);
}
