package dorrevan.runtime.seqcallext;

import dorrevan.runtime.basic.FinishTreeNode;

/**
 * A method's activation, kept on the heap so another worker can resume it. pc records where
 * executeSlow resumes; next links to the caller.
 */
public abstract class ActivationFrame {
    public int pc;

    /**
     * The caller's frame. endMethodSlow resumes it unless it is the closure's boundary.
     */
    ActivationFrame next;

    /**
     * The finish scope current when the frame was last pushed; a steal of the frame increments it.
     */
    FinishTreeNode finish;

    /**
     * Resumes the frame at pc; the worker's current activation frame is this frame.
     */
    protected abstract void executeSlow(Worker w);

    /**
     * Receives a callee's return value from endMethodSlow(Object) just before executeSlow resumes
     * this frame.
     */
    protected abstract void setReturnResult(Object v);
}
