/*
 * Declares a tree node that is tested by kind through the is-predicates and carries a loop domain,
 * a statement or method, child and parent links, and an attached CFGNode. It also reports sets of
 * locals defined, used and early-used with respect to a given Body.
 */
package soot.HjToJimple.util;

import java.util.List;
import java.util.Set;

import soot.Body;
import soot.HjToJimple.jimple.RegionStmt;
import soot.Local;
import soot.SootMethod;
import soot.jimple.Stmt;

public interface RSTNode {

	public boolean isMethodNode();
	public boolean isRegionNode();
	public boolean isForEachNode();
	public boolean isForLoopNode();
	public boolean isFinishNode();
	public boolean isAsyncNode();
	public boolean isLabeledForLoopNode();
	public boolean isAtEachNode();
	public boolean isAtomicNode();
	public boolean isNextNode();

	public LoopDomain getLoopDomains();
	
	public Set<Local> collectDefs(Body body);
	
	public Set<Local> collectUses(Body body);

	public Set<Local> collectEarlyUses(Body body);
	
	public boolean hasSubNode(RSTNode subNode);
	
	public void addSubNode(RSTNode subNode);
	
	public void addSubNodes(List<RSTNode> subNodes);

	public void clearSubNodes();
	
	public List<RSTNode> getSubNodes();
	
	public void setSubNodes(List<RSTNode> subNodes);
	
	
	public Stmt getNodeStmt();
	
	public RegionStmt getRegionStmt();
	
	public SootMethod getNodeMethod();
	
	/**
	 * Two overloads set the node's payload, one for a statement and one for a method, matching
	 * getNodeStmt and getNodeMethod.
	 */
	public void setNodeValue(Stmt nodeStmt);
	
	public void setNodeValue(SootMethod nodeMethod);
	
	public RSTNode getParent();
	
	public void setParent(RSTNode parent);
	
	public CFGNode getRCFG();
	
	public void setRCFG(CFGNode region);

	
	public String toString();
	
}
