/*
 * Holds a chain of activation frames together with its finish scope and place; execute starts the
 * chain by running the head frame on the given worker.
 */
package dorrevan.runtime.bfAsyncs;

public class Closure implements WorkerExecutable
{

    public Closure(FinishTreeNode finish, Place place)
    {
        currentFinishScope = finish;
        this._place = place;

    }

    public FinishTreeNode getCurrentFinishScope()
    {
        return currentFinishScope;
    }

    public String toString()
    {
        return "Closure(" + currentFinishScope + ")";
    }

    public void execute(Worker w) throws SpawnFrameStolenException
    {
        // head must be assigned before execute is called; Runtime.startWorkers sets it after
        // constructing the closure.
        head.execute(w);
    }

    public ActivationFrame head; // address of first frame
    /**
     * Left mutable because startWorkers builds the initial closure with a null scope and assigns
     * the main finish scope afterwards.
     */
    public FinishTreeNode currentFinishScope;

    public FinishTreeNode getFinishScope()
    {
        return currentFinishScope;
    }

    public Place place()
    {
        return _place;
    }

    private final Place _place;
}
