package soot.HjToJimple.jimple;

import java.util.List;

import soot.UnitPrinter;
import soot.jimple.Stmt;
import soot.jimple.internal.AbstractStmt;

/**
 * A region statement: it falls through to the next statement and reports the uses of its region,
 * so passes that move it see the locals the region reads. The connect link is a plain reference,
 * not a unit box, so removing or inserting statements never retargets it.
 */
public class HjRegionStmt extends AbstractStmt implements RegionStmt {
	protected Region regionExpr;
	/**
	 * Null until setConnect is called. setConnect casts its entry, so it takes only HjRegionStmt
	 * entries.
	 */
	protected Stmt connect;
	/**
	 * 0 until a pass sets it.
	 */
	protected int scratch;

	public HjRegionStmt(Region regionExpr) {
		this.regionExpr = regionExpr;
	}

	/**
	 * Links an entry statement to the exit statement that closes its region.
	 */
	public static void setConnect(RegionStmt entry, RegionStmt exit) {
		((HjRegionStmt) entry).connect = exit;
	}

	public Region getRegionExpr() {
		return regionExpr;
	}

	public Stmt getConnect() {
		return connect;
	}

	public String entryType() {
		return regionExpr.entryType();
	}

	public int getScratch() {
		return scratch;
	}

	public void setScratch(int scratch) {
		this.scratch = scratch;
	}

	public List getUseBoxes() {
		// Delegates to the region, so an entry over places or clocks reports their locals, and an
		// HjRegionExit reports none.
		return regionExpr.getUseBoxes();
	}

	public boolean fallsThrough() {
		return true;
	}

	/**
	 * Never branches, so control flow treats it as an ordinary statement in sequence.
	 */
	public boolean branches() {
		return false;
	}

	/**
	 * The copy shares the region expression, so entries and exits still pair by identity in a
	 * cloned body, and keeps the connect link and the scratch value.
	 */
	public Object clone() {
		HjRegionStmt copy = new HjRegionStmt(regionExpr);
		copy.connect = connect;
		copy.scratch = scratch;
		return copy;
	}

	public String toString() {
		return regionExpr.toString();
	}

	public void toString(UnitPrinter up) {
		up.literal(toString());
	}
}
