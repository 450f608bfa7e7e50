package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static soot.HjToJimple.TranslateTest.STUBS;
import static soot.HjToJimple.TranslateTest.java;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The loop example through the start; the program it writes, Loops 10, runs on the stubs runtime. */
public class LoopExampleTest {
	/**
	 * Class-wide, so translation and the run happen once for all the tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String translated;
	static List<String> lines;

	@BeforeClass
	public static void translateAndRun() throws Exception {
		String out = tmp.newFolder("out").getPath();
		String[] t = java(null, "soot.HjToJimple.example.LoopExample", STUBS, out);
		assertEquals(t[2], "0", t[0]);
		translated = t[1];
		// Loops with argument 10; its exit code must be 0 before any line is checked.
		String[] r = java(out + File.pathSeparator + STUBS, "hj.lang.Runtime", "Loops", "10");
		assertEquals(r[2], "0", r[0]);
		lines = Arrays.asList(r[1].split("\n"));
	}

	/** foreach, ateach, the labeled loop and the region for each cover their points once. */
	@Test
	public void loopsRunOverTheirPoints() {
		List<String> ateach = new ArrayList<>(lines.subList(1, 11));
		ateach.sort((a, b) -> Integer.parseInt(a.split(" ")[1]) - Integer.parseInt(b.split(" ")[1]));
		for (int j = 1; j <= 10; j++)
			assertEquals("ateach " + j + " at place 0", ateach.get(j - 1));
		assertEquals(Arrays.asList("sum 55", "loop count 11", "for sum 55"),
				Arrays.asList(lines.get(0), lines.get(11), lines.get(12)));
	}

	/** No phase-2 line before both phase-1 lines; the clause of b's next runs once, before b goes on. */
	@Test
	public void nextWaitsForBothClockedAsyncs() {
		List<String> phases = lines.subList(13, lines.size());
		assertEquals(5, phases.size());
		// The phase-1 lines may come in either order, so they are compared sorted.
		assertEquals(Arrays.asList("a phase 1", "b phase 1"), Arrays.asList(phases.subList(0, 2).stream().sorted().toArray()));
		assertTrue(phases.toString(), phases.indexOf("next clause of b, once") < phases.indexOf("b phase 2"));
		assertTrue(phases.contains("a phase 2"));
	}

	/** The start prints the region CFG of main: its regions in order, their bodies passed over. */
	@Test
	public void regionCfgOfMainIsPrinted() {
		// n5 ends with no out node: the last region of main.
		assertTrue(translated, translated.contains("region CFG of <Loops: void main(java.lang.String[])>:\n"
				+ "  n0 p0 := @parameter0: java.lang.String[] -> n1\n  n1 Finish -> n2\n  n2 Finish -> n3\n"
				+ "  n3 Loop -> n4\n  n4 ForLoop -> n5\n  n5 Finish ->\n"));
	}
}
