package hj.runtime.wst.adaptive;

/**
 * A finish scope: it counts children still running under it (stolen continuations, breadth-first
 * and delayed asyncs), holds the closure suspended waiting for them, and links to the enclosing
 * scope. The count and the suspended closure change only while synchronized on the node.
 */
public class FinishTreeNode {
	final FinishTreeNode parent;

	int numLiveChildren = 0;

	/**
	 * Set by stopFinishSlow, and cleared by the child that brings numLiveChildren to zero.
	 */
	Closure suspendedClosure = null;

	FinishTreeNode(FinishTreeNode parent) {
		this.parent = parent;
	}

	/**
	 * Callers increment before the child can run or be seen, so the count never reaches zero
	 * early.
	 */
	synchronized void incNumLiveChildren() {
		numLiveChildren++;
	}

	public String toString() {
		return "FinishTreeNode(numlive=" + numLiveChildren + ")";
	}
}
