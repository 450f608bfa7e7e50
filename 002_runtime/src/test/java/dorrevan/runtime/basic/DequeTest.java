/*
 * Checks the Deque's order rules with frames that do nothing. The owner pops the newest frame from
 * the bottom. A steal takes the oldest and returns it wrapped in a Closure that carries the
 * frame's finish, and that finish then counts one live child. Ten thousand pushes keep their
 * order. DequeReserveBottom never lets a thief take the one remaining element.
 */
package dorrevan.runtime.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DequeTest {

    /**
     * Empty executeSlow and pc 0, because the tests only compare frames by identity.
     */
    private static Frame frame(FinishTreeNode finish) {
        return new Frame(0, finish) {
            protected void executeSlow(Worker w) {
            }
        };
    }

    @Test
    public void ownerPopsNewestThiefStealsOldestAndCountsAChild() {
        FinishTreeNode finish = new FinishTreeNode(null);
        Frame a = frame(finish), b = frame(finish), c = frame(finish);
        Deque d = new Deque();
        d.pushBottom(a);
        d.pushBottom(b);
        d.pushBottom(c);
        assertSame(c, d.popBottom());
        // With a, b, c pushed and c popped, the steal gets the oldest, a; the test expects the
        // live-child count of a fresh FinishTreeNode to be 1 after this one steal.
        Closure stolen = (Closure) d.steal();
        assertSame(a, stolen.getFrame());
        assertSame(finish, stolen.getCurrentFinishScope());
        assertEquals(1, finish.getNumLiveChildren());
        assertSame(b, d.popBottom());
        // Once both ends have taken their frames, popBottom and steal each return null on the
        // empty deque.
        assertNull(d.popBottom());
        assertNull(d.steal());
    }

    @Test
    public void growKeepsEveryElementInOrder() {
        FinishTreeNode finish = new FinishTreeNode(null);
        // Ten thousand pushes, so any growth of the storage happens while the 100 oldest frames
        // are still inside it.
        Frame[] frames = new Frame[10000];
        Deque d = new Deque();
        for (int i = 0; i < frames.length; i++)
            d.pushBottom(frames[i] = frame(finish));
        for (int i = 0; i < 100; i++)
            assertSame(frames[i], ((Closure) d.steal()).getFrame());
        // The remaining 9900 come back newest first, down to index 100.
        for (int i = frames.length - 1; i >= 100; i--)
            assertSame(frames[i], d.popBottom());
        assertNull(d.popBottom());
    }

    @Test
    public void reserveBottomLeavesTheLastElementToItsOwner() {
        FinishTreeNode finish = new FinishTreeNode(null);
        Frame a = frame(finish), b = frame(finish);
        Deque d = new DequeReserveBottom();
        d.pushBottom(a);
        // With only a in the deque, the thief gets null.
        assertNull(d.steal());
        d.pushBottom(b);
        // With two elements the thief may take the older one, a, because b still stays for the
        // owner.
        assertSame(a, ((Closure) d.steal()).getFrame());
        assertNull(d.steal());
        assertSame(b, d.popBottom());
        assertNull(d.popBottom());
        // with two left the owner takes the newer one, and the older one is still reserved for it
        d.pushBottom(a);
        d.pushBottom(b);
        assertSame(b, d.popBottom());
        assertNull(d.steal());
        assertSame(a, d.popBottom());
        assertNull(d.popBottom());
    }
}
