package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.VoidType;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;

public class UtilTest {

	/** A method declared by a superclass or an interface is found from the subclass. */
	@Test
	public void getMethodFromCHSearchesSuperclassesAndInterfaces() {
		SootClass base = new SootClass("Base");
		SootClass face = new SootClass("Face", Modifier.INTERFACE);
		SootClass sub = new SootClass("Sub");
		sub.setSuperclass(base);
		sub.addInterface(face);
		List<Type> ints = Arrays.<Type>asList(IntType.v());
		SootMethod get = new SootMethod("get", ints, IntType.v());
		base.addMethod(get);
		SootMethod run = new SootMethod("run", Collections.<Type>emptyList(), VoidType.v(), Modifier.ABSTRACT);
		face.addMethod(run);

		assertSame(get, Util.getMethodFromCH(sub, "get", ints, IntType.v()));
		assertSame(run, Util.getMethodFromCH(sub, "run", Collections.<Type>emptyList(), VoidType.v()));
		assertTrue(Util.isInstance(sub, face));
		assertFalse(Util.isInstance(base, sub));
		try {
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
		Local b = new HabLocalGenerator(body).generateLocal("args", IntType.v());
		Local c = lg.generateLocal(IntType.v());
		Local d = new LocalGenerator(body).generateLocal(IntType.v());
		assertEquals("args0", a.getName());
		assertEquals("args1", b.getName());
		assertNotEquals(c.getName(), d.getName());
		assertEquals(4, body.getLocalCount());
	}
}
