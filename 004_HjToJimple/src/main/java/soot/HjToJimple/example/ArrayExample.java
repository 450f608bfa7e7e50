package soot.HjToJimple.example;

import static soot.HjToJimple.example.RegionExample.add;
import static soot.HjToJimple.example.RegionExample.call;
import static soot.HjToJimple.example.RegionExample.intArg;
import static soot.HjToJimple.example.RegionExample.local;
import static soot.HjToJimple.example.RegionExample.newClass;
import static soot.HjToJimple.example.RegionExample.newMain;
import static soot.HjToJimple.example.RegionExample.newMethod;
import static soot.HjToJimple.example.RegionExample.print;
import static soot.HjToJimple.example.RegionExample.staticValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import soot.Body;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.jimple.HjArrayAccess;
import soot.HjToJimple.jimple.HjArrayConstructor;
import soot.HjToJimple.jimple.HjDistHere;
import soot.HjToJimple.jimple.HjDistOr;
import soot.HjToJimple.jimple.HjOperator;
import soot.HjToJimple.util.Dist_c;
import soot.HjToJimple.util.Point_c;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.Stmt;

/**
 * Plays the front end for the array, distribution and point operators: it hands them the body
 * they belong in, where they lower themselves into calls on the language runtime, then runs the
 * passes through the start's translate use (see RegionExample).
 * <p>
 * {@code ArrayExample <runtime class path> <out dir>} writes ArrayDemo, whose main(n) makes the
 * distribution d of the region [0:n-1] to here, the int array a over d with the pointwise
 * initialiser ArrayDemo$Squares (a[p] = p*p + 100), prints a[p] for the point p = (3) and a[5],
 * and prints the sizes of d and of (d | [2:5]) | here.
 */
public class ArrayExample {
	public static void main(String[] args) {
		// The runtime classes are loaded before squares() and arrayDemo() run, since both look
		// classes up in the Scene.
		RegionExample.setUp(args[0], "hj.array.sharedmemory.SpecializedArrayFactory", "hj.lang.dist$factory",
				"hj.lang.region$factory", "hj.lang.point$factory", "hj.lang.Runtime", "hj.lang.DoubleReferenceArray",
				"hj.lang.GenericReferenceArray", "java.lang.Integer");
		// The initialiser is built first because the array constructor in arrayDemo takes it. It
		// is also passed to translate, so it is written along with ArrayDemo.
		SootClass squares = squares();
		RegionExample.translate(args[1], arrayDemo(squares), squares);
	}

	/** The pointwise initialiser: a[p] = p.get(0) * p.get(0) + k, k given to its constructor. */
	static SootClass squares() {
		SootClass pw = Scene.v().getSootClass("hj.array.Operator$Pointwise");
		SootClass sq = newClass("ArrayDemo$Squares");
		sq.setSuperclass(pw);
		SootField k = new SootField("k", IntType.v());
		sq.addField(k);
		JimpleBody init = newMethod(sq, "<init>", Arrays.<Type>asList(IntType.v()), VoidType.v(), Modifier.PUBLIC);
		Local self = init.getThisLocal();
		// The superclass's no-argument constructor runs before k is stored.
		add(init, Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(self,
				Scene.v().makeMethodRef(pw, "<init>", Collections.<Type>emptyList(), VoidType.v(), false))));
		add(init, Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(self, k.makeRef()), init.getParameterLocal(0)));
		add(init, Jimple.v().newReturnVoidStmt());
		Type point = RefType.v("hj.lang.point");
		JimpleBody b = newMethod(sq, "apply", Arrays.asList(point, IntType.v()), IntType.v(), Modifier.PUBLIC);
		Local i = local(b, "i", IntType.v()), v = local(b, "v", IntType.v()), kl = local(b, "k", IntType.v());
		// i is the point's first coordinate: for p = (3), apply returns 3 * 3 + 100 = 109.
		add(b, Jimple.v().newAssignStmt(i, call(b.getParameterLocal(0), "hj.lang.point", "get", IntType.v(),
				Arrays.<Type>asList(IntType.v()), IntConstant.v(0))));
		add(b, Jimple.v().newAssignStmt(v, Jimple.v().newMulExpr(i, i)));
		add(b, Jimple.v().newAssignStmt(kl, Jimple.v().newInstanceFieldRef(b.getThisLocal(), k.makeRef())));
		add(b, Jimple.v().newAssignStmt(v, Jimple.v().newAddExpr(v, kl)));
		add(b, Jimple.v().newReturnStmt(v));
		return sq;
	}

	static SootClass arrayDemo(SootClass squares) {
		SootClass demo = newClass("ArrayDemo");
		JimpleBody b = newMain(demo);
		Type intT = IntType.v(), region = RefType.v("hj.lang.region"), dist = RefType.v("hj.lang.dist");
		Local n = intArg(b);
		// d = [0:n-1] -> here
		Local rf = staticValue(b, "hj.lang.region", "factory", RefType.v("hj.lang.region$factory"));
		Local hi = local(b, "hi", intT), r = local(b, "r", region), here = local(b, "here", RefType.v("hj.runtime.wsh.Place"));
		// hi = n - 1, so the region [0:hi] has n points; n = 10 gives [0:9].
		add(b, Jimple.v().newAssignStmt(hi, Jimple.v().newAddExpr(n, IntConstant.v(-1))));
		add(b, Jimple.v().newAssignStmt(r, call(rf, "hj.lang.region$factory", "region", region,
				Arrays.<Type>asList(intT, intT), IntConstant.v(0), hi)));
		// A null base makes call() build a static invoke.
		add(b, Jimple.v().newAssignStmt(here, call(null, "hj.lang.Runtime", "here", here.getType(),
				Collections.<Type>emptyList())));
		Local df = staticValue(b, "hj.lang.dist", "factory", RefType.v("hj.lang.dist$factory")), d = local(b, "d", dist);
		add(b, Jimple.v().newAssignStmt(d, call(df, "hj.lang.dist$factory", "constant", dist,
				Arrays.asList(region, RefType.v("hj.lang.place")), r, here)));
		// a = new int[d] (point p) { return p * p + k; }, k = 100
		Local k = local(b, "k", intT), a = local(b, "arr", RefType.v("hj.lang.intArray"));
		add(b, Jimple.v().newAssignStmt(k, IntConstant.v(100)));
		// k goes in the list of constructor arguments, so each element is p*p + 100; for n > 5,
		// a[5] = 25 + 100 = 125.
		lower(b, new HjArrayConstructor(new Dist_c(d), squares, Arrays.asList(k),
				Scene.v().getSootClass("hj.lang.IntReferenceArray")), a);
		// x = a[p], p = point (3); y = a[5]
		Local pf = staticValue(b, "hj.lang.point", "factory", RefType.v("hj.lang.point$factory"));
		Local ix = local(b, "ix", intT.makeArrayType()), p = local(b, "p", RefType.v("hj.lang.point"));
		// ix = { 3 }, the coordinates of the point (3).
		add(b, Jimple.v().newAssignStmt(ix, Jimple.v().newNewArrayExpr(intT, IntConstant.v(1))));
		add(b, Jimple.v().newAssignStmt(Jimple.v().newArrayRef(ix, IntConstant.v(0)), IntConstant.v(3)));
		add(b, Jimple.v().newAssignStmt(p, call(pf, "hj.lang.point$factory", "point", p.getType(),
				Arrays.<Type>asList(ix.getType()), ix)));
		Local x = local(b, "x", intT), y = local(b, "y", intT);
		// The point index is given as a local here and as a list of values on the next line; both
		// forms go through Point_c.
		lower(b, new HjArrayAccess(a, new Point_c(p)), x);
		lower(b, new HjArrayAccess(a, new Point_c(Arrays.<Value>asList(IntConstant.v(5)))), y);
		print(b, "a[(3)] = ", x);
		print(b, "a[5] = ", y);
		// e = (d | [2:5]) | here
		Local r2 = local(b, "r", region), e = local(b, "e", dist);
		add(b, Jimple.v().newAssignStmt(r2, call(rf, "hj.lang.region$factory", "region", region,
				Arrays.<Type>asList(intT, intT), IntConstant.v(2), IntConstant.v(5))));
		// The inner HjDistOr, d | [2:5], is the left operand of the outer one with here.
		lower(b, new HjDistOr(new HjDistOr(d, r2), new HjDistHere()), e);
		print(b, "size of d: ", size(b, d));
		print(b, "size of (d | [2:5]) | here: ", size(b, e));
		add(b, Jimple.v().newReturnVoidStmt());
		return demo;
	}

	/** Adds the statements the operator lowers itself into, its value going to target. */
	static void lower(Body b, HjOperator op, Value target) {
		Stmt s = op.generateStmt(target);
		// A null single statement means the operator needs several, with fresh locals that
		// HabLocalGenerator adds to b.
		List<Stmt> stmts = s != null ? Collections.singletonList(s) : op.generateStmts(target, new HabLocalGenerator(b));
		for (Stmt t : stmts)
			add(b, t);
	}

	/** A fresh local holding d.region.size(). */
	static Local size(Body b, Local d) {
		Type region = RefType.v("hj.lang.region");
		Local r = local(b, "dr", region), s = local(b, "size", IntType.v());
		// The region is read as the instance field dist.region, not through a method.
		add(b, Jimple.v().newAssignStmt(r, Jimple.v().newInstanceFieldRef(d, Scene.v().makeFieldRef(
				Scene.v().getSootClass("hj.lang.dist"), "region", region, false))));
		add(b, Jimple.v().newAssignStmt(s, call(r, "hj.lang.region", "size", IntType.v(), Collections.<Type>emptyList())));
		return s;
	}
}
