/*
 * Models a loop region entry that records the loop's entry statement, its exit statements and its
 * back-edge statements, each wrapped in a statement box. getUseUnits hands out those boxes
 * themselves. Raw statement lists are kept alongside the boxes, but every getter and toString
 * reads through the boxes, so a box retargeted with setUnit shows its new statement there while
 * the raw lists do not change. Setting a LoopDomain marks the loop as labeled, and only then do
 * the domain's use boxes and the added locals count as used values.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.LoopDomain;
import soot.Local;
import soot.RefType;
import soot.Type;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.internal.StmtBox;
import soot.util.Switch;

public class HjLoopRegionExpr extends HjRegionEntry implements LoopRegionExpr {
    protected StmtBox entryStmtBox;
    protected List<Stmt> exitStmts;
    protected List<Stmt> backEdgeStmts;
    /**
     * Every add and set method keeps these in step with the raw lists. getLoopExits, getBackEdges,
     * getUseUnits and toString all read these boxes.
     */
    protected List<StmtBox> exitStmtBoxes = null;
    protected List<StmtBox> backEdgeStmtBoxes = null;

    protected List<Local> locals;

    /**
     * Null until setDomains is called. A non-null value makes isLabeled true and changes what
     * getUseBoxes and toString produce.
     */
    protected LoopDomain domains;

    /**
     * Read and written only through the two hasBranch methods, and false unless set.
     */
    protected boolean hasBranch;

    /**
     * Leaves entryStmtBox null. setLoopEntry must run before getLoopEntry, clone or toString,
     * which all read the box's unit.
     */
    public HjLoopRegionExpr() {
        exitStmts = new ArrayList<>();
        exitStmtBoxes = new ArrayList<>();
        backEdgeStmts = new ArrayList<>();
        backEdgeStmtBoxes = new ArrayList<>();
        locals = new ArrayList<>();
    }

    /**
     * Stores the caller's lists themselves, not copies, so later addLoopExit or addBackEdge calls
     * also append to those lists. Each statement gets its own new box.
     */
    public HjLoopRegionExpr(Stmt entryStmt, List<Stmt> exitStmts, List<Stmt> backEdgeStmts) {
        this.entryStmtBox = (StmtBox) Jimple.v().newStmtBox(entryStmt);
        this.exitStmts = exitStmts;
        this.exitStmtBoxes = new ArrayList<>();
        for (Stmt stmt : exitStmts) {
            this.exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(stmt));
        }
        this.backEdgeStmts = backEdgeStmts;
        this.backEdgeStmtBoxes = new ArrayList<>();
        for (Stmt stmt : backEdgeStmts) {
            this.backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(stmt));
        }
        this.locals = new ArrayList<>();
    }

    public HjLoopRegionExpr(Stmt entryStmt, List<Stmt> exitStmts, List<Stmt> backEdgeStmts, RegionExit regionExit) {
        this(entryStmt, exitStmts, backEdgeStmts);
        this.regionExit = regionExit;
    }

    public void apply(Switch sw) {
    }

    public boolean isLabeled() {
        return domains != null;
    }

    public void addLocal(Local local) {
        locals.add(local);
    }

    public List<Local> getLocals() {
        return locals;
    }

    public void addLocals(List<Local> locals) {
        this.locals.addAll(locals);
    }

    public void setLocals(List<Local> locals) {
        this.locals = locals;
    }

    public void setDomains(LoopDomain domains) {
        this.domains = domains;
    }

    public LoopDomain getDomains() {
        return domains;
    }

    public Stmt getLoopEntry() {
        return (Stmt) entryStmtBox.getUnit();
    }

    public void setLoopEntry(Stmt entryStmt) {
        // Creates the box on first use, as needed after the no-argument constructor. Later calls
        // retarget the existing box, so a holder of the box from getUseUnits sees the new entry.
        if (this.entryStmtBox == null) {
            this.entryStmtBox = (StmtBox) Jimple.v().newStmtBox(entryStmt);
        } else {
            this.entryStmtBox.setUnit(entryStmt);
        }
    }

    /**
     * Builds a fresh list from the boxes, so changing the returned list does not affect the
     * region.
     */
    public List<Stmt> getLoopExits() {
        ArrayList<Stmt> stmtList = new ArrayList<>();
        for (StmtBox stmtBox : exitStmtBoxes) {
            stmtList.add((Stmt) stmtBox.getUnit());
        }
        return stmtList;
    }

    public void addLoopExit(Stmt exitStmt) {
        exitStmts.add(exitStmt);
        exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(exitStmt));
    }

    public void setLoopExits(List<Stmt> exitStmtList) {
        exitStmts = exitStmtList;
        // The box list is cleared and refilled in place with one new box per statement. For
        // example, passing two statements leaves exactly two exit boxes, whatever was there
        // before.
        exitStmtBoxes.clear();
        for (Stmt stmt : exitStmts) {
            exitStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(stmt));
        }
    }

    public List<Stmt> getBackEdges() {
        ArrayList<Stmt> stmtList = new ArrayList<>();
        for (StmtBox stmtBox : backEdgeStmtBoxes) {
            stmtList.add((Stmt) stmtBox.getUnit());
        }
        return stmtList;
    }

    public void addBackEdge(Stmt backEdgeStmt) {
        backEdgeStmts.add(backEdgeStmt);
        backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(backEdgeStmt));
    }

    public void setBackEdges(List<Stmt> backEdges) {
        this.backEdgeStmts = backEdges;
        // Same in-place refill as setLoopExits: the old back-edge boxes are dropped and one new
        // box is made per statement.
        this.backEdgeStmtBoxes.clear();
        for (Stmt stmt : this.backEdgeStmts) {
            this.backEdgeStmtBoxes.add((StmtBox) Jimple.v().newStmtBox(stmt));
        }
    }

    public boolean hasBranch() {
        return hasBranch;
    }

    public void hasBranch(boolean hasBranch) {
        this.hasBranch = hasBranch;
    }

    public List getUseBoxes() {
        // For a labeled loop, the domain's use boxes come first, then one new HjValueBox per local
        // in insertion order, so two locals add two boxes after the domain's. An unlabeled loop
        // reports none, even if locals were added.
        if (domains != null) {
            ArrayList useBoxesList = new ArrayList();
            useBoxesList.addAll(domains.getUseBoxes());
            for (Local local : locals) {
                useBoxesList.add(new HjValueBox(local));
            }
            return useBoxesList;
        }
        return Collections.emptyList();
    }

    public List getUseUnits() {
        // Entry box first, then every exit box, then every back-edge box. One exit and two back
        // edges give four boxes.
        ArrayList<StmtBox> useBoxList = new ArrayList<>();
        useBoxList.add(entryStmtBox);
        useBoxList.addAll(exitStmtBoxes);
        useBoxList.addAll(backEdgeStmtBoxes);
        return useBoxList;
    }

    public Type getType() {
        return RefType.v();
    }

    public Object clone() {
        // The clone shares the raw exit and back-edge lists with this region but gets new boxes.
        // Domains, locals and the branch flag are not copied.
        return new HjLoopRegionExpr((Stmt) entryStmtBox.getUnit(), exitStmts, backEdgeStmts, regionExit);
    }

    public String toString() {
        // Both branches print the entry, exit and back-edge statements the same way, showing a
        // RegionStmt by its entry type and any other statement by its own text. Only the labeled
        // branch adds the locals and domains first.
        if (domains == null) {
            String result = entryType() + "Region Entry";
            Stmt stmt = (Stmt) entryStmtBox.getUnit();
            if (stmt instanceof RegionStmt)
                result += "\n Entry Stmt: " + ((RegionStmt) stmt).entryType();
            else
                result += "\n Entry Stmt: " + stmt;
            result += "\n Exit Stmt: ";
            for (StmtBox stmtBox : exitStmtBoxes) {
                stmt = (Stmt) stmtBox.getUnit();
                if (stmt instanceof RegionStmt)
                    result += ((RegionStmt) stmt).entryType() + " ";
                else
                    result += stmt + " ";
            }
            result += "\n BackEdge Stmt: ";
            for (StmtBox stmtBox : backEdgeStmtBoxes) {
                stmt = (Stmt) stmtBox.getUnit();
                if (stmt instanceof RegionStmt)
                    result += ((RegionStmt) stmt).entryType() + " ";
                else
                    result += stmt + " ";
            }
            return result;
        } else {
            String result = entryType() + "Region Entry Locals: ";
            for (Local local : locals) {
                result += local + " ";
            }
            result += "\n Region Loop Domains: " + domains;
            Stmt stmt = (Stmt) entryStmtBox.getUnit();
            if (stmt instanceof RegionStmt)
                result += "\n Entry Stmt: " + ((RegionStmt) stmt).entryType();
            else
                result += "\n Entry Stmt: " + stmt;
            result += "\n Exit Stmt: ";
            for (StmtBox stmtBox : exitStmtBoxes) {
                stmt = (Stmt) stmtBox.getUnit();
                if (stmt instanceof RegionStmt)
                    result += ((RegionStmt) stmt).entryType() + " ";
                else
                    result += stmt + " ";
            }
            result += "\n BackEdge Stmt: ";
            for (StmtBox stmtBox : backEdgeStmtBoxes) {
                stmt = (Stmt) stmtBox.getUnit();
                if (stmt instanceof RegionStmt)
                    result += ((RegionStmt) stmt).entryType() + " ";
                else
                    result += stmt + " ";
            }
            return result;
        }
    }

    public String entryType() {
        return "Loop";
    }
}
