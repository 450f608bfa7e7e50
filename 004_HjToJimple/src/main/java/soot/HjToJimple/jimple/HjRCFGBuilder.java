package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import soot.Body;
import soot.HjToJimple.util.CFGNode;
import soot.HjToJimple.util.CFGNode_c;
import soot.HjToJimple.util.RSTNode;
import soot.Singletons;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.Stmt;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.graph.InverseGraph;
import soot.toolkits.graph.MHGPostDominatorsFinder;

/**
 * Builds a control flow graph per RST node. Nodes exist only for entries, region statements, join
 * points and branches, and straight-line statements are passed over.
 */
public class HjRCFGBuilder {
	public HjRCFGBuilder(Singletons.Global g) {
	}

	private static final HjRCFGBuilder instance = new HjRCFGBuilder(null);

	public static HjRCFGBuilder v() {
		return instance;
	}

	/**
	 * Build Region Control Flow Graph
	 */

	public void buildRCFG(RSTNode rstNode, Body body, MHGPostDominatorsFinder mhgDominator) {
		// The body and dominator arguments are not used. The method's own body is retrieved
		// instead.
		this.buildRCFG(rstNode, null);
	}

	public void buildRCFG(RSTNode rstNode, HashMap<Stmt, CFGNode> stmtCFGMap) {
		// Leaf RST nodes get no graph.
		if (rstNode.getSubNodes().size() == 0) {
			return;
		}

		if (stmtCFGMap == null) {
			// new map is initialized here
			stmtCFGMap = new HashMap<Stmt, CFGNode>();
		}

		// build RCFG for rstNode if it's a method
		if (rstNode.isMethodNode()) {
			SootMethod method = rstNode.getNodeMethod();
			Body body = method.retrieveActiveBody();

			// The post-dominator finder walks the inverse of this unit graph. Its getGraph()
			// therefore returns an InverseGraph, which the walk below relies on.
			MHGPostDominatorsFinder mhgDominator = new MHGPostDominatorsFinder(new BriefUnitGraph(body));
			buildRCFG(rstNode, body, mhgDominator, stmtCFGMap, true);
			checkAll(rstNode.getRCFG(), new HashSet<CFGNode>());
		} else {
			throw new RuntimeException("This buildRCFG method must be applied to method RST node");
		}
	}

	public void buildRCFG(RSTNode rstNode, Body body, MHGPostDominatorsFinder dominator,
			HashMap<Stmt, CFGNode> stmtCFGMap, boolean handleMethod) {
		if (rstNode.getSubNodes().size() == 0) {
			return;
		}

		if (stmtCFGMap == null) {
			// new map is initialized here
			stmtCFGMap = new HashMap<Stmt, CFGNode>();
		} else {
			// One map object is shared across nodes but cleared for each, so every region walk
			// starts with nothing visited.
			stmtCFGMap.clear();
		}

		CFGNode entry = null;
		if (rstNode.isMethodNode()) {
			// A method spans its first to last unit; a region spans its statement to its connected
			// exit.
			entry = buildRCFGInternal(null, (Stmt) body.getUnits().getFirst(), (Stmt) body.getUnits().getLast(), body,
					dominator, (InverseGraph) dominator.getGraph(), stmtCFGMap);
		} else {
			entry = buildRCFGInternal(null, rstNode.getRegionStmt(), rstNode.getRegionStmt().getConnect(), body,
					dominator, (InverseGraph) dominator.getGraph(), stmtCFGMap);

		}

		entry = cleanUpRCFG(entry, new HashSet<CFGNode>());

		rstNode.setRCFG(entry);
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			RSTNode node = nodeIter.next();
			// method sub nodes are only handled when handleMethod is set
			if (node.isMethodNode()) {
				// Nested method nodes are only rebuilt from their own bodies when the walk began
				// at a method.
				if (handleMethod)
					buildRCFG(node, stmtCFGMap);
				else
					continue;
			} else {
				buildRCFG(node, body, dominator, stmtCFGMap, handleMethod);
			}
		}
	}

	/**
	 * Cleans children first, each node once, as loops make the graph cyclic. A node whose two outs
	 * are the same child is detached from its in nodes, and the child takes over those ins.
	 */
	protected CFGNode cleanUpRCFG(CFGNode currentNode, HashSet<CFGNode> visited) {
		// terminate the recursion
		if (currentNode.getOuts() == null || !visited.add(currentNode)) {
			return currentNode;
		}

		List<CFGNode> nodeList = new ArrayList<CFGNode>();
		// Copied because outs are replaced while iterating.
		nodeList.addAll(currentNode.getOuts());

		Iterator<CFGNode> nodeIter = nodeList.iterator();
		while (nodeIter.hasNext()) {
			// Obtain one out-going node
			CFGNode subNode = nodeIter.next();
			CFGNode cleanNode = cleanUpRCFG(subNode, visited);

			if (subNode != cleanNode) {
				currentNode.removeOut(subNode);
				currentNode.addOut(cleanNode);
			}
		}

		nodeList = currentNode.getOuts();
		// Merge two redundant children that point to the same statement
		if (nodeList.size() == 2 && nodeList.get(0) == nodeList.get(1)) {
			assert (nodeList.get(0).getNodeStmt() == nodeList.get(1).getNodeStmt());
			assert (!(currentNode.getNodeStmt() instanceof RegionStmt));

			CFGNode subNode = nodeList.get(0);
			subNode.getIns().clear();
			subNode.getIns().addAll(currentNode.getIns());
			Iterator<CFGNode> inNodeIter = currentNode.getIns().iterator();
			while (inNodeIter.hasNext()) {
				CFGNode inNode = inNodeIter.next();
				// Every occurrence becomes the child, since an out list may hold the same node more
				// than once.
				Collections.replaceAll(inNode.getOuts(), currentNode, subNode);
			}
		}

		return currentNode;
	}

	protected CFGNode buildRCFGInternal(CFGNode currentNode, Stmt startStmt, Stmt endStmt, Body body,
			MHGPostDominatorsFinder dominator, InverseGraph graph, HashMap<Stmt, CFGNode> stmtCFGMap) {
		// The node passed in or, at top level, the new entry node. Callers always get the entry
		// back.
		CFGNode returnNode = currentNode;

		if (currentNode == null) {
			currentNode = new CFGNode_c(startStmt);
			returnNode = currentNode;
			// At top level the start statement becomes the entry node itself, and the walk resumes
			// at its successor.
			startStmt = (Stmt) body.getUnits().getSuccOf(startStmt);
		}
		// A null value marks a statement as visited with no node. containsKey tests visited, get
		// tests for a node.
		stmtCFGMap.put(startStmt, null);

		// A statement with more than one predecessor in the flow graph is a join
		// point and gets its own CFG node
		List<Unit> predList = graph.getSuccsOf(startStmt);
		// The graph is inverted, so its successors are the original predecessors.
		if (predList.size() > 1 && currentNode != null) {
			CFGNode node = new CFGNode_c(startStmt);
			currentNode.addOut(node);
			node.addIn(currentNode);
			currentNode = node;

			stmtCFGMap.put(startStmt, node);
		}

		if (startStmt == endStmt) {
			return returnNode;
		}

		if (startStmt instanceof RegionStmt) {
			// Build CFG node for this region statement
			if (stmtCFGMap.get(startStmt) == null) {
				CFGNode node = new CFGNode_c(startStmt);
				currentNode.addOut(node);
				node.addIn(currentNode);
				currentNode = node;

				stmtCFGMap.put(startStmt, node);
			}

			// Continue after the region, skipping the statements inside it
			Stmt connectStmt = ((RegionStmt) startStmt).getConnect();
			// A region without a connected exit is one statement. Otherwise the walk resumes after
			// the exit, skipping the region body.
			if (connectStmt != null) {
				startStmt = (Stmt) body.getUnits().getSuccOf(connectStmt);
			} else {
				startStmt = (Stmt) body.getUnits().getSuccOf(startStmt);
			}

			// Already visited successors are not walked again, which stops at loop back edges.
			if (!stmtCFGMap.containsKey(startStmt)) {
				// descend from the successor
				buildRCFGInternal(currentNode, startStmt, endStmt, body, dominator, graph, stmtCFGMap);
			}
			return returnNode;
		}

		if (startStmt == endStmt) {
			return returnNode;
		}

		// On the inverted graph, predecessors are the original successors.
		List<Unit> succList = graph.getPredsOf(startStmt);

		// Statements with at most one successor get no CFG node of their own
		if (succList.size() <= 1) {
			// No successor, as after a return or throw, ends this path.
			if (succList.size() < 1) {
				return returnNode;
			}
			// Follow the statement until a CFG node exists, a region statement
			// is reached or it has a successor

			while (!stmtCFGMap.containsKey(startStmt)) {
				if (startStmt == endStmt) {
					return returnNode;
				}
				if (!(startStmt instanceof RegionStmt)) {
					if (graph.getPredsOf(startStmt).size() > 0) {
						break;
					} else {
						List<Unit> nodeList = graph.getPredsOf(startStmt);
						if (nodeList.size() > 0) {
							break;
						} else {
							startStmt = (Stmt) nodeList.get(0);
						}
					}
				} else {
					break;
				}
			}
			// descend to the next statement through the successor loop below, with no node of its own
		}

		// A branch gets its own node unless the join-point step already made one.
		if (succList.size() > 1 && stmtCFGMap.get(startStmt) == null) {
			CFGNode node = new CFGNode_c(startStmt);
			currentNode.addOut(node);
			node.addIn(currentNode);
			currentNode = node;
			stmtCFGMap.put(startStmt, node);
		}

		for (int i = 0; i < succList.size(); i++) {
			Stmt succStmt = (Stmt) succList.get(i);
			// Visited successors are linked only if they own a node; those marked null get no
			// edge.
			if (stmtCFGMap.containsKey(succStmt)) {
				// link out nodes
				CFGNode cfgNode = stmtCFGMap.get(succStmt);
				if (cfgNode != null) {
					currentNode.addOut(cfgNode);
					cfgNode.addIn(currentNode);
				}
			} else {
				// descend from the successor
				buildRCFGInternal(currentNode, succStmt, endStmt, body, dominator, graph, stmtCFGMap);
			}
		}
		return returnNode;
	}

	private int level = 0;

	private void checkAll(CFGNode rcfgNode, HashSet<CFGNode> visited) {
		if (rcfgNode == null || !visited.add(rcfgNode))
			return;

		if (rcfgNode.getOuts() != null) {
			Iterator nodeIter = rcfgNode.getOuts().iterator();
			while (nodeIter.hasNext()) {
				CFGNode subNode = (CFGNode) nodeIter.next();

				checkAll(subNode, visited);
			}
		} else {
			checkAll(rcfgNode.getOut(), visited);
		}
	}
}
