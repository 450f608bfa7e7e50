/*
 * Exercises translator helpers with JUnit tests that each build small Soot classes, bodies or
 * region entries by hand and assert on what comes back. The tests cover method lookup through the
 * class hierarchy, unique local names across generators sharing one body, one access method per
 * calling class, copies of region entries, and the uses reported by isolated regions, places and
 * points. The tests share only Soot's global singletons, such as Scene and Jimple. The values
 * helper turns box lists into value lists, so that copies can be compared by content.
 */
package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import soot.HjToJimple.jimple.AccessMethods;
import soot.HjToJimple.jimple.HjForLoopRegionExpr;
import soot.HjToJimple.jimple.HjIsolatedRegionExpr;
import soot.HjToJimple.jimple.HjNopRegionExpr;
import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.LoopDomain_c;
import soot.HjToJimple.util.Place;
import soot.HjToJimple.util.Place_c;
import soot.HjToJimple.util.Point_c;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.Stmt;

public class UtilTest {

	/** A method declared by a superclass or an interface is found from the subclass. */
	@Test
	public void getMethodFromCHSearchesSuperclassesAndInterfaces() {
		SootClass base = new SootClass("Base");
		SootClass face = new SootClass("Face", Modifier.INTERFACE);
		SootClass sub = new SootClass("Sub");
		sub.setSuperclass(base);
		sub.addInterface(face);
		// The same list serves as get's parameter types and as the lookup key; the asserts show
		// lookup matches name, parameter types and return type together.
		List<Type> ints = Arrays.<Type>asList(IntType.v());
		SootMethod get = new SootMethod("get", ints, IntType.v());
		base.addMethod(get);
		// run exists only in the interface, so finding it from Sub shows that interfaces are
		// searched as well as superclasses.
		SootMethod run = new SootMethod("run", Collections.<Type>emptyList(), VoidType.v(), Modifier.ABSTRACT);
		face.addMethod(run);

		assertSame(get, Util.getMethodFromCH(sub, "get", ints, IntType.v()));
		assertSame(run, Util.getMethodFromCH(sub, "run", Collections.<Type>emptyList(), VoidType.v()));
		assertTrue(Util.isInstance(sub, face));
		// isInstance is directional: Sub is a Base, but Base is not a Sub.
		assertFalse(Util.isInstance(base, sub));
		try {
			// The name and parameters match get but the return type is void, so the lookup must
			// fail with a RuntimeException whose message names the method.
			Util.getMethodFromCH(sub, "get", ints, VoidType.v());
			throw new AssertionError("a method with another return type was found");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("get"));
		}
	}

	/** Generators on one body never hand out a name twice. */
	@Test
	public void generatedLocalNamesAreUniqueInTheBody() {
		JimpleBody body = Jimple.v().newBody();
		HabLocalGenerator lg = new HabLocalGenerator(body);
		Local a = lg.generateLocal("args", IntType.v());
		// A fresh generator on the same body still yields args1, so the numbering follows the
		// locals already in the body rather than the generator instance.
		Local b = new HabLocalGenerator(body).generateLocal("args", IntType.v());
		Local c = lg.generateLocal(IntType.v());
		// A plain LocalGenerator and a HabLocalGenerator must not collide on unnamed locals
		// either.
		Local d = new LocalGenerator(body).generateLocal(IntType.v());
		assertEquals("args0", a.getName());
		assertEquals("args1", b.getName());
		assertNotEquals(c.getName(), d.getName());
		// Each of the four generateLocal calls adds its local to the body.
		assertEquals(4, body.getLocalCount());
	}

	/** Two classes calling one inherited method on their this each get an access method taking their own class. */
	@Test
	public void accessMethodPerCallingClass() {
		Scene.v().loadClassAndSupport("java.lang.Object");
		SootClass base = new SootClass("AmBase");
		SootMethod get = new SootMethod("get", Collections.<Type>emptyList(), base.getType(), Modifier.PUBLIC);
		base.addMethod(get);
		// Each subclass must get its own access method, so one method shared by both would fail
		// the declaring-class check on the second pass.
		for (String name : new String[] { "AmA", "AmB" }) {
			SootClass c = new SootClass(name);
			c.setSuperclass(base);
			SootMethod m = new SootMethod("m", Collections.<Type>emptyList(), VoidType.v());
			c.addMethod(m);
			Local self = Jimple.v().newLocal("self", c.getType());
			// checkInvoke receives a fresh body for m, a call to the inherited get on self, and
			// self twice; the rewritten statement's invoke names the access method.
			SootMethodRef ref = AccessMethods.v().checkInvoke(Jimple.v().newBody(m),
					Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(self, get.makeRef())), self, self)
					.getInvokeExpr().getMethodRef();
			assertSame(c, ref.getDeclaringClass());
			// The access method takes the calling class itself as its first parameter.
			assertEquals(c.getType(), ref.getParameterType(0));
		}
	}

	/** Copies of a for-loop entry and of a nop entry read and print as their originals. */
	@Test
	public void clonedRegionEntriesKeepTheirData() {
		Local i = Jimple.v().newLocal("i", IntType.v()), n = Jimple.v().newLocal("n", IntType.v());
		HjForLoopRegionExpr loop = new HjForLoopRegionExpr(Jimple.v().newNopStmt(), new ArrayList<Stmt>(), new ArrayList<Stmt>());
		loop.setLocals(new ArrayList<Local>(Arrays.asList(i)));
		loop.setClocks(new ArrayList<Clock>());
		loop.setPlaces(new ArrayList<Place>(Arrays.<Place>asList(new Place_c(Jimple.v().newLocal("p", RefType.v("hj.lang.place"))))));
		// The domain runs from 0 to n in steps of 1, so n is its only local bound.
		loop.setDomains(new LoopDomain_c(IntConstant.v(0), n, IntConstant.v(1)));
		// Each entry is compared with its copy by printed form and by the values in its use boxes,
		// so the copy may hold boxes of its own.
		for (Value entry : new Value[] { loop, new HjNopRegionExpr("ready", n) }) {
			Value copy = (Value) entry.clone();
			assertEquals(entry.toString(), copy.toString());
			assertEquals(values(entry.getUseBoxes()), values(copy.getUseBoxes()));
		}
	}

	/** An isolated region reads each object it guards; an empty place reads nothing; an empty point copies. */
	@Test
	public void objectsAndEmptyPlacesAndPointsReportTheirUses() {
		Local a = Jimple.v().newLocal("a", RefType.v("hj.lang.Object")), b = Jimple.v().newLocal("b", RefType.v("hj.lang.Object"));
		HjIsolatedRegionExpr isolated = new HjIsolatedRegionExpr();
		isolated.setObjects(Arrays.asList(new Place_c(a), new Place_c(b)));
		// Uses come back in the order the objects were set, a then b.
		assertEquals(Arrays.asList(a, b), values(isolated.getUseBoxes()));
		assertEquals(0, new Place_c().getUseBoxes().size());
		assertEquals(0, new Point_c().clone().getUseBoxes().size());
	}

	/**
	 * Casts every element to ValueBox and keeps list order; any other element type throws
	 * ClassCastException.
	 */
	static List<Value> values(List<?> boxes) {
		List<Value> values = new ArrayList<Value>();
		for (Object box : boxes)
			values.add(((ValueBox) box).getValue());
		return values;
	}
}
