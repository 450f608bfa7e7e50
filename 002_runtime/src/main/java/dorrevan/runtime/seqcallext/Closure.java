package dorrevan.runtime.seqcallext;

import dorrevan.runtime.basic.FinishTreeNode;

/**
 * A chain of frames run by one worker at a time, from head up to (not including) boundary, the
 * frame where the chain was last cut by a steal. Only the closure with a null boundary holds the
 * root frame; it ends the run when it terminates.
 */
class Closure extends dorrevan.runtime.basic.Closure {

    ActivationFrame head;

    /**
     * volatile because a thief moves it while the owning worker compares frames against it.
     */
    volatile ActivationFrame boundary;

    Closure(ActivationFrame head, ActivationFrame boundary, FinishTreeNode finish) {
        super(null, finish);
        this.head = head;
        this.boundary = boundary;
    }
}
