// Stand-in for the x10 runtime's default implementation: booting and shutting
// it down only records its state, since no x10 code runs here.
package x10.runtime;

public class DefaultRuntime_c extends x10.lang.Runtime {
    private boolean booted;

    public Object getFactory() {
        return this;
    }

    public void prepareForBoot() {
        booted = true;
    }

    public void shutdown() {
        booted = false;
    }
}
