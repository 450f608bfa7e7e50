package soot.HjToJimple.jimple.factory;

import soot.Scene;
import soot.SootClass;

/**
 * The runtime classes the translated code uses, looked up in the current Scene on each call, so a
 * reset Scene is followed.
 */
public class HjClassFactory {

	/** hj.runtime.wsh.Activity, the runtime's activity, on which finish and next are called. */
	public static SootClass hjWshActivity() {
		// Scene.getSootClass throws if the class is not in the Scene, so the runtime classes must
		// be on Soot's class path.
		return Scene.v().getSootClass("hj.runtime.wsh.Activity");
	}

	/** hj.lang.activity, the type hj.lang.Runtime.getCurrentActivity() returns. */
	public static SootClass hjLangActivity() {
		return Scene.v().getSootClass("hj.lang.activity");
	}

	/** hj.lang.Runtime, whose static methods give the current activity and place. */
	public static SootClass hjRuntime() {
		return Scene.v().getSootClass("hj.lang.Runtime");
	}
}
