/*
 * Gives distribution operations default answers for the Soot value interfaces: no use or def
 * boxes, no arguments, no method and void type. Every statement-generation method returns null, so
 * a subclass overrides only the ones it supports. Cloning, applying a switch, setting a method ref
 * or setting an argument throws a RuntimeException.
 */
package soot.HjToJimple.jimple;

import java.util.Collections;
import java.util.List;

import soot.HjToJimple.HabLocalGenerator;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.UnitPrinter;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.Stmt;
import soot.util.Switch;

public abstract class HjAbstractDistOper implements HjDistOper {
  public List getUseBoxes() {
    return Collections.emptyList();
  }

  public List getDefBoxes() {
    return Collections.emptyList();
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

  public String toString() {
    return "HjDist Operation";
  }

  /**
   * Writes nothing to the printer, unlike the array base, which prints its toString() text.
   */
  public void toString(UnitPrinter up) {
  }

  public Object clone() {
    throw new RuntimeException("Abstract DistOper can not be cloned");
  }

  public void apply(Switch sw) {
    throw new RuntimeException("This should not happen");
  }

  /**
   * The hash comes from the toString() text, so subclasses that keep the fixed label all share one
   * hash. equivTo falls back on equals.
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
   * VoidType, so a subclass that yields a value must override this.
   */
  public Type getType() {
    return VoidType.v();
  }
}
