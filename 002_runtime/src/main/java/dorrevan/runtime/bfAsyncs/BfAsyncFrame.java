/*
 * Base for async frames whose place defaults to place 0.
 */
package dorrevan.runtime.bfAsyncs;

public abstract class BfAsyncFrame extends Frame
{
    public BfAsyncFrame(FinishTreeNode finishScope)
    {
        // Place.getPlace(0) reads Runtime.singleton, so the runtime must exist before this
        // constructor runs.
        super(finishScope, Place.getPlace(0));
    }

    public BfAsyncFrame(FinishTreeNode finishScope, Place place)
    {
        super(finishScope, place);
    }
}
