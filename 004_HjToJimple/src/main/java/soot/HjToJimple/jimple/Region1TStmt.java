package soot.HjToJimple.jimple;

/**
 * An async entry statement with a status label: the statements between it and the label compute
 * whether the async is ready to run, and the label's NopRegionExpr holds the result.
 */
public class Region1TStmt extends HjRegionStmt {
	protected RegionStmt label;

	public Region1TStmt(Region regionExpr, RegionStmt label) {
		super(regionExpr);
		this.label = label;
	}

	public RegionStmt getLabel() {
		return label;
	}

	public Object clone() {
		// The copy keeps the same status label, not a clone of it, and copies connect and scratch.
		Region1TStmt copy = new Region1TStmt(regionExpr, label);
		copy.connect = connect;
		copy.scratch = scratch;
		return copy;
	}
}
