package dorrevan.runtime.bfAsyncs;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class BfJobDequeNoLeak extends DequeNoLeak
{
    private static final AtomicIntegerFieldUpdater<DequeNoLeak> TOP =
        AtomicIntegerFieldUpdater.newUpdater(DequeNoLeak.class, "top");

    public BfJobDequeNoLeak(Worker worker)
    {
        super(worker);
    }

    public Object steal()
    {
        int t = top;
        int b = bottom;
        CircularArray a = activeArray;
        int size = b - t;
        if (size <= 0)
            return Empty; // queue is empty
        Object o = a.get(t);
        if (o == null)
            return Abort; // lost competition with another thief
        if (!a.compareAndSet(t, o, null))
            return Abort; // lost competition with another thief
        // A thief holding the array from before a grow and one holding the grown array can both
        // null slot t; only the one whose CAS advances top keeps the object.
        if (!TOP.compareAndSet(this, t, t + 1))
            return Abort;
        return o;
    }

}
