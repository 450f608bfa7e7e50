/*
 * Activity that is always ready and does nothing when run, holding only a reference to its owning
 * item collection.
 */
package WelneLix.runtime;

import hj.runtime.wsh.Activity;

class ItemCollectionNoOpTask extends Activity {
    private final ItemCollectionImplementation owner;

    public void runHjTask() {
    }

    public boolean isHjTaskReady() {
	return true;
    }

    public ItemCollectionNoOpTask(ItemCollectionImplementation owner) {
	this.owner = owner;
    }
}
