/*
 * Abstract unit of work that runs on a Worker and receives a returned value; pc and next let
 * frames resume mid-body and form a chain.
 */
package dorrevan.runtime.bfAsyncs;

public abstract class ActivationFrame
{
    protected abstract void execute(Worker w) throws SpawnFrameStolenException;

    protected abstract void setReturnResult(Object returnValue);

    public int pc; // Program counter 
    public ActivationFrame next;
}
