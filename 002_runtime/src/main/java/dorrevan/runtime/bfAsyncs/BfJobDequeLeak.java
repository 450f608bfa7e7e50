/*
 * Steal variant that actually removes the top element, unlike the inherited steal, by advancing
 * top with a CAS.
 */
package dorrevan.runtime.bfAsyncs;

public class BfJobDequeLeak extends DequeLeak
{

    public BfJobDequeLeak(Worker worker)
    {
        super(worker);
    }

    public Object steal()
    {
        int t = top.get();
        int b = bottom;
        CircularArray a = activeArray;
        int size = b - t;
        if (size <= 0)
            return Empty;
        Object o = a.get(t);
        // A failed CAS means another thief or the owner's last-element popBottom claimed slot t
        // first, so the caller gets Abort and may retry.
        if (!top.compareAndSet(t, t + 1))
            return Abort;
        return o;

    }

}
