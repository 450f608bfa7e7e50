package soot.HjToJimple.jimple;

import java.util.List;

import soot.HjToJimple.HabLocalGenerator;
import soot.Value;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;

/**
 * An invoke expression that can lower itself into Jimple statements, optionally assigning its
 * result to a given value.
 */
public interface HjOperator extends InvokeExpr {
	public List getUseBoxes();
	public List getDefBoxes();
	
	//Generate a stmt for the operator
	public Stmt generateStmt();
	//Generate all the stmts for the operator
	public List<Stmt> generateStmts(HabLocalGenerator lg);
	
	//Generate a stmt for the operator with its result going to the given value
	public Stmt generateStmt(Value assignVal);
	
	//Generate all the stmts for the operator with the result going to the given value
    public List<Stmt> generateStmts(Value assignVal, HabLocalGenerator lg);
    
	public String toString();
}
