// Stand-in for the language runtime's place (hj.lang.place): where activities are run
// asynchronously.
package hj.lang;

import hj.runtime.wsh.Activity;

public abstract class place {
    public abstract void runAsync(Activity a);
}
