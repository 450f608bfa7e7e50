/*
 * Runs the two-worker scenario once before the tests and records in static fields which worker ran
 * each step, so the three tests only read those fields after the runner thread has joined.
 */
package dorrevan.runtime.seqcallext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two workers. The root frame M calls C without pushFrame; C pushes its continuation and waits
 * until worker 1 has stolen it, started it and reached C's stopFinishSlow. Worker 0 then pops.
 */
public class WorkerTest {

    /**
     * Worker 0 spins on thiefStarted, so it is volatile. Because parked and thief are written
     * before it, they are visible to worker 0 as well.
     */
    static volatile boolean thiefStarted;
    static boolean parked, stolenSeen;
    static ActivationFrame popped;
    static Worker victim, thief, resumedBy;
    static Object result;
    static Runtime rt;

    static class C extends ActivationFrame {
        protected void executeSlow(Worker w) {
            switch (pc) {
                case 1:
                    thief = w;
                    // pc is set before stopFinishSlow so that the closure parked there resumes at
                    // case 2. The test expects false, meaning parked, because worker 0 has not
                    // popped yet.
                    pc = 2;
                    parked = !w.stopFinishSlow();
                    thiefStarted = true;
                    if (parked) {
                        return;
                    }
                case 2:
                    // Runs on whichever worker resumes the parked closure; the test expects the
                    // victim, whose own end of the finish was the last.
                    resumedBy = w;
                    // The 42 reaches the caller M through its setReturnResult; C's own
                    // setReturnResult ignores values.
                    w.endMethodSlow(42);
            }
        }

        protected void setReturnResult(Object v) {
        }
    }

    static class M extends ActivationFrame {
        protected void executeSlow(Worker w) {
            switch (pc) {
                case 0:
                    victim = w;
                    // M's pc is set to 1 and c.pc to 1 before the push, so a thief enters C at
                    // case 1 and M later continues at case 1.
                    pc = 1;
                    C c = new C();
                    w.beginMethod(c);
                    w.startFinish();
                    c.pc = 1;
                    w.pushFrame();
                    // The steal is made certain: worker 0 pops only after the thief has run C up
                    // to its stopFinishSlow.
                    while (!thiefStarted) {
                        Thread.onSpinWait();
                    }
                    // A non-null result would mean nothing was stolen, and M simply returns.
                    popped = w.popFrame();
                    if (popped != null) {
                        return;
                    }
                    // After the null pop M returns; its remaining work is left to the parked
                    // closure.
                    stolenSeen = w.checkActivationFrameStolen();
                    return;
                case 1:
                    w.endMethodSlow();
            }
        }

        protected void setReturnResult(Object v) {
            result = v;
        }
    }

    @BeforeClass
    public static void runScenario() throws Exception {
        rt = new Runtime(2, false);
        // startWorkers runs on its own thread so that a hang is bounded by the join(10000) below.
        Thread t = new Thread(() -> rt.startWorkers(new M()));
        t.start();
        t.join(10000);
        assertFalse("the run did not end", t.isAlive());
    }

    @Test
    public void stolenContinuationIsSeenByTheVictim() {
        // Exactly one steal is expected in the whole run.
        assertEquals(1, rt.getStealCounts());
        assertNull(popped);
        assertTrue(stolenSeen);
    }

    @Test
    public void parkedFinishIsResumedByItsLastChild() {
        assertTrue(parked);
        assertNotSame(thief, victim);
        assertSame(victim, resumedBy);
    }

    @Test
    public void resultOfEndMethodSlowReachesTheCaller() {
        assertEquals(42, result);
    }
}
