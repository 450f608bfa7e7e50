// Stand-in for the x10 runtime's default implementation: booting and shutting
// it down do nothing, since no x10 code runs here.
package x10.runtime;

public class DefaultRuntime_c extends x10.lang.Runtime {
    public Object getFactory() {
        return this;
    }

    public void prepareForBoot() {
    }

    public void shutdown() {
    }
}
