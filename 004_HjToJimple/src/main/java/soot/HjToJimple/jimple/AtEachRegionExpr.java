/*
 * Declares a region entry for an ateach region that holds its bound locals, a Dist or an HjArray,
 * and lists of clocks and places. Unlike the async entry, places can only be added, removed or
 * tested, with no getter or setter for the whole list. apply takes a Switch.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjArray;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.util.Switch;

/*
 * An ateach region entry
 */

public interface AtEachRegionExpr extends RegionEntry {
  
  public void apply(Switch sw);

  public void addLocal(Local local);
  public List<Local> getLocals();
  public void addLocals(List<Local> locals);
  public void setLocals(List<Local> locals);

  public boolean isDist();
  public void setDist(Dist dist);
  public Dist getDist();
  public void setHjArray(HjArray array);
  public HjArray getHjArray();
    
  public void setClocks(List<Clock> clocks);  
  public List<Clock> getClocks();
  public boolean addClock(Clock clock);
  public void addClocks(List<Clock> clocks);
  public boolean removeClock(Clock clock);
  public boolean hasClock(Clock clock);
  
  public boolean addPlace(Place place);
  public void addPlaces(List<Place> places);
  public boolean removePlace(Place place);
  public boolean hasPlace(Place place);
}
