/*
 * Lowers an HJ here expression to Jimple statements that fetch the current place. Both
 * generateStmts forms lead to the two-argument one. That form emits two static calls on
 * hj.lang.Runtime. The first is here(), whose result goes into a fresh local from the
 * HabLocalGenerator. The second is asPlace on that local, and its result is either assigned to the
 * given target or discarded. The expression has no uses of its own, and its type is hj.lang.place.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import soot.HjToJimple.HabLocalGenerator;
import soot.Local;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

public class HjDistHere extends HjAbstractDistOper implements HjDistOper {

	public HjDistHere() {}

	@Override
	public List getUseBoxes() {
		return Collections.emptyList();
	}

	/** Generates the statements without a target value. */
	public List<Stmt> generateStmts(HabLocalGenerator lg) {
		return generateStmts(null,lg);
	}

	/** Generates the statements that assign the current place to retValue. */
	public List<Stmt> generateStmts(Value retValue, HabLocalGenerator lg) {

		List<Stmt> stmts = new ArrayList<Stmt>();

		SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
		SootClass hjRTPlaceClass = Scene.v().getSootClass("hj.runtime.wsh.Place");
		SootClass hjLPlaceClass = Scene.v().getSootClass("hj.lang.place");

		// The lookup must match the name, an empty parameter list and the runtime Place return
		// type exactly.
		SootMethod hereMethod = hjRTClass.getMethod("here", new ArrayList<Type>(), hjRTPlaceClass.getType());
		InvokeExpr invokeExpr = Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), new ArrayList());
		Local placeLocal = lg.generateLocal(hjRTPlaceClass.getType());
		stmts.add(Jimple.v().newAssignStmt(placeLocal, invokeExpr));

		List<Type> asPlaceTypeList = new ArrayList<Type>();
		asPlaceTypeList.add(hjLPlaceClass.getType());
		SootMethod asPlaceMethod = hjRTClass.getMethod("asPlace", asPlaceTypeList, hjLPlaceClass.getType());
		List<Value> asPlaceParamList = new ArrayList<Value>();
		asPlaceParamList.add(placeLocal);
		invokeExpr = Jimple.v().newStaticInvokeExpr(asPlaceMethod.makeRef(), asPlaceParamList);
		// With a null target the asPlace call becomes a bare invoke statement, so the list still
		// holds two statements.
		stmts.add(retValue != null ? Jimple.v().newAssignStmt(retValue, invokeExpr) : Jimple.v().newInvokeStmt(invokeExpr));

		return stmts;

	}


	public Object clone() {
		return new HjDistHere();
	}

	public String toString(){
		return "HjDistHere";
	}
	
	public Type getType() {
		return Scene.v().getSootClass("hj.lang.place").getType();
	}
}
