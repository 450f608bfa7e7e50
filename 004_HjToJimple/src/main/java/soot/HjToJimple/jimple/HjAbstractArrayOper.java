/*
 * Gives array operations default answers for the Soot value interfaces: no use or def boxes, no
 * arguments and no method. Every statement-generation method returns null, so a subclass overrides
 * only the ones it supports. Cloning, applying a switch, setting a method ref or setting an
 * argument throws a RuntimeException.
 */
package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.HjToJimple.HabLocalGenerator;
import soot.RefType;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.jimple.Stmt;
import soot.util.Switch;

public abstract class HjAbstractArrayOper implements HjArrayOper {
  public List getUseBoxes() {
    return Collections.emptyList();
  }

  public List getDefBoxes() {
    return Collections.emptyList();
  }

  public String toString() {
    return "HjArray Operation";
  }

  public void toString(UnitPrinter up) {
    // Prints whatever toString() returns, so a subclass that overrides toString() changes its
    // printed form too.
    up.literal(toString());
  }

  public Stmt generateStmt() {
    return null;
  }

  public List<Stmt> generateStmts(HabLocalGenerator lg) {
    return null;
  }
  
  public Stmt generateStmt(Value retValue) {
    return null;
  }

  public List<Stmt> generateStmts(Value retValue, HabLocalGenerator lg) {
	return null;
  }

  public Object clone() {
    throw new RuntimeException("Abstract ArrayOper can not be cloned");
  }

  public void apply(Switch sw) {
    throw new RuntimeException("This should not happen " + getClass().getName());
  }

  /**
   * The hash comes from the toString() text, so operations with equal text share a hash. equivTo
   * relies on equals, which is Object identity unless a subclass overrides it.
   */
  public int equivHashCode() {
    return toString().hashCode();
  }

  public boolean equivTo(Object c) {
    return equals(c);
  }

  public void setMethodRef(SootMethodRef smr) {
    throw new RuntimeException("Region expr can not be set method ref");
  }

  public SootMethodRef getMethodRef() {
    return null;
  }

  public SootMethod getMethod() {
    return null;
  }

  public List getArgs() {
    return Collections.emptyList();
  }

  public Value getArg(int index) {
    return null;
  }

  public int getArgCount() {
    return 0;
  }

  public void setArg(int index, Value arg) {
    throw new RuntimeException("RegionOper expr can not be set args");
  }

  public ValueBox getArgBox(int index) {
    return null;
  }

  /**
   * Reports a RefType, unlike the dist, point and region bases, which report VoidType.
   */
  public Type getType() {
    return RefType.v();
  }
}
