/*
 * Creates a fixed set of Worker threads for one place and boots the x10 runtime in each
 * constructor. startWorkers starts workers 1 to n-1 with no closure, so they begin by stealing. It
 * runs worker 0 on the caller's thread with the initial closure, then joins the others and shuts
 * the x10 runtime down. The static done flag is shared by all workers and ends their loops.
 * reserveBottom chooses whether each Worker gets a DequeReserveBottom or a plain Deque.
 */
package dorrevan.runtime.basic;

import dorrevan.runtime.Configuration;

import x10.runtime.DefaultRuntime_c;

public class Runtime {

    private final Worker[] allWorkers;

    private final int numWorkers;

    public static int MIN_FRAME_BOTTOM;
    // todo: does this value need to be atomic? It will need a lock then :(    
    // just a race to set it to true from several threads; if some threads
    // overwrite the value, no problem
    public static volatile boolean done = false; 

    public final boolean reserveBottom;

    public Runtime(int numWorkers, boolean reserveBottom) {
        // Worker 0 is always created, so at least one worker is required.
        assert numWorkers > 0;
        this.reserveBottom = reserveBottom;
        this.numWorkers = numWorkers;
        allWorkers = new Worker[numWorkers];
        startX10Runtime();
    }

    public Runtime(boolean reserveBottom) {
        this.reserveBottom = reserveBottom;
        // This constructor sizes the pool from Configuration rather than from an argument.
        this.numWorkers = Configuration.NUMBER_OF_WORKERS_PER_PLACE;
        allWorkers = new Worker[numWorkers];
        startX10Runtime();
    }

    public void startWorkers(Frame initFrame) {
        Closure initClosure = new Closure(initFrame);
        for (int i = 1; i < numWorkers; i++) {
            // Workers started here may look up worker 0 through getWorker before its slot is
            // filled below, and get null.
            allWorkers[i] = new Worker(i, this, null);
            allWorkers[i].start();
        }
        // Worker 0 will execute after initFrame
        allWorkers[0] = new Worker(0, this, initClosure);
        // run() is called, not start(), so worker 0 executes on this thread and this method
        // continues only after its loop ends.
        allWorkers[0].run();
        System.out.println("running with " + numWorkers + " Workers");
        for (int i = 1; i < numWorkers; i++) {
            // wait for all workers to finish
            try {
                allWorkers[i].join();
            } catch (InterruptedException e) {
                // An interrupted join is retried for the same worker by undoing the loop
                // increment.
                i--;
            }
        }
        stopRuntime();
        if (Configuration.EXECUTION_STATS)
            dumpStatistics();
    }

    private void startX10Runtime() {
        x10.runtime.Configuration.NUMBER_OF_LOCAL_PLACES = 1;
        x10.lang.Runtime.runtime = new DefaultRuntime_c();
        x10.lang.Runtime.factory = x10.lang.Runtime.runtime.getFactory();
        x10.lang.Runtime.runtime.prepareForBoot();
    }

    private void stopRuntime() { 
        x10.lang.Runtime.runtime.shutdown(); 
    }

    public int getNumWorkers() {
        return numWorkers;
    }

    public Worker getWorker(int i) {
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
        int sumSteals = 0, sumStealAttempts = 0;
        for (int i = 0; i < numWorkers; i++) {
            sumSteals += allWorkers[i].getNumSteals();
            sumStealAttempts += allWorkers[i].getNumStealAttempts();
        }        
        System.out.println("StealAttempts=" + sumStealAttempts + "\t NumSteals=" + sumSteals);
    }
}
