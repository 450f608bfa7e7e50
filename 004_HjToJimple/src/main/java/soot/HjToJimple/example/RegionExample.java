package soot.HjToJimple.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import soot.Body;
import soot.BodyTransformer;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.Main;
import soot.HjToJimple.Util;
import soot.HjToJimple.jimple.HjAtomicRegionExpr;
import soot.HjToJimple.jimple.HjFinishRegionExpr;
import soot.HjToJimple.jimple.HjIsolatedRegionExpr;
import soot.HjToJimple.jimple.HjNopRegionExpr;
import soot.HjToJimple.jimple.HjRegionStmt;
import soot.HjToJimple.jimple.Region1TStmt;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.RegionStmt;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.RSTNode;
import soot.HjToJimple.util.RSTNode_c;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.PackManager;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Transform;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.VoidType;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.NopStmt;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;
import soot.options.Options;

/**
 * Plays the front end that is not in the sources: builds classes whose bodies hold region
 * statements through the project's factories, runs the passes on them through the start's
 * translate use, prints the Jimple before and after, and writes the classes.
 * <p>
 * {@code RegionExample <runtime class path> <out dir>} writes RegionDemo (a finish around two
 * asyncs that add to a shared counter in isolated blocks and an async, ready once they are done,
 * that doubles it in an atomic block; main prints the counter after the finish) and AsyncThrow (an
 * exception thrown in an async surfaces at its finish). The static helpers serve the other
 * examples of this package.
 */
public class RegionExample {
	public static void main(String[] args) {
		setUp(args[0]);
		translate(args[1], regionDemo(), asyncThrow());
	}

	static SootClass regionDemo() {
		SootClass demo = newClass("RegionDemo");
		SootField count = newStaticField(demo, "count", IntType.v());
		JimpleBody b = newMain(demo);
		RegionStmt finish = open(b, new HjFinishRegionExpr());
		// Async k adds k 1000 times: 1 * 1000 + 2 * 1000 = 3000, the value the ready async waits
		// for.
		for (int k = 1; k <= 2; k++) {
			// A final copy for the lambda, which cannot capture the loop variable k.
			final int add = k;
			RegionStmt async = open(b, HjStmtFactory.newAsyncRegionExpr());
			loop(b, 1000, i -> {
				// Each add sits in its own isolated block, so the two asyncs' read-add-write of
				// count is kept apart.
				RegionStmt isolated = open(b, new HjIsolatedRegionExpr());
				addToStatic(b, count, IntConstant.v(add));
				close(b, isolated);
			});
			close(b, async);
		}
		Local seen = local(b, "seen", IntType.v());
		// The async is ready once seen == 3000, with seen re-read from count by the statement
		// given. Its atomic block then doubles count, so main prints 3000 * 2 = 6000.
		RegionStmt ready = openReady(b, Jimple.v().newEqExpr(seen, IntConstant.v(3000)),
				Jimple.v().newAssignStmt(seen, Jimple.v().newStaticFieldRef(count.makeRef())));
		RegionStmt atomic = open(b, new HjAtomicRegionExpr());
		Local c = getStatic(b, count);
		add(b, Jimple.v().newAssignStmt(c, Jimple.v().newMulExpr(c, IntConstant.v(2))));
		add(b, Jimple.v().newAssignStmt(Jimple.v().newStaticFieldRef(count.makeRef()), c));
		close(b, atomic);
		// Regions close in the reverse of their opening: atomic, then the ready async, then the
		// finish.
		close(b, ready);
		close(b, finish);
		print(b, "counter after the finish: ", getStatic(b, count));
		add(b, Jimple.v().newReturnVoidStmt());
		return demo;
	}

	static SootClass asyncThrow() {
		SootClass thrower = newClass("AsyncThrow");
		JimpleBody b = newMain(thrower);
		RegionStmt finish = open(b, new HjFinishRegionExpr());
		RegionStmt async = open(b, HjStmtFactory.newAsyncRegionExpr());
		Local e = local(b, "e", RefType.v("java.lang.IllegalStateException"));
		add(b, Jimple.v().newAssignStmt(e, Jimple.v().newNewExpr(RefType.v("java.lang.IllegalStateException"))));
		add(b, Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(e, Scene.v().makeMethodRef(
				Scene.v().getSootClass("java.lang.IllegalStateException"), "<init>",
				Arrays.<Type>asList(RefType.v("java.lang.String")), VoidType.v(), false),
				StringConstant.v("thrown in an async"))));
		add(b, Jimple.v().newThrowStmt(e));
		close(b, async);
		close(b, finish);
		// A null value makes print emit the text alone with println.
		print(b, "after the finish", null);
		add(b, Jimple.v().newReturnVoidStmt());
		return thrower;
	}

	/**
	 * Points Soot at the runtime classes in cp (plus the JDK) and loads the JDK classes the
	 * examples call, then the classes more; before any class is built.
	 */
	public static void setUp(String cp, String... more) {
		Options.v().set_soot_classpath(cp);
		// prepend_classpath puts Soot's default class path, with the JDK, in front of cp.
		Options.v().set_prepend_classpath(true);
		// The JDK classes the examples print and throw with are loaded here, ahead of any lookup
		// in the Scene.
		for (String c : new String[] { "java.lang.System", "java.io.PrintStream", "java.lang.IllegalStateException" })
			Scene.v().loadClassAndSupport(c);
		for (String c : more)
			Scene.v().loadClassAndSupport(c);
	}

	/** A public class extending java.lang.Object, in the Scene as an application class. */
	public static SootClass newClass(String name) {
		SootClass c = new SootClass(name, Modifier.PUBLIC);
		c.setSuperclass(Scene.v().getSootClass("java.lang.Object"));
		// BODIES marks the class as fully resolved, so Soot does not try to load it from the class
		// path.
		c.setResolvingLevel(SootClass.BODIES);
		Scene.v().addClass(c);
		// As an application class it is among those the passes and the output cover.
		c.setApplicationClass();
		return c;
	}

	public static SootField newStaticField(SootClass c, String name, Type t) {
		SootField f = new SootField(name, t, Modifier.PUBLIC | Modifier.STATIC);
		c.addField(f);
		return f;
	}

	/** A method of c whose body holds the identity statements of this (if not static) and the parameters. */
	public static JimpleBody newMethod(SootClass c, String name, List<Type> params, Type ret, int modifiers) {
		SootMethod m = new SootMethod(name, params, ret, modifiers);
		c.addMethod(m);
		JimpleBody b = Jimple.v().newBody(m);
		m.setActiveBody(b);
		// Identity statements head a Jimple body: this first, then each parameter in order, as
		// locals named p plus a number.
		if (!m.isStatic())
			add(b, Jimple.v().newIdentityStmt(local(b, "this", c.getType()), Jimple.v().newThisRef(c.getType())));
		for (int i = 0; i < params.size(); i++)
			add(b, Jimple.v().newIdentityStmt(local(b, "p", params.get(i)),
					Jimple.v().newParameterRef(params.get(i), i)));
		return b;
	}

	/** public static void main(String[]) of c. */
	public static JimpleBody newMain(SootClass c) {
		return newMethod(c, "main", Arrays.<Type>asList(RefType.v("java.lang.String").makeArrayType()), VoidType.v(),
				Modifier.PUBLIC | Modifier.STATIC);
	}

	/** A fresh local named prefix plus a number. */
	public static Local local(Body b, String prefix, Type t) {
		return new HabLocalGenerator(b).generateLocal(prefix, t);
	}

	/** Adds the units to b's units, in order. */
	public static void add(Body b, Unit... units) {
		// Units go at the end of the chain, so the order of calls is the body order.
		for (Unit u : units)
			b.getUnits().add(u);
	}

	/** Adds the entry statement of region e; close(b, entry) ends the region. */
	public static RegionStmt open(Body b, RegionEntry e) {
		RegionStmt s = HjStmtFactory.newRegionStmt(e);
		add(b, s);
		return s;
	}

	/**
	 * Adds the entry of an async whose readiness is the value ready (a Local or a condition),
	 * computed by the statements given, which end at the async's status label.
	 */
	public static RegionStmt openReady(Body b, Value ready, Unit... readyStmts) {
		// Layout: the async entry, then the statements computing ready, then the label holding
		// ready; the async's entry points at the label.
		RegionStmt label = new HjRegionStmt(new HjNopRegionExpr(ready));
		RegionStmt s = new Region1TStmt(HjStmtFactory.newAsyncRegionExpr(), label);
		add(b, s);
		for (Unit u : readyStmts)
			add(b, u);
		add(b, label);
		return s;
	}

	/** Adds the exit closing the region of entry, linked to it both ways. */
	public static RegionStmt close(Body b, RegionStmt entry) {
		// The cast fails unless entry holds a region entry. The exit expression is set on e before
		// its statement is made from e.getExit().
		RegionEntry e = (RegionEntry) entry.getRegionExpr();
		e.setExit(HjStmtFactory.newRegionExitExpr(e));
		RegionStmt exit = HjStmtFactory.newRegionStmt(e.getExit());
		HjRegionStmt.setConnect(entry, exit);
		add(b, exit);
		return exit;
	}

	/** The entry and exit statements of a new region of entry, connected; not added to a body. */
	public static RegionStmt[] region(RegionEntry entry) {
		// As in close, but neither statement is added; the caller places both.
		entry.setExit(HjStmtFactory.newRegionExitExpr(entry));
		RegionStmt[] stmts = { HjStmtFactory.newRegionStmt(entry), HjStmtFactory.newRegionStmt(entry.getExit()) };
		HjRegionStmt.setConnect(stmts[0], stmts[1]);
		return stmts;
	}

	/** The root node of method's region tree, set on the method. */
	public static RSTNode root(SootMethod method) {
		RSTNode root = new RSTNode_c();
		root.setNodeValue(method);
		// The tree is stored on the method so the passes can find it.
		Util.setRSTNode(method, root);
		return root;
	}

	/** A new sub-node of parent in a region tree, for the statement s. */
	public static RSTNode node(RSTNode parent, Stmt s) {
		RSTNode node = new RSTNode_c();
		node.setNodeValue(s);
		// Linked both ways: the child names its parent and the parent lists the child.
		node.setParent(parent);
		parent.addSubNode(node);
		return node;
	}

	/** for (i = 0; i < n; i++) body(i), with a fresh int i. */
	public static void loop(Body b, int n, Consumer<Local> body) {
		Local i = local(b, "i", IntType.v());
		NopStmt end = Jimple.v().newNopStmt();
		add(b, Jimple.v().newAssignStmt(i, IntConstant.v(0)));
		// Layout: i = 0; test: if i >= n goto end; body; i = i + 1; goto test; end. For n <= 0 the
		// body never runs.
		Unit test = Jimple.v().newIfStmt(Jimple.v().newGeExpr(i, IntConstant.v(n)), end);
		add(b, test);
		body.accept(i);
		add(b, Jimple.v().newAssignStmt(i, Jimple.v().newAddExpr(i, IntConstant.v(1))));
		add(b, Jimple.v().newGotoStmt(test));
		add(b, end);
	}

	/** n = Integer.parseInt(a), a = args[0], args the parameter of main: the fresh int local n. */
	public static Local intArg(Body b) {
		Local a = local(b, "a", RefType.v("java.lang.String")), n = local(b, "n", IntType.v());
		// The generated main throws when args is empty or args[0] is not an int.
		add(b, Jimple.v().newAssignStmt(a, Jimple.v().newArrayRef(b.getParameterLocal(0), IntConstant.v(0))),
				Jimple.v().newAssignStmt(n, call(null, "java.lang.Integer", "parseInt", IntType.v(),
						Collections.singletonList(a.getType()), a)));
		return n;
	}

	/** A fresh local holding the static field f. */
	public static Local getStatic(Body b, SootField f) {
		return staticValue(b, f.getDeclaringClass().getName(), f.getName(), f.getType());
	}

	/** A fresh local holding the static field cls.name. */
	public static Local staticValue(Body b, String cls, String name, Type type) {
		Local l = local(b, name, type);
		add(b, Jimple.v().newAssignStmt(l, Jimple.v().newStaticFieldRef(
				Scene.v().makeFieldRef(Scene.v().getSootClass(cls), name, type, true))));
		return l;
	}

	/** A call of cls.name(args) on base, or a static call when base is null. */
	public static Value call(Local base, String cls, String name, Type ret, List<Type> types, Value... args) {
		// The ref's static flag follows base: a null base gives a static ref and a static invoke.
		SootMethodRef ref = Scene.v().makeMethodRef(Scene.v().getSootClass(cls), name, types, ret, base == null);
		return base == null ? Jimple.v().newStaticInvokeExpr(ref, args) : Jimple.v().newVirtualInvokeExpr(base, ref, args);
	}

	/** f = f + v, for a static int field f. */
	public static void addToStatic(Body b, SootField f, Value v) {
		// The read, add and write are three statements with no lock; callers wrap them in an
		// isolated block where activities share f.
		Local l = getStatic(b, f);
		add(b, Jimple.v().newAssignStmt(l, Jimple.v().newAddExpr(l, v)));
		add(b, Jimple.v().newAssignStmt(Jimple.v().newStaticFieldRef(f.makeRef()), l));
	}

	/** System.out.println(text) when v is null, else System.out.print(text) and System.out.println(v). */
	public static void print(Body b, String text, Value v) {
		SootClass ps = Scene.v().getSootClass("java.io.PrintStream");
		Local out = staticValue(b, "java.lang.System", "out", ps.getType());
		Type string = RefType.v("java.lang.String");
		add(b, Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(out, Scene.v().makeMethodRef(ps,
				v == null ? "println" : "print", Collections.singletonList(string), VoidType.v(), false),
				StringConstant.v(text))));
		if (v != null) {
			// References go through println(Object); primitives use their own overload.
			Type t = v.getType() instanceof RefType ? RefType.v("java.lang.Object") : v.getType();
			add(b, Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(out,
					Scene.v().makeMethodRef(ps, "println", Collections.singletonList(t), VoidType.v(), false), v)));
		}
	}

	/**
	 * Prints the classes' Jimple, runs the start's translate use on them (with the class path of
	 * setUp, class files written to out) and prints the Jimple after the passes: each method's, and
	 * that of the classes generated from its class.
	 */
	public static void translate(String out, SootClass... classes) {
		// Main.main gets "translate -d out" followed by the class names.
		List<String> args = new ArrayList<>(Arrays.asList("translate", "-d", out));
		System.out.println("==== Jimple before the passes");
		for (SootClass c : classes) {
			args.add(c.getName());
			for (SootMethod m : c.getMethods())
				System.out.println(m.getActiveBody());
		}
		Set<SootClass> printed = new HashSet<>();
		// The transform joins the jap pack before Main.main runs, so it prints each body after the
		// passes.
		PackManager.v().getPack("jap").add(new Transform("jap.hjprint", new BodyTransformer() {
			protected void internalTransform(Body b, String phase, Map<String, String> opts) {
				System.out.println("==== Jimple after the passes: " + b.getMethod().getSignature());
				System.out.println(b);
				// This iterates a copy of the application classes. The printed set lets each
				// generated class print only once, even though this code runs per method.
				for (SootClass c : new ArrayList<>(Scene.v().getApplicationClasses()))
					if (c.hasOuterClass() && c.getOuterClass() == b.getMethod().getDeclaringClass() && printed.add(c))
						for (SootMethod m : c.getMethods())
							System.out.println(m.getActiveBody());
			}
		}));
		try {
			Main.main(args.toArray(new String[0]));
		} catch (Exception e) {
			// Checked exceptions from Main.main are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
