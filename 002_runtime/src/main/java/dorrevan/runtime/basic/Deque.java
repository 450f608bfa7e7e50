package dorrevan.runtime.basic;

import dorrevan.runtime.Configuration;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work-stealing deque: the owner pushes and pops at bottom, and other workers steal at top.
 * Indices only grow, and an index maps to slot index % size.
 */
public class Deque {
    class CircularArray {
        private int log_size;

        private int size;

        private Object[] segment;

        CircularArray(int log_size) {
            this.log_size = log_size;
            // Always a power of two; log 12 gives 4096 slots.
            this.size = 1 << log_size;
            this.segment = new Object[size];
        }

        int size() {
            return size;
        }

        Object get(int i) {
            int index = i % size;
            return segment[index];
        }

        void put(int i, Object o) {
            int index = i % size;
            segment[index] = o;
        }

        /**
         * Copies the live range [t, b) and keeps the same logical indices, so top and bottom stay
         * valid. E.g. index 4100 moves from slot 4 of 4096 to slot 4100 of 8192.
         */
        CircularArray grow(int b, int t) {
            CircularArray a = new CircularArray(log_size + 1);
            for (int i = t; i < b; i++)
                a.put(i, this.get(i));
            return a;
        }

        CircularArray shrink(int b, int t) {
            CircularArray a = new CircularArray(log_size - 1);
            for (int i = t; i < b; i++)
                a.put(i, this.get(i));
            return a;
        }
    }

    /**
     * Empty is null, so callers may test a pop or steal result against null.
     */
    public static final Object Empty = null;

    /**
     * A distinct sentinel for a lost CAS during steal, kept apart from Empty.
     */
    public static final Object Abort = new Object();

    /**
     * Shrink threshold divisor: an 8192-slot array shrinks only when b - t < 2730.
     */
    protected static final int K = 3;

    protected volatile int bottom = 0;

    protected AtomicInteger top = new AtomicInteger(0);

    protected volatile CircularArray activeArray;

    public Deque() {
        activeArray = new CircularArray(Configuration.INITIAL_DEQUE_LOG_SIZE);
    }

    // Only the local worker is allowed to execute operations on the bottom
    // end.

    public void pushBottom(Object o) {
        int b = bottom;
        int t = top.get();
        CircularArray a = activeArray;
        int size = b - t;
        // Grows while one slot is still free, so at most size - 1 elements are ever stored.
        if (size >= a.size() - 1) { // full queue
            a = a.grow(b, t);
            activeArray = a;
        }
        // The slot is written before volatile bottom is published, so a thief that reads the new
        // bottom sees the element.
        a.put(b, o);
        bottom = b + 1;
    }

    public Object popBottom() {
        int b = bottom;
        CircularArray a = activeArray;
        // Bottom is claimed and published before top is read, so a thief sees the claim and any
        // conflict over the last element goes through the CAS on top.
        b = b - 1;
        bottom = b;
        int t = top.get();
        int size = b - t;
        // The deque was already empty; restore bottom so that b - t is 0 again.
        if (size < 0) {
            bottom = t;
            return Empty;
        }
        Object o = a.get(b);
        // Other elements remain above b, so no thief can reach index b and no CAS is needed.
        if (size > 0) {
            return o;
        }
        // else size == 0
        if (!top.compareAndSet(t, t + 1)) {
            // Failed: thief got o.
            o = Empty;
        }
        // Last element: whether the CAS won or lost, top is now t + 1, and bottom matches it,
        // leaving the deque empty.
        bottom = t + 1;
        return o;
    }

    // The remaining methods can be called from any worker.

    // Return Empty if deque appears to be empty,
    // Abort if abort during steal, else an element o
    public Object steal() {
        int t = top.get();
        int b = bottom;
        CircularArray a = activeArray;
        int size = b - t;
        if (size <= 0)
            return Empty;

        Object o = a.get(t);
        assert o != null;
        Frame f = (Frame) o;    
        FinishTreeNode finish = f.getFinishScope();

        // designer of this code was worried abt the
        // following race conditions:
        // 1. race with worker thread pushing a new frame (push-race). Should use a lock to prevent this.
        // 2. race between decrementing the numLiveChildren and incrementing. Can use volatile to prevent this.
        // 3. race when another thief steals the newly pushed frame (potential steal race)
            
        //race condition. We need to prevent thread from adding another child into the finish
        assert finish != null;
        // Locks the same node that closureTerminating and stopFinishSlow lock, so the claim and
        // the live-child increment look atomic to them.
        synchronized(finish){     //Prevent push-race
            if (!top.compareAndSet(t, t + 1)){
               // Another thief or the owner took index t; Worker.steal treats this like Empty and
               // retries.
               return Abort;
            }
            //need to compute this value before relinquishing potential-steal-race
            finish.incNumLiveChildren();
            assert finish.getNumLiveChildren() > 0;
        } 

        // The stolen frame keeps its finish scope, so its completion decrements that node.
        return new Closure(f, finish);
    }

    /**
     * A snapshot only; the result may already be stale when it returns.
     */
    public boolean isEmpty() {
        int b = bottom;
        int t = top.get();
        int size = b - t;
        return size <= 0;
    }

    void perhapsShrink(int b, int t) {
        CircularArray a = activeArray;
        if (b - t < a.size() / K) {
            activeArray = a.shrink(b, t);
        }
    }

}
