/*
 * Runs Squares.main in a child JVM on the same classpath and checks the lines it prints: the
 * squares in order, the dump of y, then the two refused tags.
 */
package WelneLix.example;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class SquaresTest {
    @Test
    public void stepsSquareTheItemsAndTagsAreRefused() throws Exception {
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				       System.getProperty("java.class.path"), Squares.class.getName())
	    .redirectErrorStream(true).start();
	// A child stuck waiting on an item is killed after 30 seconds, so the test fails instead of
	// hanging.
	boolean done = p.waitFor(30, TimeUnit.SECONDS);
	if (!done)
	    p.destroyForcibly();
	String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	assertTrue(out, done);
	assertEquals(out, 0, p.exitValue());
	List<String> lines = Arrays.asList(out.split("\\R"));
	assertEquals("1 4 9 16 25", lines.get(0));
	assertEquals("The contents of the collection y:", lines.get(1));
	// The five dump lines are checked as a set, so their order is not asserted.
	assertTrue(out, lines.subList(2, 7).containsAll(
	    Arrays.asList("1 : 1", "2 : 4", "3 : 9", "4 : 16", "5 : 25")));
	assertEquals("refused: squareTags: Point p = (2) is already a tag ???", lines.get(7));
	assertEquals("refused: squareTags: Point p = (-1) has an index < 0 ???", lines.get(8));
    }
}
