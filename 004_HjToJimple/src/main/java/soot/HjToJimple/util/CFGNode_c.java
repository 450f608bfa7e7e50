/*
 * A mutable graph node that holds one statement. addOut and addIn each record only their own end
 * of an edge, so linking two nodes takes one call on each node. outs is created on the first
 * addOut, and ins is created with the node.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.List;

import soot.jimple.Stmt;

public class CFGNode_c implements CFGNode {

	protected Stmt nodeStmt;
	protected List<CFGNode> outs;
	protected List<CFGNode> ins = new ArrayList<CFGNode>();

	public CFGNode_c(Stmt nodeStmt) {
		this.nodeStmt = nodeStmt;
	}

	public Stmt getNodeStmt() {
		return nodeStmt;
	}

	public List<CFGNode> getOuts() {
		return outs;
	}

	public CFGNode getOut() {
		// A list that was never created and a list emptied by removeOut both give null here.
		return outs == null || outs.isEmpty() ? null : outs.get(0);
	}

	public void addOut(CFGNode out) {
		if (outs == null) {
			outs = new ArrayList<CFGNode>();
		}
		outs.add(out);
	}

	public void removeOut(CFGNode out) {
		if (outs != null) {
			outs.remove(out);
		}
	}

	public List<CFGNode> getIns() {
		return ins;
	}

	public void addIn(CFGNode in) {
		ins.add(in);
	}

	public String toString() {
		return "CFGNode: " + nodeStmt;
	}
}
