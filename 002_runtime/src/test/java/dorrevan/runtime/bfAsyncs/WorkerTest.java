/*
 * A single worker at the initial place, given no work, must leave its loop within ten seconds once
 * the static Runtime.done flag is set.
 */
package dorrevan.runtime.bfAsyncs;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WorkerTest {

    @Test
    public void aLoneWorkerWithNothingToStealStopsWhenTheRunIsDone() throws Exception {
        Runtime rt = new Runtime(1, 1, false, false);
        Worker w = new Worker(Place.initPlace, 0, rt, null);
        w.setDaemon(true);
        w.start();
        Thread.sleep(100);
        Runtime.done = true;
        w.join(10000);
        assertFalse(w.isAlive());
    }
}
