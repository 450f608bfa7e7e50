/*
 * Lowers the creation of an HJ array into Jimple calls on the shared-memory
 * SpecializedArrayFactory. generateStmts may first build a pointwise object by allocation plus a
 * constructor call on the stored locals. It then loads the factory's static "factory" field and
 * puts the distribution into a local. It calls the factory method that getArrayMethod picks from
 * arrayClass, passing the arguments getParamList builds. The new array lands in a fresh local and
 * is copied into the return value when one is given. generateStmts needs dist and arrayClass,
 * which the shorter constructors leave unset.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import soot.BooleanType;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjValueBox;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.FieldRef;
import soot.jimple.IntConstant;
import soot.jimple.Jimple;
import soot.jimple.NullConstant;
import soot.jimple.Stmt;

public class HjArrayConstructor extends HjAbstractArrayOper implements HjArrayOper {

  /**
   * The distribution value is the first factory argument, and its box is reported as a use.
   */
  protected Dist dist;

  /**
   * The class of an optional initializer object; when it is null, the factory receives null and
   * different flags.
   */
  protected SootClass pointwise;

  /**
   * Boxes around the pointwise constructor's arguments; this is null, never empty, when no locals
   * were given.
   */
  protected List localBoxesList;

  /**
   * Chooses the factory method and types the local that receives the new array.
   */
  protected SootClass arrayClass;

  public HjArrayConstructor(Dist dist) {
    this.dist = dist;
  }

  public HjArrayConstructor(Dist dist, SootClass pointwise) {
    this.dist = dist;
    this.pointwise = pointwise;
  }

  public HjArrayConstructor(Dist dist, SootClass pointwise, List localsList,
      SootClass arrayClass) {
    this.dist = dist;
    this.pointwise = pointwise;
    // A null or empty list leaves localBoxesList null, and every reader checks for that.
    if (localsList != null && localsList.size() > 0) {
      localBoxesList = new ArrayList();
      Iterator localIter = localsList.iterator();
      while (localIter.hasNext())
        localBoxesList.add(new HjValueBox((Local) localIter.next()));
    }
    this.arrayClass = arrayClass;
  }

  public SootClass getPointWise() {
    return pointwise;
  }

  public void setPointWise(SootClass pointwise) {
    this.pointwise = pointwise;
  }

  public Object clone() {
    // Only the boxes are new; dist, pointwise and arrayClass are shared with the original.
    List localsList = new ArrayList();
    if (localBoxesList != null) {
      Iterator localBoxIter = localBoxesList.iterator();
      while (localBoxIter.hasNext())
        localsList.add(((ValueBox) localBoxIter.next()).getValue());
    }
    return new HjArrayConstructor(dist, pointwise, localsList, arrayClass);
  }

  public List getUseBoxes() {
    ArrayList useBoxesList = new ArrayList();
    // Null-checked here, although generateStmts dereferences dist without a check.
    if (dist != null) {
      ValueBox distVB = dist.getLocalValueBox();
      List valUseBoxes = distVB.getValue().getUseBoxes();
      // A compound distribution value reports its inner uses; a plain local reports its own box.
      if (valUseBoxes.size() == 0)
        useBoxesList.add(distVB);
      else
        useBoxesList.addAll(valUseBoxes);
    }
    if (localBoxesList != null)
      useBoxesList.addAll(localBoxesList);
    return useBoxesList;
  }

  public List getDefBoxes() {
    return Collections.emptyList();
  }

  /**
   * The literal null resolves to the more specific generateStmt(Local) below, which returns null,
   * so the statement list from generateStmts is the path that produces code.
   */
  public Stmt generateStmt() {
	return generateStmt(null);
  }
   
  /**
   * Overloads rather than overrides the inherited generateStmt(Value), which also returns null.
   */
  public Stmt generateStmt(Local retLocal) {
    return null;
  }
  
  public List<Stmt> generateStmts(HabLocalGenerator lg) {
	return generateStmts(null, lg);
  }
  
  public List<Stmt> generateStmts(Value retValue, HabLocalGenerator lg) {
	ArrayList<Stmt> stmts = new ArrayList<Stmt>();
	ArrayList paramList = new ArrayList();
	ArrayList typeList = new ArrayList();
	
	if (localBoxesList != null) {
		Iterator localBoxIter = localBoxesList.iterator();
		while (localBoxIter.hasNext()) {
			Value v = ((ValueBox) localBoxIter.next()).getValue();
			paramList.add(v);
			typeList.add(v.getType());
		}
	}
	
	// generate stmts for pointwise
	Local objectLocal = null;
	// The constructor is chosen by the stored locals' types and gets those locals as arguments,
	// e.g. locals (int n) select <init>(int).
	if (pointwise != null) {
		SootMethod initMethod = Util.getMethodFromCH(pointwise, "<init>", typeList, VoidType.v());
		objectLocal = lg.generateLocal("$", pointwise.getType());
		stmts.add(Jimple.v().newAssignStmt(objectLocal, Jimple.v().newNewExpr(pointwise.getType())));
		stmts.add(Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(objectLocal, initMethod.makeRef(), paramList)));
	}
	
	// array factory class
	SootClass arrayFactory = Scene.v().getSootClass("hj.array.sharedmemory.SpecializedArrayFactory");
	
	// factory object
	Local factoryLocal = lg.generateLocal("$", arrayFactory.getType());
	// The factory is reached through the static "factory" field, so the method call below is
	// virtual on that object.
	FieldRef fieldRef = Jimple.v().newStaticFieldRef(Scene.v().makeFieldRef(arrayFactory, "factory", arrayFactory.getType(), true));
	stmts.add(Jimple.v().newAssignStmt(factoryLocal, fieldRef));
	
	// distribution
	Value distValue = dist.getDistValue();
    Local distLocal = null;
    // A non-local distribution is copied into a fresh local so that it can be passed as an
    // argument.
    if (!(distValue instanceof Local)) {
    	distLocal = lg.generateLocal("$", distValue.getType());
    	stmts.add(Jimple.v().newAssignStmt(distLocal, distValue));
    }
    else
    	distLocal = (Local) distValue;
				
	// array method parametes
	typeList = new ArrayList();
	// Five parameter types are listed here, and they must match, in order, the five values
	// getParamList returns.
	typeList.add(distLocal.getType());
	typeList.add(Scene.v().getSootClass("hj.array.Operator$Pointwise").getType());
	typeList.add(BooleanType.v());
	typeList.add(BooleanType.v());
	typeList.add(BooleanType.v());
	paramList = getParamList(distLocal, objectLocal, arrayClass);
	
	// array method
	Type retType = arrayClass.getType();
	SootMethod arrayMethod = getArrayMethod(arrayFactory, typeList, retType);
	
	// array creation
	Local arrayLocal = lg.generateLocal("$", arrayClass.getType());
	// The factory call's result is stored in a local typed as arrayClass.
	stmts.add(Jimple.v().newAssignStmt(arrayLocal, Jimple.v().newVirtualInvokeExpr(factoryLocal, arrayMethod.makeRef(), paramList)));
	
	// add to return value
	if (retValue != null)
		stmts.add(Jimple.v().newAssignStmt(retValue, arrayLocal));
	
	return stmts;
  }
  
  /**
   * Checks the element kinds in a fixed order against either the reference-array class or its
   * lowercase array class. It returns the factory method named after the first match. For example,
   * hj.lang.intArray selects "IntArray", which returns IntReferenceArray. Any other class throws.
   */
  protected SootMethod getArrayMethod(SootClass factoryClass, ArrayList typeList, Type retType) {
	  SootClass retClass = ((RefType) retType).getSootClass();
	  
	  if (Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.DoubleReferenceArray")) || 
			  Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.doubleArray")))
		  return Util.getMethodFromCH(factoryClass, "DoubleArray", typeList, Scene.v().getSootClass("hj.lang.DoubleReferenceArray").getType());
	  else if (Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.GenericReferenceArray")) || 
			  Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.genericArray")))
		  return Util.getMethodFromCH(factoryClass, "GenericArray", typeList, Scene.v().getSootClass("hj.lang.GenericReferenceArray").getType());
	  else if (Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.IntReferenceArray")) || 
			  Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.intArray")))
		  return Util.getMethodFromCH(factoryClass, "IntArray", typeList, Scene.v().getSootClass("hj.lang.IntReferenceArray").getType());
	  else if (Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.LongReferenceArray")) || 
			  Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.longArray")))
		  return Util.getMethodFromCH(factoryClass, "LongArray", typeList, Scene.v().getSootClass("hj.lang.LongReferenceArray").getType());
	  else if (Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.FloatReferenceArray")) || 
			  Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.floatArray")))
		  return Util.getMethodFromCH(factoryClass, "FloatArray", typeList, Scene.v().getSootClass("hj.lang.FloatReferenceArray").getType());
	  else if (Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.ShortReferenceArray")) || 
			  Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.shortArray")))
		  return Util.getMethodFromCH(factoryClass, "ShortArray", typeList, Scene.v().getSootClass("hj.lang.ShortReferenceArray").getType());
	  else if (Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.BooleanReferenceArray")) || 
			  Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.booleanArray")))
		  return Util.getMethodFromCH(factoryClass, "BooleanArray", typeList, Scene.v().getSootClass("hj.lang.BooleanReferenceArray").getType());
	  else if (Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.ByteReferenceArray")) || 
			  Util.isInstance(retClass, Scene.v().getSootClass("hj.lang.byteArray")))
		  return Util.getMethodFromCH(factoryClass, "ByteArray", typeList, Scene.v().getSootClass("hj.lang.ByteReferenceArray").getType());

	  throw new RuntimeException("No supported return array type " + retType);
  }
  
  /**
   * The flags are Jimple int constants standing for booleans. With a pointwise class the arguments
   * are (dist, pwLocal, 1, 0, 0); without one they are (dist, null, 1, 1, 0).
   */
  protected ArrayList getParamList(Local distLocal, Local pwLocal, SootClass arrayClass) {
	ArrayList paramList = new ArrayList();
    paramList.add(distLocal);
    if (pointwise != null) {
    	paramList.add(pwLocal);
        paramList.add(IntConstant.v(1));
        paramList.add(IntConstant.v(0));
    }
    else {
    	paramList.add(NullConstant.v());
    	paramList.add(IntConstant.v(1));
    	paramList.add(IntConstant.v(1));
    }
    paramList.add(IntConstant.v(0));
    
    return paramList;
  }

  /**
   * Lists each local's value followed by a space, or nothing after "locals:" when none were
   * stored.
   */
  public String toString() {
    String str = "HjArrayConstructor pointwise: " + pointwise + " distribution: " + dist;
    
    str += " locals: ";
    if (localBoxesList != null) {
    	Iterator localBoxIter = localBoxesList.iterator();
    	while (localBoxIter.hasNext())
    		str += ((ValueBox) localBoxIter.next()).getValue() + " ";
    }
    return str;
  }
}
