package dorrevan.runtime.bfAsyncs;

import dorrevan.runtime.Configuration;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * ISSUES: (a) Missing/racing memory barriers (b) Deal with arithmetic overflow
 * of indices (using signed ints limits arrays to 1 billion elements, so not too
 * urgent) (c) Make do with fewer CASes (d) Cope with live-lock
 * 
 */
public class DequeNoLeak implements Deque
{
    /**
     * The tricky part is that each array used along the way can be safely
     * reclaimed after the computation is finished.
     * 
     */
    class CircularArray
    {
        // By default, sizes are powers of 2
        private int log_size, size;
        /**
         * Atomic slots let owner and thieves claim an element by nulling it with a CAS.
         */
        private AtomicReferenceArray<Object> segment;

        CircularArray(int log_size)
        {
            this.log_size = log_size;
            this.size = 1 << log_size;
            this.segment = new AtomicReferenceArray<Object>(size);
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
            int index = i % size;
            return segment.get(index);
        }

        void put(int i, Object o)
        {
            int index = i % size;
            // lazySet keeps this write ordered before the following volatile write to bottom,
            // which makes it visible to thieves.
            segment.lazySet(index, o);
        }

        /**
         * A null slot marks an element already taken; this CAS is how owner and thieves settle who
         * gets it.
         */
        boolean compareAndSet(int i, Object expect, Object update)
        {
            int index = i % size;
            return segment.compareAndSet(index, expect, update);
        }

        /**
         * Copies [t, b) at the same logical indices; slots already taken are copied as null.
         */
        CircularArray grow(int b, int t)
        {
            System.err.println("WARNING: Growing Deque");
            CircularArray a = new CircularArray(log_size + 1);
            for (int i = t; i < b; i++)
            {
                // Might contain null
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

    public DequeNoLeak(Worker worker)
    {
        this.worker = worker;
    }

    protected static final int K = 3;

    protected volatile int bottom = 0;
    protected volatile int top = 0;

    /**
     * Initial capacity is 1 << INITIAL_DEQUE_LOG_SIZE = 4096 slots.
     */
    protected volatile CircularArray activeArray = new CircularArray(Configuration.INITIAL_DEQUE_LOG_SIZE);

    /**
     * Push an object onto the bottom of the deque, growing the array when it
     * is full.
     * 
     * @param o
     *            The object to be pushed.
     */
    public void pushBottom(Object o)
    {
        int b = bottom;// read from memory 
        int t = top;
        CircularArray a = activeArray;
        int size = b - t;
        // Grows one slot early, when b - t reaches size - 1, so a full array is never written.
        if (size >= (a.size() - 1))
        {
            a = a.grow(b, t);
            activeArray = a;
        }
        a.put(b, o);
        bottom = b + 1; // memory barrier
    }

    /**
     * Read the object at the top of the deque without removing it.
     * 
     * @return An object from the top of the deque, Empty, or Abort.
     */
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
        // bottom should be read-write in local stack
        int b = bottom;
        CircularArray a = activeArray;
        b--;
        bottom = b; // finish local stack; memory barrier
        int t = top; //may happen conflict
        int size = b - t;
        if (size < 0)
        {
            // A negative size means the deque was already empty; bottom is restored so b - t is
            // zero, not -1.
            bottom = t; // backout
            return Empty;
        }
        // the freshest
        Object o = a.get(b);
        if (size > 0)
        {
            assert (o != null);
            // Clears the slot so the array keeps no reference to the popped object.
            a.put(b, null);
            return o;
        }
        // Last element: here b equals t, and owner and thieves race to null slot t; only the CAS
        // winner returns it.
        if (o != null && a.compareAndSet(t, o, null))
            return o;
        // Lost the race or found the slot already empty: bottom moves to t + 1 so b - t is zero.
        bottom = t + 1; // memory barrier
        return Empty; // queue is empty
    }

    public boolean isEmpty()
    {
        return (bottom - top) <= 0;
    }

    void perhapsShrink(int b, int t)
    {
        CircularArray a = activeArray;
        // Shrinks when under a third of the slots are in use, e.g. fewer than 1365 of 4096.
        if (b - t < a.size() / K)
        {
            activeArray = a.shrink(b, t);
        }
    }

    public int size()
    {
        return bottom - top;
    }

}
