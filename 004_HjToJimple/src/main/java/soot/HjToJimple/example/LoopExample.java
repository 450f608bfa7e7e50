package soot.HjToJimple.example;

import static soot.HjToJimple.example.RegionExample.add;
import static soot.HjToJimple.example.RegionExample.addToStatic;
import static soot.HjToJimple.example.RegionExample.call;
import static soot.HjToJimple.example.RegionExample.close;
import static soot.HjToJimple.example.RegionExample.getStatic;
import static soot.HjToJimple.example.RegionExample.intArg;
import static soot.HjToJimple.example.RegionExample.local;
import static soot.HjToJimple.example.RegionExample.newClass;
import static soot.HjToJimple.example.RegionExample.newMain;
import static soot.HjToJimple.example.RegionExample.newStaticField;
import static soot.HjToJimple.example.RegionExample.node;
import static soot.HjToJimple.example.RegionExample.root;
import static soot.HjToJimple.example.RegionExample.staticValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import polyglot.ast.Binary;
import soot.Body;
import soot.IntType;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.HjToJimple.jimple.HjAsyncRegionExpr;
import soot.HjToJimple.jimple.HjAtEachRegionExpr;
import soot.HjToJimple.jimple.HjFinishRegionExpr;
import soot.HjToJimple.jimple.HjForEachRegionExpr;
import soot.HjToJimple.jimple.HjForLoopRegionExpr;
import soot.HjToJimple.jimple.HjIsolatedRegionExpr;
import soot.HjToJimple.jimple.HjLoopRegionExpr;
import soot.HjToJimple.jimple.HjNextRegionExpr;
import soot.HjToJimple.jimple.HjRCFGBuilder;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.RegionStmt;
import soot.HjToJimple.util.CFGNode;
import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Clock_c;
import soot.HjToJimple.util.Dist_c;
import soot.HjToJimple.util.LoopDomain_c;
import soot.HjToJimple.util.Place;
import soot.HjToJimple.util.RSTNode;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;

/**
 * The example caller for loops, next and the region CFG: it writes the program Loops, whose main(n)
 * <ul>
 * <li>in a finish, runs a foreach over the points 1..n of a region whose body adds each point to
 * the static sum in an isolated block, then prints the sum;</li>
 * <li>in a finish, runs an ateach over the distribution of the points 1..n to here, printing each
 * point with its place;</li>
 * <li>counts the iterations of a labeled loop region over 0..n and prints the count;</li>
 * <li>sums the points of a region for over 1..n and prints the sum;</li>
 * <li>in a finish, runs an async that makes a phaser and two asyncs clocked on it, each printing
 * phase 1, calling next (the second with a clause that prints once) and printing phase 2.</li>
 * </ul>
 * Before the passes lower main, it hands main's region tree to the region CFG builder and prints
 * the graph of each region that has one. {@code LoopExample <runtime class path> <out dir>}; built
 * with RegionExample's helpers.
 */
public class LoopExample {
	public static void main(String[] args) {
		RegionExample.setUp(args[0], "java.lang.Integer", "java.lang.StringBuilder", "hj.lang.Runtime", "hj.lang.region",
				"hj.lang.dist", "hj.lang.phaser");
		SootClass loops = newClass("Loops");
		RSTNode root = loops(loops);
		// The region CFGs are built from main's tree while main still holds its region statements,
		// before the passes lower them.
		HjRCFGBuilder.v().buildRCFG(root, null);
		printRCFGs(root);
		RegionExample.translate(args[1], loops);
	}

	/** Prints the graph of each node of the region tree that has one, the tree in pre-order. */
	static void printRCFGs(RSTNode node) {
		// A node without a graph prints nothing, but its sub-nodes are still visited.
		if (node.getRCFG() != null) {
			System.out.println("region CFG of " + (node.isMethodNode() ? node.getNodeMethod().getSignature()
					: node.getRegionStmt().entryType() + " region") + ":");
			printRCFG(node.getRCFG());
		}
		for (RSTNode sub : node.getSubNodes())
			printRCFGs(sub);
	}

	/** Prints each node once, numbered breadth first: its statement (a region by its kind) and its outs. */
	static void printRCFG(CFGNode entry) {
		// The list serves as both queue and seen set. i walks it while it grows, so each reachable
		// node is added once, in breadth-first order, and its index is its number, with the entry
		// as n0. Null outs count as none.
		List<CFGNode> nodes = new ArrayList<CFGNode>(Collections.singletonList(entry));
		for (int i = 0; i < nodes.size(); i++)
			if (nodes.get(i).getOuts() != null)
				for (CFGNode out : nodes.get(i).getOuts())
					if (!nodes.contains(out))
						nodes.add(out);
		for (CFGNode node : nodes) {
			Stmt s = node.getNodeStmt();
			// Every out is already in the list, so indexOf never returns -1 here.
			StringBuilder line = new StringBuilder("  n" + nodes.indexOf(node) + " "
					+ (s instanceof RegionStmt ? ((RegionStmt) s).entryType() : s.toString()) + " ->");
			if (node.getOuts() != null)
				for (CFGNode out : node.getOuts())
					line.append(" n" + nodes.indexOf(out));
			System.out.println(line);
		}
	}

	/** Opens region e in b, as a sub-node of parent in the region tree; the node's parent is parent. */
	static RegionStmt open(Body b, RegionEntry e, RSTNode parent) {
		// Adding the tree node together with the statement keeps the region tree in step with the
		// body's nesting.
		RegionStmt s = RegionExample.open(b, e);
		node(parent, s);
		return s;
	}

	/** The last sub-node of parent. */
	static RSTNode last(RSTNode parent) {
		// Callers rely on the region just opened being the last sub-node; a parent with no
		// sub-nodes throws IndexOutOfBoundsException.
		return parent.getSubNodes().get(parent.getSubNodes().size() - 1);
	}

	/** System.out.println of the parts joined into one string: one call, as activities print at once. */
	static void println(Body b, Value... parts) {
		SootClass sbc = Scene.v().getSootClass("java.lang.StringBuilder");
		Local sb = local(b, "sb", sbc.getType());
		add(b, Jimple.v().newAssignStmt(sb, Jimple.v().newNewExpr(sbc.getType())));
		add(b, Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(sb,
				Scene.v().makeMethodRef(sbc, "<init>", Collections.<Type>emptyList(), VoidType.v(), false))));
		Type string = RefType.v("java.lang.String");
		for (Value part : parts) {
			// References other than String are appended through append(Object); String and
			// primitives use their own overloads.
			Type t = part.getType() instanceof RefType && !part.getType().equals(string) ? RefType.v("java.lang.Object")
					: part.getType();
			add(b, Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(sb,
					Scene.v().makeMethodRef(sbc, "append", Collections.singletonList(t), sbc.getType(), false), part)));
		}
		Local str = local(b, "str", string);
		add(b, Jimple.v().newAssignStmt(str, Jimple.v().newVirtualInvokeExpr(sb,
				Scene.v().makeMethodRef(sbc, "toString", Collections.<Type>emptyList(), string, false))));
		SootClass ps = Scene.v().getSootClass("java.io.PrintStream");
		Local out = staticValue(b, "java.lang.System", "out", ps.getType());
		add(b, Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(out,
				Scene.v().makeMethodRef(ps, "println", Collections.singletonList(string), VoidType.v(), false), str)));
	}

	/** Builds Loops.main, with its regions, and returns main's region tree. */
	static RSTNode loops(SootClass loops) {
		SootField sum = newStaticField(loops, "sum", IntType.v());
		JimpleBody b = newMain(loops);
		RSTNode root = root(b.getMethod());
		Local n = intArg(b);

		// finish { foreach (point [i] : [1:n]) { isolated { sum = sum + i; } } } println("sum " + sum)
		RegionStmt finish = open(b, new HjFinishRegionExpr(), root);
		Local i = local(b, "i", IntType.v());
		// The domain runs from 1 to n in steps of 1; with n = 4 the isolated adds give sum = 1 + 2
		// + 3 + 4 = 10.
		RegionStmt foreach = open(b, new HjForEachRegionExpr(new ArrayList<Local>(Arrays.asList(i)),
				new ArrayList<Clock>(), new ArrayList<Place>(), new LoopDomain_c(IntConstant.v(1), n, IntConstant.v(1))),
				last(root));
		// last(last(root)) is the foreach, so the isolated block nests in its body.
		RegionStmt isolated = open(b, new HjIsolatedRegionExpr(), last(last(root)));
		// The read-add-write of sum sits inside the isolated block, so iterations running at once
		// are kept apart while they update it.
		addToStatic(b, sum, i);
		// Regions close in the reverse of their opening order.
		close(b, isolated);
		close(b, foreach);
		close(b, finish);
		println(b, StringConstant.v("sum "), getStatic(b, sum));

		// d = [1:n] -> here; finish { ateach (point [j] : d) { println("ateach " + j + " at " + here); } }
		Type regionType = RefType.v("hj.lang.region"), distType = RefType.v("hj.lang.dist");
		Type place = RefType.v("hj.runtime.wsh.Place");
		Local rf = staticValue(b, "hj.lang.region", "factory", RefType.v("hj.lang.region$factory"));
		Local r = local(b, "r", regionType), d = local(b, "d", distType), here = local(b, "here", place);
		add(b, Jimple.v().newAssignStmt(r, call(rf, "hj.lang.region$factory", "region", regionType,
				Arrays.<Type>asList(IntType.v(), IntType.v()), IntConstant.v(1), n)));
		Local df = staticValue(b, "hj.lang.dist", "factory", RefType.v("hj.lang.dist$factory"));
		add(b, Jimple.v().newAssignStmt(here,
				call(null, "hj.lang.Runtime", "here", place, Collections.<Type>emptyList())));
		add(b, Jimple.v().newAssignStmt(d, call(df, "hj.lang.dist$factory", "constant", distType,
				Arrays.asList(regionType, RefType.v("hj.lang.place")), r, here)));
		finish = open(b, new HjFinishRegionExpr(), root);
		Local j = local(b, "j", IntType.v());
		RegionStmt ateach = open(b,
				new HjAtEachRegionExpr(new ArrayList<Local>(Arrays.asList(j)), new Dist_c(d), null), last(root));
		Local at = local(b, "at", place);
		// at is read inside the ateach body, so it is the place running that iteration.
		add(b, Jimple.v().newAssignStmt(at, call(null, "hj.lang.Runtime", "here", place, Collections.<Type>emptyList())));
		println(b, StringConstant.v("ateach "), j, StringConstant.v(" at "), at);
		close(b, ateach);
		close(b, finish);

		// count = 0; L: for (k = 0; k <= n; k++) { count = count + 1; } println("loop count " + count)
		Local count = local(b, "count", IntType.v()), k = local(b, "k", IntType.v());
		add(b, Jimple.v().newAssignStmt(count, IntConstant.v(0)));
		// The step statement goes both to the loop region and, by add, into its body. cont and
		// exit are nops that mark the continue and break targets.
		Stmt step = Jimple.v().newAssignStmt(count, Jimple.v().newAddExpr(count, IntConstant.v(1)));
		Stmt cont = Jimple.v().newNopStmt(), exit = Jimple.v().newNopStmt();
		HjLoopRegionExpr loopExpr = new HjLoopRegionExpr(step, new ArrayList<Stmt>(Arrays.asList(exit)),
				new ArrayList<Stmt>(Arrays.asList(cont)));
		// ADD with LE runs k from 0 while k <= n, which is n + 1 iterations: n = 3 prints "loop
		// count 4".
		loopExpr.setDomains(new LoopDomain_c(IntConstant.v(0), n, IntConstant.v(1), Binary.ADD, Binary.LE));
		loopExpr.addLocal(k);
		RegionStmt loop = open(b, loopExpr, root);
		add(b, step);
		// cont ends the body inside the region; exit follows the region's exit statement.
		add(b, cont);
		close(b, loop);
		add(b, exit);
		println(b, StringConstant.v("loop count "), count);

		// forSum = 0; for (point [m] : [1:n]) { forSum = forSum + m; } println("for sum " + forSum)
		Local forSum = local(b, "forSum", IntType.v()), m = local(b, "m", IntType.v());
		add(b, Jimple.v().newAssignStmt(forSum, IntConstant.v(0)));
		// step reads m, the current point; with n = 4, forSum ends at 10.
		step = Jimple.v().newAssignStmt(forSum, Jimple.v().newAddExpr(forSum, m));
		cont = Jimple.v().newNopStmt();
		exit = Jimple.v().newNopStmt();
		HjForLoopRegionExpr forExpr = new HjForLoopRegionExpr(step, new ArrayList<Stmt>(Arrays.asList(exit)),
				new ArrayList<Stmt>(Arrays.asList(cont)));
		// The locals, the empty clocks and places, and the domain are set here, whereas the
		// foreach takes them in its constructor.
		forExpr.setLocals(new ArrayList<Local>(Arrays.asList(m)));
		forExpr.setClocks(new ArrayList<Clock>());
		forExpr.setPlaces(new ArrayList<Place>());
		forExpr.setDomains(new LoopDomain_c(IntConstant.v(1), n, IntConstant.v(1)));
		RegionStmt forStmt = open(b, forExpr, root);
		add(b, step);
		add(b, cont);
		close(b, forStmt);
		add(b, exit);
		println(b, StringConstant.v("for sum "), forSum);

		// finish { async { ph = new phaser(); async clocked(ph) { a phase 1; next; a phase 2; }
		// async clocked(ph) { b phase 1; next { once }; b phase 2; } } }
		// The async making the phaser is registered on it: the first phase cannot end before both
		// clocked asyncs are registered, and it ends once that async has ended.
		finish = open(b, new HjFinishRegionExpr(), root);
		// last(root) is the finish, so the outer async nests under it.
		RegionStmt outer = open(b, new HjAsyncRegionExpr(), last(root));
		Local ph = local(b, "ph", RefType.v("hj.lang.phaser"));
		add(b, Jimple.v().newAssignStmt(ph, Jimple.v().newNewExpr(RefType.v("hj.lang.phaser"))));
		add(b, Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(ph, Scene.v().makeMethodRef(
				Scene.v().getSootClass("hj.lang.phaser"), "<init>", Collections.<Type>emptyList(), VoidType.v(), false))));
		for (String who : new String[] { "a", "b" }) {
			HjAsyncRegionExpr clocked = new HjAsyncRegionExpr();
			// Each clocked async is registered on ph, which the outer async made.
			clocked.setClocks(new ArrayList<Clock>(Arrays.asList(new Clock_c(ph, 0))));
			// last(last(root)) is the outer async, so both clocked asyncs nest in it.
			RegionStmt async = open(b, clocked, last(last(root)));
			println(b, StringConstant.v(who + " phase 1"));
			// last(last(last(root))) is the clocked async just opened.
			RegionStmt next = open(b, new HjNextRegionExpr(), last(last(last(root))));
			// Only b's next gets an exit, which makes its println the body of the clause; a's next
			// stands as an entry alone.
			if (who.equals("b")) {
				println(b, StringConstant.v("next clause of b, once"));
				close(b, next);
			}
			println(b, StringConstant.v(who + " phase 2"));
			close(b, async);
		}
		close(b, outer);
		close(b, finish);
		add(b, Jimple.v().newReturnVoidStmt());
		return root;
	}
}
