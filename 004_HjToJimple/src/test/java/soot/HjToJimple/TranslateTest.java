package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The translate use, and the programs it writes run on the stubs runtime, each in its own JVM. */
public class TranslateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Where the stubs' hj.lang.Runtime was loaded from: a jar or a class folder.
	 */
	static final String STUBS = new File(hj.lang.Runtime.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();

	/** Runs main class with args in a new JVM on the test class path plus cp; its exit code, stdout and stderr. */
	static String[] java(String cp, String... args) throws Exception {
		return run(cp, false, 0, args);
	}

	/**
	 * As java(cp, args), stderr merged into stdout: its exit code and output. A run not ended within
	 * timeout seconds (0: no limit) is killed, and its exit code is null.
	 */
	static String[] javaMerged(String cp, long timeout, String... args) throws Exception {
		return run(cp, true, timeout, args);
	}

	private static String[] run(String cp, boolean merged, long timeout, String... args) throws Exception {
		// The JVM that runs the tests; a null cp gives the child the test class path.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				cp == null ? System.getProperty("java.class.path") : cp));
		cmd.addAll(Arrays.asList(args));
		// Output goes to files, so a child filling a pipe that nobody reads cannot block.
		File out = File.createTempFile("out", ".txt"), err = File.createTempFile("err", ".txt");
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectOutput(out);
		if (merged)
			pb.redirectErrorStream(true);
		else
			pb.redirectError(err);
		Process p = pb.start();
		String rc = null;
		if (timeout == 0)
			rc = "" + p.waitFor();
		else if (p.waitFor(timeout, TimeUnit.SECONDS))
			rc = "" + p.exitValue();
		else
			p.destroyForcibly();
		return new String[] { rc, Files.readString(out.toPath()), Files.readString(err.toPath()) };
	}

	@Test
	public void plainProgramRunsAsMainActivity() throws Exception {
		File in = tmp.newFolder("in"), out = tmp.newFolder("out");
		// javac in this JVM; sample/Sum.java is resolved from the working directory.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", in.getPath(), "sample/Sum.java"));
		String[] t = java(null, "soot.HjToJimple.Main", "translate", "-cp", in + File.pathSeparator + STUBS, "-pp",
				"-process-dir", in.getPath(), "-d", out.getPath());
		assertEquals(t[2], "0", t[0]);
		// The translation must write Sum$Main besides Sum.
		assertTrue(new File(out, "Sum$Main.class").isFile());
		String[] r = java(out + File.pathSeparator + STUBS, "hj.lang.Runtime", "Sum", "10");
		assertEquals(r[2], "sum 1..10 = 55\n", r[1]);
	}
}
