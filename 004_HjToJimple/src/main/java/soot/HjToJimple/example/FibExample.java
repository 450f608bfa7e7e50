/*
 * Builds a Fibonacci program in the Soot Scene as Jimple. It has a Box class holding one public
 * int, and a class whose static fib and main pass results through Box objects. fib splits its work
 * with finish and async region statements, and each method gets a region tree whose leaves are the
 * nodes of the calls to fib. Box is built first because fib's parameter, fib's locals and main's
 * box all use its type. Region statement pairs come from RegionExample.region and only enter a
 * body when they are listed in an add call.
 */
package soot.HjToJimple.example;

import static soot.HjToJimple.example.RegionExample.add;
import static soot.HjToJimple.example.RegionExample.call;
import static soot.HjToJimple.example.RegionExample.node;
import static soot.HjToJimple.example.RegionExample.region;
import static soot.HjToJimple.example.RegionExample.root;

import java.util.Arrays;
import java.util.Collections;

import soot.Body;
import soot.HjToJimple.jimple.HjFinishRegionExpr;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.RegionStmt;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.RSTNode;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.VoidType;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;

/**
 * Stands in for the front end: builds, in the Scene, the shape of 003_example's FibWorkFirst as
 * region statements with their region trees. Results travel in boxes:
 *
 * <pre>
 * static void fib(Box res, int n) {
 *     Box x = new Box(); Box y = new Box();
 *     if (n &lt; 2) { res.v = n; return; }
 *     finish { async fib(x, n - 1); async fib(y, n - 2); }
 *     res.v = x.v + y.v;
 * }
 * public static void main(String[] args) {
 *     int n = Integer.parseInt(args[0]); Box box = new Box();
 *     fib(box, n);
 *     System.out.println("fib(" + n + ") = " + box.v);
 * }
 * </pre>
 *
 * fib's region tree is method, finish, two asyncs, each holding the node of its call to fib; main's
 * is method, then the node of its call to fib.
 */
public class FibExample {

	/**
	 * Adds the application classes name and name$Box to the Scene and returns the first.
	 */
	public static SootClass build(String name) {
		Jimple j = Jimple.v();
		SootClass object = Scene.v().getSootClass("java.lang.Object");
		// Box's constructor calls this Object constructor, since newClass makes Box extend
		// java.lang.Object.
		SootMethodRef objectInit = Scene.v().makeMethodRef(object, "<init>", Collections.<Type>emptyList(),
				VoidType.v(), false);

		SootClass box = RegionExample.newClass(name + "$Box");
		SootField v = new SootField("v", IntType.v(), Modifier.PUBLIC);
		box.addField(v);
		SootMethod boxInit = new SootMethod("<init>", Collections.<Type>emptyList(), VoidType.v(), Modifier.PUBLIC);
		box.addMethod(boxInit);
		// Box's body is built by hand rather than through newMethod, so its this local and
		// identity statement are added explicitly below.
		Body b = j.newBody(boxInit);
		boxInit.setActiveBody(b);
		Local self = local(b, "this", box.getType());
		add(b, j.newIdentityStmt(self, j.newThisRef(box.getType())),
				j.newInvokeStmt(j.newSpecialInvokeExpr(self, objectInit)), j.newReturnVoidStmt());
		// Each new Box below is two statements: a new expression, then a specialinvoke of this
		// constructor reference on the new local.
		SootMethodRef boxNew = boxInit.makeRef();

		SootClass cls = RegionExample.newClass(name);
		SootMethod fib = new SootMethod("fib", Arrays.<Type>asList(box.getType(), IntType.v()), VoidType.v(),
				Modifier.PUBLIC | Modifier.STATIC);
		cls.addMethod(fib);
		b = j.newBody(fib);
		fib.setActiveBody(b);
		// fib's locals use the local helper below, so they keep these exact names, such as res, n
		// and $n1.
		Local res = local(b, "res", box.getType()), n = local(b, "n", IntType.v());
		Local x = local(b, "x", box.getType()), y = local(b, "y", box.getType());
		Local n1 = local(b, "$n1", IntType.v()), n2 = local(b, "$n2", IntType.v());
		Local vx = local(b, "$vx", IntType.v()), vy = local(b, "$vy", IntType.v()), sum = local(b, "$sum", IntType.v());
		// region returns the entry and exit statements already connected to each other. They are
		// placed in the unit chain only by the add call below.
		RegionEntry finish = new HjFinishRegionExpr();
		RegionStmt[] fin = region(finish);
		RegionStmt[] async1 = region(HjStmtFactory.newAsyncRegionExpr());
		RegionStmt[] async2 = region(HjStmtFactory.newAsyncRegionExpr());
		Stmt call1 = j.newInvokeStmt(j.newStaticInvokeExpr(fib.makeRef(), x, n1));
		Stmt call2 = j.newInvokeStmt(j.newStaticInvokeExpr(fib.makeRef(), y, n2));
		// The identity statements come first because Jimple needs them at the start of a body.
		// When n >= 2, the if jumps to the finish entry. Otherwise res.v = n, so n = 1 stores 1
		// and returns. The finish then holds two asyncs, computing n-1 and n-2 and calling fib on
		// x and y. After the finish exit, x.v + y.v goes to res. For n = 3, that is fib(2) +
		// fib(1) = 1 + 1 = 2. x and y are allocated before the test, so the base case allocates
		// them too.
		add(b, j.newIdentityStmt(res, j.newParameterRef(box.getType(), 0)),
				j.newIdentityStmt(n, j.newParameterRef(IntType.v(), 1)),
				j.newAssignStmt(x, j.newNewExpr(box.getType())), j.newInvokeStmt(j.newSpecialInvokeExpr(x, boxNew)),
				j.newAssignStmt(y, j.newNewExpr(box.getType())), j.newInvokeStmt(j.newSpecialInvokeExpr(y, boxNew)),
				j.newIfStmt(j.newGeExpr(n, IntConstant.v(2)), fin[0]),
				j.newAssignStmt(j.newInstanceFieldRef(res, v.makeRef()), n), j.newReturnVoidStmt(),
				fin[0], async1[0], j.newAssignStmt(n1, j.newSubExpr(n, IntConstant.v(1))), call1, async1[1],
				async2[0], j.newAssignStmt(n2, j.newSubExpr(n, IntConstant.v(2))), call2, async2[1], fin[1],
				j.newAssignStmt(vx, j.newInstanceFieldRef(x, v.makeRef())),
				j.newAssignStmt(vy, j.newInstanceFieldRef(y, v.makeRef())), j.newAssignStmt(sum, j.newAddExpr(vx, vy)),
				j.newAssignStmt(j.newInstanceFieldRef(res, v.makeRef()), sum), j.newReturnVoidStmt());
		// fib's tree runs from the method root to the finish node, then to one async node per
		// branch, then to the node of that branch's call. node first gives each call node its
		// statement, and setNodeValue then gives it fib, the method it calls.
		RSTNode finishNode = node(root(fib), fin[0]);
		node(node(finishNode, async1[0]), call1).setNodeValue(fib);
		node(node(finishNode, async2[0]), call2).setNodeValue(fib);

		Type strings = RefType.v("java.lang.String").makeArrayType();
		SootMethod main = new SootMethod("main", Arrays.asList(strings), VoidType.v(), Modifier.PUBLIC | Modifier.STATIC);
		cls.addMethod(main);
		b = j.newBody(main);
		main.setActiveBody(b);
		RefType string = RefType.v("java.lang.String"), builder = RefType.v("java.lang.StringBuilder");
		RefType printStream = RefType.v("java.io.PrintStream");
		Local args = local(b, "args", strings), arg = local(b, "$arg", string);
		Local mn = local(b, "n", IntType.v()), mbox = local(b, "box", box.getType());
		Local val = local(b, "$v", IntType.v()), sb = local(b, "$sb", builder), text = local(b, "$text", string);
		Local out = local(b, "$out", printStream);
		// Two append references are needed, one taking a String and one taking an int, because the
		// concatenation is spelled out as StringBuilder calls.
		SootMethodRef append = Scene.v().makeMethodRef(builder.getSootClass(), "append", Arrays.<Type>asList(string),
				builder, false);
		SootMethodRef appendInt = Scene.v().makeMethodRef(builder.getSootClass(), "append",
				Arrays.<Type>asList(IntType.v()), builder, false);
		Stmt call = j.newInvokeStmt(j.newStaticInvokeExpr(fib.makeRef(), mbox, mn));
		// main builds the text "fib(" + n + ") = " + box.v with one StringBuilder and prints it
		// with one println. For the argument 10 it prints fib(10) = 55.
		add(b, j.newIdentityStmt(args, j.newParameterRef(strings, 0)),
				j.newAssignStmt(arg, j.newArrayRef(args, IntConstant.v(0))),
				j.newAssignStmt(mn, call(null, "java.lang.Integer", "parseInt", IntType.v(), Arrays.<Type>asList(string), arg)),
				j.newAssignStmt(mbox, j.newNewExpr(box.getType())), j.newInvokeStmt(j.newSpecialInvokeExpr(mbox, boxNew)),
				call, j.newAssignStmt(val, j.newInstanceFieldRef(mbox, v.makeRef())),
				j.newAssignStmt(sb, j.newNewExpr(builder)),
				j.newInvokeStmt(j.newSpecialInvokeExpr(sb, Scene.v().makeMethodRef(builder.getSootClass(), "<init>",
						Arrays.<Type>asList(string), VoidType.v(), false), StringConstant.v("fib("))),
				j.newInvokeStmt(j.newVirtualInvokeExpr(sb, appendInt, mn)),
				j.newInvokeStmt(j.newVirtualInvokeExpr(sb, append, StringConstant.v(") = "))),
				j.newInvokeStmt(j.newVirtualInvokeExpr(sb, appendInt, val)),
				j.newAssignStmt(text, j.newVirtualInvokeExpr(sb, Scene.v().makeMethodRef(builder.getSootClass(),
						"toString", Collections.<Type>emptyList(), string, false))),
				j.newAssignStmt(out, j.newStaticFieldRef(Scene.v().makeFieldRef(
						RefType.v("java.lang.System").getSootClass(), "out", printStream, true))),
				j.newInvokeStmt(j.newVirtualInvokeExpr(out, Scene.v().makeMethodRef(printStream.getSootClass(),
						"println", Arrays.<Type>asList(string), VoidType.v(), false), text)),
				j.newReturnVoidStmt());
		// main's tree has no regions: only the method root and the node of its single call to fib.
		node(root(main), call).setNodeValue(fib);
		return cls;
	}

	/**
	 * Adds a local under exactly the given name, without the numbering of RegionExample's
	 * generator. Names must therefore differ within one body.
	 */
	private static Local local(Body b, String name, Type type) {
		Local l = Jimple.v().newLocal(name, type);
		b.getLocals().add(l);
		return l;
	}
}
