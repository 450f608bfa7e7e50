package dorrevan.runtime.bfAsyncs;

import dorrevan.runtime.Configuration;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ISSUES: (a) Missing/racing memory barriers (b) Deal with arithmetic overflow
 * of indices (using signed ints limits arrays to 1 billion elements, so not too
 * urgent) (c) Make do with fewer CASes (d) Cope with live-lock
 * 
 */
public class DequeLeak implements Deque
{

    /**
     * Circular buffer backing the deque; indices wrap modulo its size.
     */
    class CircularArray
    {
        // By default, sizes are powers of 2
        private int log_size, size;
        private Object[] segment;

        CircularArray(int log_size)
        {
            this.log_size = log_size;
            this.size = 1 << log_size;
            this.segment = new Object[size];
        }

        int size()
        {
            return size;
        }

        /**
         * Requires that i range from top to bottom of deque
         */
        Object get(int i)
        {
            // Indices grow without bound and are reduced here, e.g. i = 4100 with size 4096 gives
            // slot 4.
            int index = i % size;
            return segment[index];
        }

        void put(int i, Object o)
        {
            int index = i % size;
            segment[index] = o;
        }

        /**
         * Copies the live range [t, b) at the same logical indices, so top and bottom stay valid
         * in the doubled array.
         */
        CircularArray grow(int b, int t)
        {
            CircularArray a = new CircularArray(log_size + 1);
            for (int i = t; i < b; i++)
            {
                a.put(i, get(i));
            }
            return a;
        }

        CircularArray shrink(int b, int t)
        {
            CircularArray a = new CircularArray(log_size - 1);
            for (int i = t; i < b; i++)
            {
                a.put(i, get(i));
            }
            return a;
        }
    }

    protected Worker worker;

    public DequeLeak(Worker worker)
    {
        this.worker = worker;
    }

     public static final Object Empty = null;

    // Special value to indicate abort
    public static final Object Abort = new Object();

    /**
     * Shrink threshold divisor used by perhapsShrink.
     */
    protected static final int K = 3;

    protected volatile int bottom = 0;
    protected AtomicInteger top = new AtomicInteger(0);
    protected volatile CircularArray activeArray = new CircularArray(Configuration.INITIAL_DEQUE_LOG_SIZE);

    /**
     * Push an object onto the bottom of the deque, growing the array when it
     * is full.
     * 
     * @param o The object to be pushed.
     */
    public void pushBottom(Object o)
    {
        int b = bottom;
        int t = top.get();
        CircularArray a = activeArray; // copy volatile
        int size = b - t;
        // Grows one slot early, when b - t reaches size - 1, e.g. at 4095 elements in 4096 slots,
        // so the array is never completely full.
        if (size >= (a.size() - 1))
        {
            a = a.grow(b, t);
            // Written before bottom advances, so a thief that reads the new bottom also sees the
            // new array.
            activeArray = a; // copy volatile
        }
        a.put(b, o);
        bottom = b + 1; // copy volatile
    }

    /**
     * Read the object at the top of the deque without removing it.
     * 
     * @return An object from the top of the deque, or Empty.
     */
    public Object steal()
    {
        int t = top.get();
        int b = bottom;
        CircularArray a = activeArray;
        int size = b - t;
        if (size <= 0)
            return Empty;
        // old CircularArray may be empty, but as long as a suspended thread
        // executes in Closure, the CircularArray must be accessed by get,
        // which doesn't delete the reference
        Object o = a.get(t);

        assert o != null;
        return o;
    }

    /**
     * Extract an object from the bottom of the deque.
     * 
     * @return An object from the bottom of the deque, or if the operation is
     *         not successful, null.
     */
    public Object popBottom()
    {
        // the first two statements are swapped, because
        // grow may be executed by worker and thief
        int b = bottom;
        CircularArray a = activeArray; // copy volatile
        b--;
        // Bottom is lowered before top is read, so a thief reading bottom afterwards no longer
        // counts slot b.
        bottom = b; // copy volatile
        int t = top.get();
        int size = b - t;
        // A negative size means the deque was already empty; bottom is put back so b - t is zero,
        // not -1.
        if (size < 0)
        {
            bottom = t; // backout
            return Empty;
        }
        Object o = a.get(b);
        // More than one element left: no thief can reach slot b, so it is taken without a CAS.
        if (size > 0)
        {
            return o;
        }
        // last element: race with thieves for it
        if (!top.compareAndSet(t, t + 1))
        {
            o = Empty; // queue is empty
        }
        // Whether or not the CAS won, top is now t + 1, so bottom is set to match and the deque is
        // empty.
        bottom = t + 1;
        return o;
    }

    public boolean isEmpty()
    {
        return (bottom - top.get()) <= 0;
    }

    protected void perhapsShrink(int b, int t)
    {
        CircularArray a = activeArray; // copy volatile
        // Shrinks when under a third of the slots are in use, e.g. fewer than 1365 of 4096.
        if (b - t < a.size() / K)
        {
            activeArray = a.shrink(b, t); // copy volatile
        }
    }

    public int size()
    {
        return bottom - top.get();
    }

}
