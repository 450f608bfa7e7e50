/*
 * Checks array lowering in two ways. One test runs the ArrayExample translator in a separate JVM,
 * then runs its output on the stubs runtime and compares the exact printed lines. The other builds
 * HJ expressions directly in a fresh Soot scene and inspects the Jimple statements they generate.
 */
package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static soot.HjToJimple.TranslateTest.STUBS;
import static soot.HjToJimple.TranslateTest.java;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import soot.G;
import soot.HjToJimple.example.RegionExample;
import soot.HjToJimple.jimple.HjArrayConstructor;
import soot.HjToJimple.jimple.HjDistHere;
import soot.HjToJimple.jimple.HjDistOr;
import soot.HjToJimple.util.Dist_c;
import soot.IntType;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

/** The array example through the start; the program it writes runs on the stubs runtime. */
public class ArrayExampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void arrayOverDistReadByPointAndIndexAndDistRestricted() throws Exception {
		String out = tmp.newFolder("out").getPath();
		String[] t = java(null, "soot.HjToJimple.example.ArrayExample", STUBS, out);
		// t[2] and r[2] hold each child JVM's stderr and serve as the assertion message, so a
		// failure shows what the child printed.
		assertEquals(t[2], "0", t[0]);
		String[] r = java(out + File.pathSeparator + STUBS, "hj.lang.Runtime", "ArrayDemo", "8");
		assertEquals(r[2], "a[(3)] = 109\na[5] = 125\nsize of d: 8\nsize of (d | [2:5]) | here: 4\n", r[1]);
	}

	/**
	 * Lowered with no target, a restriction and here still make their calls; a copy of an array
	 * constructor lowers as its original, the initialiser made with the constructor's argument.
	 */
	@Test
	public void operatorsWithoutTargetAndCopiedArrayConstructorLower() {
		// G.reset clears Soot's global singletons, so classes loaded by other tests in this JVM do
		// not carry over into this scene.
		G.reset();
		RegionExample.setUp(STUBS, "hj.array.sharedmemory.SpecializedArrayFactory", "hj.lang.Runtime", "hj.lang.dist",
				"hj.lang.DoubleReferenceArray", "hj.lang.GenericReferenceArray");
		HabLocalGenerator lg = new HabLocalGenerator(Jimple.v().newBody());
		Local d = lg.generateLocal(RefType.v("hj.lang.dist")), k = lg.generateLocal(IntType.v());
		List<Stmt> or = new HjDistOr(d, new HjDistHere()).generateStmts(lg);
		// The restriction call is expected as the last generated statement; the next line expects
		// asPlace as the second statement that here generates.
		assertEquals("restriction", or.get(or.size() - 1).getInvokeExpr().getMethod().getName());
		assertEquals("asPlace", new HjDistHere().generateStmts(lg).get(1).getInvokeExpr().getMethod().getName());

		// Init is a minimal Pointwise subclass with only an int constructor, which is enough for
		// the array constructor to name it as its initialiser.
		SootClass init = new SootClass("Init");
		init.setSuperclass(Scene.v().getSootClass("hj.array.Operator$Pointwise"));
		init.addMethod(new SootMethod("<init>", Arrays.<Type>asList(IntType.v()), VoidType.v()));
		Local a = lg.generateLocal(RefType.v("hj.lang.intArray"));
		// The clone, not the original, generates the statements, so the checks below show that the
		// copy kept the initialiser's argument list and the target local.
		List<Stmt> stmts = ((HjArrayConstructor) new HjArrayConstructor(new Dist_c(d), init, Arrays.asList(k),
				Scene.v().getSootClass("hj.lang.IntReferenceArray")).clone()).generateStmts(a, lg);
		assertEquals(Arrays.asList(k), stmts.get(1).getInvokeExpr().getArgs());
		assertEquals(a, ((AssignStmt) stmts.get(stmts.size() - 1)).getLeftOp());
	}
}
