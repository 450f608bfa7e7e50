package soot.HjToJimple.jimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static soot.HjToJimple.example.RegionExample.add;
import static soot.HjToJimple.example.RegionExample.local;
import static soot.HjToJimple.example.RegionExample.newMethod;
import static soot.HjToJimple.example.RegionExample.node;
import static soot.HjToJimple.example.RegionExample.region;

import java.util.Collections;

import org.junit.Test;

import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.VoidType;
import soot.HjToJimple.util.CFGNode;
import soot.HjToJimple.util.RSTNode;
import soot.HjToJimple.util.RSTNode_c;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.Stmt;
import soot.util.Chain;

public class HjRCFGBuilderTest {

	/**
	 * static void m(int x) { finish { async { a = x + 1; } } if (x > 0) async { b = 1; } }
	 * The method's graph has the entry, the finish, the branch, the async and one join node
	 * reached from the async and the branch; the finish's graph holds its async; the region bodies are passed
	 * over.
	 */
	@Test
	public void graphHasRegionsBranchAndOneJoin() {
		SootClass c = new SootClass("T");
		SootMethod m = new SootMethod("m", Collections.singletonList(IntType.v()), VoidType.v(), Modifier.STATIC);
		c.addMethod(m);
		JimpleBody b = Jimple.v().newBody(m);
		m.setActiveBody(b);
		Local x = Jimple.v().newLocal("x", IntType.v()), y = Jimple.v().newLocal("y", IntType.v());
		b.getLocals().add(x);
		b.getLocals().add(y);
		// region gives the statements that open ([0]) and close ([1]) a region; its body goes
		// between them.
		RegionStmt[] fin = region(new HjFinishRegionExpr()), inner = region(new HjAsyncRegionExpr()),
				arm = region(new HjAsyncRegionExpr());
		Stmt join = Jimple.v().newReturnVoidStmt();
		// Jumps to join when x <= 0, skipping the async, so join is reached both from the branch
		// and from the async.
		Stmt branch = Jimple.v().newIfStmt(Jimple.v().newLeExpr(x, IntConstant.v(0)), join);
		Chain<Unit> u = b.getUnits();
		Stmt entry = Jimple.v().newIdentityStmt(x, Jimple.v().newParameterRef(IntType.v(), 0));
		u.add(entry);
		u.add(fin[0]);
		u.add(inner[0]);
		u.add(Jimple.v().newAssignStmt(y, Jimple.v().newAddExpr(x, IntConstant.v(1))));
		u.add(inner[1]);
		u.add(fin[1]);
		u.add(branch);
		u.add(arm[0]);
		u.add(Jimple.v().newAssignStmt(y, IntConstant.v(1)));
		u.add(arm[1]);
		u.add(join);

		// The region tree follows the nesting: the method at the root, the finish and the second
		// async under it, and the first async under the finish. Each node is keyed by its opening
		// statement.
		RSTNode root = new RSTNode_c();
		root.setNodeValue(m);
		RSTNode finNode = node(root, fin[0]);
		node(finNode, inner[0]);
		node(root, arm[0]);
		HjRCFGBuilder.v().buildRCFG(root, null);

		CFGNode n = root.getRCFG();
		assertSame(entry, n.getNodeStmt());
		assertEquals(1, n.getOuts().size());
		// The async inside the finish is absent here; it belongs to the finish's graph.
		n = n.getOut();
		assertSame(fin[0], n.getNodeStmt());
		n = n.getOut();
		assertSame(branch, n.getNodeStmt());
		assertEquals(2, n.getOuts().size());
		// The fall-through way comes first in the outs, then the jump target.
		CFGNode async = n.getOuts().get(0), joinNode = n.getOuts().get(1);
		assertSame(arm[0], async.getNodeStmt());
		assertSame(join, joinNode.getNodeStmt());
		assertEquals(Collections.singletonList(joinNode), async.getOuts());
		assertEquals(2, joinNode.getIns().size());

		CFGNode f = finNode.getRCFG();
		assertSame(fin[0], f.getNodeStmt());
		assertSame(inner[0], f.getOut().getNodeStmt());
		// A node with no successor has null outs, not an empty list.
		assertEquals(null, f.getOut().getOuts());
	}

	/**
	 * static void m(int x) { while (x > 0) { if (x != 1) y = 0; x = x - 1; } async { } }
	 * The loop header gets one node, reached back from the join that ends the body; the branch
	 * whose two ways both lead to that join is merged away, the header leading to the join.
	 */
	@Test
	public void loopHeaderHasOneNodeAndBackEdge() {
		JimpleBody b = newMethod(new SootClass("L"), "m", Collections.<Type>singletonList(IntType.v()), VoidType.v(),
				Modifier.STATIC);
		Local x = b.getParameterLocal(0), y = local(b, "y", IntType.v());
		RegionStmt[] after = region(new HjAsyncRegionExpr());
		// The decrement is where both ways of the inner if meet.
		Stmt join = Jimple.v().newAssignStmt(x, Jimple.v().newSubExpr(x, IntConstant.v(1)));
		// Leaves the loop for the async when x <= 0.
		Stmt header = Jimple.v().newIfStmt(Jimple.v().newLeExpr(x, IntConstant.v(0)), after[0]);
		// The inner if jumps to join when x == 1 and otherwise falls through to y = 0; the goto
		// closes the loop back to the header.
		add(b, header, Jimple.v().newIfStmt(Jimple.v().newEqExpr(x, IntConstant.v(1)), join),
				Jimple.v().newAssignStmt(y, IntConstant.v(0)), join, Jimple.v().newGotoStmt(header), after[0], after[1],
				Jimple.v().newReturnVoidStmt());

		RSTNode root = new RSTNode_c();
		root.setNodeValue(b.getMethod());
		node(root, after[0]);
		HjRCFGBuilder.v().buildRCFG(root, null);

		CFGNode h = root.getRCFG().getOut();
		assertSame(header, h.getNodeStmt());
		assertEquals(2, h.getOuts().size());
		// The first out is join, since the inner branch has been merged into the header's edge.
		CFGNode j = h.getOut();
		assertSame(join, j.getNodeStmt());
		assertSame(after[0], h.getOuts().get(1).getNodeStmt());
		// join's only successor and only predecessor is the header: the back edge, plus the edge
		// left by the merged branch.
		assertEquals(Collections.singletonList(h), j.getOuts());
		assertEquals(Collections.singletonList(h), j.getIns());
	}
}
