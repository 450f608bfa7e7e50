package soot.HjToJimple.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import polyglot.ast.Binary;
import soot.ArrayType;
import soot.Body;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.PackManager;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.VoidType;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.HjAsyncRegionExpr;
import soot.HjToJimple.jimple.HjAtEachRegionExpr;
import soot.HjToJimple.jimple.HjFinishRegionExpr;
import soot.HjToJimple.jimple.HjForEachRegionExpr;
import soot.HjToJimple.jimple.HjForLoopRegionExpr;
import soot.HjToJimple.jimple.HjHPIRToMPIRTranslator;
import soot.HjToJimple.jimple.HjIsolatedRegionExpr;
import soot.HjToJimple.jimple.HjLoopRegionExpr;
import soot.HjToJimple.jimple.HjNextRegionExpr;
import soot.HjToJimple.jimple.HjNextTranslator;
import soot.HjToJimple.jimple.HjRCFGBuilder;
import soot.HjToJimple.jimple.HjRegionStmt;
import soot.HjToJimple.jimple.HjRuntimeTranslator;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.RegionStmt;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.CFGNode;
import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Clock_c;
import soot.HjToJimple.util.Dist_c;
import soot.HjToJimple.util.LoopDomain_c;
import soot.HjToJimple.util.Place;
import soot.HjToJimple.util.RSTNode;
import soot.HjToJimple.util.RSTNode_c;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;
import soot.options.Options;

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
 * the graph.
 */
public class LoopExample {
	private final SootClass cls;
	private final JimpleBody body;
	private final HabLocalGenerator lg;

	private LoopExample(SootClass cls, SootMethod method) {
		this.cls = cls;
		body = Jimple.v().newBody(method);
		method.setActiveBody(body);
		lg = new HabLocalGenerator(body);
	}

	/** Loops [soot class path] [output directory]: writes the program's classes. */
	public static void main(String[] args) {
		Options.v().set_prepend_classpath(true);
		Options.v().set_soot_classpath(args.length > 0 ? args[0] : "stubs/target/classes");
		Options.v().set_output_dir(args.length > 1 ? args[1] : "sootOutput");
		Options.v().set_output_format(Options.output_format_class);
		for (String c : new String[] { "hj.lang.Runtime", "hj.lang.place", "hj.lang.activity", "hj.lang.Object",
				"hj.lang.point", "hj.lang.region", "hj.lang.region$factory", "hj.lang.dist", "hj.lang.dist$factory",
				"hj.lang.hjArray", "hj.lang.phaser", "hj.lang.clock", "hj.runtime.wsh.Place",
				"hj.runtime.wsh.Activity", "hj.runtime.wsh.Clock", "hj.runtime.wsh.Clock$Mode",
				"hj.runtime.wsh.clock.ClockRegMode", "java.util.List", "java.util.LinkedList", "java.util.Iterator",
				"java.lang.StringBuilder", "java.lang.Integer", "java.lang.System", "java.io.PrintStream" })
			Scene.v().addBasicClass(c, SootClass.SIGNATURES);
		Scene.v().loadNecessaryClasses();

		SootClass cls = new SootClass("Loops", Modifier.PUBLIC);
		cls.setSuperclass(Scene.v().getSootClass("java.lang.Object"));
		Scene.v().addClass(cls);
		cls.setApplicationClass();
		cls.addField(new SootField("sum", IntType.v(), Modifier.STATIC));
		SootMethod main = new SootMethod("main",
				Collections.singletonList(ArrayType.v(RefType.v("java.lang.String"), 1)), VoidType.v(),
				Modifier.PUBLIC | Modifier.STATIC);
		cls.addMethod(main);
		RSTNode root = new LoopExample(cls, main).buildMain();
		Util.setRSTNode(main, root);

		HjRCFGBuilder.v().buildRCFG(root, null);
		printRCFGs(root);

		Body b = main.getActiveBody();
		HjHPIRToMPIRTranslator.v().transform(b);
		HjNextTranslator.v().transform(b);
		HjRuntimeTranslator.v().transform(b);
		PackManager.v().writeOutput();
	}

	/** Prints the graph of each node of the region tree that has one, the tree in pre-order. */
	static void printRCFGs(RSTNode node) {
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
		List<CFGNode> nodes = new ArrayList<CFGNode>(Collections.singletonList(entry));
		for (int i = 0; i < nodes.size(); i++)
			if (nodes.get(i).getOuts() != null)
				for (CFGNode out : nodes.get(i).getOuts())
					if (!nodes.contains(out))
						nodes.add(out);
		for (CFGNode node : nodes) {
			Stmt s = node.getNodeStmt();
			StringBuilder line = new StringBuilder("  n" + nodes.indexOf(node) + " "
					+ (s instanceof RegionStmt ? ((RegionStmt) s).entryType() : s.toString()) + " ->");
			if (node.getOuts() != null)
				for (CFGNode out : node.getOuts())
					line.append(" n" + nodes.indexOf(out));
			System.out.println(line);
		}
	}

	/** Adds a local. */
	Local local(String name, Type type) {
		return lg.generateLocal(name, type);
	}

	void add(Stmt s) {
		body.getUnits().add(s);
	}

	/** A region's entry statement, added, with its exit statement, added by close. */
	RegionStmt open(RegionEntry entry, RSTNode parent) {
		RegionStmt s = HjStmtFactory.newRegionStmt(entry);
		add(s);
		RSTNode node = new RSTNode_c();
		node.setNodeValue(s);
		node.setParent(parent);
		parent.addSubNode(node);
		return s;
	}

	RSTNode node(RSTNode parent) {
		return parent.getSubNodes().get(parent.getSubNodes().size() - 1);
	}

	RegionStmt close(RegionStmt entry) {
		RegionEntry e = (RegionEntry) entry.getRegionExpr();
		e.setExit(HjStmtFactory.newRegionExitExpr(e));
		RegionStmt exit = HjStmtFactory.newRegionStmt(e.getExit());
		HjRegionStmt.setConnect(entry, exit);
		add(exit);
		return exit;
	}

	/** System.out.println of the parts, joined into one string. */
	void println(Value... parts) {
		SootClass sbc = Scene.v().getSootClass("java.lang.StringBuilder");
		Local sb = local("sb", sbc.getType());
		add(Jimple.v().newAssignStmt(sb, Jimple.v().newNewExpr(sbc.getType())));
		add(Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(sb,
				Scene.v().makeMethodRef(sbc, "<init>", Collections.<Type>emptyList(), VoidType.v(), false))));
		for (Value part : parts) {
			Type t = part.getType() instanceof RefType && !part.getType().equals(RefType.v("java.lang.String"))
					? RefType.v("java.lang.Object") : part.getType();
			add(Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(sb,
					Scene.v().makeMethodRef(sbc, "append", Collections.singletonList(t), sb.getType(), false), part)));
		}
		Local str = local("str", RefType.v("java.lang.String"));
		add(Jimple.v().newAssignStmt(str, Jimple.v().newVirtualInvokeExpr(sb,
				Scene.v().makeMethodRef(sbc, "toString", Collections.<Type>emptyList(), str.getType(), false))));
		Local out = local("out", RefType.v("java.io.PrintStream"));
		add(Jimple.v().newAssignStmt(out, Jimple.v().newStaticFieldRef(Scene.v().makeFieldRef(
				Scene.v().getSootClass("java.lang.System"), "out", out.getType(), true))));
		add(Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(out, Scene.v().makeMethodRef(
				((RefType) out.getType()).getSootClass(), "println", Collections.singletonList(str.getType()),
				VoidType.v(), false), str)));
	}

	Value call(Local base, String cls, String name, Type ret, List<Type> types, Value... args) {
		soot.SootMethodRef ref = Scene.v().makeMethodRef(Scene.v().getSootClass(cls), name, types, ret, base == null);
		return base == null ? Jimple.v().newStaticInvokeExpr(ref, args)
				: Jimple.v().newVirtualInvokeExpr(base, ref, args);
	}

	Value staticField(String cls, String name, Type type) {
		return Jimple.v().newStaticFieldRef(Scene.v().makeFieldRef(Scene.v().getSootClass(cls), name, type, true));
	}

	/** Builds main's body, with its regions, and returns main's region tree. */
	RSTNode buildMain() {
		RSTNode root = new RSTNode_c();
		root.setNodeValue(body.getMethod());
		Type stringType = RefType.v("java.lang.String");
		Local args = local("args", ArrayType.v(stringType, 1));
		add(Jimple.v().newIdentityStmt(args, Jimple.v().newParameterRef(args.getType(), 0)));
		Local a0 = local("a", stringType), n = local("n", IntType.v());
		add(Jimple.v().newAssignStmt(a0, Jimple.v().newArrayRef(args, IntConstant.v(0))));
		add(Jimple.v().newAssignStmt(n, call(null, "java.lang.Integer", "parseInt", IntType.v(),
				Collections.singletonList(stringType), a0)));
		Value sum = Jimple.v().newStaticFieldRef(Scene.v().makeFieldRef(cls, "sum", IntType.v(), true));

		// finish { foreach (point [i] : [1:n]) { isolated { sum = sum + i; } } }
		RegionStmt finish = open(new HjFinishRegionExpr(), root);
		Local i = local("i", IntType.v());
		RegionStmt foreach = open(new HjForEachRegionExpr(new ArrayList<Local>(Arrays.asList(i)),
				new ArrayList<Clock>(), new ArrayList<Place>(), new LoopDomain_c(IntConstant.v(1), n, IntConstant.v(1))),
				node(root));
		RegionStmt isolated = open(new HjIsolatedRegionExpr(), node(node(root)));
		Local s = local("s", IntType.v());
		add(Jimple.v().newAssignStmt(s, sum));
		add(Jimple.v().newAssignStmt(s, Jimple.v().newAddExpr(s, i)));
		add(Jimple.v().newAssignStmt(sum, s));
		close(isolated);
		close(foreach);
		close(finish);
		Local total = local("total", IntType.v());
		add(Jimple.v().newAssignStmt(total, sum));
		println(StringConstant.v("sum "), total);

		// d = [1:n] -> here; finish { ateach (point [j] : d) { println("ateach " + j + " at " + here); } }
		Type regionType = RefType.v("hj.lang.region"), distType = RefType.v("hj.lang.dist");
		Type placeType = RefType.v("hj.lang.place");
		Local rf = local("rf", RefType.v("hj.lang.region$factory")), r = local("r", regionType);
		add(Jimple.v().newAssignStmt(rf, staticField("hj.lang.region", "factory", rf.getType())));
		add(Jimple.v().newAssignStmt(r, call(rf, "hj.lang.region$factory", "region", regionType,
				Arrays.<Type>asList(IntType.v(), IntType.v()), IntConstant.v(1), n)));
		Local df = local("df", RefType.v("hj.lang.dist$factory")), d = local("d", distType);
		Local here = local("here", RefType.v("hj.runtime.wsh.Place"));
		add(Jimple.v().newAssignStmt(df, staticField("hj.lang.dist", "factory", df.getType())));
		add(Jimple.v().newAssignStmt(here, call(null, "hj.lang.Runtime", "here", here.getType(),
				Collections.<Type>emptyList())));
		add(Jimple.v().newAssignStmt(d, call(df, "hj.lang.dist$factory", "constant", distType,
				Arrays.asList(regionType, placeType), r, here)));
		finish = open(new HjFinishRegionExpr(), root);
		Local j = local("j", IntType.v());
		RegionStmt ateach = open(new HjAtEachRegionExpr(new ArrayList<Local>(Arrays.asList(j)), new Dist_c(d), null),
				node(root));
		Local at = local("at", here.getType());
		add(Jimple.v().newAssignStmt(at, call(null, "hj.lang.Runtime", "here", here.getType(),
				Collections.<Type>emptyList())));
		println(StringConstant.v("ateach "), j, StringConstant.v(" at "), at);
		close(ateach);
		close(finish);

		// count = 0; L: for (k = 0; k <= n; k++) { count = count + 1; } println("loop count " + count)
		Local count = local("count", IntType.v()), k = local("k", IntType.v());
		add(Jimple.v().newAssignStmt(count, IntConstant.v(0)));
		Stmt step = Jimple.v().newAssignStmt(count, Jimple.v().newAddExpr(count, IntConstant.v(1)));
		Stmt cont = Jimple.v().newNopStmt(), exit = Jimple.v().newNopStmt();
		HjLoopRegionExpr loopExpr = new HjLoopRegionExpr(step, new ArrayList<Stmt>(Arrays.asList(exit)),
				new ArrayList<Stmt>(Arrays.asList(cont)));
		loopExpr.setDomains(new LoopDomain_c(IntConstant.v(0), n, IntConstant.v(1), Binary.ADD, Binary.LE));
		loopExpr.addLocal(k);
		RegionStmt loop = open(loopExpr, root);
		add(step);
		add(cont);
		close(loop);
		add(exit);
		println(StringConstant.v("loop count "), count);

		// forSum = 0; for (point [m] : [1:n]) { forSum = forSum + m; } println("for sum " + forSum)
		Local forSum = local("forSum", IntType.v()), m = local("m", IntType.v());
		add(Jimple.v().newAssignStmt(forSum, IntConstant.v(0)));
		Stmt add = Jimple.v().newAssignStmt(forSum, Jimple.v().newAddExpr(forSum, m));
		cont = Jimple.v().newNopStmt();
		exit = Jimple.v().newNopStmt();
		HjForLoopRegionExpr forExpr = new HjForLoopRegionExpr(add, new ArrayList<Stmt>(Arrays.asList(exit)),
				new ArrayList<Stmt>(Arrays.asList(cont)));
		forExpr.setLocals(new ArrayList<Local>(Arrays.asList(m)));
		forExpr.setClocks(new ArrayList<Clock>());
		forExpr.setPlaces(new ArrayList<Place>());
		forExpr.setDomains(new LoopDomain_c(IntConstant.v(1), n, IntConstant.v(1)));
		RegionStmt forStmt = open(forExpr, root);
		add(add);
		add(cont);
		close(forStmt);
		add(exit);
		println(StringConstant.v("for sum "), forSum);

		// finish { async { ph = new phaser(); async clocked(ph) { a phase 1; next; a phase 2 }
		// async clocked(ph) { b phase 1; next { once }; b phase 2 } } }
		finish = open(new HjFinishRegionExpr(), root);
		RegionStmt outer = open(new HjAsyncRegionExpr(), node(root));
		Local ph = local("ph", RefType.v("hj.lang.phaser"));
		add(Jimple.v().newAssignStmt(ph, Jimple.v().newNewExpr(RefType.v("hj.lang.phaser"))));
		add(Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(ph, Scene.v().makeMethodRef(
				Scene.v().getSootClass("hj.lang.phaser"), "<init>", Collections.<Type>emptyList(), VoidType.v(), false))));
		for (String who : new String[] { "a", "b" }) {
			HjAsyncRegionExpr clocked = new HjAsyncRegionExpr();
			clocked.setClocks(new ArrayList<Clock>(Arrays.asList(new Clock_c(ph, 0))));
			RegionStmt async = open(clocked, node(node(root)));
			println(StringConstant.v(who + " phase 1"));
			RegionStmt next = open(new HjNextRegionExpr(), node(node(node(root))));
			if (who.equals("b")) {
				println(StringConstant.v("next clause of b, once"));
				close(next);
			}
			println(StringConstant.v(who + " phase 2"));
			close(async);
		}
		close(outer);
		close(finish);
		add(Jimple.v().newReturnVoidStmt());
		return root;
	}
}
