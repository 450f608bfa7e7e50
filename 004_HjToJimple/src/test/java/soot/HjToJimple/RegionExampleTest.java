package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static soot.HjToJimple.TranslateTest.STUBS;
import static soot.HjToJimple.TranslateTest.java;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The region example through the start; the programs it writes run on the stubs runtime. */
public class RegionExampleTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String out;

	@BeforeClass
	public static void translate() throws Exception {
		out = tmp.newFolder("out").getPath();
		String[] t = java(null, "soot.HjToJimple.example.RegionExample", STUBS, out);
		assertEquals(t[2], "0", t[0]);
		assertTrue(t[1].contains("==== Jimple after the passes: <RegionDemo: void main(java.lang.String[])>"));
	}

	@Test
	public void finishWaitsForIsolatedAsyncsAndTheReadyOne() throws Exception {
		String[] r = java(out + File.pathSeparator + STUBS, "hj.lang.Runtime", "RegionDemo");
		assertEquals(r[2], "counter after the finish: 6000\n", r[1]);
	}

	@Test
	public void exceptionInAsyncSurfacesAtItsFinish() throws Exception {
		String[] r = java(out + File.pathSeparator + STUBS, "hj.lang.Runtime", "AsyncThrow");
		assertEquals("1", r[0]);
		assertFalse(r[1], r[1].contains("after the finish"));
		assertTrue(r[2], r[2].contains("java.lang.IllegalStateException: thrown in an async"));
	}
}
