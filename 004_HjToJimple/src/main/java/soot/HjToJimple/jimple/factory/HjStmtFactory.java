package soot.HjToJimple.jimple.factory;

import java.util.ArrayList;

import soot.HjToJimple.jimple.AsyncRegionExpr;
import soot.HjToJimple.jimple.HjAsyncRegionExpr;
import soot.HjToJimple.jimple.HjRegionExit;
import soot.HjToJimple.jimple.HjRegionStmt;
import soot.HjToJimple.jimple.Region;
import soot.HjToJimple.jimple.RegionEntry;
import soot.HjToJimple.jimple.RegionExit;
import soot.HjToJimple.jimple.RegionStmt;
import soot.Local;
import soot.SootMethod;
import soot.Type;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

/**
 * Statements and region IR that the translators create.
 */
public class HjStmtFactory {

	/**
	 * langLocal = staticinvoke &lt;hj.lang.Runtime: hj.lang.activity getCurrentActivity()&gt;()
	 */
	public static Stmt getCurrentActivity_HjLangActivity(Local langLocal) {
		// Looked up by name, empty parameter list and return type; getMethod throws if no method
		// has that exact signature.
		SootMethod getCurrentActivity = HjClassFactory.hjRuntime().getMethod("getCurrentActivity",
				new ArrayList<Type>(), HjClassFactory.hjLangActivity().getType());
		return Jimple.v().newAssignStmt(langLocal,
				Jimple.v().newStaticInvokeExpr(getCurrentActivity.makeRef()));
	}

	/**
	 * wshLocal = (hj.runtime.wsh.Activity) langLocal
	 */
	public static Stmt assignLangActivityToActivityWsh(Local wshLocal, Local langLocal) {
		// The cast fails at run time when the current activity is not a hj.runtime.wsh.Activity.
		return Jimple.v().newAssignStmt(wshLocal,
				Jimple.v().newCastExpr(langLocal, HjClassFactory.hjWshActivity().getType()));
	}

	/**
	 * activityLocal = staticinvoke &lt;hj.runtime.wsh.Activity: hj.runtime.wsh.Activity currentActivity()&gt;()
	 * <p>
	 * One statement that yields the current activity already typed as the runtime's Activity (a call
	 * of getCurrentActivity() would need a cast, a second statement), so the callers can use it as a
	 * jump target and call Activity's methods on the local.
	 */
	public static Stmt getCurrentActivity_HjWshActivity(Local activityLocal) {
		SootMethod currentActivity = HjClassFactory.hjWshActivity().getMethod("currentActivity",
				new ArrayList<Type>(), HjClassFactory.hjWshActivity().getType());
		return Jimple.v().newAssignStmt(activityLocal,
				Jimple.v().newStaticInvokeExpr(currentActivity.makeRef()));
	}

	/**
	 * A new async region entry, with no clocks and no places.
	 */
	public static AsyncRegionExpr newAsyncRegionExpr() {
		// Its clock and place lists start empty and its exit is null until setExit.
		return new HjAsyncRegionExpr();
	}

	/**
	 * A new exit closing the region of entry.
	 */
	public static RegionExit newRegionExitExpr(RegionEntry entry) {
		// Only the exit points at entry; entry.setExit is left to the caller, so both sides must
		// be linked.
		return new HjRegionExit(entry);
	}

	/**
	 * A new statement marking the entry or the exit of a region in a body.
	 */
	public static RegionStmt newRegionStmt(Region region) {
		return new HjRegionStmt(region);
	}
}
