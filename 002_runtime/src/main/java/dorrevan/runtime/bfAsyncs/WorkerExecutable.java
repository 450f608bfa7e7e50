/*
 * Contract for schedulable work: run on a worker, report its finish scope and place.
 */
package dorrevan.runtime.bfAsyncs;

public interface WorkerExecutable {
    void execute(Worker worker) throws SpawnFrameStolenException;
    FinishTreeNode getFinishScope();
    Place place();
}
