/*
 * Activity that is always ready and does nothing when run; it only keeps a reference to its owning
 * collection.
 */
import WelneLix.runtime.ItemCollectionImplementation;

import hj.runtime.wsh.Activity;

class ItemCollectionTask extends Activity {
    private final ItemCollectionImplementation owner;

    public void runHjTask() {
    }

    public boolean isHjTaskReady() {
	return true;
    }

    public ItemCollectionTask(ItemCollectionImplementation owner) {
	this.owner = owner;
    }
}
