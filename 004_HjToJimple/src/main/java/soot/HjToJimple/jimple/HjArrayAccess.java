/*
 * Reads one element of an HJ array object at a Point and lowers the read to Jimple. The array sits
 * in a value box and the index is a Point. generateStmts collects arguments from the point, looks
 * up a matching "get" method on the array's class and assigns the virtual call's result to the
 * given return value. A return value is required, so the one-argument overload always throws.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.Point;
import soot.Local;
import soot.RefType;
import soot.SootClass;
import soot.SootMethod;
import soot.Value;
import soot.ValueBox;
import soot.jimple.InvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.Stmt;

public class HjArrayAccess extends HjAbstractArrayOper implements HjArrayOper {
	protected ValueBox arrayLocalBox;
	protected Point point;

	/**
	 * Leaves both fields null, and getArrayRef, setArrayRef, getUseBoxes and generateStmts all
	 * dereference them.
	 */
	public HjArrayAccess() {}
	
	public HjArrayAccess(Local arrayLocal, Point point) {
		arrayLocalBox = new HjValueBox(arrayLocal);
		this.point = point;
	}

	public Local getArrayRef() {
		// The cast assumes the box holds a Local; generateStmts also handles a non-local value.
		return (Local) arrayLocalBox.getValue();
	}

	public void setArrayRef(Local localArrayRef) {
		arrayLocalBox.setValue(localArrayRef);
	}

	public Point getArrayIndex() {
		return point;
	}

	public void setArrayIndex(Point point) {
		this.point = point;
	}

	/**
	 * A compound array value reports its own use boxes; a plain local has none, so its box is
	 * reported instead. The point's uses are always appended.
	 */
	public List getUseBoxes() {
		List useBoxes = new ArrayList();
		List valUseBoxes = arrayLocalBox.getValue().getUseBoxes();
		if (valUseBoxes.size() == 0)
			useBoxes.add(arrayLocalBox);
		else
			useBoxes.addAll(valUseBoxes);
		
		useBoxes.addAll(point.getUseBoxes());
		return useBoxes;
	}
	
	public List<Stmt> generateStmts(HabLocalGenerator lg) {
		return generateStmts(null, lg);
	}
	
	public List<Stmt> generateStmts(Value retValue, HabLocalGenerator lg) {
		if (retValue == null)
			throw new RuntimeException("There must be a return value corresponding to the Hj Array Access");
		
		ArrayList<Stmt> stmts = new ArrayList();
		
		// array value
		Local arrayLocal;
		Value arrayValue = arrayLocalBox.getValue();
		// A non-local array value is first assigned to a fresh "$" local, because a virtual invoke
		// needs a local as its base.
		if (arrayValue instanceof Local)
			arrayLocal = (Local) arrayValue;
		else {
			arrayLocal = lg.generateLocal("$", arrayValue.getType());
			stmts.add(Jimple.v().newAssignStmt(arrayLocal, arrayValue));
		}

		// array class
		SootClass arrayClass = ((RefType) arrayLocal.getType()).getSootClass();

		// params
		ArrayList paramList = new ArrayList();
		ArrayList typeList = new ArrayList();
		// A point held in one local becomes a single argument. Otherwise each index becomes its
		// own argument: two int indices i and j give the type list [int, int].
		if (point.getPointLocal() != null) {
			paramList.add(point.getPointLocal());
			typeList.add(point.getPointLocal().getType());
		}
		else {
			Iterator indexIter = point.getIndexList().iterator();
			while (indexIter.hasNext()) {
				Value indexVal = (Value) indexIter.next();
				paramList.add(indexVal);
				typeList.add(indexVal.getType());
			}
		}
		
		// get method
		SootMethod getMethod = Util.getMethodFromCH(arrayClass, "get", typeList, retValue.getType());
		
		// generate invoke expression
		InvokeExpr invokeExpr = Jimple.v().newVirtualInvokeExpr(arrayLocal, getMethod.makeRef(), paramList);
		// The get method was looked up with retValue's type as its return type, and the call's
		// result is assigned directly into retValue.
		stmts.add(Jimple.v().newAssignStmt(retValue, invokeExpr));
		
		return stmts;
	}

	public Object clone() {
		// Only the box is new; the clone shares the same Point object.
		return new HjArrayAccess((Local) arrayLocalBox.getValue(), point);
	}

	public String toString() {
		return "HjArrayAccess: " + arrayLocalBox.getValue() + "["  + point + "]";
	}
	
}
