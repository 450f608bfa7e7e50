/*
 * Creates the workers and runs a program from its root frame. Worker 0 gets the closure holding
 * that frame and runs on the calling thread, while the others start with no closure and steal.
 * startWorkers returns after every other worker has been joined, and their run loops end once done
 * is set.
 */
package dorrevan.runtime.seqcallext;

import dorrevan.runtime.Configuration;

public class Runtime {

    private final Worker[] allWorkers;

    private final int numWorkers;

    /**
     * Set when the closure holding the root frame ends, and polled by every worker loop.
     */
    public static volatile boolean done = false;

    public Runtime(int numWorkers, boolean reserveBottom) {
        assert numWorkers > 0;
        this.numWorkers = numWorkers;
        allWorkers = new Worker[numWorkers];
        // done is static, so a new runtime clears whatever an earlier run left set.
        done = false;
    }

    public void startWorkers(ActivationFrame initFrame) {
        // A null boundary marks the closure holding the root frame, and the end of that closure
        // sets done.
        allWorkers[0] = new Worker(0, this, new Closure(initFrame, null, null));
        for (int i = 1; i < numWorkers; i++) {
            allWorkers[i] = new Worker(i, this, null);
        }
        for (int i = 1; i < numWorkers; i++) {
            allWorkers[i].start();
        }
        allWorkers[0].run();
        for (int i = 1; i < numWorkers; i++) {
            // wait for all workers to finish
            try {
                allWorkers[i].join();
            } catch (InterruptedException e) {
                // After an interrupt, the same worker is joined again.
                i--;
            }
        }
        if (Configuration.EXECUTION_STATS)
            dumpStatistics();
    }

    int getNumWorkers() {
        return numWorkers;
    }

    Worker getWorker(int i) {
        return allWorkers[i];
    }

    public int getStealCounts() {
        assert done;
        int sum = 0;
        for (int i = 0; i < numWorkers; i++)
            sum += allWorkers[i].getNumSteals();
        return sum;
    }

    public int getStealAttempts() {
        assert done;
        int sum = 0;
        for (int i = 0; i < numWorkers; i++)
            sum += allWorkers[i].getNumStealAttempts();
        return sum;
    }

    private void dumpStatistics() {
        System.out.println("StealAttempts=" + getStealAttempts() + "\t NumSteals=" + getStealCounts());
    }
}
