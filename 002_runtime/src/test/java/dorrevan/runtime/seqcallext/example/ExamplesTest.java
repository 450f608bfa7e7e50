/*
 * Runs Fib, QueensAll and FibWfMix from this package in child JVMs and compares the trimmed stdout
 * with the expected line. run also asserts the exit code against the exit field and keeps stderr
 * in err.
 */
package dorrevan.runtime.seqcallext.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts each program in a JVM of its own, as the README does, and checks its line.
 */
public class ExamplesTest {

    private String err;

    /**
     * The exit code the next run must return. It is 0 unless a test sets it, as fib does with 1
     * before the run that must fail.
     */
    private int exit;

    private String run(String main, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "dorrevan.runtime.seqcallext.example." + main;
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).start();
        assertTrue(main + " timed out", p.waitFor(60, TimeUnit.SECONDS));
        // Stderr is read before the exit check so that it appears in that assertion's message.
        err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(main + ": " + err, exit, p.exitValue());
        // trim drops the trailing newline, so the comparison covers the whole output.
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void fib() throws Exception {
        assertEquals("6765 6765 SUCCESS", run("Fib", "--nproc", "2", "20"));
        // Fib without arguments must exit with 1, print nothing on stdout and print its usage text
        // on stderr.
        exit = 1;
        assertEquals("", run("Fib"));
        assertTrue(err, err.startsWith("Usage: Fib <n>"));
    }

    @Test
    public void queensAll() throws Exception {
        assertEquals("724 724 SUCCESS", run("QueensAll", "--nproc", "4", "10"));
    }

    @Test
    public void fibWfMix() throws Exception {
        assertEquals("Fib(20) = 6765 OK", run("FibWfMix", "20"));
    }
}
