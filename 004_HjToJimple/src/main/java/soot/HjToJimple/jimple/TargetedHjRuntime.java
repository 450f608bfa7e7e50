package soot.HjToJimple.jimple;

/**
 * The runtime the generated code targets: the work-sharing hj.runtime.wsh runtime (the default),
 * or the work-stealing help-first runtime, whose finish is a plain startFinish/stopFinish pair and
 * whose main activity class is not static.
 */
public class TargetedHjRuntime {
	/**
	 * Global to the process: every reader shares this one flag, so set it before translating.
	 */
	private static boolean workStealingHelpFirst = false;

	public static boolean isRuntimeWorkStealingHelpFirst() {
		return workStealingHelpFirst;
	}

	public static void setRuntimeWorkStealingHelpFirst(boolean helpFirst) {
		workStealingHelpFirst = helpFirst;
	}
}
