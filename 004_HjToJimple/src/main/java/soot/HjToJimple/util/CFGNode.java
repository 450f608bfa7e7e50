package soot.HjToJimple.util;

import java.util.List;

import soot.jimple.Stmt;

/**
 * A node of a region control flow graph: the statement it stands for, with its in and out nodes.
 */
public interface CFGNode {

	/**
	 * The statement this node stands for in the region control flow graph.
	 */
	Stmt getNodeStmt();

	/**
	 * The out nodes in the order added, a node possibly more than once; null while there are none.
	 */
	List<CFGNode> getOuts();

	/**
	 * The first out node, or null.
	 */
	CFGNode getOut();

	/**
	 * Records only the out edge, and a repeat adds a second entry; the matching in edge is added
	 * separately with addIn.
	 */
	void addOut(CFGNode out);

	/**
	 * Removes one occurrence of out.
	 */
	void removeOut(CFGNode out);

	/**
	 * The in nodes in the order added; never null.
	 */
	List<CFGNode> getIns();

	/**
	 * Duplicates are kept, and nothing checks that this node is among in's outs.
	 */
	void addIn(CFGNode in);
}
