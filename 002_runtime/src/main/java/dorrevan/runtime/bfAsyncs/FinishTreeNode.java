package dorrevan.runtime.bfAsyncs;

import dorrevan.runtime.Configuration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finish scope node: counts active workers and pending incoming tasks per place, and lets one
 * continuation run once all of them are zero.
 */
public class FinishTreeNode
{

    private static volatile int ctr = 0;
    private final int _id;

    public FinishTreeNode(FinishTreeNode parent, Worker creator)
    {
        this.parent = parent;
        this._mainActivityPlace = creator.place();
        this._initFinishPlaceControl = new FinishPlaceControl();
        // The creating worker counts as active at its own place, so the scope is not quiet until
        // that count drops.
        this._initFinishPlaceControl.numActiveWorker().set(1);
        // The id only labels this node and its children in toString.
        this._id = ctr++;
    }

    final public FinishTreeNode parent;

    /**
     * Every change bumps a version, so a reader can tell the value moved even if it came back to
     * the same number.
     */
    public static class AtomicIntegerWithVersion
    {
        private final AtomicInteger _version = new AtomicInteger(0);
        private final AtomicInteger _value;

        public AtomicIntegerWithVersion()
        {
            this(0);
        }

        public AtomicIntegerWithVersion(final int initValue)
        {
            _value = new AtomicInteger(initValue);
        }

        private int version()
        {
            return _version.get();
        }

        private int get()
        {
            return _value.get();
        }

        public int incrementAndGet()
        {
            // Version counts changes, not the net value: +1 then -1 leaves the value unchanged but
            // the version 2 higher.
            _version.incrementAndGet();
            return _value.incrementAndGet();
        }

        public int decrementAndGet()
        {
            _version.incrementAndGet();
            return _value.decrementAndGet();
        }

        public String toString()
        {
            return _value.toString();
        }
    }

    // Finish control per place(node) in the place tree (current design all places are children of the root)
    public class FinishPlaceControl
    {
        // total number of activities running on this place
        private final AtomicInteger _numActiveWorkers = new AtomicInteger(0);
        // total number of incoming remote activities not yet visited this place
        private final AtomicIntegerWithVersion _pendingIncomingTasks = new AtomicIntegerWithVersion(0);

        public AtomicInteger numActiveWorker()
        {
            return _numActiveWorkers;
        }

        public AtomicIntegerWithVersion pendingIncomingTasks()
        {
            return _pendingIncomingTasks;
        }

        public boolean isQuiet()
        {
            // Quiet only when no worker is active and no incoming task is pending at this place.
            return (_numActiveWorkers.get() == 0 && pendingIncomingTasks().get() == 0);
        }
    }

    public Closure suspendedClosure = null;

    // should be only accessed by local worker/thread!
    private AtomicInteger[] localWorkloadCounter = null;

    /**
     * The array has room for every worker index times 16 and is created on first use, as is each
     * worker's counter; the index must be below that size.
     */
    public AtomicInteger getLocalWorkloadCounterByWorker(final Worker worker)
    {
        final int index = worker.index;
        if (localWorkloadCounter == null)
        {
            localWorkloadCounter = new AtomicInteger[Configuration.NUMBER_OF_WORKERS_PER_PLACE * Configuration.NUMBER_OF_PLACES * Configuration.INT_PER_CACHE_LINE];
        }
        if (localWorkloadCounter[index] == null)
        {
            localWorkloadCounter[index] = new AtomicInteger(0);
        }
        return localWorkloadCounter[index];
    }

    /**
     * A worker with no array or no counter yet has no outstanding local work.
     */
    public boolean hasCompletedLocalWork(final int index)
    {
        if (localWorkloadCounter == null)
        {
            // no task to run at this place yet
            return true;
        }
        if (localWorkloadCounter[index] == null)
        {
            // no task to run at this place yet
            return true;
        }
        return (localWorkloadCounter[index].get() == 0);
    }

    /**
     * Starts true; the first compareAndSet to false claims the continuation and every later one
     * fails.
     */
    private final AtomicBoolean continuationToken = new AtomicBoolean(true);

    // The work stealing finish scope is allocated at a place (a node in the place tree).
    // The finish scope of an activity indicates the node in place tree 
    private final FinishPlaceControl _initFinishPlaceControl;
    private final Place _mainActivityPlace;
    private FinishPlaceControl[] _finishPlaceControls = null;

    /**
     * The creating place is answered from a field; other places use an array indexed by place id,
     * created on first use, holding the same control object at the creating place's id.
     */
    public FinishPlaceControl getFinishPlaceControlByPlace(final Place place)
    {
        // most of the time it shortcuts at the next lines, to optimize for the single node case
        if (place == _mainActivityPlace)
        {
            return _initFinishPlaceControl;
        }
        final int placeId = place.id();
        if (_finishPlaceControls == null)
        {
            // Once this array exists, verifyComplete switches to the two-pass multi-place check.
            _finishPlaceControls = new FinishPlaceControl[Runtime.singleton.getNumPlaces()];
            _finishPlaceControls[_mainActivityPlace.id()] = _initFinishPlaceControl;
        }
        if (_finishPlaceControls[placeId] == null)
        {
            _finishPlaceControls[placeId] = new FinishPlaceControl();
        }
        return _finishPlaceControls[placeId];
    }

    public AtomicInteger getNumActiveWorkersByPlace(final Place place)
    {
        return getFinishPlaceControlByPlace(place).numActiveWorker();
    }

    public AtomicIntegerWithVersion getPendingIncomingTasksByPlace(final Place place)
    {
        return getFinishPlaceControlByPlace(place).pendingIncomingTasks();
    }

    public BlockingQueue<WorkerExecutable> getIncomingTaskQueueByPlace(final Place place)
    {
        return place.incomingTaskQueue();
    }

    /**
     * Returns true at most once per scope, for the first call that finds it complete.
     */
    public boolean verifyCompleteAndCompleteForContinuation()
    {
        if (verifyComplete())
        {
            // if complete, turn on the continuationToken flag, this should ensure only one contination can be sheduled
            return continuationToken.compareAndSet(true, false);
        }
        return false;
    }

    public boolean verifyComplete()
    {
        if (_finishPlaceControls == null)
        {
            // single-node case
            return _initFinishPlaceControl.isQuiet();
        }
        else
        {
            // Cluster case, check the global PlaceTree
            // First pass, check quiescence (including local counters) and compute the sum of pendingTasks version number
            int conflictDectect = 0;
            for (int i = 0; i < _finishPlaceControls.length; i++)
            {
                // places never touched by this finish have no control and are quiet
                if (_finishPlaceControls[i] == null)
                {
                    continue;
                }
                if (!_finishPlaceControls[i].isQuiet())
                {
                    return false;
                }
                // Versions are summed only after each touched place was found quiet.
                conflictDectect += _finishPlaceControls[i].pendingIncomingTasks().version();
            }
            // Second pass, recompute the sum of pendingTasks version number, and the sum should not change 
            // benefit of this second pass, we don't have to re-check quiescence (expensive op)
            // BUG: here it considers only the counters but not the incoming queues. 
            for (int i = 0; i < _finishPlaceControls.length; i++)
            {
                if (_finishPlaceControls[i] == null)
                {
                    continue;
                }
                // Versions only go up, so the difference is zero only if no pending count changed
                // between the passes, e.g. 5 then 5; any change in between gives a nonzero result
                // and reports not complete.
                conflictDectect -= _finishPlaceControls[i].pendingIncomingTasks().version();
            }
            return (conflictDectect == 0);
        }
    }

    public boolean isTopLevel()
    {
        return parent == null;
    }

    public String toString()
    {
        String s;
        if (parent == null)
        {
            s = "TopFinish";
        }
        else
        {
            s = "Finish(" + _id + ",up" + parent._id;
        }
        if (_finishPlaceControls == null)
        {
            return s + ",[p" + _mainActivityPlace.id() + ",aw=" + _initFinishPlaceControl.numActiveWorker() + ",pt="
                    + _initFinishPlaceControl.pendingIncomingTasks() + "])";
        }
        for (int i = 0; i < _finishPlaceControls.length; i++)
        {
            if (i > 0)
            {
                s += ",";
            }
            s += "[p" + i;
            if (_finishPlaceControls[i] == null)
            {
                // Places this finish never touched are shown with zero counts.
                s += ",aw=0,pt=0]";
            }
            else
            {
                s += ",aw=" + _finishPlaceControls[i]._numActiveWorkers.get() + ",pt="
                        + _finishPlaceControls[i].pendingIncomingTasks().get() + "]";
            }
        }
        return s;
    }
}
