package dorrevan.runtime.basic;

/**
 * A variant in which thieves never take the last element, because steal needs at least two.
 */
public class DequeReserveBottom extends Deque {
    // The remaining methods can be called from any worker.

    public Object steal() {
        int t = top.get();
        int b = bottom;
        CircularArray a = activeArray;
        int size = b - t;
        // Leaves a single remaining element to the owner.
        if (size <= 1)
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
        synchronized(finish){     //Prevent push-race
            if (!top.compareAndSet(t, t + 1)){
               return Abort;
            }
            //need to compute this value before relinquishing potential-steal-race
            finish.incNumLiveChildren();
            assert finish.getNumLiveChildren() > 0;
        } 

        return new Closure(f, finish);
    }

    // Only the local worker is allowed to execute operations on the bottom
    // end.

    public Object popBottom() {
        int b = bottom;
        CircularArray a = activeArray;
        b = b - 1;
        bottom = b;
        int t = top.get();
        int size = b - t;
        if (size < 0) {
            bottom = t;
            return Empty;
        }
        Object o = a.get(b);
        // At least two other elements remain, and thieves need more than one, so index b is
        // unreachable for them.
        if (size > 1) {
            return o;
        } else if (size == 0) {
            // else size == 0
            if (!top.compareAndSet(t, t + 1)) {
                // Failed: thief got o.
                o = Empty;
            }
            bottom = t + 1;
            return o;
        } else if (size == 1) {
            // Exactly two elements, at t and b = t + 1. The owner claims the top one by CAS so it
            // can hand the slot arrangement back itself.
            Object st = a.get(t);
            Object sb = a.get(b);
            // A lost CAS means a thief took st; top and bottom both equal t + 1, so the deque is
            // empty and sb is still the owner's.
            if (!top.compareAndSet(t, t + 1)) {
                // Failed: thief got the top element.
                return sb;
            }
            // On a won CAS, st is moved into slot t + 1 = b, overwriting sb, and bottom becomes t
            // + 2, so st stays as the single element at the new top.
            a.put(t + 1, st);
            assert bottom == t + 1;
            bottom = b + 1;
            return sb;
        }
        // Unreachable, since every size from negative upward is handled above.
        assert false;
        return Empty;
    }
}
