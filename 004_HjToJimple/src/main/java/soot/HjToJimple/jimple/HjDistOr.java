/*
 * Models the HJ restriction operator, a distribution on the left and a value on the right, and
 * lowers it to a call of restriction on the distribution object. generateStmts first turns the
 * left distribution value into a local and then the right value, emitting any statements each
 * needs in that order. It then appends one virtual call whose result is assigned to the target or
 * dropped. Nested HJ operators on either side are expanded through checkNestedHjOper, so operators
 * can be composed. The result type is the type of the left distribution value.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.Dist_c;
import soot.HjToJimple.util.HjValueBox;
import soot.Local;
import soot.RefType;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

public class HjDistOr extends HjAbstractDistOper implements HjDistOper {

	protected Dist lDist;
	protected ValueBox rValBox;

	public HjDistOr(){}

	public HjDistOr(Value lDistValue, Value rVal){
		this.lDist = new Dist_c(lDistValue);
		this.rValBox = new HjValueBox(rVal);
	}

	public List getUseBoxes() {
		List useBoxes = new ArrayList();

		useBoxes.addAll(lDist.getUseBoxes());
		List valUseBoxes = rValBox.getValue().getUseBoxes();

		// A right value with no inner uses, such as a local or a constant, is reported through its
		// own box. Otherwise only its inner boxes are reported, not the box holding it.
		if(valUseBoxes.size() == 0){

			useBoxes.add(rValBox);

		} else {

			useBoxes.addAll(valUseBoxes);
		}

		return useBoxes;

	}

	/** Generates the statements without a target value. */
	public List<Stmt> generateStmts(HabLocalGenerator lg) {
		return generateStmts(null,lg);
	}

	/** Generates the statements that assign the restricted distribution to retValue. */
	public List<Stmt> generateStmts(Value retValue, HabLocalGenerator lg) {

		List<Stmt> stmts = new ArrayList<Stmt>();
		Local distLocal = null;

		Value distValue = lDist.getDistValue();
		if(distValue instanceof Local){
			distLocal = (Local)distValue;
		} else {

			// A left value that is not a local gets a fresh local with the "$" prefix and is
			// computed into it before anything for the right side.
			distLocal = lg.generateLocal("$", distValue.getType());
			checkNestedHjOper(distValue, distLocal, stmts, lg);
		}

		List paramList = new ArrayList();
		List typeList = new ArrayList();
		Local rightLocal = null;
		Value rightValue = rValBox.getValue();
		if(rightValue instanceof Local){
			rightLocal = (Local)rightValue;
		} else {
			rightLocal = lg.generateLocal("$", rightValue.getType());
			checkNestedHjOper(rightValue, rightLocal, stmts, lg);
		}

		paramList.add(rightLocal);
		typeList.add(rightLocal.getType());

		// The cast requires the distribution local to have a reference type; any other type throws
		// ClassCastException here.
		SootClass distClass = ((RefType)distLocal.getType()).getSootClass();

		// The lookup searches the class hierarchy. The parameter type comes from the right local
		// and the return type is this operator's, so both must match an existing overload.
		SootMethod restMethod = Util.getMethodFromCH(distClass, "restriction", typeList, getType());

		InvokeExpr restInvoke = Jimple.v().newVirtualInvokeExpr(distLocal, restMethod.makeRef(), paramList);
		stmts.add(retValue != null ? Jimple.v().newAssignStmt(retValue, restInvoke) : Jimple.v().newInvokeStmt(restInvoke));

		return stmts;

	}

	/**
	 * Appends to stmts the code that leaves value in retLocal. An HjOperator is first asked for a
	 * single statement, and when that comes back null, for a statement list instead. Any other
	 * value becomes one plain assignment.
	 */
	protected void checkNestedHjOper(Value value, Local retLocal, 
			List<Stmt> stmts, HabLocalGenerator lg) {

		if(value instanceof HjOperator){

			Stmt stmt = ((HjOperator)value).generateStmt(retLocal);
			if(stmt != null){
				stmts.add(stmt);
			} else {
				stmts.addAll(((HjOperator)value).generateStmts(retLocal, lg));
			}

		} else {
			stmts.add(Jimple.v().newAssignStmt(retLocal, value));
		}
	}


	public Object clone() {
		return new HjDistOr(lDist.getDistValue(), rValBox.getValue());
	}

	public String toString(){
		return "HjDistOr("+lDist+" | "+rValBox.getValue()+")";
	}

	public Type getType() {
		return lDist.getDistValue().getType();
	}
}
