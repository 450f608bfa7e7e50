/*
 * Pairs a Frame to run with the finish scope it belongs to. A stolen frame's Closure carries that
 * frame's scope.
 */
package dorrevan.runtime.basic;

public class Closure {

    private FinishTreeNode currentFinishScope;

    private Frame frame;
     
    public Closure(Frame f, FinishTreeNode finishScope){
        frame = f;
        currentFinishScope = finishScope;
    }
    
    public Closure(Frame f){
        frame = f;
        // A null scope marks the outermost closure; when it ends, Worker.closureTerminating sets
        // Runtime.done.
        currentFinishScope = null;
    }
    
    public Frame getFrame() {
        return frame;
    }    
    
    public void setCurrentFinishScope(FinishTreeNode finish) {
        currentFinishScope = finish;
    }
    
    public FinishTreeNode getCurrentFinishScope() {
        return currentFinishScope;
    }
    
    public String toString(){
        return frame + "(" + currentFinishScope + ")";
    }
 }
