/*
 * Base for executable work items that remember the finish scope they were created in and a fixed
 * place where they run.
 */
package dorrevan.runtime.bfAsyncs;

public abstract class Frame implements WorkerExecutable
{
    protected FinishTreeNode finishScope; // finish scope inside which async created

    public Frame(FinishTreeNode finish, Place place)
    {
        finishScope = finish;
        this.place = place;
    }

    /**
     * The finish scope can be swapped after construction, while place stays final.
     */
    public void setFinishScope(FinishTreeNode finishScope)
    {
        this.finishScope = finishScope;
    }

    public FinishTreeNode getFinishScope()
    {
        return finishScope;
    }

    public Place place()
    {
        return place;
    }

    public String toString()
    {
        // Prints only the finish scope, which shows that scope's per-place counters.
        return "Frame(" + finishScope + ")";
    }

    protected final Place place;
}
