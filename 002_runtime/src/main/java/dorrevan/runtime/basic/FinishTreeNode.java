package dorrevan.runtime.basic;

/**
 * A finish scope: it counts children still running under it, holds the closure suspended waiting
 * for them, and links to the enclosing scope. Shown callers change the count only while
 * synchronized on the node.
 */
public class FinishTreeNode {
    private int id;

    // todo: this value can have be written by others.
    // todo: make this an atomic int. can be accessed in the steal without locks.
    private int numLiveChildren = 0;

    // todo: this value can be written to by others.
    // only one worker may write and read this at any time.
    private Closure suspendedClosure = null;

    private FinishTreeNode parent;

    public FinishTreeNode(FinishTreeNode parent) {
       this.parent = parent;
    }

    public int getNumLiveChildren(){
        return numLiveChildren;
    }
    
    public int incNumLiveChildren(){
        return ++numLiveChildren;
    }

    /**
     * When the count reaches zero, the last terminating child takes over the suspended closure in
     * Worker.closureTerminating.
     */
    public int decNumLiveChildren(){
        return --numLiveChildren;
    }
    
    public Closure getSuspendedClosure(){
        return suspendedClosure;
    }
    
    public void setSuspendedClosure(Closure c){
        suspendedClosure = c;
    }
    
    public FinishTreeNode getParent(){
        return parent;
    }
    
    public void setParent(FinishTreeNode f){
        parent = f;
    }
            
    public String toString() {
        return "FinishTreeNode(id =" + id + ",numlive=" + numLiveChildren + ")";
    }
}
