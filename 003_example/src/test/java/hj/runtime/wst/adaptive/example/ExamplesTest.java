/*
 * Runs FibWorkFirst, FibAdaptive and DelayedAsyncsExample with 1, 2 and 4 workers, each in a child
 * JVM with exit code 0. The Fib programs must print exactly one line; DelayedAsyncsExample must
 * print five lines in an order its dependencies allow.
 */
package hj.runtime.wst.adaptive.example;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExamplesTest {

	/** Runs the program in a JVM of its own, as the README does, with -ea for its fibsol checks. */
	private static List<String> run(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-ea",
				"-cp", System.getProperty("java.class.path"), "hj.runtime.wst.adaptive.example." + main));
		cmd.addAll(Arrays.asList(args));
		// Stderr is merged, so any extra output, a stack trace for instance, breaks the exact line
		// comparison.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail(cmd + " did not end");
		}
		assertEquals(0, p.exitValue());
		// String.split drops trailing empty strings, so the final newline adds no empty element.
		return Arrays.asList(new String(p.getInputStream().readAllBytes()).split("\n"));
	}

	@Test
	public void fibWorkFirst() throws Exception {
		for (String k : new String[] { "1", "2", "4" })
			assertEquals(Arrays.asList("Fib(20) = 6765 OK"), run("FibWorkFirst", "--nproc", k, "20"));
	}

	@Test
	public void fibAdaptive() throws Exception {
		for (String k : new String[] { "1", "2", "4" })
			assertEquals(Arrays.asList("Fib(20) = 6765 OK"), run("FibAdaptive", "--nproc", k, "20"));
	}

	@Test
	public void delayedAsyncsRunInDependencyOrder() throws Exception {
		for (String k : new String[] { "1", "2", "4" }) {
			List<String> out = run("DelayedAsyncsExample", "--nproc", k);
			assertEquals(out.toString(), 5, out.size());
			int a = out.indexOf("Hello from A"), b = out.indexOf("Hello from B"), c = out.indexOf("Hello from C"),
					d = out.indexOf("Hello from D"), e = out.indexOf("Hello from E");
			// A before B, B before D and E, D before C. A missing line has index -1, which fails
			// its comparison, so every one of the five must be present.
			assertTrue(out.toString(), a >= 0 && a < b && b < d && b < e && d < c);
		}
	}
}
