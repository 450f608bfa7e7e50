package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static soot.HjToJimple.example.RegionExample.add;
import static soot.HjToJimple.example.RegionExample.local;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import soot.Body;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.Scene;
import soot.SootClass;
import soot.Type;
import soot.Unit;
import soot.VoidType;
import soot.HjToJimple.example.RegionExample;
import soot.HjToJimple.jimple.HabRTClassBuilder;
import soot.HjToJimple.jimple.HabRTWFClassBuilder;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.ReturnVoidStmt;
import soot.jimple.Stmt;
import soot.options.Options;

/**
 * The adaptive use with each builder: the Fib program it writes prints fib(20) with 1, 2 and 4
 * workers of the adaptive runtime. Help-first writes a frame class per async besides the frames
 * of fib and main and those of the asyncs' execute methods; work-first runs the asyncs inline.
 * Each builder's clones of a small method are also built in this JVM and read.
 */
public class AdaptiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The adaptive runtime's jar or class folder, then the stubs, as the class path for the
	 * translator and for the Fib runs.
	 */
	static final String RUNTIME = new File(hj.runtime.wst.adaptive.Worker.class.getProtectionDomain().getCodeSource()
			.getLocation().getPath()).getPath() + File.pathSeparator + TranslateTest.STUBS;

	void fibRuns(String builder, int classFiles) throws Exception {
		File out = tmp.newFolder(builder);
		String[] t = TranslateTest.java(null, "soot.HjToJimple.Main", "adaptive", builder, RUNTIME, out.getPath());
		// Fails with the translator's stderr as the message when its exit code is not 0.
		assertEquals(t[2], "0", t[0]);
		// Counts every file written to the output folder: 8 for help-first and 4 for work-first.
		assertEquals(classFiles, out.list().length);
		for (String k : new String[] { "1", "2", "4" }) {
			// 60 seconds per run; a run that hangs is killed and gets a null exit code, which
			// fails the next assert.
			String[] r = TranslateTest.javaMerged(out + File.pathSeparator + RUNTIME, 60, "Fib", "--nproc", k, "20");
			assertTrue(builder + " Fib --nproc " + k + " did not end", r[0] != null);
			// 6765 is fib(20) with fib(1) = fib(2) = 1; the same output is expected for every
			// worker count.
			assertEquals("fib(20) = 6765\n", r[1]);
		}
	}

	@Test
	public void helpFirstFibRuns() throws Exception {
		fibRuns("help-first", 8);
	}

	@Test
	public void workFirstFibRuns() throws Exception {
		fibRuns("work-first", 4);
	}

	/**
	 * static void m() { i = 1; if (i > 0) goto l; r: return; l: i = 0; goto r; }, without identity
	 * statements and with a return that a jump reaches: each builder clones it, and in the slow
	 * clone endMethodSlow comes right before the return, which no jump passes by.
	 */
	@Test
	public void slowCloneEndsOnEveryPathToReturn() {
		// Loads the runtime classes into this JVM, so that the builders can be run in place.
		Options.v().set_soot_classpath(RUNTIME);
		Options.v().set_prepend_classpath(true);
		Main.addBasicClasses(Main.RUNTIME_CLASSES, Main.ADAPTIVE_CLASSES);
		Scene.v().loadNecessaryClasses();
		for (HabRTClassBuilder builder : new HabRTClassBuilder[] { HabRTClassBuilder.v(), HabRTWFClassBuilder.v() }) {
			// A class per builder, named after it, so that the two builders' classes do not clash
			// in the one Scene.
			SootClass c = RegionExample.newClass("T" + builder.getClass().getSimpleName());
			Body b = RegionExample.newMethod(c, "m", Collections.<Type>emptyList(), VoidType.v(), Modifier.STATIC);
			Local i = local(b, "i", IntType.v());
			Stmt ret = Jimple.v().newReturnVoidStmt(), l = Jimple.v().newAssignStmt(i, IntConstant.v(0));
			add(b, Jimple.v().newAssignStmt(i, IntConstant.v(1)), Jimple.v().newIfStmt(Jimple.v().newGtExpr(i,
					IntConstant.v(0)), l), ret, l, Jimple.v().newGotoStmt(ret));
			RegionExample.root(b.getMethod());
			Main.buildAdaptive(builder, c);
			Body slow = c.getMethodByName("mSlow").retrieveActiveBody();
			// The loop has no braces, so the if and its two asserts are its whole body.
			for (Unit u : slow.getUnits())
				if (u instanceof ReturnVoidStmt) {
					// No jump targets the return, so every path reaches it through the statement
					// just before it.
					assertEquals(Collections.emptyList(), u.getBoxesPointingToThis());
					// That statement must be the endMethodSlow call.
					assertTrue(slow.getUnits().getPredOf(u).toString().contains("endMethodSlow()"));
				}
		}
	}
}
