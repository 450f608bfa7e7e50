package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.util.LoopDomain;
import soot.Local;
import soot.jimple.Stmt;

/*
 * A Java loop (for, while, do) region entry
 */

public interface LoopRegionExpr extends RegionEntry {

  /**
   * A labeled loop has domains and is lowered by the passes; an unlabeled one is left as it is.
   */
  public boolean isLabeled();

  public void addLocal(Local local);
  public List<Local> getLocals();
  public void addLocals(List<Local> locals);
  public void setLocals(List<Local> locals);

  /**
   * One LoopDomain holds all the domains of a labeled loop.
   */
  public void setDomains(LoopDomain domains);
  public LoopDomain getDomains();

  public Stmt getLoopEntry();
  public void setLoopEntry(Stmt entry);
  /**
   * A loop has one entry statement but may have several exit statements and several back edges.
   */
  public List<Stmt> getLoopExits();
  public void addLoopExit(Stmt stmt);
  public void setLoopExits(List<Stmt> exits);
  public List<Stmt> getBackEdges();
  public void addBackEdge(Stmt edge);
  public void setBackEdges(List<Stmt> backEdges);

  public boolean hasBranch();
  public void hasBranch(boolean branch);

  public List getUseUnits();
}
