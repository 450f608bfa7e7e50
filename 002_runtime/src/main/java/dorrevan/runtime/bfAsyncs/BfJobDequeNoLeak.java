package dorrevan.runtime.bfAsyncs;

public class BfJobDequeNoLeak extends DequeNoLeak
{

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
        // Only the thief whose CAS nulled slot t gets here, so a plain write advances top.
        top = t + 1;
        return o;
    }

}
