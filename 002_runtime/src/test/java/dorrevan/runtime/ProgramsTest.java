/*
 * Runs three example programs as child JVMs on the test's own class path and passes when some
 * output line equals the expected Fib result. run builds the command, waits up to 60 seconds and
 * returns stdout and stderr together; assertLine then searches that text line by line.
 */
package dorrevan.runtime;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starts each program in a JVM of its own, as the README does, and checks its result line. */
public class ProgramsTest {

    private static String run(String mainClass, String... args) throws Exception {
        // -ea turns assertions on in the child, and reusing java.class.path lets the child load
        // the same compiled classes as the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-ea",
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so a stack trace from the child ends up in the failure
        // message assertLine prints.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            // subList(5, ...) skips java, -ea, -cp, the path and the class, so the message shows
            // only the program arguments, e.g. "[--nproc, 4, 20] hangs".
            throw new AssertionError(mainClass + " " + cmd.subList(5, cmd.size()) + " hangs");
        }
        return new String(p.getInputStream().readAllBytes());
    }

    private static void assertLine(String line, String out) {
        // The whole line must match exactly; the full output is the failure message.
        assertTrue(out, out.lines().anyMatch(line::equals));
    }

    @Test
    public void fibHfMixWithDefaultTwoWorkers() throws Exception {
        assertLine("Fib(20) = 6765 OK", run("dorrevan.runtime.bfAsyncs.example.FibHfMix", "20"));
    }

    @Test
    public void fibHfDistOverTwoPlaces() throws Exception {
        assertLine("Fib(15) = 610 OK", run("dorrevan.runtime.bfAsyncs.example.FibHfDist", "15"));
    }

    @Test
    public void basicFibWithAndWithoutReserveBottom() throws Exception {
        assertLine("Fib(20) = 6765 OK", run("dorrevan.runtime.basic.example.FibWf", "--nproc", "4", "20"));
        // Same program, worker count and n as the run above, plus --reserveBottom; both runs must
        // print the same line.
        assertLine("Fib(20) = 6765 OK", run("dorrevan.runtime.basic.example.FibWf", "--nproc", "4", "--reserveBottom", "20"));
    }
}
