package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The adaptive use with each builder: the Fib program it writes prints fib(20) with 1, 2 and 4
 * workers of the adaptive runtime. Help-first writes a frame class per async besides the frames
 * of fib and main and those of the asyncs' execute methods; work-first runs the asyncs inline.
 */
public class AdaptiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String RUNTIME = new File(hj.runtime.wst.adaptive.Worker.class.getProtectionDomain().getCodeSource()
			.getLocation().getPath()).getPath() + File.pathSeparator + TranslateTest.STUBS;

	void fibRuns(String builder, int classFiles) throws Exception {
		File out = tmp.newFolder(builder);
		String[] t = TranslateTest.java(null, "soot.HjToJimple.Main", "adaptive", builder, RUNTIME, out.getPath());
		assertEquals(t[2], "0", t[0]);
		assertEquals(classFiles, out.list().length);
		for (String k : new String[] { "1", "2", "4" }) {
			String[] r = TranslateTest.javaMerged(out + File.pathSeparator + RUNTIME, 60, "Fib", "--nproc", k, "20");
			assertTrue(builder + " Fib --nproc " + k + " did not end", r[0] != null);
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
}
