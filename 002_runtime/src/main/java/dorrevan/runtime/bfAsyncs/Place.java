/*
 * A numbered place owning a bounded queue of incoming tasks; instances are created by
 * Runtime.startWorkers and looked up by id through the runtime singleton.
 */
package dorrevan.runtime.bfAsyncs;

import dorrevan.runtime.Configuration;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Place
{
    /**
     * Built at class load without a Runtime; startWorkers stores it as place 0, so getPlace(0)
     * returns this same object.
     */
    public static final Place initPlace = new Place(0); // the first place

    private final int _id;
    private final BlockingQueue<WorkerExecutable> _incomingTaskQueue;

    public Place(final int id)
    {
        this._id = id;
        // Capacity is read from Configuration when the place is constructed.
        this._incomingTaskQueue = new ArrayBlockingQueue<WorkerExecutable>(Configuration.MAX_INCOMING_TASK_PER_PLACE);
    }

    public int id()
    {
        return _id;
    }

    public BlockingQueue<WorkerExecutable> incomingTaskQueue()
    {
        return _incomingTaskQueue;
    }

    public static Place getPlace(final int id)
    {
        // Needs Runtime.singleton set and its place array filled; before startWorkers fills it the
        // slot holds null.
        return Runtime.singleton.getPlace(id);
    }

    public int distance(Place place)
    {
        // Absolute id difference, e.g. places 1 and 4 are 3 apart.
        return Math.abs(place.id() - this.id());
    }

    public String toString()
    {
        return "Place(" + _id + ")";
    }
}
