package dorrevan.runtime.bfAsyncs;

import dorrevan.runtime.Configuration;

import x10.runtime.DefaultRuntime_c;

public class Runtime
{
    /**
     * Set by the constructor; when assertions are on, creating a second Runtime fails the assert.
     */
    public static Runtime singleton = null;

    private final Worker[] allWorkers;
    private final Place[] allPlaces;

    private final int _numWorkersPerPlace;
    private final int _numPlaces;

    public final boolean reserveBottom;

    public static volatile boolean done = false;
    private long intervalTimer;

    public Runtime(int numPlaces, int numWorkersPerPlace, boolean reserveBottom, boolean reporting)
    {
        assert (numWorkersPerPlace > 0 && numPlaces > 0);
        this.reserveBottom = reserveBottom;
        this._numPlaces = numPlaces;
        this._numWorkersPerPlace = numWorkersPerPlace;
        // These settings are global, so they are set before any worker or finish node reads them.
        Configuration.NUMBER_OF_PLACES = numPlaces;
        Configuration.NUMBER_OF_WORKERS_PER_PLACE = numWorkersPerPlace;

        Configuration.REPORTING = reporting;

        allWorkers = new Worker[numWorkersPerPlace * numPlaces];
        allPlaces = new Place[numPlaces];
        // done is static, so each new Runtime resets it.
        done = false;
        startX10Runtime();
        assert (singleton == null);
        singleton = this;
    }

    public Runtime(int numWorkersPerPlace, boolean reserveBottom, boolean reporting)
    {
        this(1, numWorkersPerPlace, reserveBottom, reporting);
    }

    public void startWorkers(ActivationFrame mainAF)
    {
        // The first closure is created before worker 0 and completed afterwards, because the main
        // finish scope needs worker 0 for its place.
        Closure initClosure = new Closure(null, Place.initPlace);
        allWorkers[0] = new Worker(Place.initPlace, 0, this, initClosure);
        FinishTreeNode mainFinishScope = new FinishTreeNode(null, allWorkers[0]); // no parent
        initClosure.head = mainAF;
        initClosure.currentFinishScope = mainFinishScope;

        for (int i = 0; i < getNumPlaces(); i++)
        {
            final Place place;
            if (i == 0)
            {
                place = Place.initPlace;
            }
            else
            {
                place = new Place(i);
            }
            allPlaces[i] = place;
            for (int j = 0; j < _numWorkersPerPlace; j++)
            {
                // Ids are laid out place by place, e.g. with 4 workers per place, place 2 holds
                // ids 8 to 11.
                final int workerID = i * _numWorkersPerPlace + j;
                // Worker 0 already exists, created with the initial closure.
                if (workerID > 0)
                {
                    allWorkers[workerID] = new Worker(place, workerID, this, null);
                }
            }
        }

        // Start up all workers who are waiting for work to steal (except for worker 0)
        for (int i = 1; i < getNumWorkers(); i++)
        {
            // Worker 0 is not started as a thread; it runs on the calling thread once the others
            // are started.
            allWorkers[i].start();
        }

        // Kick start worker 0 to get things going
        allWorkers[0].run();

        // At this point, observe that all workers have finished
        for (int i = 1; i < getNumWorkers(); i++)
        {
            try
            {
                allWorkers[i].join();
            }
            catch (InterruptedException e)
            {
                // An interrupt does not skip a worker; the same join is retried until it returns.
                i--; // try joining again with this worker
            }
        }

        // The X10 runtime is shut down only after every worker has been joined.
        stopRuntime();

        if (Configuration.EXECUTION_STATS)
        {
            dumpStatistics();
        }
    }

    public int getNumWorkers()
    {
        return _numWorkersPerPlace * _numPlaces;
    }

    public int getNumPlaces()
    {
        return _numPlaces;
    }

    public Worker getWorker(int i)
    {
        return allWorkers[i];
    }

    public Place getPlace(int i)
    {
        return allPlaces[i];
    }

    /**
     * Get number of steals. May not be accurate until after all workers have
     * finished. The easiest way to achieve this without having to introduce
     * synchronization within the workers is to use the done flag that is set
     * only after workers terminate.
     */
    public int getStealCounts()
    {
        assert done;
        int sum = 0;
        for (int i = 0; i < getNumWorkers(); i++)
        {
            sum += allWorkers[i].getNumSteals();
        }
        return sum;
    }

    /**
     * Get number of steal attempts. May not be accurate until after all workers
     * have finished. The easiest way to achieve this without having to
     * introduce synchronization within the workers is to use the done flag that
     * is set only after workers terminate.
     */
    public int getStealAttempts()
    {
        assert done;
        int sum = 0;
        for (int i = 0; i < getNumWorkers(); i++)
        {
            sum += allWorkers[i].getNumStealAttempts();
        }
        return sum;
    }

    private void dumpStatistics()
    {
        //Loop over workers to sum up number of steals
        int sumSteals = 0;
        int sumStealAttempts = 0;
        for (int i = 0; i < getNumWorkers(); i++)
        {
            sumSteals += allWorkers[i].getNumSteals();
            sumStealAttempts += allWorkers[i].getNumStealAttempts();
        }

        System.err.println("StealAttempts=" + sumStealAttempts + "\t NumSteals=" + sumSteals);
    }

    public void startTimer()
    {
        // Stores the negated start time so the addition in stopTimer leaves the elapsed
        // nanoseconds, e.g. -100 + 350 = 250.
        intervalTimer = -System.nanoTime();
    }

    public void stopTimer()
    {
        intervalTimer += System.nanoTime();
    }

    public long getTimer()
    {
        return intervalTimer;
    }

    private void startX10Runtime()
    {
        x10.runtime.Configuration.NUMBER_OF_LOCAL_PLACES = 1;
        x10.lang.Runtime.runtime = new DefaultRuntime_c();
        x10.lang.Runtime.factory = x10.lang.Runtime.runtime.getFactory();
        x10.lang.Runtime.runtime.prepareForBoot();
    }

    private void stopRuntime()
    {
        x10.lang.Runtime.runtime.shutdown();
    }
}
