/*
 * Activity that is always ready and, when run, calls its closure's compute; PutTag spawns one per
 * tag put.
 */
package WelneLix.runtime;

import WelneLix.api.Closure;

import hj.runtime.wsh.Activity;

class CnCRuntimeTask extends Activity {
    private final CnCRuntime owner;
    private final Closure closure;

    public CnCRuntimeTask(CnCRuntime r, Closure c) {
	owner = r;
	closure = c;
    }

    public void runHjTask() {
	closure.compute();
    }

    public boolean isHjTaskReady() {
	return true;
    }
}
