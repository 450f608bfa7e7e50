/*
 * Checks Collection's point encoding and its limits. It also checks that Get and containsTag
 * answer at once while awaitAndGet blocks until the put, and that a duplicate tag is refused
 * unless duplicates are allowed.
 */
package WelneLix.runtime;

import static org.junit.Assert.*;

import hj.lang.point;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class CollectionRulesTest {
    private static point pt(int... i) {
	return point.factory.point(i);
    }

    /**
     * Passes only when point2int throws IndexOutOfBoundsException with the collection name, the
     * point and the given reason as its message.
     */
    private static void refused(Collection c, point p, String why) {
	try {
	    c.point2int(p);
	    fail(p + " accepted");
	} catch (IndexOutOfBoundsException e) {
	    assertEquals("c: Point p = " + p + why, e.getMessage());
	}
    }

    @Test
    public void point2intPacksBase1000DigitsAndInt2pointUndoesIt() {
	Collection c = new Collection("c");
	assertEquals(6003, c.point2int(pt(2, 5)));
	// Decoding yields a rank-3 point, with -1 in the slot that (2,5) leaves unused.
	assertEquals("(2,5,-1)", c.int2point(6003).toString());
	refused(c, pt(0, 0, 0, 0), " has rank > MAX_RANK = 3???");
	refused(c, pt(1, -1), " has an index < 0 ???");
	refused(c, pt(999), " has an index > MAX_DIM_INDEX = 998???");
    }

    @Test(timeout = 30000)
    public void getDoesNotWaitButAwaitAndGetWaitsForThePut() throws Exception {
	ItemCollectionImplementation items = new ItemCollectionImplementation("items");
	assertNull(items.Get(pt(3)));
	assertFalse(items.containsTag(pt(3)));
	CompletableFuture<Object> read = CompletableFuture.supplyAsync(() -> items.awaitAndGet(pt(3)));
	// After 200 ms the reader must still be blocked, since nothing is stored at (3) yet.
	Thread.sleep(200);
	assertFalse(read.isDone());
	items.Put(pt(3), "three");
	assertEquals("three", read.get(10, TimeUnit.SECONDS));
	assertEquals("three", items.Get(pt(3)));
	assertTrue(items.containsTag(pt(3)));
    }

    @Test
    public void aDuplicateTagIsRefusedUnlessAllowed() {
	TagCollectionImplementation tags = new TagCollectionImplementation("tags", false);
	tags.Put(pt(1, 2));
	try {
	    tags.Put(pt(1, 2));
	    fail("duplicate accepted");
	} catch (IllegalArgumentException e) {
	    assertEquals("tags: Point p = (1,2) is already a tag ???", e.getMessage());
	}
	TagCollectionImplementation dups = new TagCollectionImplementation("dups", true);
	// With duplicates allowed, the second put replaces the point and throws nothing.
	dups.Put(pt(1, 2));
	dups.Put(pt(1, 2));
    }
}
