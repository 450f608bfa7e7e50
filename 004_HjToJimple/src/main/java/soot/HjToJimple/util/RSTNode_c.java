package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import soot.Body;
import soot.HjToJimple.jimple.AsyncRegionExpr;
import soot.HjToJimple.jimple.AtEachRegionExpr;
import soot.HjToJimple.jimple.AtomicRegionExpr;
import soot.HjToJimple.jimple.FinishRegionExpr;
import soot.HjToJimple.jimple.ForEachRegionExpr;
import soot.HjToJimple.jimple.ForLoopRegionExpr;
import soot.HjToJimple.jimple.LoopRegionExpr;
import soot.HjToJimple.jimple.NextRegionExpr;
import soot.HjToJimple.jimple.Region;
import soot.HjToJimple.jimple.RegionStmt;
import soot.Local;
import soot.SootMethod;
import soot.Unit;
import soot.ValueBox;
import soot.jimple.Stmt;

/**
 * A method node holds the method (and, as the sub-node of a call site, the call statement too); a
 * region node holds the region's entry statement. The kind of a region node is the kind of its
 * region expression.
 */
public class RSTNode_c implements RSTNode {

	/**
	 * A RegionStmt for a region node; for a method node that is the sub-node of a call site, the
	 * call statement.
	 */
	protected Stmt nodeStmt;
	protected SootMethod nodeMethod;
	protected RSTNode parent;
	protected List<RSTNode> subNodes = new ArrayList<RSTNode>();
	protected CFGNode rcfg;

	public RSTNode_c() {

	}

	public boolean isMethodNode() {
		// A node holding both a method and a statement counts as a method node, so nodeUnits takes
		// the whole body.
		return nodeMethod != null;
	}

	public boolean isRegionNode() {
		// instanceof is false for null, so a node with no statement is not a region node.
		return nodeStmt instanceof RegionStmt;
	}

	/**
	 * The region expression of a region node, else null.
	 */
	protected Region regionExpr() {
		// Null for a non-region node, so every isXNode test below is false then.
		return isRegionNode() ? ((RegionStmt) nodeStmt).getRegionExpr() : null;
	}

	public boolean isForEachNode() {
		return regionExpr() instanceof ForEachRegionExpr;
	}

	/**
	 * An HJ for over a region or a Java loop.
	 */
	public boolean isForLoopNode() {
		return regionExpr() instanceof ForLoopRegionExpr || regionExpr() instanceof LoopRegionExpr;
	}

	public boolean isFinishNode() {
		return regionExpr() instanceof FinishRegionExpr;
	}

	public boolean isAsyncNode() {
		return regionExpr() instanceof AsyncRegionExpr;
	}

	/**
	 * A Java loop with domains, which the passes lower.
	 */
	public boolean isLabeledForLoopNode() {
		// Both regionExpr calls read the same nodeStmt, so the cast holds once the instanceof test
		// passes.
		return regionExpr() instanceof LoopRegionExpr && ((LoopRegionExpr) regionExpr()).isLabeled();
	}

	public boolean isAtEachNode() {
		return regionExpr() instanceof AtEachRegionExpr;
	}

	public boolean isAtomicNode() {
		return regionExpr() instanceof AtomicRegionExpr;
	}

	public boolean isNextNode() {
		return regionExpr() instanceof NextRegionExpr;
	}

	/**
	 * The domains of a foreach, for or Java loop node, else null.
	 */
	public LoopDomain getLoopDomains() {
		Region region = regionExpr();
		if (region instanceof ForEachRegionExpr) {
			return ((ForEachRegionExpr) region).getDomains();
		}
		if (region instanceof ForLoopRegionExpr) {
			return ((ForLoopRegionExpr) region).getDomains();
		}
		if (region instanceof LoopRegionExpr) {
			return ((LoopRegionExpr) region).getDomains();
		}
		return null;
	}

	/**
	 * The statements of the node in body: a method's whole body; a region from its entry to its
	 * connected exit, both included, or only the entry when nothing is connected.
	 */
	protected List<Unit> nodeUnits(Body body) {
		List<Unit> units = new ArrayList<Unit>();
		// Only a region node that is not also a method node is cut to its span.
		if (isRegionNode() && !isMethodNode()) {
			Stmt exit = getRegionStmt().getConnect();
			if (exit == null) {
				units.add(nodeStmt);
			} else {
				// The iterator includes both ends; the entry and the exit must both be in body's
				// units, the exit after the entry.
				for (Iterator<Unit> iter = body.getUnits().iterator(nodeStmt, exit); iter.hasNext();) {
					units.add(iter.next());
				}
			}
		} else {
			units.addAll(body.getUnits());
		}
		return units;
	}

	public Set<Local> collectDefs(Body body) {
		// LinkedHashSet keeps first-seen order and drops repeats.
		Set<Local> defs = new LinkedHashSet<Local>();
		for (Unit unit : nodeUnits(body)) {
			addLocals(unit.getDefBoxes(), defs);
		}
		return defs;
	}

	public Set<Local> collectUses(Body body) {
		Set<Local> uses = new LinkedHashSet<Local>();
		for (Unit unit : nodeUnits(body)) {
			addLocals(unit.getUseBoxes(), uses);
		}
		return uses;
	}

	/**
	 * The locals read, in statement order, before the node writes them: the values that flow into
	 * the node. A statement's reads come before its writes.
	 */
	public Set<Local> collectEarlyUses(Body body) {
		Set<Local> earlyUses = new LinkedHashSet<Local>();
		Set<Local> defs = new LinkedHashSet<Local>();
		for (Unit unit : nodeUnits(body)) {
			Set<Local> uses = new LinkedHashSet<Local>();
			addLocals(unit.getUseBoxes(), uses);
			// A local written earlier in the node no longer counts, since its value comes from
			// inside. E.g. x = 1; y = x; z = w gives {w}.
			uses.removeAll(defs);
			earlyUses.addAll(uses);
			// Defs are added after the same unit's uses, so i = i + 1 counts i as an early use.
			addLocals(unit.getDefBoxes(), defs);
		}
		return earlyUses;
	}

	private static void addLocals(List<ValueBox> boxes, Set<Local> locals) {
		for (ValueBox box : boxes) {
			// Boxes holding anything but a Local are skipped; a local inside an expression has a
			// use box of its own.
			if (box.getValue() instanceof Local) {
				locals.add((Local) box.getValue());
			}
		}
	}

	public boolean hasSubNode(RSTNode subNode) {
		// Compares with equals; since addSubNode keeps repeats, a node may be listed more than
		// once.
		return subNodes.contains(subNode);
	}

	public void addSubNode(RSTNode subNode) {
		// Sets no parent on subNode; callers link the parent with setParent.
		subNodes.add(subNode);
	}

	public void addSubNodes(List<RSTNode> subNodes) {
		this.subNodes.addAll(subNodes);
	}

	public void clearSubNodes() {
		subNodes.clear();
	}

	public List<RSTNode> getSubNodes() {
		return subNodes;
	}

	/**
	 * Keeps the list itself, so nodes given the same list share their sub-nodes.
	 */
	public void setSubNodes(List<RSTNode> subNodes) {
		this.subNodes = subNodes;
	}

	public Stmt getNodeStmt() {
		return nodeStmt;
	}

	public RegionStmt getRegionStmt() {
		return isRegionNode() ? (RegionStmt) nodeStmt : null;
	}

	public SootMethod getNodeMethod() {
		return nodeMethod;
	}

	public void setNodeValue(Stmt nodeStmt) {
		this.nodeStmt = nodeStmt;
	}

	public void setNodeValue(SootMethod nodeMethod) {
		// Separate from the statement setter, so a node can hold both a method and a statement.
		this.nodeMethod = nodeMethod;
	}

	public RSTNode getParent() {
		return parent;
	}

	public void setParent(RSTNode parent) {
		this.parent = parent;
	}

	public CFGNode getRCFG() {
		return rcfg;
	}

	public void setRCFG(CFGNode region) {
		rcfg = region;
	}

	/**
	 * "Method " and the method, or the region's kind and its entry statement.
	 */
	public String toString() {
		if (isMethodNode()) {
			return "Method " + nodeMethod;
		}
		if (isRegionNode()) {
			return getRegionStmt().entryType() + " " + nodeStmt;
		}
		return "Node " + nodeStmt;
	}
}
