/*
 * Runs the RegionExample translator once for the class in a separate JVM and keeps its output
 * folder and printed Jimple in static fields. The tests then run the RegionDemo and AsyncThrow
 * programs it wrote on the stubs runtime, or search the printed Jimple of RegionDemo.main.
 */
package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static soot.HjToJimple.TranslateTest.STUBS;
import static soot.HjToJimple.TranslateTest.java;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The region example through the start; the programs it writes run on the stubs runtime. */
public class RegionExampleTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String out, translated;

	@BeforeClass
	public static void translate() throws Exception {
		out = tmp.newFolder("out").getPath();
		String[] t = java(null, "soot.HjToJimple.example.RegionExample", STUBS, out);
		assertEquals(t[2], "0", t[0]);
		// This marker opens main's Jimple, which asPlaceResultHeldAsLanguagePlace later cuts out
		// of translated.
		assertTrue(t[1].contains("==== Jimple after the passes: <RegionDemo: void main(java.lang.String[])>"));
		translated = t[1];
	}

	@Test
	public void finishWaitsForIsolatedAsyncsAndTheReadyOne() throws Exception {
		String[] r = java(out + File.pathSeparator + STUBS, "hj.lang.Runtime", "RegionDemo");
		assertEquals(r[2], "counter after the finish: 6000\n", r[1]);
	}

	@Test
	public void exceptionInAsyncSurfacesAtItsFinish() throws Exception {
		String[] r = java(out + File.pathSeparator + STUBS, "hj.lang.Runtime", "AsyncThrow");
		// A nonzero exit and a missing after-the-finish line show the async's exception ended main
		// before that print.
		assertEquals("1", r[0]);
		assertFalse(r[1], r[1].contains("after the finish"));
		assertTrue(r[2], r[2].contains("java.lang.IllegalStateException: thrown in an async"));
	}

	/** For each of main's three asyncs, the place asPlace returns goes to a local of asPlace's type. */
	@Test
	public void asPlaceResultHeldAsLanguagePlace() {
		String main = translated.substring(translated.indexOf("==== Jimple after the passes: <RegionDemo: void main"));
		// The slice stops at the first line that holds only the closing brace of a method body,
		// and that line is taken as the end of main.
		main = main.substring(0, main.indexOf("\n    }\n"));
		// Only the first hj.lang.place declaration is read; its locals are split on the comma and
		// space that separate them.
		Matcher places = Pattern.compile("hj\\.lang\\.place ([^;]*);").matcher(main);
		assertTrue(main, places.find());
		List<String> declared = Arrays.asList(places.group(1).split(", "));
		Matcher asPlace = Pattern.compile("(\\S+) = staticinvoke <hj.lang.Runtime: hj.lang.place asPlace").matcher(main);
		int asyncs = 0;
		// asyncs counts the asPlace matches as the loop advances, and each match's target must be
		// one of the declared place locals.
		for (; asPlace.find(); asyncs++)
			assertTrue(main, declared.contains(asPlace.group(1)));
		assertEquals(3, asyncs);
	}
}
