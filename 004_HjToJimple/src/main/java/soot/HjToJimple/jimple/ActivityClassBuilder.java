/*
 * Generates Soot Jimple that runs a region of an existing method as an HJ activity. handleClocks
 * builds a LinkedList subclass whose constructor registers each clock with the current activity.
 * createStatusMethod moves the region's statements into an isHjTaskReady method and records
 * captured locals in classParams. createInitMethod and createRuntimeStmts then build the activity
 * constructor and the outer code that allocates the activity and passes it to place.runAsync. Both
 * iterate the same classParams map, so it must not change between those calls. createFinishRTStmts
 * separately wraps code in startFinish/stopFinish with Throwable traps.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import soot.Body;
import soot.BooleanType;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Place;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Trap;
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.BinopExpr;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.ConditionExpr;
import soot.jimple.Expr;
import soot.jimple.FieldRef;
import soot.jimple.GotoStmt;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.NewExpr;
import soot.jimple.ParameterRef;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.ThrowStmt;
import soot.jimple.VirtualInvokeExpr;
import soot.tagkit.EnclosingTag;
import soot.tagkit.SyntheticTag;
import soot.util.HashChain;

public class ActivityClassBuilder {

	/**
	 * These initializers run when the singleton at the static field below is created, during class
	 * initialization. The Scene must therefore already hold every named HJ runtime class before
	 * ActivityClassBuilder is first touched.
	 */
	public SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
	public SootClass hjRTPlaceClass = Scene.v().getSootClass("hj.runtime.wsh.Place");
	public SootClass hjLPlaceClass = Scene.v().getSootClass("hj.lang.place");
	public SootClass phaserClass = Scene.v().getSootClass("hj.lang.phaser");
	public SootClass rtClockClass = Scene.v().getSootClass("hj.runtime.wsh.Clock");
	public SootClass langClockClass = Scene.v().getSootClass("hj.lang.clock");
	public SootClass clockRMClass = Scene.v().getSootClass("hj.runtime.wsh.clock.ClockRegMode");
	/**
	 * The null-initialized class fields are resolved in the constructor body, which runs after the
	 * field initializers above.
	 */
	public SootClass javaLinkedListClass = null;
	public SootClass clockModeClass = Scene.v().getSootClass("hj.runtime.wsh.Clock$Mode"); 
	public SootClass javaObjectClass = null;
	public SootClass hjActivityClass = Scene.v().getSootClass("hj.runtime.wsh.Activity");
	public SootClass javaListClass = null;
	public SootClass javaThrowableClass = null;
	public SootClass hjPointClass = null;
	public SootClass javaIterClass = null;
	public SootClass hjRegionClass = null;
	public SootClass hjRegionFactoryClass = null;
	public SootClass hjDistClass = null;
	public SootClass hjArrayClass = null;
	
	public SootClass hjLangActivityClass = Scene.v().getSootClass("hj.lang.activity"); 
	
	/**
	 * Resolved in the constructor together with the other method handles below; each is looked up
	 * by exact name, parameter types and return type.
	 */
	public SootMethod getCurrentActivityMethod;
	public SootMethod getClockMethod;
	public SootMethod intToModeMethod = null;
	public SootMethod clockRMInitMethod = null;
	public SootMethod addMethod = null;
	public SootMethod hereMethod = null;
	public SootMethod asPlaceMethod = null;
	public SootMethod checkCUMethod = null;
	public SootMethod pushExceptionMethod = null;
	public SootMethod distIterMethod = null;
	public SootMethod iterHasNextMethod = null;
	public SootMethod iterNextMethod = null;
	public SootMethod distGetMethod = null;
	public SootMethod startFinishMethod = null;
	public SootMethod stopFinishMethod = null;
	public SootMethod notifyAllMethod = null;
	
	
	/**
	 * Looks up every runtime method that the generators emit calls to, so building code later
	 * needs no further Scene lookups except the few done inline. Each signature gets a fresh
	 * inputParamTypes list rather than reusing and mutating the previous one.
	 */
	public ActivityClassBuilder() {
		javaThrowableClass = Scene.v().getSootClass("java.lang.Throwable");
		hjPointClass = Scene.v().getSootClass("hj.lang.point");
		hjRegionClass = Scene.v().getSootClass("hj.lang.region");
		hjRegionFactoryClass = Scene.v().getSootClass("hj.lang.region$factory");
		hjDistClass = Scene.v().getSootClass("hj.lang.dist");
		hjArrayClass = Scene.v().getSootClass("hj.lang.hjArray");
		javaListClass = Scene.v().getSootClass("java.util.List");
		javaIterClass = Scene.v().getSootClass("java.util.Iterator");
		javaLinkedListClass = Scene.v().getSootClass("java.util.LinkedList");
		javaObjectClass = Scene.v().getSootClass("java.lang.Object");
		getClockMethod = 
			phaserClass.getMethod("getClock", new ArrayList<Type>(), langClockClass.getType());
		
		//clock-related SootMethods
		ArrayList<Type> inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(IntType.v());
		// Converts the int mode that the generated code gets as a literal into a Clock$Mode value,
		// which the ClockRegMode constructor needs.
		intToModeMethod =
			rtClockClass.getMethod("IntToMode", inputParamTypes, clockModeClass.getType());
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(langClockClass.getType());
		inputParamTypes.add(clockModeClass.getType());
		clockRMInitMethod = 
			clockRMClass.getMethod("<init>", inputParamTypes, VoidType.v());
		
		getCurrentActivityMethod = hjRTClass.getMethod("getCurrentActivity", new ArrayList<Type>(), hjLangActivityClass.getType());
		hereMethod = 
			hjRTClass.getMethod("here", new ArrayList<Type>(), hjRTPlaceClass.getType());
		
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(hjLPlaceClass.getType());
		asPlaceMethod = 
			hjRTClass.getMethod("asPlace", inputParamTypes, hjLPlaceClass.getType());
		
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(clockRMClass.getType());
		checkCUMethod = 
			hjActivityClass.getMethod("checkClockUse", inputParamTypes, clockRMClass.getType());
		
		distIterMethod = hjDistClass.getMethod("iterator", new ArrayList<Type>(), javaIterClass.getType());
		
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(hjPointClass.getType());
		distGetMethod = hjDistClass.getMethod("get", inputParamTypes, hjLPlaceClass.getType());
		
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(javaThrowableClass.getType());
		pushExceptionMethod = hjActivityClass.getMethod("pushException", inputParamTypes, VoidType.v());
		
		startFinishMethod = hjActivityClass.getMethod("startFinish", new ArrayList<Type>(), VoidType.v());
		stopFinishMethod = hjActivityClass.getMethod("stopFinish", new ArrayList<Type>(), VoidType.v());
		notifyAllMethod = javaObjectClass.getMethod("notifyAll", new ArrayList<Type>(), VoidType.v());
		
		
		inputParamTypes = new ArrayList<Type>();
		inputParamTypes.add(javaObjectClass.getType());
		// add is resolved on LinkedList with an Object parameter and a boolean return, matching
		// java.util.LinkedList.add(Object).
		addMethod = javaLinkedListClass.getMethod("add", inputParamTypes, BooleanType.v());
		iterHasNextMethod = javaIterClass.getMethod("hasNext", new ArrayList<Type>(), BooleanType.v());
		iterNextMethod = javaIterClass.getMethod("next", new ArrayList<Type>(), javaObjectClass.getType());
	}
	
	/**
	 * Eager singleton: creating it here runs the constructor during class initialization, so a
	 * missing Scene class fails at first use of the class.
	 */
	private static ActivityClassBuilder activityClassBuilder = new ActivityClassBuilder();
	
	public static ActivityClassBuilder v() {
		return activityClassBuilder;
	}
	
	//builds a LinkedList subclass holding all the clocks used in the Activity
	public SootClass handleClocks(List<Clock> clockList, Body body, ArrayList<Stmt> runtimeStmts, Local outerThisLocal, ArrayList linkClassParams, int innerClassCounter) {
		// Returns null when there are no clocks, and callers use that to skip the link list
		// entirely. Otherwise it returns a new class named outer$innerClassCounter whose
		// constructor takes the optional outer this, then one phaser per clock. It appends
		// matching actual arguments to linkClassParams and may append element-load statements to
		// runtimeStmts.
		if (clockList.size() > 0) {
			SootClass bodyClass = body.getMethod().getDeclaringClass();
			Iterator<Clock> clockIter =  clockList.iterator();
			HabLocalGenerator outerlg = null;
			/*
			Iterate through the clockList and build clock values for
			arrays of clocks
			 */
			while(clockIter.hasNext()) {
				Clock clock = clockIter.next();
				if(clock.isArrayAccess()) {
					if(outerlg == null) {
						// A single generator over the outer body is created lazily, so it is only
						// made when at least one clock is an array element.
						outerlg = new HabLocalGenerator(body);
					} //if
					Value arrayIndex = null;
					//create offset statements if needed in runtimeStmts
					if(clock.getArrayOffset() != null) {
						// With an offset, the index is computed into a fresh int local first. For
						// example, clocks[i] with offset 1 emits t0 = i + 1; t1 = clocks[t0].
						BinopExpr binExpr = Jimple.v().newAddExpr(clock.getArrayIndex(), clock.getArrayOffset());
						arrayIndex = outerlg.generateLocal(IntType.v());
						runtimeStmts.add(Jimple.v().newAssignStmt((Local)arrayIndex, binExpr));
					} //if
					else {
						arrayIndex = clock.getArrayIndex();
					} //else
					ArrayRef ref = Jimple.v().newArrayRef(clock.getArrayLocal(), arrayIndex);
					Local clockLocal = outerlg.generateLocal(phaserClass.getType());
					
					runtimeStmts.add(Jimple.v().newAssignStmt(clockLocal, ref));
					// Replaces the clock's value with the loaded element local, so the second loop
					// passes the element rather than the array as the constructor argument.
					clock.setLocalValue(clockLocal);
				} //if
			} //while
						
			// Example: body class Foo with counter 3 gives Foo$3; the caller must supply a counter
			// that is unique for that outer class.
			SootClass linkClass = new SootClass(bodyClass.getName() + "$" + innerClassCounter);
			//set outer class so we know who encloses this class
			linkClass.setOuterClass(bodyClass);
			//make linked list a superclass of the linked list subclass
			linkClass.setSuperclass(javaLinkedListClass);
			
			JimpleBody methodBody = Jimple.v().newBody();
			HabLocalGenerator lg = new HabLocalGenerator(methodBody);
			Local thisLocal = lg.generateLocal(linkClass.getType());
			
			ArrayList typeList = new ArrayList();
			ArrayList<SootField> fieldList = new ArrayList<SootField>();
			// clockModes is filled in the same order as fieldList, so the second loop can read it
			// with a running index.
			int[] clockModes = new int[clockList.size()];
			int paramCounter = 0;
			
			//handle outer classes
			if(outerThisLocal != null) {
				linkClassParams.add(outerThisLocal);
				typeList.add(bodyClass.getType());
				SootField field = createField(outerThisLocal);
				linkClass.addField(field);
				// createFieldInit prepends each parameter identity and appends each field store.
				// The parameter identities therefore end up in reverse order at the top, with the
				// stores in order below them.
				createFieldInit(linkClass, methodBody, field, lg, thisLocal, paramCounter++);
			} //if
			
			clockIter = clockList.iterator();
			int clockModeCounter = 0;
			while(clockIter.hasNext()) {
				Clock clock = clockIter.next();
				linkClassParams.add(clock.getLocalValue());
				typeList.add(phaserClass.getType());
				// The clock's value must be a Local at this point; array elements were turned into
				// locals by the first loop.
				SootField field = createField((Local)clock.getLocalValue());
				linkClass.addField(field);
				fieldList.add(field);
				clockModes[clockModeCounter++] = clock.getMode();
				createFieldInit(linkClass, methodBody, field, lg, thisLocal, paramCounter++);
			} //while
			
			// Added last with addFirst so the this identity sits ahead of all parameter
			// identities, as Jimple requires identity statements to lead.
			methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(linkClass.getType())));

			//create method init
			SootMethod initMethod = new SootMethod("<init>", typeList,
					VoidType.v(), Modifier.PUBLIC);
			methodBody.setMethod(initMethod);
			initMethod.setActiveBody(methodBody);
			initMethod.setDeclaringClass(linkClass);
			linkClass.addMethod(initMethod);
			
			//invoking super constructor call
			SootMethodRef initInvoke = Scene.v().makeMethodRef(javaLinkedListClass, "<init>", new ArrayList<Type>(), VoidType.v(), false);
		
			
			SpecialInvokeExpr invokeExpr = Jimple.v().newSpecialInvokeExpr(thisLocal, initInvoke, new ArrayList());
			InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
			methodBody.getUnits().add(invokeStmt);	
			
			Local activityLocal = lg.generateLocal(hjActivityClass.getType());
			Local langActivityLocal = lg.generateLocal(hjLangActivityClass.getType());
			// getCurrentActivity is declared to return hj.lang.activity, so the result is cast to
			// hj.runtime.wsh.Activity, which declares checkClockUse.
			StaticInvokeExpr staticInvokeExpr = Jimple.v().newStaticInvokeExpr(getCurrentActivityMethod.makeRef(), new ArrayList());
			Stmt assignStmtTmp = Jimple.v().newAssignStmt(langActivityLocal, staticInvokeExpr);
			Stmt assignStmt = Jimple.v().newAssignStmt(activityLocal, Jimple.v().newCastExpr(langActivityLocal, hjActivityClass.getType()));
			methodBody.getUnits().add(assignStmtTmp);
			methodBody.getUnits().add(assignStmt);
			
			//For every field of type Phaser in linkClass create a ClockRegMode,
			//check it through activity.checkClockUse and add the result to this list
			Iterator<SootField> fieldIter = fieldList.iterator();
			// For each phaser field this emits new ClockRegMode(phaser.getClock(),
			// Clock.IntToMode(mode)), passes it to activity.checkClockUse, and adds the returned
			// registration to this list.
			int clockCounter = 0; 
			while(fieldIter.hasNext()) {
				SootField field = fieldIter.next();
				Local clockRMLocal = lg.generateLocal(clockRMClass.getType());
				// Jimple splits allocation from construction. The object is allocated here, and
				// its constructor is invoked further down once the clock and mode locals exist.
				NewExpr newExpr = Jimple.v().newNewExpr(clockRMClass.getType());
				assignStmt = Jimple.v().newAssignStmt(clockRMLocal, newExpr);
				methodBody.getUnits().add(assignStmt);
				Local phaserLocal = lg.generateLocal(phaserClass.getType());
				FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
				assignStmt = Jimple.v().newAssignStmt(phaserLocal, fieldRef);
				methodBody.getUnits().addLast(assignStmt);
				
				Local clockLocal = lg.generateLocal(langClockClass.getType());
				VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(phaserLocal, getClockMethod.makeRef(), new ArrayList());
				assignStmt = Jimple.v().newAssignStmt(clockLocal, virtualInvoke);
				methodBody.getUnits().add(assignStmt);
				
				
				Local modeLocal = lg.generateLocal(clockModeClass.getType());
				ArrayList params = new ArrayList();
				// The mode is baked in as an int constant taken from the Clock at build time; it
				// is not read at run time.
				params.add(IntConstant.v(clockModes[clockCounter++]));
				staticInvokeExpr = Jimple.v().newStaticInvokeExpr(intToModeMethod.makeRef(), params);
				assignStmt = Jimple.v().newAssignStmt(modeLocal, staticInvokeExpr);
				methodBody.getUnits().add(assignStmt);
				
			    params = new ArrayList();
			    params.add(clockLocal);
			    params.add(modeLocal);
				invokeExpr = Jimple.v().newSpecialInvokeExpr(clockRMLocal, clockRMInitMethod.makeRef(), params);
				invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
				methodBody.getUnits().add(invokeStmt);
				
				Local checkedClockRMLocal = lg.generateLocal(clockRMClass.getType());
				params = new ArrayList();
				params.add(clockRMLocal);
				virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, checkCUMethod.makeRef(), params);
				assignStmt = Jimple.v().newAssignStmt(checkedClockRMLocal, virtualInvoke);
				methodBody.getUnits().add(assignStmt);
				
				params = new ArrayList();
				params.add(checkedClockRMLocal);
				// The boolean returned by add is dropped because the call is emitted as a plain
				// invoke statement.
				virtualInvoke = Jimple.v().newVirtualInvokeExpr(thisLocal, addMethod.makeRef(), params);
				invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
				methodBody.getUnits().add(invokeStmt);
			} //while
	
			methodBody.getUnits().add(Jimple.v().newReturnVoidStmt());
			return linkClass;
		} //if
		return null;
	} //handleClocks
	

	protected SootField createField(Local l){
		// Example: a local named r2 becomes the private final synthetic field val$r2 with the
		// local's type.
		SootField field = new SootField("val$" + l.getName(), l.getType(), 
				Modifier.PRIVATE | Modifier.FINAL);
		field.addTag(new SyntheticTag());
		return field;
	}
	
	protected void buildStatusMethod(SootClass activityClass){
		// Builds an isHjTaskReady method whose body only returns the constant 1, so the activity
		// always reports itself as ready.
		JimpleBody statusMethodBody = Jimple.v().newBody();
		SootMethod statusMethod = new SootMethod("isHjTaskReady", new ArrayList(), BooleanType.v(), Modifier.PUBLIC);
		statusMethodBody.setMethod(statusMethod);
		statusMethod.setActiveBody(statusMethodBody);
		statusMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(statusMethod);
		statusMethodBody.getUnits().add(Jimple.v().newReturnStmt(IntConstant.v(1)));
	}
	
	public SootMethod createInitMethod(SootClass activityClass, HashMap<Local, SootField> classParams, SootClass linkClass){
		// Constructor parameters are the classParams keys in HashMap iteration order, followed by
		// the link list when there is one. The classParams fields themselves are added to the
		// class by createFields; only the link-list field is added here.
		JimpleBody methodBody = Jimple.v().newBody();
		HabLocalGenerator lg = new HabLocalGenerator(methodBody);
		Local thisLocal = lg.generateLocal(activityClass.getType());
		
		ArrayList typeList = new ArrayList();
		Iterator params = classParams.keySet().iterator();
		int paramCounter = 0;
		while(params.hasNext()){
			Local local = (Local)params.next();
			typeList.add(local.getType());
			createFieldInit(activityClass, methodBody, classParams.get(local), lg, thisLocal, paramCounter++);
		} //while
		Local linkedListLocal = null;
		if(linkClass != null) {
//			create constructor param for LinkedList
			linkedListLocal = lg.generateLocal(linkClass.getType());
			typeList.add(linkClass.getType());
			//creating field and assigning the param into it
			SootField field = createField(linkedListLocal);
			activityClass.addField(field);
			// Uses the Local overload so the parameter lands directly in linkedListLocal, which
			// the super call below reuses as its argument.
			createFieldInit(linkedListLocal, methodBody, field, lg, thisLocal, paramCounter++);
		} //if
		// Prepended after all parameter identities so @this comes first in the body.
		methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(activityClass.getType())));

		//create method init
		SootMethod initMethod = new SootMethod("<init>", typeList,
				VoidType.v(), Modifier.PUBLIC);
		methodBody.setMethod(initMethod);
		initMethod.setActiveBody(methodBody);
		initMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(initMethod);
			
		//invoking super constructor call
		
		//Make method ref for Activity's init method
		ArrayList typesList = new ArrayList();
		ArrayList paramsList = new ArrayList();
		if(linkClass != null) {
			// The super constructor is referenced with a java.util.List parameter, so passing the
			// LinkedList subclass needs no cast. Without a link list, the no-arg Activity
			// constructor is called instead.
			typesList.add(javaListClass.getType());
			paramsList.add(linkedListLocal);
		} //if
		SootMethodRef initInvoke = Scene.v().makeMethodRef(Scene.v().getSootClass("hj.runtime.wsh.Activity"), "<init>", typesList, VoidType.v(), false);
			
		SpecialInvokeExpr invokeExpr = Jimple.v().newSpecialInvokeExpr(thisLocal, initInvoke, paramsList);
		InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
		methodBody.getUnits().add(invokeStmt);
	
		methodBody.getUnits().add(Jimple.v().newReturnVoidStmt());
		return initMethod;
	}
	
	protected void createFieldInit(SootClass activityClass, JimpleBody methodBody, SootField field, HabLocalGenerator lg, Local thisLocal, int paramCounter){
		// Each call emits tmp := @parameterN at the front of the body and this.field = tmp at the
		// end. Calling it for parameters 0, 1, 2 leaves the identities ordered 2, 1, 0 until the
		// this identity is prepended.
		ParameterRef paramRef = Jimple.v().newParameterRef(field.getType(), paramCounter);
		Local tmpLocal = lg.generateLocal(field.getType());
		Stmt assignStmt = Jimple.v().newIdentityStmt(tmpLocal, paramRef);
		assignStmt.addTag(new EnclosingTag());
		methodBody.getUnits().addFirst(assignStmt);
		FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
		assignStmt = Jimple.v().newAssignStmt(fieldRef, tmpLocal);
		methodBody.getUnits().addLast(assignStmt);
	}
	
	protected void createFieldInit(Local tmpLocal, JimpleBody methodBody, SootField field, HabLocalGenerator lg, Local thisLocal, int paramCounter){
	    // Same as the overload above, but it writes the parameter straight into the caller's local
	    // instead of a new one. That local must already belong to methodBody.
	    ParameterRef paramRef = Jimple.v().newParameterRef(field.getType(), paramCounter);
		Stmt assignStmt = Jimple.v().newIdentityStmt(tmpLocal, paramRef);
		assignStmt.addTag(new EnclosingTag());
		methodBody.getUnits().addFirst(assignStmt);
		FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
		assignStmt = Jimple.v().newAssignStmt(fieldRef, tmpLocal);
		methodBody.getUnits().addLast(assignStmt);
	}
	
	public ArrayList<Stmt> createRuntimeStmts(SootClass activityClass, SootClass linkClass, ArrayList linkClassParams, Body body, HashMap<Local, SootField> classParams, Place place, ArrayList<Stmt> runtimeStmts){
	
		// Appends to and returns the caller's runtimeStmts. The emitted order is: optional new
		// link list and its constructor call, the target place, new activity and its constructor
		// call, then place.runAsync(activity).
		HabLocalGenerator lg = new HabLocalGenerator(body);
		Local hjRTPlaceLocal = lg.generateLocal(hjRTPlaceClass.getType());
		Local hjLPlaceLocal = lg.generateLocal(hjLPlaceClass.getType());
		
//		 First, create linkedlist if needed
		Local linkedListLocal = null;
		if(linkClass != null) {
			linkedListLocal = lg.generateLocal(linkClass.getType());
			NewExpr newExpr = Jimple.v().newNewExpr(linkClass.getType());
			Stmt assignStmt = Jimple.v().newAssignStmt(linkedListLocal, newExpr);
			runtimeStmts.add(assignStmt);
		
			// The link class only receives its constructor in handleClocks, so its first method is
			// that constructor. linkClassParams must be the argument list handleClocks filled for
			// it.
			SootMethod initMethod = linkClass.getMethods().iterator().next();
			SpecialInvokeExpr invokeExpr = Jimple.v().newSpecialInvokeExpr(linkedListLocal, initMethod.makeRef(), linkClassParams);
			Stmt invokeStmt = Jimple.v().newInvokeStmt(invokeExpr);
			runtimeStmts.add(invokeStmt);
		} //if
		
		// Without an explicit place, the code runs at the current place: here() yields a runtime
		// Place, and asPlace converts it to hj.lang.place, which declares runAsync.
		if(place == null) {
			//no place specified, run at the current place
			Expr staticInvoke = Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), new ArrayList());
			Stmt assignStmt = Jimple.v().newAssignStmt(hjRTPlaceLocal, staticInvoke);
			runtimeStmts.add(assignStmt);
			
			ArrayList asPlaceParamList = new ArrayList();
			asPlaceParamList.add(hjRTPlaceLocal);
			staticInvoke = Jimple.v().newStaticInvokeExpr(asPlaceMethod.makeRef(), asPlaceParamList);
			assignStmt = Jimple.v().newAssignStmt(hjLPlaceLocal, staticInvoke);
			runtimeStmts.add(assignStmt);
		} //if
		else {
			// With an explicit place, its value must be a Local of hj.lang.place type, since it
			// becomes the runAsync receiver.
			hjLPlaceLocal = (Local)place.getPlaceValue();
		} //else
		
		Local activityLocal = lg.generateLocal(activityClass.getType());
		NewExpr newExpr = Jimple.v().newNewExpr(activityClass.getType());
		Stmt assignStmt = Jimple.v().newAssignStmt(activityLocal, newExpr);
		runtimeStmts.add(assignStmt);
		ArrayList activityTypeList = new ArrayList();
		ArrayList activityParamList = new ArrayList();
		
		// Walks the same classParams map as createInitMethod, with the link list last, so argument
		// types and order match that constructor only if the map is not changed between the two
		// calls.
		Iterator paramIter = classParams.keySet().iterator();
		while(paramIter.hasNext()){
			Local local = (Local)paramIter.next();
			activityTypeList.add(local.getType());
			activityParamList.add(local);
		} //while
		if(linkedListLocal != null) {
			activityTypeList.add(linkedListLocal.getType());
			activityParamList.add(linkedListLocal);
		} //if
		

		// The constructor reference is built from the argument types rather than looked up, so it
		// only resolves if createInitMethod produced the same signature.
		SootMethodRef initInvoke = Scene.v().makeMethodRef(activityClass, "<init>", activityTypeList, VoidType.v(), false);
		SpecialInvokeExpr specInvokeExpr = Jimple.v().newSpecialInvokeExpr(activityLocal, initInvoke, activityParamList);
		InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(specInvokeExpr);
		runtimeStmts.add(invokeStmt);
		
		ArrayList runAsyncTypeList = new ArrayList();
		ArrayList runAsyncParamList = new ArrayList();
		runAsyncTypeList.add(Scene.v().getSootClass("hj.runtime.wsh.Activity").getType());
		runAsyncParamList.add(activityLocal);
		// runAsync is looked up on hj.lang.place with an hj.runtime.wsh.Activity parameter.
		SootMethod runAsyncMethod = hjLPlaceClass.getMethod("runAsync", runAsyncTypeList, VoidType.v());
		VirtualInvokeExpr runAsyncInvoke = Jimple.v().newVirtualInvokeExpr(hjLPlaceLocal, runAsyncMethod.makeRef(), runAsyncParamList);
		invokeStmt = Jimple.v().newInvokeStmt(runAsyncInvoke);
		runtimeStmts.add(invokeStmt);
	
		
		return runtimeStmts;
	}
	
	public SootMethod createStatusMethod(SootClass activityClass, RegionStmt asyncRegionStmt, RegionStmt statusLabel, Body body, Iterator stmtIt, HashMap<Local, SootField> classParams, ArrayList<Stmt> removeStmts, Local origThisLocal){
		// Moves statements from stmtIt into the new isHjTaskReady method until statusLabel. It
		// captures outer locals read there as fields in classParams and returns a value derived
		// from the label. Every consumed statement, including statusLabel, goes into removeStmts
		// for the caller to delete from the outer body.
		JimpleBody methodBody = Jimple.v().newBody();
		SootMethod statusMethod = new SootMethod("isHjTaskReady", new ArrayList(), BooleanType.v(), Modifier.PUBLIC);
		methodBody.setMethod(statusMethod);
		statusMethod.setActiveBody(methodBody);
		statusMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(statusMethod);
		
		HabLocalGenerator lg = new HabLocalGenerator(methodBody);
		Local thisLocal = Jimple.v().newLocal("tl", activityClass.getType());
		methodBody.getLocals().add(thisLocal);
		Local outerThisLocal = null;
		if(!body.getMethod().isStatic()){
			outerThisLocal = body.getThisLocal();
		} //if
		Local newThisLocal = null;
		if(origThisLocal != null) {
			newThisLocal = Jimple.v().newLocal("tl", activityClass.getType());
			methodBody.getLocals().add(newThisLocal);
		} //if
		// Both casts rely on the two bodies keeping their locals in HashChain instances.
		HashChain<Local> outerMethodLocals = (HashChain<Local>)body.getLocals();
		HashChain<Local> methodLocals = (HashChain<Local>)methodBody.getLocals();
		HashMap<Stmt, Stmt> branchMap = new HashMap<Stmt, Stmt>();

		
		while(stmtIt.hasNext()){
			Stmt stmt = (Stmt)stmtIt.next();
			// branchMap maps an original branch target to a nop label. When that target arrives
			// later, its nop is appended first so forward jumps land just before it. This also
			// fires for statusLabel before the break, so jumps to it land at the return code added
			// below.
			if(branchMap.containsKey(stmt)){
				methodBody.getUnits().add(branchMap.get(stmt));
			} //if
			// Uses are checked before defs. For x = x + 1, checkDefs first would register x as
			// local-only, and checkUses would then skip it, losing the incoming value that a field
			// should carry.
			checkUses(stmt, outerMethodLocals, methodLocals, classParams);
			checkDefs(stmt, outerMethodLocals, methodLocals, classParams);
			removeStmts.add(stmt);
			if(stmt instanceof IfStmt){
				Stmt target = ((IfStmt)stmt).getTarget();
				if(branchMap.containsKey(target)){
					((IfStmt)stmt).setTarget(branchMap.get(target));
				} //if
				else{
					// Backward branch: the target was already copied, so a nop is inserted in
					// front of it and reused by later branches to the same target.
					if(methodBody.getUnits().contains(target)){
						Stmt nopLabel = Jimple.v().newNopStmt();
						((IfStmt)stmt).setTarget(nopLabel);
						methodBody.getUnits().insertBefore(nopLabel, target);
						branchMap.put(target, nopLabel);
					} //if
					else{
						// Forward branch: the nop is only recorded here; it is placed when the
						// target statement reaches the top of the loop.
						Stmt nopLabel = Jimple.v().newNopStmt();
						((IfStmt)stmt).setTarget(nopLabel);
						branchMap.put(target, nopLabel);
					} //else
				} //else
			} //if
			else if(stmt instanceof GotoStmt){
				Stmt target = (Stmt)((GotoStmt)stmt).getTarget();
				if(branchMap.containsKey(target)){
					((GotoStmt)stmt).setTarget(branchMap.get(target));
				} //if
				else{
					if(methodBody.getUnits().contains(target)){
						Stmt nopLabel = Jimple.v().newNopStmt();
						((GotoStmt)stmt).setTarget(nopLabel);
						methodBody.getUnits().insertBefore(nopLabel, target);
						branchMap.put(target, nopLabel);
					} //if
					else{
						// Same retargeting as for if statements. Example: goto S with S not yet
						// copied creates nop N, retargets to N and maps S to N; N is appended just
						// before S arrives.
						Stmt nopLabel = Jimple.v().newNopStmt();
						((GotoStmt)stmt).setTarget(nopLabel);
						branchMap.put(target, nopLabel);
					} //else
				} //else
			} //else if
			// The break comes before the append, so statusLabel is consumed and removed but never
			// copied, and later statements stay in the iterator.
			if(stmt == statusLabel) {
				break;
			} //if
			methodBody.getUnits().add(stmt);
		} //while
		
		// Adds the fields for every local captured during the copy; createInitMethod relies on
		// them already being on the class.
		createFields(activityClass, classParams);
		
		Iterator localsIter = classParams.keySet().iterator();
		while(localsIter.hasNext()){
			Local local = (Local)localsIter.next();
			SootField field = classParams.get(local);
			FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
			Stmt assignStmt = Jimple.v().newAssignStmt(local, fieldRef);
			// Each captured local is reloaded from its field at the start, keeping the same Local
			// object and name that the copied statements use. addFirst puts these ahead of the
			// copied code, and the this identity is prepended after them.
			methodBody.getUnits().addFirst(assignStmt);
		}
		
		methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(activityClass.getType())));
		
		// The label's expression must be a NopRegionExpr. A Local value is returned as is, and a
		// ConditionExpr is turned into a 0/1 result.
		Value statusValue = ((NopRegionExpr)statusLabel.getRegionExpr()).getNopValue();
		if(statusValue instanceof Local){
			methodBody.getUnits().add(Jimple.v().newReturnStmt(statusValue));
		} //if
		else if(statusValue instanceof ConditionExpr){
			ConditionExpr condExpr = (ConditionExpr)statusValue;
			Local retLocal = lg.generateLocal(BooleanType.v());
			AssignStmt assignStmt = Jimple.v().newAssignStmt(retLocal, IntConstant.v(1));
			Stmt retStmt = Jimple.v().newReturnStmt(retLocal);
			// Emits: if cond goto S; ret = 0; goto R; S: ret = 1; R: return ret. For example, with
			// cond a < b, a = 2 and b = 5, control goes to S and returns 1.
			IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, assignStmt);
			methodBody.getUnits().add(ifStmt);
			methodBody.getUnits().add(Jimple.v().newAssignStmt(retLocal, IntConstant.v(0)));
			methodBody.getUnits().add(Jimple.v().newGotoStmt(retStmt));
			methodBody.getUnits().add(assignStmt);
			methodBody.getUnits().add(retStmt);
		} //else if
		else{
			throw new RuntimeException("Unsupport status label value: " + statusValue.getClass().getName());
		} //else
		return statusMethod;
	}
	
	
	protected void createFields(SootClass activityClass, HashMap<Local, SootField> classParams){
		// Adds every field in classParams to the activity class, in the map's value order.
		Iterator fields = classParams.values().iterator();
		while(fields.hasNext()){
			activityClass.addField((SootField)fields.next());
		}
	}
	
	protected void checkUses(Stmt s, HashChain<Local> outerMethodLocals, HashChain<Local> methodLocals, HashMap<Local, SootField> classParams){
		// Only values that are locals of the outer body and not yet in the new body qualify.
		// Constants and expressions fail the contains check. Each local is captured once, getting
		// a val$ field in classParams.
		Object[] uses = s.getUseBoxes().toArray();
		for(int i=0; i<uses.length; i++){
			Value v = ((ValueBox)uses[i]).getValue();
			if(!methodLocals.contains(v) && outerMethodLocals.contains(v)){
				methodLocals.add((Local)v);
				classParams.put((Local)v, createField((Local)v));
			} //if
		} //for
	} //checkUses
	
	protected void checkDefs(Stmt s, 
			HashChain<Local> outerMethodLocals, HashChain<Local> methodLocals, 
			HashMap<Local, SootField> classParams) {
		
		// A local first met as a definition is moved from the outer body's locals into the new
		// body without a field, because its value is produced inside the new method.
		Object[] defs = s.getDefBoxes().toArray();
		for (int i = 0; i < defs.length; i++) {
			Value v = ((ValueBox) defs[i]).getValue();
			if (!methodLocals.contains(v) && outerMethodLocals.contains(v)) {
				methodLocals.add((Local) v);
				outerMethodLocals.remove(v);
			} // if
		} // for
	} // checkDefs
	
	//This needs to be called if finish and async statements are encountered 
	//in order to start and stop the finish
	//throws and catches exception onto the finish
	public void createFinishRTStmts(ArrayList<Stmt> predStmts, ArrayList<Stmt> succStmts, ArrayList<Trap> rtTraps, HabLocalGenerator lg) {
		// Fills predStmts with fetching the current activity and calling startFinish, then a
		// try-entry nop. Fills succStmts with the blocks that stop the finish, push caught
		// throwables and rethrow. Fills rtTraps with four Throwable traps over them. The caller
		// must place predStmts, the finish body and succStmts contiguously in that order for the
		// trap ranges to hold.
		Local activityLocal = lg.generateLocal(hjActivityClass.getType());
		Local langActivityLocal = lg.generateLocal(hjLangActivityClass.getType());
		StaticInvokeExpr staticInvokeExpr = Jimple.v().newStaticInvokeExpr(getCurrentActivityMethod.makeRef(), new ArrayList());
		Stmt assignStmtTmp = Jimple.v().newAssignStmt(langActivityLocal, staticInvokeExpr);
		Stmt assignStmt = Jimple.v().newAssignStmt(activityLocal, Jimple.v().newCastExpr(langActivityLocal, hjActivityClass.getType()));
		predStmts.add(assignStmtTmp);
		predStmts.add(assignStmt);
		VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, startFinishMethod.makeRef(), new ArrayList());
		Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
		predStmts.add(invokeStmt);
		
		//start of 1st try block
		Stmt nopTryEntry = Jimple.v().newNopStmt();
		predStmts.add(nopTryEntry);
		
		//create final goto to Jump over both catch blocks
		Stmt nopLabelFollow = Jimple.v().newNopStmt();
		
		//first final block: stopFinish, then jump past the catch blocks
		activityLocal = lg.generateLocal(hjActivityClass.getType());
		langActivityLocal = lg.generateLocal(hjLangActivityClass.getType());
		staticInvokeExpr = Jimple.v().newStaticInvokeExpr(getCurrentActivityMethod.makeRef(), new ArrayList());
		assignStmtTmp = Jimple.v().newAssignStmt(langActivityLocal, staticInvokeExpr);
		assignStmt = Jimple.v().newAssignStmt(activityLocal, Jimple.v().newCastExpr(langActivityLocal, hjActivityClass.getType()));
		succStmts.add(assignStmtTmp);
		succStmts.add(assignStmt);
		// The normal path runs body, stopFinish, goto follow. This block's first statement also
		// ends the first trap's range, since Soot trap end units are exclusive.
		Stmt nop1stFinalEntry = assignStmtTmp; //entry into the first final block,
				//calling stopFinish
		//end of 1st try block
		Stmt nopTryExit = nop1stFinalEntry;
		virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, stopFinishMethod.makeRef(), new ArrayList());
		invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
		succStmts.add(invokeStmt);
		Stmt gotoStmt = Jimple.v().newGotoStmt(nopLabelFollow);
		succStmts.add(gotoStmt);
		Stmt nop1stFinalExit = gotoStmt; //end of first final block
		
		//label catch and get throwable's info to be used
		//start of second try block
		CaughtExceptionRef exceptRef = Jimple.v().newCaughtExceptionRef();
		Local exceptLocal = lg.generateLocal(javaThrowableClass.getType());
		// First handler: a throwable from the body is caught here, pushed onto the current
		// activity's finish, and control returns to the first final block.
		assignStmt = Jimple.v().newIdentityStmt(exceptLocal, exceptRef);
		succStmts.add(assignStmt);
		Stmt nop1stCatch = assignStmt;
		
		//push throwable onto finish
		activityLocal = lg.generateLocal(hjActivityClass.getType());
		langActivityLocal = lg.generateLocal(hjLangActivityClass.getType());
		staticInvokeExpr = Jimple.v().newStaticInvokeExpr(getCurrentActivityMethod.makeRef(), new ArrayList());
		assignStmtTmp = Jimple.v().newAssignStmt(langActivityLocal, staticInvokeExpr);
		assignStmt = Jimple.v().newAssignStmt(activityLocal, Jimple.v().newCastExpr(langActivityLocal, hjActivityClass.getType()));
		succStmts.add(assignStmtTmp);
		succStmts.add(assignStmt);
		Stmt nopCatchEntry = assignStmt;
		ArrayList pushExpParamList = new ArrayList();
		pushExpParamList.add(exceptLocal);
		virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, pushExceptionMethod.makeRef(), pushExpParamList);
		invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
		succStmts.add(invokeStmt);
		//goto the first final entry
		gotoStmt = Jimple.v().newGotoStmt(nop1stFinalEntry);
		succStmts.add(gotoStmt);
		Stmt nopCatchExit = gotoStmt;

		//catch new exception from 2nd try block
		exceptRef = Jimple.v().newCaughtExceptionRef();
		exceptLocal = lg.generateLocal(javaThrowableClass.getType());
		assignStmt = Jimple.v().newIdentityStmt(exceptLocal, exceptRef);
		succStmts.add(assignStmt);
		Stmt nop2ndCatch = assignStmt;
	
		//end 2nd try, start of the final catch block
		activityLocal = lg.generateLocal(hjActivityClass.getType());
		langActivityLocal = lg.generateLocal(hjLangActivityClass.getType());
		staticInvokeExpr = Jimple.v().newStaticInvokeExpr(getCurrentActivityMethod.makeRef(), new ArrayList());
		assignStmtTmp = Jimple.v().newAssignStmt(langActivityLocal, staticInvokeExpr);
		assignStmt = Jimple.v().newAssignStmt(activityLocal, Jimple.v().newCastExpr(langActivityLocal, hjActivityClass.getType()));
		succStmts.add(assignStmtTmp);
		succStmts.add(assignStmt);
		Stmt nop2ndFinalEntry = assignStmt; //entry into the 2nd final block, calls stopFinish
	
		//end final, stopfinish and rethrow the exception (end of catch)
		virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, stopFinishMethod.makeRef(), new ArrayList());
		invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
		succStmts.add(invokeStmt);
		ThrowStmt throwStmt = Jimple.v().newThrowStmt(exceptLocal);
		succStmts.add(throwStmt);
		Stmt nop2ndFinalExit = throwStmt;

		//Add nopLabelFollow to the end of everything
		succStmts.add(nopLabelFollow);
		
		//build traps for the four blocks
		rtTraps.add(
				Jimple.v().newTrap(
						javaThrowableClass, nopTryEntry, nopTryExit, nop1stCatch));
		rtTraps.add(
				Jimple.v().newTrap(
						javaThrowableClass, nopCatchEntry, nopCatchExit, nop2ndCatch));
		rtTraps.add(
				Jimple.v().newTrap(
						javaThrowableClass, nop2ndFinalEntry, nop2ndFinalExit, nop2ndCatch));
		rtTraps.add(
				Jimple.v().newTrap(
						javaThrowableClass, nopTryEntry, nop1stFinalExit, nop2ndCatch));
		
	} //createFinishRTStmts
	
	public Stmt createStopIsolation(Local placeID, Local placeIDs, SootClass hjRTClass) {
		ArrayList typeList = new ArrayList();
		ArrayList paramList = new ArrayList();
		// Emits a static stopIsolation call with placeID if set, otherwise placeIDs, otherwise no
		// argument. The overload is chosen by the argument's declared type. The hjRTClass
		// parameter shadows the field, so the caller's class is searched.
		if(placeID != null) {
			typeList.add(placeID.getType());
			paramList.add(placeID);
		} //if
		else if(placeIDs != null) {
			typeList.add(placeIDs.getType());
			paramList.add(placeIDs);
		} //if
		
		SootMethod stopIsolationMethod = hjRTClass.getMethod("stopIsolation", typeList, VoidType.v());
		return Jimple.v().newInvokeStmt(Jimple.v().newStaticInvokeExpr(stopIsolationMethod.makeRef(), paramList));
	} //createStopIsolation
} //ActivityClassBuilder
