package dorrevan.runtime.basic;

/**
 * A resumable activation. pc records where executeSlow resumes. finishScope is the node that a
 * successful steal increments.
 */
public abstract class Frame {
    public int pc;

    // Do we need this field?
    protected FinishTreeNode finishScope;

    // TODO Implement a arg stack. Every constructor of frame must
    // set args in this stack. executeSlow can then pop elements off the stack
    // and execute actual method call
    
    public Frame(int pc, FinishTreeNode finishScope){
        this.pc = pc;
        this.finishScope = finishScope;
    }
    
    /**
     * Runs the frame on worker w. Startwork swallows SpawnFrameStolenException, and the closure
     * still terminates normally.
     */
    protected abstract void executeSlow(Worker w) throws SpawnFrameStolenException;

    public FinishTreeNode getFinishScope() {
        return finishScope;
    }    
    
    public void setFinishScope(FinishTreeNode finishScope) {
        this.finishScope = finishScope;
    }

    public String toString(){
        return "Frame(pc=" + pc + ", finish=" + finishScope + ")";
    }

}
