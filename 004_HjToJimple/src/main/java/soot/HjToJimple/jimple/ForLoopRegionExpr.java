/*
 * Declares a region entry for a forloop region with the same locals, LoopDomain, clock and place
 * members as the foreach entry. It also records the loop's control-flow shape as Jimple
 * statements: one entry statement, lists of exit and back-edge statements, and a branch flag.
 */
package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.jimple.Stmt;
import soot.util.Switch;

/*
 * A forloop Hj region entry
 */

public interface ForLoopRegionExpr extends RegionEntry {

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

  public Stmt getLoopEntry();
  public void setLoopEntry(Stmt entry);
  public List<Stmt> getLoopExits();
  public void addLoopExit(Stmt stmt);
  public void setLoopExits(List<Stmt> exits);
  public List<Stmt> getBackEdges();
  public void addBackEdge(Stmt edge);
  public void setBackEdges(List<Stmt> backEdges);

  /**
   * hasBranch is overloaded, so the form with no argument reads the flag and the form with a
   * boolean sets it.
   */
  public boolean hasBranch();
  public void hasBranch(boolean branch);
}
