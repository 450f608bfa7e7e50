// Stand-in for the work-sharing runtime's activity (hj.runtime.wsh.Activity): a task that a
// place runs once isHjTaskReady() says it may.
package hj.runtime.wsh;

public abstract class Activity {
    public abstract void runHjTask();

    public abstract boolean isHjTaskReady();
}
