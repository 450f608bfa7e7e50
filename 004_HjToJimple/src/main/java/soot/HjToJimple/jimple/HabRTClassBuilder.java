package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.ArrayType;
import soot.Body;
import soot.BooleanType;
import soot.ByteType;
import soot.DoubleType;
import soot.FloatType;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.LocalGenerator;
import soot.HjToJimple.Util;
import soot.HjToJimple.util.RSTNode;
import soot.HjToJimple.util.RSTNode_c;
import soot.Immediate;
import soot.IntType;
import soot.IntegerType;
import soot.Local;
import soot.LongType;
import soot.Modifier;
import soot.RefType;
import soot.Scene;
import soot.ShortType;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Trap;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.EnterMonitorStmt;
import soot.jimple.FieldRef;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.IntConstant;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.ParameterRef;
import soot.jimple.ReturnStmt;
import soot.jimple.ReturnVoidStmt;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;
import soot.jimple.ThisRef;
import soot.jimple.ThrowStmt;
import soot.jimple.VirtualInvokeExpr;
import soot.jimple.internal.JimpleLocal;
import soot.util.Chain;
import soot.util.HashChain;

/**
 * Rewrites methods for the adaptive work-stealing runtime. Async regions become BfAsyncFrame
 * subclasses with execute(Worker). Continuation methods get a fast clone taking the worker first
 * and a slow clone taking (Worker, frame), plus a frame class that saves locals across
 * continuation points. A main method is generated that starts the runtime.
 */
public class HabRTClassBuilder extends ActivityClassBuilder
{
	public SootClass javaLangObject;
	public SootClass javaLangInteger;
	public SootClass javaLangByte;
	public SootClass javaLangShort;
	public SootClass javaLangLong;
	public SootClass javaLangFloat;
	public SootClass javaLangDouble;
	public SootClass javaLangBoolean;
	
	public SootMethod integerIntValue;
	public SootMethod integerValueOf;
	public SootMethod byteValueOf;
	public SootMethod shortValueOf;
	public SootMethod longValueOf;
	public SootMethod floatValueOf;
	public SootMethod doubleValueOf;
	public SootMethod booleanValueOf;
	
	public SootClass hjLangRuntime;
	public SootMethod hjRuntimeAsPlace;
	public SootMethod hjRuntimeHere;
	
	public SootClass habHFWorker;
	public SootClass habHFFrame;
	public SootClass habHFClosure;
	public SootClass habHFFinishTreeNode;
	public SootClass habHFRuntime;
	public SootClass habHFBfAsyncFrame;
	public SootClass habHFSpawnFrameStolenException;
	
	
	public SootMethod habHFWorkerStartFinish;
	public SootMethod habHFWorkerStopFinishSlow;
	public SootMethod habHFWorkerStopFinishFast;
	public SootMethod habHFWorkerGetClosure;
	public SootMethod habHFWorkerGetCurrentFinishScope;
	public SootMethod habHFWorkerBeginMethod;
	public SootMethod habHFWorkerEndMethodSlow;
	public SootMethod habHFWorkerEndMethodSlowObject;
	public SootMethod habHFWorkerEndMethodFast;
	public SootMethod habHFWorkerPushBfAsync;
	
	public SootMethod habHFRuntimeStartWorkers;
	public SootMethod habHFFrameSetFinishScope;
	public SootMethod habHFClosureGetCurrentFinishScope;
	public SootField habHFFramePC;
	
	/**
	 * Resolves every library and runtime class and method once; all these classes must already be
	 * in the Scene. endMethodSlow and pushBfAsync are looked up by full signature because
	 * endMethodSlow is overloaded and a lookup by name cannot choose between overloads.
	 */
	public HabRTClassBuilder()
	{
		super();
		javaLangObject = Scene.v().getSootClass("java.lang.Object");
		javaLangInteger = Scene.v().getSootClass("java.lang.Integer");
		javaLangByte = Scene.v().getSootClass("java.lang.Byte");
		javaLangShort = Scene.v().getSootClass("java.lang.Short");
		javaLangLong = Scene.v().getSootClass("java.lang.Long");
		javaLangFloat = Scene.v().getSootClass("java.lang.Float");
		javaLangDouble = Scene.v().getSootClass("java.lang.Double");
		javaLangBoolean = Scene.v().getSootClass("java.lang.Boolean");
		
		integerIntValue = javaLangInteger.getMethodByName("intValue");
		integerValueOf = javaLangInteger.getMethod("java.lang.Integer valueOf(int)");
		byteValueOf = javaLangByte.getMethod("java.lang.Byte valueOf(byte)");
		shortValueOf = javaLangShort.getMethod("java.lang.Short valueOf(short)");
		longValueOf = javaLangLong.getMethod("java.lang.Long valueOf(long)");
		floatValueOf = javaLangFloat.getMethod("java.lang.Float valueOf(float)");
		doubleValueOf = javaLangDouble.getMethod("java.lang.Double valueOf(double)");
		booleanValueOf = javaLangBoolean.getMethod("java.lang.Boolean valueOf(boolean)");
		
		hjLangRuntime  = Scene.v().getSootClass("hj.lang.Runtime");
		hjRuntimeAsPlace = hjLangRuntime.getMethodByName("asPlace");
		hjRuntimeHere = hjLangRuntime.getMethodByName("here");
		
		habHFWorker = Scene.v().getSootClass("hj.runtime.wst.adaptive.Worker");
		habHFFrame = Scene.v().getSootClass("hj.runtime.wst.adaptive.ActivationFrame");
		habHFClosure = Scene.v().getSootClass("hj.runtime.wst.adaptive.Closure");
		habHFFinishTreeNode = Scene.v().getSootClass("hj.runtime.wst.adaptive.FinishTreeNode");
		habHFRuntime = Scene.v().getSootClass("hj.runtime.wst.adaptive.Runtime");
		habHFBfAsyncFrame = Scene.v().getSootClass("hj.runtime.wst.adaptive.BfAsyncFrame");
		habHFSpawnFrameStolenException = Scene.v().getSootClass("hj.runtime.wst.adaptive.WorkerBlockedException");
		
		habHFWorkerStartFinish = habHFWorker.getMethodByName("startFinish");
		habHFWorkerStopFinishSlow = habHFWorker.getMethodByName("stopFinishSlow");
		habHFWorkerStopFinishFast = habHFWorker.getMethodByName("stopFinishFast");
		habHFWorkerGetCurrentFinishScope = habHFWorker.getMethodByName("getCurrentFinishScope");
		habHFWorkerGetClosure = habHFWorker.getMethodByName("getClosure");
		habHFRuntimeStartWorkers = habHFRuntime.getMethodByName("startWorkers");
		habHFClosureGetCurrentFinishScope = habHFClosure.getMethodByName("getFinishScope");
		habHFWorkerBeginMethod = habHFWorker.getMethodByName("beginMethod");
		habHFWorkerEndMethodSlow = habHFWorker.getMethod("void endMethodSlow()");
		habHFWorkerEndMethodSlowObject = habHFWorker.getMethod("void endMethodSlow(java.lang.Object)");
		habHFWorkerEndMethodFast = habHFWorker.getMethodByName("endMethodFast");
		habHFWorkerPushBfAsync = habHFWorker.getMethod("void pushBfAsync(hj.runtime.wst.adaptive.BfAsyncFrame)");
		
		habHFFramePC = habHFFrame.getFieldByName("pc");
	}
	
	private static HabRTClassBuilder habClassBuilder = null;
	
	/**
	 * The first call builds the instance and every later call returns it, so the constructor's
	 * Scene lookups happen once.
	 */
	public static HabRTClassBuilder v()
	{
		if (habClassBuilder == null)
			habClassBuilder = new HabRTClassBuilder();
		
		return habClassBuilder;
	}
	
	// this map is used to store the mapping between the signature of an original continuation method and the method.
	// it is used because the statement may directly use the SootMethodRef as the invokers.
	// so we may not analysis the SootMthod in the AST node and RST node
	// TODO: is there a better way to handle that?
	private static HashMap<String, SootMethod> methodNameMap = new HashMap<String, SootMethod>();
	
	private static int localClassID = 0;
	
	/**
	 * Walks the region tree depth first. An async node becomes a new BfAsyncFrame subclass whose
	 * execute method receives the region's statements. Finish and method nodes add nothing. A
	 * labeled for-loop node loses only its entry and exit markers, and an atomic node is wrapped
	 * in a monitor. Children are processed against the method that now holds their statements.
	 */
	public void extractAsync(SootMethod method, SootMethod origMethod, RSTNode rstNode, 
			Map contMethodMap, int classID)
	{
		// keep the mapping of the original method signature and the original method.
		methodNameMap.put(origMethod.toString(), origMethod);
		
		SootClass habFrameClass = null;
		SootMethod execMethod = null;
		if (rstNode.isAsyncNode())
		{
			Body body = method.retrieveActiveBody();
	        SootClass declClass = method.getDeclaringClass();  
            
			// Example: declaring class Foo with counter value 3 gives Foo$3. The counter is static
			// and shared, and the recursive call below also takes a value for classID, so names
			// stay unique but are not consecutive.
			habFrameClass = new SootClass(declClass.getName()+"$"+(localClassID++));
        	
        	habFrameClass.setOuterClass(declClass);
            
			habFrameClass.setSuperclass(habHFBfAsyncFrame);		//inherent from BfAsyncFrame.
            
			Scene.v().addClass(habFrameClass);
			habFrameClass.setApplicationClass();	
			
    		RegionStmt asyncEntryStmt = rstNode.getRegionStmt();
    		HashMap<Local, SootField> classParams = new HashMap<Local, SootField>();
    		
    		//For Region1T Statement, no StatusVariable was needed.
    		//Here, it is not clear what we should do about SIGBLOCK/SIGTHROWEX...	
    		if (!(asyncEntryStmt instanceof Region1TStmt))
    		{
    			buildStatusMethod(habFrameClass);
    		}

    		//constuct the exec method for each async node
   			execMethod = buildExecMethod(habFrameClass, method, 
   					rstNode.getRegionStmt(), body, classParams, origMethod, contMethodMap);
   			
            // set the execute method as the node value
            RSTNode newRSTNode = new RSTNode_c();
            newRSTNode.setNodeValue(execMethod);
            // The new node shares rstNode's child list, so the execute method carries the same
            // subregions that are processed below.
            newRSTNode.setSubNodes(rstNode.getSubNodes());
            // keep rstNode in the new exec method.
            Util.setRSTNode(execMethod, newRSTNode);
        }
		else if (rstNode.isFinishNode() || rstNode.isMethodNode())
		{
			//directly let the child generate itself.
		}
		else if (rstNode.isForLoopNode())
		{
			if (rstNode.isLabeledForLoopNode())
			{
				RegionStmt regionEntryStmt = rstNode.getRegionStmt();
				Stmt regionExitStmt = regionEntryStmt.getConnect();
				Body body = method.retrieveActiveBody();
				body.getUnits().remove(regionEntryStmt);
				body.getUnits().remove(regionExitStmt);
	        }
			else
			{
				throw new RuntimeException("The labeled for loop node should not be here");
			}
		}
		else if (rstNode.isAtomicNode())
		{
			Body body = method.retrieveActiveBody();
			buildAtomicRegion(body, rstNode);
		}
		else
		{
			throw new RuntimeException ("Not support this type of region: "+rstNode);
		}
		
		if (execMethod == null)
		{	// for the finish/atomic node: here we just ignore it, no new class generated, 
			// let the child generate itself. the method is the original method.
			execMethod = method;
		}
		
		// For an async node, buildExecMethod moved the child regions' statements into execMethod,
		// so the children are extracted from that body.
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext())
		{
			extractAsync(execMethod, origMethod, nodeIter.next(), contMethodMap, localClassID++);
		}
	}
	
	protected void buildAtomicRegion(Body body, RSTNode rstNode)
	{
		buildAtomicRegion(body, rstNode, new HabLocalGenerator(body));
	}
	
	/**
	 * Wraps the atomic region in enter/exit monitor on the object returned by here(), with
	 * notifyAll before the exit. A trap on java.lang.Throwable covers the region body and sends
	 * control to a handler that rethrows. The handler sits after the normal path's goto, so
	 * falling through never reaches it.
	 */
	protected void buildAtomicRegion(Body body, RSTNode rstNode, HabLocalGenerator lg)
	{
		RegionStmt atomicEntryStmt = rstNode.getRegionStmt();
		Stmt atomicExitStmt = atomicEntryStmt.getConnect();
		
		Local placeLocal = lg.generateLocal("$", hjRTPlaceClass.getType());
		
		//create hj.lang.Runtime $p5 = hj.lang.Runtime.here ();
		Stmt assignStmt = Jimple.v().newAssignStmt(placeLocal, 
					Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), new ArrayList ()));
		body.getUnits().insertBefore(assignStmt, atomicEntryStmt);
		//'enter monitor $p5', just before original atomic statement;
		EnterMonitorStmt enterMonStmt = Jimple.v().newEnterMonitorStmt(placeLocal);
		body.getUnits().insertBefore(enterMonStmt, atomicEntryStmt);
		// Taken right after the enter monitor and before any exit-side statement is inserted, so
		// the trap starts at the first statement of the region body.
		Stmt handlerLabel0 = (Stmt) body.getUnits().getSuccOf(atomicEntryStmt);
		
		//before original atomic exit statement, insert following statments:
		//	1> hj.lang.Runtime $p5 = hj.lang.Runtime.here ();
		//	2> '$p5.notifyAll ();', release all waiting locks.
		//	3> 'exit monitor $p5', finish the locking of $p5, just before original atomic exit statement.
		
		// 1> hj.lang.Runtime $p5 = hj.lang.Runtime.here ();
		assignStmt = Jimple.v().newAssignStmt(placeLocal, 
				Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), new ArrayList ()));
		body.getUnits().insertBefore(assignStmt, atomicExitStmt);
		
		// The trap end is exclusive, so the here() reload, notifyAll and exit monitor stay outside
		// the protected range.
		Stmt handlerLabel1 = assignStmt;
		
		//2> '$p5.notifyAll ();', release all waiting locks.
		Stmt invokeStmt = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(
				placeLocal, notifyAllMethod.makeRef(), new ArrayList()));
		body.getUnits().insertBefore(invokeStmt, atomicExitStmt);
		
		//3> 'exit monitor $p5', finish the locking of $p5
		Stmt exitMonStmt = Jimple.v().newExitMonitorStmt(placeLocal);
		body.getUnits().insertBefore(exitMonStmt, atomicExitStmt);
		
		//'goto [last subsequent statement](atomic exit stmt)';
		Stmt gotoStmt = Jimple.v().newGotoStmt((Stmt) body.getUnits().getSuccOf(atomicExitStmt));
		body.getUnits().insertBefore(gotoStmt, atomicExitStmt);
		/*So far, the source code structure is shown as follows:
			 	hj.lang.Runtime $p5 = hj.lang.Runtime.here ();
	        	enter monitor $p5
	        	<original statement>
	        	hj.lang.Runtime $p5 = hj.lang.Runtime.here();
	        	notifyAll();
	        	exit monitor $p5
	        	goto <last subsequent statement>
	        */		

        //For exception handling, we should add a new trap with caught ref angel$,
        //and then wrap the original atomic statements with prefix/postfix statements.

        //java.lang.Throwable angel$ := @caughtexception;
		Local throwLocal = lg.generateLocal("$", javaThrowableClass.getType());
		Stmt caughtStmt = Jimple.v().newIdentityStmt(throwLocal, Jimple.v().newCaughtExceptionRef());
        body.getUnits().insertBefore(caughtStmt, atomicExitStmt);
        
        Stmt handlerStmt0 = caughtStmt;
        
        //'throw angel$;'
        ThrowStmt throwStmt = Jimple.v().newThrowStmt(throwLocal);
        body.getUnits().insertBefore(throwStmt, atomicExitStmt);
        
        //'goto [label](exit stmt)';
        gotoStmt = Jimple.v().newGotoStmt(handlerLabel1);
        body.getUnits().insertBefore(gotoStmt, atomicExitStmt);
        
        // add a trap. hackily replace the exception type with java.lang.Throwable.
		Trap trap = Jimple.v().newTrap(javaThrowableClass, handlerLabel0, handlerLabel1, handlerStmt0);
		body.getTraps().add(trap);
        
		// The markers go last because every insertion above was anchored on them.
		body.getUnits().remove(atomicEntryStmt);
		body.getUnits().remove(atomicExitStmt);
	}
	
	/**
	 * Renames by appending '_' until the name is new. Example: three locals named i become i, i_
	 * and i__, with the first in chain order keeping its name. Frame fields are matched to locals
	 * by name and type, so these names need to be distinct.
	 */
	public void identityLocals(SootMethod method)
	{
		//TODO: we use this method to identify all different local variable.
		// this is because in soot, the same local variable may be renamed to the 
		// same name. As similar to javac, soot should rename the same variable to
		// the same name or different name in the next. This should be done in jimple
		// model building process. Here, we just remove the name conflict.
		HashSet localsSet = new HashSet();
		Iterator localIt = method.getActiveBody().getLocals().iterator();
		while (localIt.hasNext())
		{
			Local local = (Local) localIt.next();
			while (localsSet.contains(local.getName()))
			{
				local.setName(local.getName()+"_");
			}
			localsSet.add(local.getName());
		}
	}
	
	/**
	 * Emits into rtStmtList: a = new Activity; a.<init>(worker, captured locals...);
	 * worker.pushBfAsync(a). Arguments follow classParams.keySet() order, the same order
	 * buildInitMethod used for the parameter list.
	 */
	protected void installExecCon(SootClass activityClass, SootMethod initMethod,
			Local workerLocal, HashMap<Local, SootField> classParams, LocalGenerator lg, 
			ArrayList<Stmt> rtStmtList)
	{
		Local activityLocal = lg.generateLocal(activityClass.getType());
		Stmt assignStmt = Jimple.v().newAssignStmt(activityLocal, Jimple.v().newNewExpr(activityClass.getType()));
		rtStmtList.add(assignStmt);
        
        ArrayList activityTypeList = new ArrayList();
        ArrayList activityParamList = new ArrayList();
        
        activityTypeList.add(workerLocal.getType());
        activityParamList.add(workerLocal);
        
        // the worker is passed first, followed by the captured locals.
        Iterator paramIter = classParams.keySet().iterator();
        while (paramIter.hasNext())
        {
        	Local local = (Local) paramIter.next();
        	activityTypeList.add(local.getType());
        	activityParamList.add(local);
        }
        // create the method ref.
        Scene.v().makeMethodRef(activityClass, "<init>", activityTypeList, VoidType.v(), false);
        
        InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(
        		Jimple.v().newSpecialInvokeExpr(activityLocal, initMethod.makeRef(), activityParamList));
        
        rtStmtList.add(invokeStmt);
        
        //workerLocal.pushBfAsync(activityLocal)
        rtStmtList.add(Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(
        		workerLocal, habHFWorkerPushBfAsync.makeRef(), activityLocal)));
	}
	
	/**
	 * Builds <init>(Worker, captured locals..., [linkClass]) for an async frame class. Parameter 0
	 * is always the worker. Each captured local follows in classParams key order and is stored
	 * into its field, and the optional linked-list parameter comes last. The body then calls
	 * BfAsyncFrame.<init> with the worker's current finish scope.
	 */
	protected SootMethod buildInitMethod(SootClass activityClass, 
			HashMap<Local, SootField> classParams, SootClass linkClass)
    {
		JimpleBody methodBody = Jimple.v().newBody();
		HabLocalGenerator lg = new HabLocalGenerator(methodBody);
		
		Local thisLocal = lg.generateLocal(activityClass.getType());
		ArrayList typeList = new ArrayList();
		
		int paramCounter = 0;
		
		// add one more parameter: the worker, which start the finish.
		Local conWorkerLocal = lg.generateLocal(habHFWorker.getType());

		methodBody.getUnits().add(Jimple.v().newIdentityStmt(conWorkerLocal, 
				Jimple.v().newParameterRef(habHFWorker.getType(), paramCounter++)));
		typeList.add(conWorkerLocal.getType());
		
		Iterator params = classParams.keySet().iterator();
		while (params.hasNext())
		{
			Local local = (Local) params.next();
			typeList.add(local.getType());
			createFieldInit(activityClass, methodBody, classParams.get(local), lg, thisLocal, paramCounter++);
		}
		
		//add link class object into the field
		Local linkedListLocal = null;
		
		if (linkClass != null)
		{
			// we add an field for linked list reference.
			linkedListLocal = lg.generateLocal(linkClass.getType());
			typeList.add(linkClass.getType());
			SootField field = createField(linkedListLocal);
			activityClass.addField(field);
			createFieldInit(linkedListLocal, methodBody, field, lg, thisLocal, paramCounter++);
		}
		
		// Added with addFirst after the parameter identities exist, so @this ends up ahead of them
		// in identity order.
		methodBody.getUnits().addFirst(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(activityClass.getType())));
		
		SootMethod initMethod = new SootMethod("<init>", typeList, VoidType.v(), Modifier.PUBLIC);
		methodBody.setMethod(initMethod);
		
		initMethod.setActiveBody(methodBody);
		
		initMethod.setDeclaringClass(activityClass);
		activityClass.addMethod(initMethod);
		
		ArrayList typesList = new ArrayList();
		ArrayList paramsList = new ArrayList();
		
		if (linkClass != null)
		{	// if have the finish statement in the async.
			typesList.add(javaListClass.getType());
			paramsList.add(linkedListLocal);
		}
		
		//create the call to the super class method.
		Local scopeLocal = lg.generateLocal(habHFFinishTreeNode.getType());
		//scopeLocal = conWorkerLocal.getCurrentFinishScope();
		Stmt scopeStmt = Jimple.v().newAssignStmt(scopeLocal, 
				Jimple.v().newVirtualInvokeExpr(conWorkerLocal, habHFWorkerGetCurrentFinishScope.makeRef()));
		//super(scopeLocal);
		Stmt invokeStmt = Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(methodBody.getThisLocal(), 
					habHFBfAsyncFrame.getMethodByName("<init>").makeRef(), scopeLocal));
		
		methodBody.getUnits().add(scopeStmt);
		methodBody.getUnits().add(invokeStmt);
		methodBody.getUnits().add(Jimple.v().newReturnVoidStmt());
		
		return initMethod;
    }	
	
	protected SootMethod buildExecMethod(SootClass activityClass, SootMethod curMethod, 
			RegionStmt asyncRegionStmt, Body body, HashMap<Local, SootField> classParams, 
			SootMethod origMethod, Map contMethodMap)
	{
		Body origBody = origMethod.retrieveActiveBody();
		Local origThisLocal = null;
		if (!origMethod.isStatic())
		{
			origThisLocal = origBody.getThisLocal();
		}
        //Add 1 parameter: $worker
		HabAttrBox habBox = (HabAttrBox) contMethodMap.get(curMethod);
		Local workerLocal = habBox.getFCWorker();
		
        JimpleBody methodBody = Jimple.v().newBody();
        
        //public void execute($worker)
        ArrayList paramList = new ArrayList();
        paramList.add(habHFWorker.getType());
        
        SootMethod execMethod = new SootMethod("execute", paramList, VoidType.v(), Modifier.PUBLIC);
        execMethod.addException(habHFSpawnFrameStolenException);
        
        methodBody.setMethod(execMethod);
        		
		execMethod.setActiveBody(methodBody);
		
		execMethod.setDeclaringClass(activityClass);
		
		activityClass.addMethod(execMethod);
		
		//Local tl = this;
        Local thisLocal = Jimple.v().newLocal("tl", activityClass.getType());
                
        methodBody.getLocals().add(thisLocal);
        
        Local outerThisLocal = null;
        if (!body.getMethod().isStatic())
        {
        	outerThisLocal = body.getThisLocal();
        }
        Local fcWorkerLocal = addLocal(methodBody, "$worker", habHFWorker.getType());
		//End of preparing work (i.e. add 1 parameter, 1 local for $r7 and $worker.
		
		Stmt regionExitStmt = asyncRegionStmt.getConnect();
		Iterator<Unit> unitIter = body.getUnits().iterator(body.getUnits().getSuccOf(asyncRegionStmt), 
				body.getUnits().getPredOf(regionExitStmt));
		
		HashChain<Local> outerMethodLocals = (HashChain<Local>) body.getLocals();
        HashChain<Local> methodLocals = (HashChain<Local>) methodBody.getLocals();
    	
		Stmt predStmt = (Stmt) body.getUnits().getPredOf(asyncRegionStmt);
        Stmt succStmt = (Stmt) body.getUnits().getSuccOf(regionExitStmt);

        ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
        removeStmts.add(asyncRegionStmt);
        removeStmts.add(regionExitStmt);
        
        while (unitIter.hasNext())
        {
        	Stmt stmt = (Stmt) unitIter.next();
    		Stmt newStmt = null;
    		if (newStmt != null)
    		{
    			stmt.redirectJumpsToThisTo(newStmt);
    			methodBody.getUnits().add(newStmt);
    		}
    		else
    		{
    			methodBody.getUnits().add(stmt);
    		}
    		// Uses are checked before defs for each statement. An outer local read in the region
    		// becomes a captured field. A local whose first appearance in the region is a write
    		// leaves the outer method's locals instead, so it must not be used after the region.
    		// In x = x + 1 the read wins and x is captured.
    		checkUses(stmt, outerMethodLocals, methodLocals, classParams);
    		checkDefs(stmt, outerMethodLocals, methodLocals, classParams);
    		//we should remove it in body after exec building.
    		removeStmts.add(stmt);
        }
		
        Iterator fieldIter = classParams.values().iterator();
        while (fieldIter.hasNext())
        {
        	activityClass.addField((SootField) fieldIter.next());
        }
        //this process is similar to the createInit.
        Iterator localsIter = classParams.keySet().iterator();
        // Each addFirst lands ahead of the previous one, so the loads appear in reverse key order.
        // The identity statements added further down with addFirst end up ahead of all of them.
        while (localsIter.hasNext())
        {
        	Local local = (Local) localsIter.next();
        	SootField field = classParams.get(local);
        	
        	FieldRef fieldRef = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
					Stmt assignStmt = Jimple.v().newAssignStmt(local, fieldRef);
					methodBody.getUnits().addFirst(assignStmt);
        }
        
        // The outer this is registered after the field loads above. Unless the region already read
        // it and checkUses captured it, it is stored by the constructor but not loaded in execute.
        // The containsKey check keeps its field from being added twice.
        if (!origMethod.isStatic() && !classParams.containsKey(outerThisLocal))
        {	// if the outer body is object.
        	SootField field = createField(outerThisLocal);
        	classParams.put(outerThisLocal, field);
			activityClass.addField(field);
        }
        
        // installExecCon and buildInitMethod both walk classParams.keySet(), and the constructor's
        // parameter order comes from that walk. classParams must not change between here and the
        // spawn code, or the arguments would stop lining up with the parameters.
        SootMethod initMethod = buildInitMethod(activityClass, classParams, null);
        
        ArrayList<Stmt> rtStmtList = new ArrayList<Stmt>();        
        // Local $r9 = new DummyClass4#0;
        //$r9.DummyClass4#0($worker, a, b);
        installExecCon(activityClass, initMethod, workerLocal, classParams, 
        			new LocalGenerator(body), rtStmtList);
        
        Iterator<Stmt> stmtIter = rtStmtList.iterator();
        while (stmtIter.hasNext())
        {
        	// The spawn sequence goes where the region was, just before the statement that
        	// followed the exit marker, so the outer method creates and pushes the frame and then
        	// carries on.
        	body.getUnits().insertBefore(stmtIter.next(), succStmt);
        }
        
        //Local $worker := @parameter0: hj.runtime.wst.adaptive.Worker;
        Stmt identityStmt = Jimple.v().newIdentityStmt(fcWorkerLocal, 
        		Jimple.v().newParameterRef(habHFWorker.getType(), 0));
        	methodBody.getUnits().addFirst(identityStmt);
        
        //Local $r7 := @this: [lastclass.SubClass, lastclass.DummyClass5$1];
        identityStmt = Jimple.v().newIdentityStmt(thisLocal, 
        		Jimple.v().newThisRef(activityClass.getType()));
        methodBody.getUnits().addFirst(identityStmt);
        
        //add the return statement;
        Stmt retStmt = Jimple.v().newReturnVoidStmt();
        methodBody.getUnits().addLast(retStmt);
        
        //replace the aysncEntry statement jump links to the exec init <init> statement.
        asyncRegionStmt.redirectJumpsToThisTo(rtStmtList.get(0));
        //replace the asyncExit statement jump links to the exec return statement;
        regionExitStmt.redirectJumpsToThisTo(retStmt);
                    
        // Called before the region markers are removed, because follows() needs both markers still
        // in the outer chain.
        checkTraps(body, methodBody, body.getTraps(), asyncRegionStmt, regionExitStmt);
        
        //keep the information of the exec method
        // it is the fast clone of the continuation method.
        HabAttrBox newHabBox = new HabAttrBox(true);
        newHabBox.setFastClone(execMethod);
        newHabBox.setFCWorker(fcWorkerLocal);
        contMethodMap.put(execMethod, newHabBox);
        
        stmtIter = removeStmts.iterator();
        while (stmtIter.hasNext())
        {
        	// The non-patching chain takes the statement out without the jump patching that remove
        	// performs, so branches inside the moved statements keep their targets in the execute body.
        	body.getUnits().getNonPatchingChain().remove(stmtIter.next());
        }
        
        return execMethod;
	}

	/**
	 * Moves into the new body every outer trap whose begin unit is either no longer in the outer
	 * chain or lies strictly between the region's entry and exit. Only the begin unit is examined,
	 * not the end or handler units. The moved traps are removed from the outer body in a second
	 * pass, so the trap chain is not changed while it is being iterated.
	 */
	protected void checkTraps(Body body, Body methodBody, Chain<Trap> traps, 
			Stmt regionEntryStmt, Stmt regionExitStmt)
	{
		// since all the traps only be presented by Stmts, we use the upper scope traps set for every trap stmt in the activityBody.
		// For effective code, the traps stmt must between regionEntryStmt and RegionEndStmt.
		Iterator<Trap> trapsIter = traps.iterator();
		while (trapsIter.hasNext())
		{
			Trap trap = trapsIter.next();
			Stmt beginStmt = (Stmt) trap.getBeginUnit();
			if (!body.getUnits().contains(beginStmt) || 
					(body.getUnits().follows(beginStmt, regionEntryStmt) &&
	        		body.getUnits().follows(regionExitStmt, beginStmt)))
			{
				methodBody.getTraps().add(trap);
			}
		}
		
        Iterator<Trap> trapIter = methodBody.getTraps().iterator();
        while (trapIter.hasNext())
        {
        	body.getTraps().remove(trapIter.next());
        }
	}

	/**
	 * An outer local read inside the region is added to the execute body's locals and given a
	 * field once. It stays in the outer locals because the outer method still uses it.
	 */
	@Override
	protected void checkUses(Stmt s, HashChain<Local> outerMethodLocals, 
			HashChain<Local> methodLocals, HashMap<Local, SootField> classParams)
	{
		Object uses[] = s.getUseBoxes().toArray();
		for (int i = 0; i < uses.length; i++)
		{
			Value value = ((ValueBox) uses[i]).getValue();
			if (value instanceof Local)
			{
				Local local = (Local) value;
				if (!methodLocals.contains(local) && outerMethodLocals.contains(local))
				{
					methodLocals.add(local);
					classParams.put(local, createField(local));
				}
			}
		}
	}
	
	//outer local may be assigned a value in the inner body
	@Override
	protected void checkDefs(Stmt s, HashChain<Local> outerMethodLocals, 
			HashChain<Local> methodLocals, HashMap<Local, SootField> classParams)
	{
		// A local first written here is taken over by the execute body: it joins its locals and
		// leaves the outer method's locals, with no field, so its value is not carried back out.
		Object defs[] = s.getDefBoxes().toArray();
		for (int i = 0; i < defs.length; i ++)
		{
			Value value = ((ValueBox) defs[i]).getValue();
			if (value instanceof Local)
			{
				Local local = (Local) value;
				if (!methodLocals.contains(local) && outerMethodLocals.contains(local))
				{
					methodLocals.add(local);
					outerMethodLocals.remove(local);
				}
			}
		}
	}
	
	public SootMethod createFCMethod(SootMethod method, HabAttrBox habBox)
	{
		// copy all the info from original method;		
		SootMethod fcMethod = new SootMethod(method.getName(), method.getParameterTypes(), 
				method.getReturnType(), method.getModifiers());
		// it seems we need regenerate all the useBoxes/definitionBoxes for every new unit/stmt
		// but it seems that it is difficult in this situation
		// worker is generated internally
		fcMethod.setActiveBody(method.retrieveActiveBody());
		
		// copy the rst node information to new method.
		Util.setRSTNode(fcMethod, Util.getRSTNode(method));
		// internal generate $worker
		// increase the parameterRef in activeBody.
		fcMethod.addExceptionIfAbsent(habHFSpawnFrameStolenException);
		// This must run before setParameterTypes. incParamRef counts parameter identities from the
		// current signature, so with the worker type already added it would look for one identity
		// too many. Example: foo(int a, int b) has @parameter0 and @parameter1 moved to 1 and 2,
		// leaving index 0 for the worker.
		incParamRef(fcMethod);
		Local fcWorkerLocal = new JimpleLocal("$worker", habHFWorker.getType());
		method.retrieveActiveBody().getLocals().add(fcWorkerLocal);
		habBox.setFCWorker(fcWorkerLocal);
		
		List params = new ArrayList ();
		params.add(0, habHFWorker.getType());		
		params.addAll(method.getParameterTypes());
		// seems set parameter types will also set number_of_paramters.
		fcMethod.setParameterTypes(params);
		// set the parameter reference, the first parameter is $worker, and other parameters will shift by 1.
		//Local $worker := @parameter0: hj.runtime.wst.adaptive.Worker;
        Stmt identityStmt = Jimple.v().newIdentityStmt(fcWorkerLocal, 
        		Jimple.v().newParameterRef(habHFWorker.getType(), 0));
		JimpleBody methodBody = (JimpleBody) method.retrieveActiveBody();
		// After the identities, if any; the non-patching chain leaves jumps to the first statement as they are.
        methodBody.getUnits().getNonPatchingChain().insertBefore(identityStmt, methodBody.getFirstNonIdentityStmt());        
        
        method.getDeclaringClass().addMethod(fcMethod);
        
		return fcMethod;
	}

	/**
	 * Creates <name>Slow(Worker, ActivationFrame) with the same return type and modifiers and the
	 * given body; for example, fib becomes fibSlow.
	 */
	public SootMethod createSCMethod(SootMethod method, Body scBody)
	{
		ArrayList paramTypeList = new ArrayList();
		paramTypeList.add(habHFWorker.getType());
		paramTypeList.add(habHFFrame.getType());
		
		SootMethod scMethod = new SootMethod(method.getName()+"Slow", 
				paramTypeList, method.getReturnType(), method.getModifiers());
		scMethod.setActiveBody(scBody);
		scMethod.addExceptionIfAbsent(habHFSpawnFrameStolenException);
		SootClass declClass = method.getDeclaringClass();
		scMethod.setDeclaringClass(declClass);
		declClass.addMethod(scMethod);
		return scMethod;
	}
	
	/**
	 * Builds both clones from the fast clone body. handleMethodBody adds the continuation points,
	 * a header (pc = frame.pc; tableswitch) is placed after the identities, and the body is cloned
	 * for the slow clone. The fast clone loses the header; instead it allocates the frame, calls
	 * its constructor and beginMethod, and calls endMethodFast before every return. The slow clone
	 * takes the frame as parameter 1, casts it to the frame class and reloads every local that has
	 * a frame field before dispatching on pc.
	 */
	public SootMethod genFastClone(SootMethod origMethod, SootClass frameClass, 
		SootMethod frameConMethod, Map contMethodMap, HabAttrBox habBox)
	{
		origMethod.getDeclaringClass();
		
		// The fc method has already generated in createFCMethod.
		SootMethod fcMethod = habBox.getFastClone();
		JimpleBody fcBody = (JimpleBody) fcMethod.getActiveBody();
		
		Local fcWorkerLocal = habBox.getFCWorker();		
		Stmt labelStmt = (Stmt) fcBody.getUnits().getPredOf(fcBody.getFirstNonIdentityStmt());
		HabLocalGenerator fcLg = new HabLocalGenerator(fcBody);
		
		Local fcFrameLocal = fcLg.generateLocal("frame", frameClass.getType());
		
		ArrayList<Stmt> contList = new ArrayList<Stmt>();
		// Continuation numbers start at 1 because slot 0 of contList is filled afterwards with the
		// method's first statement. Each label's pc equals its index in contList. For example, two
		// continuation points give contList [start, c1, c2] and a tableswitch over 0..2.
		int currentPC = 1;
		currentPC = handleMethodBody(Util.getRSTNode(fcMethod), frameClass, fcMethod, fcBody, 
		fcWorkerLocal, fcFrameLocal, fcLg, contMethodMap, habBox, contList, currentPC);
		
		// insert the original first stmt to the contList
		contList.add(0, fcBody.getFirstNonIdentityStmt());
		habBox.setContList(contList);
        
		// create switch table before first method stmt
		labelStmt = (Stmt) fcBody.getUnits().getPredOf(fcBody.getFirstNonIdentityStmt());
		Local pcLocal = fcLg.generateLocal(IntType.v());
		Stmt assignStmt = Jimple.v().newAssignStmt(pcLocal, Jimple.v().newInstanceFieldRef(fcFrameLocal, habHFFramePC.makeRef()));
		fcBody.getUnits().insertAfter(assignStmt, labelStmt);
		labelStmt = assignStmt;
		
		// create the default statemnt: (nop, exception) [original, exception]
		Stmt defaultLabel = (Stmt) fcBody.getUnits().getLast();
		// create the nop stmt, so that we can insert our changes into this stmt
		fcBody.getUnits().insertBefore(Jimple.v().newNopStmt(), defaultLabel);
		
		// pc == 0 means to start a continuation for a new spawned activation
		Stmt switchStmt = Jimple.v().newTableSwitchStmt(pcLocal, 0, contList.size() - 1, contList, defaultLabel);
		fcBody.getUnits().insertAfter(switchStmt, labelStmt);
		
        // insert frame local init method before the switch stmt
        fcBody.getUnits().addFirst(Jimple.v().newAssignStmt(fcFrameLocal, fcWorkerLocal));
        
		JimpleBody scBody = (JimpleBody) fcBody.clone();

        //frame = $worker
		fcBody.getUnits().remove(fcBody.getUnits().getFirst());
		//pc = frame.pc
		fcBody.getUnits().remove(fcBody.getFirstNonIdentityStmt());
		//tableswitch(pc)
		fcBody.getUnits().remove(fcBody.getFirstNonIdentityStmt());
		
		//frame = new ActivationFrame();
		labelStmt = (Stmt) fcBody.getUnits().getPredOf(fcBody.getFirstNonIdentityStmt());
		assignStmt = Jimple.v().newAssignStmt(fcFrameLocal, Jimple.v().newNewExpr(frameClass.getType()));
		fcBody.getUnits().insertAfter(assignStmt, labelStmt);
		labelStmt = assignStmt;
		
		ArrayList<Local> fcParamList = new ArrayList<Local>();
		if (!fcMethod.isStatic())
		{
			fcParamList.add(fcBody.getThisLocal());
		}
		// Parameter 0 is the worker, so the frame constructor receives this (for instance methods)
		// followed by parameters from index 1. This matches buildFrameConSC's parameter list.
		for (int i = 1; i < fcMethod.getParameterCount(); i++)
		{
			fcParamList.add(fcBody.getParameterLocal(i));
		}
		
		// frame_cls.frame_cls(args)
		Stmt frameInitStmt = Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(fcFrameLocal, 
					frameConMethod.makeRef(), fcParamList));
		fcBody.getUnits().insertAfter(frameInitStmt, labelStmt);
		labelStmt = frameInitStmt;
		
		// $worker.beginMethod(frame);
		Stmt virtualInvoke = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(fcWorkerLocal, 
				habHFWorkerBeginMethod.makeRef(), fcFrameLocal));
		fcBody.getUnits().insertAfter(virtualInvoke, labelStmt);
		labelStmt = virtualInvoke;
		
        // insert endMethodFast before all the return stmt
        genEndMethodFast(fcWorkerLocal, fcBody);
		
        // we will analysis all the parameters here, and redirect the parameters into an specified local, then handle it in local references.
		// we also assume that all the parameters in continuation method will be preserved.
		// we also use the original data typs. first processed parameters will have minor local register.
		
		SootMethod scMethod = createSCMethod(origMethod, scBody);
		habBox.setSlowClone(scMethod);
		
		HabLocalGenerator scLg = new HabLocalGenerator(scBody);
		
		//frame = $worker
		Stmt scSpecLabel = (Stmt) scBody.getUnits().getFirst();
		// clone() gives the slow clone new Local objects, so its worker and frame locals are
		// recovered from the pair assigned first before the clone. Nothing may be placed ahead of
		// that statement between the clone and here.
		Local scWorkerLocal = (Local) ((AssignStmt)scSpecLabel).getRightOp();
		Local scFrameLocal = (Local) ((AssignStmt)scSpecLabel).getLeftOp();
		
		scBody.getUnits().remove(scSpecLabel);
		
		habBox.setSCWorker(scWorkerLocal);
		habBox.setSCFrame(scFrameLocal);
		
		// Keeps @this and @parameter0, the worker. The other parameters are gone from the slow
		// signature, and their values come from the frame fields reloaded below.
		removeIdentityStmt(scBody, 0);
		
		// for any return type. before the return, add the correct endMethodSlow method.
		genEndMethodSlow(scWorkerLocal, scBody, scLg);
		
		labelStmt = scBody.getFirstNonIdentityStmt();
		
		Local tempFrameLocal = scLg.generateLocal(habHFFrame.getType());
		// The frame parameter and its cast are inserted before the pc load, which reads
		// scFrameLocal and so must follow the cast.
		Stmt identityStmt = Jimple.v().newIdentityStmt(tempFrameLocal, 
					Jimple.v().newParameterRef(habHFFrame.getType(), 1));
		scBody.getUnits().insertBefore(identityStmt, labelStmt);
		
		assignStmt = Jimple.v().newAssignStmt(scFrameLocal, 
					Jimple.v().newCastExpr(tempFrameLocal, frameClass.getType()));
		scBody.getUnits().insertBefore(assignStmt, labelStmt);
		
		//later, we will locate the field of local accessing, and use frame.field as local.
		//we assume that we take all the parameters that will be used in slow clone.
		Iterator<Local> localIter = scBody.getLocals().iterator();
		// A local is matched to a frame field by name and type. The reloads come before the pc
		// load, so every continuation sees the saved values.
		while (localIter.hasNext())
		{
			Local local = localIter.next();
			if (frameClass.declaresField(local.getName(), local.getType()))
			{
				SootField field = frameClass.getField(local.getName(), local.getType());
				assignStmt = Jimple.v().newAssignStmt(local, Jimple.v().newInstanceFieldRef(scFrameLocal, field.makeRef()));
				scBody.getUnits().insertBefore(assignStmt, labelStmt);
			}
		}
        
		return fcMethod;
	}
	
	/**
	 * Only direct method-node children are rewritten. Calls to known continuation methods are
	 * redirected to their fast clones with the fast clone's worker prepended; other calls are left
	 * as they are.
	 */
	public void resetMethodInvoke(RSTNode rstNode, HabAttrBox habBox, Map contMethodMap)
	{
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext())
		{
			RSTNode subNode = nodeIter.next();
			if (subNode.isMethodNode())
			{
				Stmt invokeStmt = subNode.getNodeStmt();
				ValueBox valueBox;
				if (invokeStmt instanceof InvokeStmt)
				{	//obj.method(paramlist)
					valueBox = ((InvokeStmt) invokeStmt).getInvokeExprBox();
				}
				else if (invokeStmt instanceof AssignStmt)
				{	//int x = obj.method(paramlist)
					valueBox = ((AssignStmt) invokeStmt).getRightOpBox();
				}
				else
				{
					throw new RuntimeException ("Unsupport invoke stmt: "+
							invokeStmt.getClass().getName());
				}
				InvokeExpr invokeExpr = (InvokeExpr) valueBox.getValue();
				invokeExpr = handleInvoke(invokeExpr, habBox.getFCWorker(), contMethodMap);
				if (invokeExpr != null)
				{
					valueBox.setValue(invokeExpr);
				}
			}
		}
	}
	
	/**
	 * Processes finish and method nodes depth first and returns the next free pc. Finish children
	 * are handled first, so inner continuation points get lower numbers. Before every recorded
	 * label, each local with a frame field is saved and frame.pc is set to the label's number,
	 * which equals its later index in contList.
	 */
	protected int handleMethodBody(RSTNode rstNode, SootClass frameClass, 
			SootMethod fcMethod, JimpleBody fcBody, Local fcWorkerLocal, Local fcFrameLocal, HabLocalGenerator fcLg,
			Map contMethodMap, HabAttrBox habBox, ArrayList<Stmt> contList, int currentPC)
	{
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext())
		{
			RSTNode subNode = nodeIter.next();
			if (subNode.isFinishNode())
			{
				currentPC = handleMethodBody(subNode, frameClass, fcMethod, fcBody, 
					fcWorkerLocal, fcFrameLocal, fcLg, contMethodMap, habBox, contList, currentPC);
				
				RegionStmt regionEntryStmt = subNode.getRegionStmt();
				Stmt regionExitStmt = regionEntryStmt.getConnect();
				
				//$worker.startFinish()
				Stmt invokeStmt = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(fcWorkerLocal, habHFWorkerStartFinish.makeRef()));
				fcBody.getUnits().insertBefore(invokeStmt, regionEntryStmt);
								
				fcBody.getUnits().remove(regionEntryStmt);
				
				//now insert edge just before continuation stmt and after stopFinish
				Stmt followStmt = (Stmt) fcBody.getUnits().getSuccOf(regionExitStmt);	
				//use the previous analysis to decide whether a new continuation is needed
				if (hasContinuation(subNode, contMethodMap, false))
				{	//then we should create a new continuation here
					// With a continuation, the locals and pc are saved before stopFinishSlow.
					// Without one (the else branch), stopFinishSlow is still called, but nothing
					// is saved and no label is recorded.
					Stmt tempLabel = regionExitStmt;
					Iterator<Local> localIter = fcBody.getLocals().iterator();
					while (localIter.hasNext())
					{
						Local local = localIter.next();
						//local variable has been declared in the frame class.
						if (frameClass.declaresField(local.getName(), local.getType()))
						{
							SootField field = frameClass.getField(local.getName(), local.getType());
							//frame.field = local;							
							Stmt assignStmt = Jimple.v().newAssignStmt(Jimple.v().
									newInstanceFieldRef(fcFrameLocal, field.makeRef()), local);
							fcBody.getUnits().insertBefore(assignStmt, tempLabel);
						}
					}
					
					//frame.pc = currentPC;
					Stmt pcUpdateStmt = Jimple.v().newAssignStmt(Jimple.v().
							newInstanceFieldRef(fcFrameLocal, habHFFramePC.makeRef()), IntConstant.v(currentPC));					
					fcBody.getUnits().insertBefore(pcUpdateStmt, tempLabel);
					
					//boolean check = $worker.stopFinishSlow();
					Local checkLocal = fcLg.generateLocal(BooleanType.v());
					Stmt stopFinishStmt = Jimple.v().newAssignStmt(checkLocal, Jimple.v().
							newVirtualInvokeExpr(fcWorkerLocal, habHFWorkerStopFinishSlow.makeRef()));
					fcBody.getUnits().insertBefore(stopFinishStmt, tempLabel);
			
					//create a new NOP label
					Stmt contLabel = Jimple.v().newNopStmt();
					// The label follows the exit marker, which means it follows stopFinishSlow
					// once the marker is removed. Resuming at this pc continues with the statement
					// after the finish.
					fcBody.getUnits().insertAfter(contLabel, regionExitStmt);
					
					//record this label;
					contList.add(contLabel);
					currentPC += 1;
				}
				else
				{
					Stmt stopFinishStmt = Jimple.v().newInvokeStmt(Jimple.v().
							newVirtualInvokeExpr(fcWorkerLocal, habHFWorkerStopFinishSlow.makeRef()));
					fcBody.getUnits().insertAfter(stopFinishStmt, regionExitStmt);			
					
				}
				fcBody.getUnits().remove(regionExitStmt);
			}
			else if (subNode.isMethodNode())
			{
				Stmt invokeStmt = subNode.getNodeStmt();
				Stmt tempLabel = invokeStmt;
				ValueBox valueBox;
				if (invokeStmt instanceof InvokeStmt)
				{	//obj.method(paramlist)
					valueBox = ((InvokeStmt) invokeStmt).getInvokeExprBox();
				}
				else if (invokeStmt instanceof AssignStmt)
				{	//int x = obj.method(paramlist)
					valueBox = ((AssignStmt) invokeStmt).getRightOpBox();
				}
				else
				{
					throw new RuntimeException ("Unsupport invoke stmt: "+
							invokeStmt.getClass().getName());
				}
				InvokeExpr invokeExpr = (InvokeExpr) valueBox.getValue();
				invokeExpr = handleInvoke(invokeExpr, fcWorkerLocal, contMethodMap);
				// A null result means the callee is not a continuation method, so nothing is saved
				// and no pc is used.
				if (invokeExpr != null)
				{
					valueBox.setValue(invokeExpr);
					Iterator<Local> localIter = fcBody.getLocals().iterator();
					while (localIter.hasNext())
					{
						Local local = localIter.next();
						//local variable has been declared in the frame class.
						if (frameClass.declaresField(local.getName(), local.getType()))
						{
							SootField field = frameClass.getField(local.getName(), local.getType());
							//frame.field = local;							
							Stmt assignStmt = Jimple.v().newAssignStmt(Jimple.v().
									newInstanceFieldRef(fcFrameLocal, field.makeRef()), local);
							fcBody.getUnits().insertBefore(assignStmt, tempLabel);
						}
					}
					
					//frame.pc = currentPC;
					Stmt pcUpdateStmt = Jimple.v().newAssignStmt(Jimple.v().
							newInstanceFieldRef(fcFrameLocal, habHFFramePC.makeRef()), IntConstant.v(currentPC));					
					fcBody.getUnits().insertBefore(pcUpdateStmt, tempLabel);
					
					//create a new NOP label
					Stmt contLabel = Jimple.v().newNopStmt();
					fcBody.getUnits().insertAfter(contLabel, invokeStmt);					
					
					//record this label;
					contList.add(contLabel);
					
					//record the return label;
					if (invokeStmt instanceof AssignStmt)
					{ // we have {l0 = label0: return l1;; label0:Gotolabel1;},
						// so that we can put l0 = l1 before continuation label.
						habBox.addCallCont(contLabel, invokeStmt);
					}
					
					currentPC += 1;					
				}
			}
		}
		
		return currentPC;
	}
		
	protected void genEndMethodFast(Local fcWorkerLocal, JimpleBody fcBody)
	{
		// snapshotIterator is used because statements are inserted while iterating. insertBefore
		// on the unit chain also redirects jumps aimed at the return to the new call, so every
		// path to a return runs endMethodFast.
		Iterator unitIter = fcBody.getUnits().snapshotIterator();		
		while (unitIter.hasNext())
		{
			Stmt retStmt = (Stmt) unitIter.next();
			if ((retStmt instanceof ReturnVoidStmt) || (retStmt instanceof ReturnStmt))
			{				
	        	//TODO: check the exception handling in fast clone of original continution.
	        	// $worker.endMethodFast();
	        	Stmt endFastStmt = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(fcWorkerLocal, habHFWorkerEndMethodFast.makeRef()));
	        	fcBody.getUnits().insertBefore(endFastStmt, retStmt);
			}
		}
	}
	
	/**
	 * Void returns get endMethodSlow(). Value returns box a primitive value, pass it to
	 * endMethodSlow(Object), and have the return itself swapped for a plain return. As in
	 * genEndMethodFast, insertBefore also redirects jumps aimed at the return to the new statements.
	 */
	protected void genEndMethodSlow(Local scWorkerLocal, JimpleBody scBody, HabLocalGenerator scLg)
	{
		// just before the return Void and Return Object(Replace by ReturnVoid), add endMethodSlow(...);
		Iterator unitIter = scBody.getUnits().snapshotIterator();
		while (unitIter.hasNext())
		{
			Stmt retStmt = (Stmt) unitIter.next();
			if (retStmt instanceof ReturnVoidStmt)
			{
				Stmt endSlowStmt = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(scWorkerLocal, 
						habHFWorkerEndMethodSlow.makeRef()));				
				scBody.getUnits().insertBefore(endSlowStmt, retStmt);
			}
			else if (retStmt instanceof ReturnStmt)
			{
				Value retValue = ((ReturnStmt) retStmt).getOp();				
				
				Stmt objStmt = genReturnObject(retValue, scLg);
				if (objStmt != null)
				{
					// The boxed local replaces the raw value as the argument; reference values are
					// passed unchanged.
					scBody.getUnits().insertBefore(objStmt, retStmt);
					retValue = ((AssignStmt)objStmt).getLeftOp();
				}
				
				Stmt endSlowStmt = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(scWorkerLocal, 
						habHFWorkerEndMethodSlowObject.makeRef(), retValue));				
				scBody.getUnits().insertBefore(endSlowStmt, retStmt);
				
				//now replace the return object stmt with return void stmt.
				Stmt retVoidStmt = Jimple.v().newReturnVoidStmt();
				scBody.getUnits().swapWith(retStmt, retVoidStmt);
				
			}
		}
	}

	// remove the parameterRef identity stmts whose index is above paramIndex
	// the parameterRef stmt in jimple just follow the first and thisRef stmt
	protected void removeIdentityStmt(JimpleBody methodBody, int paramIndex)
	{
		// Example: paramIndex 0 keeps @this and @parameter0 and drops @parameter1 and above.
		// Statements are gathered first and removed afterwards, so the chain is not changed while
		// being iterated.
		ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
		Iterator unitIter = methodBody.getUnits().iterator(methodBody.getUnits().getFirst(), 
				methodBody.getFirstNonIdentityStmt());
		while (unitIter.hasNext())
		{
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof IdentityStmt)
			{
				Value value = ((IdentityStmt) stmt).getRightOp();
				if (value instanceof ParameterRef)
				{
					if (((ParameterRef) value).getIndex() > paramIndex)
					{
						removeStmts.add(stmt);
					}
				}
			}
		}
		Iterator<Stmt> stmtIter = removeStmts.iterator();
		while (stmtIter.hasNext())
			methodBody.getUnits().remove(stmtIter.next());
	}

	protected InvokeExpr handleInvoke(InvokeExpr invokeExpr, Local workerLocal, Map contMethodMap)
	{	 
		SootMethodRef methodRef = invokeExpr.getMethodRef();
		HabAttrBox habBox = null;
		// Keys are the toString signatures of the recorded continuation methods. A call already
		// pointing to a fast clone carries the extra Worker parameter, so its signature is not a
		// key and it is left alone.
		SootMethod origMethod = methodNameMap.get(methodRef.resolve().toString());
		if (origMethod != null)
		{
			habBox = (HabAttrBox) contMethodMap.get(origMethod);
		}
		if (habBox == null)
		{
			//then we should ignore this stmt.
			return null;
		}
		SootMethod method = habBox.getFastClone();

		// Example: o.f(a, b) becomes o.f(worker, a, b) on the fast clone, keeping the invoke kind
		// and base.
		ArrayList<Value> params = new ArrayList<Value>();
		params.add(workerLocal);
		params.addAll(invokeExpr.getArgs());
		if (invokeExpr instanceof InstanceInvokeExpr)
		{	//$r7.objectInvoke(p0)
			Local baseLocal = (Local) ((InstanceInvokeExpr) invokeExpr).getBase();
			if (invokeExpr instanceof VirtualInvokeExpr)
			{
				return Jimple.v().newVirtualInvokeExpr(baseLocal, method.makeRef(), params);
			}
			else if (invokeExpr instanceof InterfaceInvokeExpr)
			{
				return Jimple.v().newInterfaceInvokeExpr(baseLocal, method.makeRef(), params);
			}
			else if (invokeExpr instanceof SpecialInvokeExpr)
			{
				return Jimple.v().newSpecialInvokeExpr(baseLocal, method.makeRef(), params);
			}
			else
			{
				throw new RuntimeException ("Unsupport invoke: "+invokeExpr.getClass().getName());
			}			
		}
		else if (invokeExpr instanceof StaticInvokeExpr)
		{  // Main#objectInvoke(int)
			return Jimple.v().newStaticInvokeExpr(method.makeRef(), params);
		}
		else
		{
			throw new RuntimeException ("Unsupport invoke: "+invokeExpr.getClass().getName());
		}
	}
	
	/**
	 * Boxes a primitive return value with the matching valueOf and returns null for RefType
	 * values, which need no boxing. Array and null types are not RefType and reach the exception.
	 */
	protected Stmt genReturnObject(Value retValue, HabLocalGenerator lg)
	{
        // box a primitive return value with valueOf; reference values need no boxing.
        if (retValue.getType() instanceof IntegerType)
        {
        	Local retLocal = lg.generateLocal(javaLangInteger.getType());
        	return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(
        			integerValueOf.makeRef(), retValue));
        }
        else if (retValue.getType() instanceof ByteType)
        {
        	Local retLocal = lg.generateLocal(javaLangByte.getType());
        	return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(
        			byteValueOf.makeRef(), retValue));
        }
        else if (retValue.getType() instanceof ShortType)
        {
        	Local retLocal = lg.generateLocal(javaLangShort.getType());
        	return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(
        			shortValueOf.makeRef(), retValue));
        }
        else if (retValue.getType() instanceof LongType)
        {
        	Local retLocal = lg.generateLocal(javaLangLong.getType());
        	return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(
        			longValueOf.makeRef(), retValue));
        }
        else if (retValue.getType() instanceof FloatType)
        {
        	Local retLocal = lg.generateLocal(javaLangFloat.getType());
        	return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(
        			floatValueOf.makeRef(), retValue));
        }
        else if (retValue.getType() instanceof DoubleType)
        {
        	Local retLocal = lg.generateLocal(javaLangDouble.getType());
        	return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(
        			doubleValueOf.makeRef(), retValue));
        }
        else if (retValue.getType() instanceof BooleanType)
        {
        	Local retLocal = lg.generateLocal(javaLangBoolean.getType());
        	return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(
        			booleanValueOf.makeRef(), retValue));
        }
        else if (retValue.getType() instanceof RefType)
        {
        	return null;
        }
        else
        {
        	throw new RuntimeException ("Unsupport return type: "+retValue.getType());
        }
	        
	}

	/**
	 * Builds static main(String[]) that takes the worker count from the arguments, starts the
	 * runtime with it and runs the main frame. {"--nproc", "4", "x"} gives numProc 4 and args
	 * {"x"}. {"a"} or {"-v", "3"} gives 2 with args unchanged. {"--nproc", "abc"} gives 1 with
	 * args unchanged.
	 */
	public SootMethod buildMainFunc(SootClass declClass, HabAttrBox habBox)
	{
		SootMethod mainMethod = new SootMethod("main", 
				Arrays.asList(new Type[]{ArrayType.v(RefType.v("java.lang.String"),1)}), 
				VoidType.v(), Modifier.PUBLIC|Modifier.STATIC);
		JimpleBody mainBody = Jimple.v().newBody(mainMethod);
		mainMethod.setActiveBody(mainBody);
		declClass.addMethod(mainMethod);
		HabLocalGenerator lg = new HabLocalGenerator(mainBody);
		
		//Local args = @parameter0: java.lang.String[]
		Local argsLocal = lg.generateLocal("args", mainMethod.getParameterType(0));
		mainBody.getUnits().add(Jimple.v().newIdentityStmt(argsLocal, 
				Jimple.v().newParameterRef(mainMethod.getParameterType(0), 0)));
		
		//Local numProc = 0
		Local numProcLocal = lg.generateLocal("numProc", IntType.v());
		mainBody.getUnits().add(Jimple.v().newAssignStmt(numProcLocal, IntConstant.v(0)));
		
		//Local argslen = args.length;
		//Note that we use length into the else branch, thus we define it here.
		Local argsLenLocal = lg.generateLocal("argsLength", IntType.v());
		Stmt argsLenStmt = Jimple.v().newAssignStmt(argsLenLocal, Jimple.v().newLengthExpr(argsLocal));
		mainBody.getUnits().add(argsLenStmt);
		
		//Local arg0 = args[0]
		Local arg0Local = lg.generateLocal("arg0", RefType.v("java.lang.String"));
        mainBody.getUnits().add(Jimple.v().newAssignStmt(arg0Local, 
        		Jimple.v().newArrayRef(argsLocal, IntConstant.v(0))));	
        
        //Local equals0 = arg0.equals
        Local condLocal = lg.generateLocal("equalsCond", BooleanType.v());
        Stmt equalsCondStmt = Jimple.v().newAssignStmt(condLocal,
        				Jimple.v().newVirtualInvokeExpr(arg0Local, 
        				Scene.v().getSootClass("java.lang.String").getMethod(
        					"boolean equals(java.lang.Object)").makeRef(), 
        						StringConstant.v("--nproc")));
        mainBody.getUnits().add(equalsCondStmt);
        
        //Local arg1 = args[1]
        Local arg1Local = lg.generateLocal("arg1", RefType.v("java.lang.String"));        
        mainBody.getUnits().add(Jimple.v().newAssignStmt(arg1Local, 
        		Jimple.v().newArrayRef(argsLocal, IntConstant.v(1))));
                
        //Local numProc = java.lang.Integer.parseInt(arg1)
        Stmt assignStParse = Jimple.v().newAssignStmt(numProcLocal, Jimple.v().newStaticInvokeExpr(
        		 Scene.v().getSootClass("java.lang.Integer").getMethod(
        				 "int parseInt(java.lang.String)").makeRef(), arg1Local));
        mainBody.getUnits().add(assignStParse);
              
        //Local restArgsLen = argsLength-2;
        Local restArgsLenLocal = lg.generateLocal("restArgsLength", IntType.v());
        mainBody.getUnits().add(Jimple.v().newAssignStmt(restArgsLenLocal, 
        	Jimple.v().newSubExpr(argsLenLocal, IntConstant.v(2))));
        
        //Local restArgs = new java.lang.String[restArgsLen]
        Local restArgsLocal = lg.generateLocal("restArgs", mainMethod.getParameterType(0));
        mainBody.getUnits().add(Jimple.v().newAssignStmt(restArgsLocal, 
        		Jimple.v().newNewArrayExpr(RefType.v("java.lang.String"), restArgsLenLocal)));
        
        //java.lang.System.arraycpy(args, 2, restArgs, 0, restArgsLen);
        mainBody.getUnits().add(Jimple.v().newInvokeStmt(
        		Jimple.v().newStaticInvokeExpr(Scene.v().getSootClass("java.lang.System").getMethodByName(
        		"arraycopy").makeRef(), Arrays.asList(new Immediate[]{argsLocal, IntConstant.v(2), 
        		restArgsLocal,IntConstant.v(0), restArgsLenLocal}))));
                
        //args = restArgs;
        Stmt argsAssignStmt = Jimple.v().newAssignStmt(argsLocal, restArgsLocal);
        mainBody.getUnits().add(argsAssignStmt);
        //catch java.lang.NumberFormatException from label0 to ... with label1
        
        //numProc = 1;
        //goto [label](runtime = new Runtime)
        
        //numberFormatException := @caughtexception
        Local numFormatExcpLocal = lg.generateLocal("numberFormatException", RefType.v(
        				"java.lang.NumberFormatException"));
        Stmt caughtExcpStmt = Jimple.v().newIdentityStmt(numFormatExcpLocal, Jimple.v().newCaughtExceptionRef());
        mainBody.getUnits().add(caughtExcpStmt);
        
        //numProc = 1;
        Stmt assignStmt1 = Jimple.v().newAssignStmt(numProcLocal, IntConstant.v(1));
        mainBody.getUnits().add(assignStmt1);
        
        // numProc = 1 is the handler's last step. A goto to the runtime creation is placed after
        // it further down, so it does not fall into numProc = 2.
        Stmt thenLastStmt = assignStmt1;
        
        //numProc = 2;
        Stmt assignStmt2 = Jimple.v().newAssignStmt(numProcLocal, IntConstant.v(2));
        mainBody.getUnits().add(assignStmt2);
                        
        //if argsLen < 2 goto numProc = 2;
        Stmt firstIfStmt = Jimple.v().newIfStmt(Jimple.v().newLtExpr(argsLenLocal,
        				IntConstant.v(2)), assignStmt2);
        // Inserted right after the length load, so with fewer than two arguments args[0] and
        // args[1] are never read.
        mainBody.getUnits().insertAfter(firstIfStmt, argsLenStmt);
        
        //if condLocal == 0 (which means no equal) goto numProc = 2;
        Stmt secIfStmt = Jimple.v().newIfStmt(Jimple.v().newEqExpr(condLocal,
        					IntConstant.v(0)), assignStmt2);
        mainBody.getUnits().insertAfter(secIfStmt, equalsCondStmt);
        
        //Local runtime = new hj.runtime.wst.adaptive.Runtime
        Local runtimeLocal = lg.generateLocal("runtime", habHFRuntime.getType());
        Stmt newRuntimeStmt = Jimple.v().newAssignStmt(runtimeLocal, Jimple.v().newNewExpr(
        					habHFRuntime.getType()));        
        mainBody.getUnits().add(newRuntimeStmt);
		
        //goto [last stmt](runtime = new Runtime)
        Stmt gotoStmt = Jimple.v().newGotoStmt(newRuntimeStmt);
        // Ends the successful --nproc path before the exception handler.
        mainBody.getUnits().insertAfter(gotoStmt, argsAssignStmt);
        
        //runtime.Runtime(numProc, standalone, avoidWrapExcp)
        mainBody.getUnits().add(Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(
        		runtimeLocal, habHFRuntime.getMethod("void <init>(int,boolean,boolean)").makeRef(), 
        		Arrays.asList(new Immediate[]{numProcLocal, IntConstant.v(0), IntConstant.v(0)}))));
        
        //Goto [last stmt] (runtime = new Runtime)
        mainBody.getUnits().insertAfter(Jimple.v().newGotoStmt(newRuntimeStmt), thenLastStmt);
        
        //we also need to add a line: <Local> = new XXFrame();
        //			<LOCAL>.<frameClass->frameCon>([parameters(args)])
        SootClass mainFrameClass = habBox.getFrameClass();
		SootMethod mainFrameConMethod = habBox.getFrameCon();
		Local mainFrameLocal = lg.generateLocal("mainframe", mainFrameClass.getType());
		
		mainBody.getUnits().add(Jimple.v().newAssignStmt(mainFrameLocal, 
						Jimple.v().newNewExpr(mainFrameClass.getType())));
		mainBody.getUnits().add(Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(
				mainFrameLocal, mainFrameConMethod.makeRef(), argsLocal)));
		
		//Then use runtime.startWorkers to invoke runtime.
		Stmt startWorkerStmt = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(
				runtimeLocal, habHFRuntimeStartWorkers.makeRef(), mainFrameLocal));
		
		mainBody.getUnits().add(startWorkerStmt);
		// The trap runs from the length load up to but not including the goto, so a
		// NumberFormatException from parseInt goes to the handler.
		mainBody.getTraps().add(Jimple.v().newTrap(Scene.v().getSootClass("java.lang.NumberFormatException"), 
				argsLenStmt, gotoStmt, caughtExcpStmt));
		mainBody.getUnits().add(Jimple.v().newReturnVoidStmt());
		return mainMethod;		
	}
	
	/**
	 * True when any descendant is an async node or a call to a method recorded in methodNameMap.
	 */
	public boolean hasContinuation(RSTNode rstNode, Map contMethodMap, boolean isFinishNode)
	{
		if (rstNode.isFinishNode())
			isFinishNode = true;
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext())
		{
			RSTNode subNode = nodeIter.next();
			if (subNode.isAsyncNode())
			{
				return true;
			}
			else if (subNode.isMethodNode() && methodNameMap.containsKey(subNode.getNodeMethod().toString()))
			{
				return true;
			}
			else if (hasContinuation(subNode, contMethodMap, isFinishNode))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * The same walk, but only async nodes count.
	 */
	public boolean hasContinuation(RSTNode rstNode, boolean isFinishNode)
	{
		if (rstNode.isFinishNode())
			isFinishNode = true;
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext())
		{
			RSTNode subNode = nodeIter.next();
			if (subNode.isAsyncNode())
			{
				return true;
			}
			else if (hasContinuation(subNode, isFinishNode))
			{
				return true;
			}
		}
		return false;
	}
	
	//TODO: here we use another way to handle setReturnValue.
	protected SootMethod buildSetReturn(SootClass frameClass, Map local2FieldMap, HabAttrBox habBox)
	{
		List contList  = habBox.getContList();
		
		SootMethod setRetMethod = new SootMethod("setReturnResult", Arrays.asList(new Type[]{javaLangObject.getType()}), 
				VoidType.v(), Modifier.PUBLIC);
        frameClass.addMethod(setRetMethod);
        
        JimpleBody setRetBody = Jimple.v().newBody(setRetMethod);
        setRetMethod.setActiveBody(setRetBody);
        
        HabLocalGenerator lg = new HabLocalGenerator(setRetBody);
		Local thisLocal = lg.generateLocal(frameClass.getType());
		
        //Local $this = this;
        setRetBody.getUnits().add(Jimple.v().newIdentityStmt(thisLocal, 
        		Jimple.v().newThisRef(frameClass.getType())));
        
        //Local $retObj = @Paramref0;
        Local retObjLocal = lg.generateLocal(javaLangObject.getType());
        setRetBody.getUnits().add(Jimple.v().newIdentityStmt(retObjLocal, 
        		Jimple.v().newParameterRef(javaLangObject.getType(), 0)));
                
        ArrayList<Stmt> targetList = new ArrayList<Stmt>();
        for (int i = 0; i < contList.size(); i++)
        {	// i = PC, <Stmt> value of pc[i].
        	Stmt contStmt = (Stmt) contList.get(i);
        	Stmt callContStmt = habBox.getCallCont(contStmt);
        	if (callContStmt != null)
        	{
        		//Here, $retObj has been packaged as Object, we should cast it to its actual type
        		//and store it into the frame field of the return local.
        		Local retLocal = (Local) ((AssignStmt) callContStmt).getLeftOp();
        		// The result local must have a frame field; genFrameClassFields adds one for every
        		// local assigned from a recorded continuation call.
        		SootField retField = (SootField) local2FieldMap.get(retLocal);
        		if (retField == null)
        		{
        			throw new RuntimeException("Can't find corresponding frame class field for local: "+retLocal);
        		}

        		Stmt targetStmt = createAssign(retLocal.getType(), lg, retObjLocal, setRetBody, 
        				thisLocal, retField);
        		targetList.add(targetStmt);
        		// Each case ends with its own return, so it cannot run into the next case's code.
        		setRetBody.getUnits().add(Jimple.v().newReturnVoidStmt());
        	}
        	else
        	{	// if this is not a call continuation, we just target to an return.
        		Stmt retStmt = Jimple.v().newReturnVoidStmt();
        		setRetBody.getUnits().add(retStmt);
        		targetList.add(retStmt);
        	}
        }
        
        Stmt retStmt = Jimple.v().newReturnVoidStmt();
		setRetBody.getUnits().add(retStmt);

		Stmt tempLabel = (Stmt) setRetBody.getUnits().getPredOf(setRetBody.getFirstNonIdentityStmt());
		Local pcLocal = lg.generateLocal(IntType.v());
		Stmt assignStmt = Jimple.v().newAssignStmt(pcLocal, Jimple.v().newInstanceFieldRef(thisLocal, habHFFramePC.makeRef()));
		setRetBody.getUnits().insertAfter(assignStmt, tempLabel);
		tempLabel = assignStmt;
		
		// An empty target list would give a switch range of 0..-1, so the method then only loads
		// pc and returns.
		if (targetList.size() == 0)
		{	// means no data should be assigned to targetStmt
			return setRetMethod;
		}		
		Stmt switchStmt = Jimple.v().newTableSwitchStmt(pcLocal, 0, targetList.size() - 1, targetList, retStmt);
		setRetBody.getUnits().insertAfter(switchStmt, tempLabel);
		
		return setRetMethod;
	}

	/**
	 * Only integer-like fields are handled: the object is cast to Integer and unboxed with
	 * intValue(), and the returned cast statement is the switch target. A result that is not an
	 * Integer fails the cast at run time.
	 */
	protected Stmt createAssign(Type type, HabLocalGenerator lg, 
			Local retObjLocal, Body setRetBody, Local thisLocal, SootField retField)
	{	//only integer-like return types are supported.
		Stmt segStmt = null;
		if (type instanceof IntegerType)
		{
	        Local defLocal = lg.generateLocal(type);
	        Local defIntegerLocal = lg.generateLocal(javaLangInteger.getType());
        
	        segStmt = Jimple.v().newAssignStmt(defIntegerLocal, 
	        		Jimple.v().newCastExpr(retObjLocal, javaLangInteger.getType()));
	        setRetBody.getUnits().add(segStmt);
        
	        Stmt assignStmt = Jimple.v().newAssignStmt(defLocal, 
	        		Jimple.v().newVirtualInvokeExpr(defIntegerLocal, integerIntValue.makeRef()));					
	        setRetBody.getUnits().add(assignStmt);
        
	        assignStmt = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(thisLocal, retField.makeRef()), defLocal);
	        setRetBody.getUnits().add(assignStmt);
	        return segStmt;
		}
        throw new RuntimeException("Unsupport set return result type: "+type);
	}

	/**
	 * Adds a frame field, named and typed like the local, for each local kept across
	 * continuations. It also adds one for every local assigned from a recorded continuation call,
	 * even a generated one. Lookups elsewhere go by name and type, so each local needs a distinct
	 * name.
	 */
	protected void genFrameClassFields(SootMethod origMethod, SootClass frameClass, 
			Map local2FieldMap, Map field2LocalMap)
	{
		Body methodBody = origMethod.retrieveActiveBody();
		/* The following local variables will be preserved.
		 *   1. local variable defined by user.
		 *   2. return result of a continuation method call.
		 */
		
		Iterator localIter = methodBody.getLocals().iterator();
		while (localIter.hasNext())
		{
			Local local = (Local) localIter.next();
			// here: we don't need to generate $object to preserve, incase the object has not been created and 
			// the program will jump to this place.
			if (isLocalNeededInFrame(local) && (origMethod.isStatic() || (methodBody.getThisLocal() != local)))
			{
				SootField field = new SootField(local.getName(), local.getType());
				frameClass.addField(field);
				local2FieldMap.put(local, field);
				field2LocalMap.put(field, local);
			}
		}
		
		Iterator unitIter = methodBody.getUnits().iterator();
		while (unitIter.hasNext())
		{
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof AssignStmt && stmt.containsInvokeExpr())
			{
				InvokeExpr invokeExpr = stmt.getInvokeExpr();
				// TODO: another way to advance: create or revision the SootInvoke expression.
				// and this stmt will be a new stmt. do we need to update the usebox?
				if (methodNameMap.containsKey(invokeExpr.getMethodRef().resolve().toString()))
				{
					Local retLocal = (Local) ((AssignStmt)stmt).getLeftOp();
					if (!local2FieldMap.containsKey(retLocal))
					{
						SootField field = new SootField(retLocal.getName(), retLocal.getType());
						frameClass.addField(field);
						local2FieldMap.put(retLocal, field);
						field2LocalMap.put(field, retLocal);
					}
				}
			}
		}
	}
	
	/**
	 * The call order matters. Fields come first because the constructor and both clones look them
	 * up. The constructor comes before genFastClone, which calls it. genFastClone comes before
	 * buildFrameExecSlow and buildSetReturn, which need the slow clone and contList it sets.
	 * Example name: Foo and method bar give Foo$barframe.
	 */
	public SootClass buildFrameClass(SootMethod origMethod, Map contMethodMap, HabAttrBox habBox, Map local2FieldMap, Map field2LocalMap)
	{
		SootClass declClass = origMethod.getDeclaringClass();
		SootMethod fcMethod = habBox.getFastClone();
		
		SootClass frameClass = new SootClass(declClass.getName()+
				"$"+origMethod.getName()+"frame", fcMethod.getModifiers());
        
        frameClass.setOuterClass(declClass);
        
        frameClass.setSuperclass(habHFFrame);		//inherent from ActivationFrame.
        
        Scene.v().addClass(frameClass);
        frameClass.setApplicationClass();
        
        genFrameClassFields(origMethod, frameClass, local2FieldMap, field2LocalMap);
        
        SootField frameThisOuter = null;
        
        if (!origMethod.isStatic())
        {
        	// this$0 is created only for instance methods, and buildFrameConSC adds it to the
        	// class.
        	frameThisOuter = new SootField("this$0", declClass.getType());
        }
        
		SootMethod frameConMethod = buildFrameConSC(frameClass, declClass, fcMethod, origMethod, frameThisOuter, habBox, local2FieldMap);
		habBox.setFrameCon(frameConMethod);
		
		genFastClone(origMethod, frameClass, frameConMethod, contMethodMap, habBox);
		
		buildFrameExecSlow(frameClass, declClass, fcMethod, habBox.getSlowClone(), frameThisOuter);
        
        buildSetReturn(frameClass, local2FieldMap, habBox);
        
        return frameClass;
	}
	
	/**
	 * The constructor takes the outer object (instance methods only) and, unless the frame belongs
	 * to an execute method, the continuation method's parameters. Each is stored into its frame
	 * field after the ActivationFrame super call. Every such parameter local must have a frame
	 * field.
	 */
	public SootMethod buildFrameConSC(SootClass frameClass, SootClass declClass, 
			SootMethod fcMethod, SootMethod origMethod, SootField frameThisOuter, 
			HabAttrBox habBox, Map local2FieldMap)
	{
		ArrayList paramTypeList = new ArrayList();	
		if (!origMethod.isStatic())
		{
			paramTypeList.add(0, declClass.getType());
		}
		if (!habBox.isExecMethod())
		{	//TODO: here: add the parameter in original continution method.
			paramTypeList.addAll(origMethod.getParameterTypes());
		}
		SootMethod frameCon = new SootMethod("<init>", paramTypeList, VoidType.v(), Modifier.PUBLIC);
		frameClass.addMethod(frameCon);
		
		JimpleBody conBody = Jimple.v().newBody(frameCon);
		frameCon.setActiveBody(conBody);
		
		HabLocalGenerator lg = new HabLocalGenerator(conBody);
		Local conThisLocal = lg.generateLocal("this", frameClass.getType());
		
        //Local thisLocal = this;
        conBody.getUnits().add(Jimple.v().newIdentityStmt(conThisLocal, 
        		Jimple.v().newThisRef(frameClass.getType())));
        
        //super()
        
        SootMethod superConMethod = frameClass.getSuperclass().getMethodByName("<init>");
        
        // ActivationFrame's constructor is found by name alone and called with no arguments, so it
        // must be its only <init>.
        Stmt superConStmt = Jimple.v().newInvokeStmt(Jimple.v().newSpecialInvokeExpr(conThisLocal, 
        			superConMethod.makeRef()));
        conBody.getUnits().add(superConStmt);
        
    	int paramCounter = 0;
    	Stmt tempLabel = superConStmt;
        
		if (!origMethod.isStatic())
	    {
			frameClass.addField(frameThisOuter);
	    	
	    	Local outerThisLocal = lg.generateLocal(declClass.getType());
        
	    	//Local outerThisLocal = @parameter0: declClass
	    	Stmt identityStmt = Jimple.v().newIdentityStmt(outerThisLocal, 
	        		Jimple.v().newParameterRef(declClass.getType(), paramCounter++));
	    	// Identities go before the super call and after @this. Assignments are inserted right
	    	// after the super call, so later ones land ahead of earlier ones.
	    	conBody.getUnits().insertBefore(identityStmt, tempLabel);
	        
	    	//conThis.this$0 = outThis;
	    	Stmt assignStmt = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(
	    			conThisLocal, frameThisOuter.makeRef()), outerThisLocal);
	    	conBody.getUnits().insertAfter(assignStmt, tempLabel);
	    }
		
    	if (!habBox.isExecMethod())
    	{	// add the parameter if need;
    		// the parameter locals are shifted by 1 because of the $worker parameter.
    		for (int i = 0; i < origMethod.getParameterCount(); i++)
    		{
    			// The body now has the worker at index 0, so parameter i is read at index i+1.
    			Local paramLocal = origMethod.getActiveBody().getParameterLocal(i+1);
    			SootField paramField = (SootField) local2FieldMap.get(paramLocal);
    			Local conParamLocal = lg.generateLocal(paramLocal.getType());
		        
    			//Local fc_paramName := @parameteri(i+1);
    			Stmt identityStmt = Jimple.v().newIdentityStmt(conParamLocal, 
		        		Jimple.v().newParameterRef(paramLocal.getType(), paramCounter++));
    			conBody.getUnits().insertBefore(identityStmt, tempLabel);
		        
    			//frame.paramName := fc_paramName;
    			Stmt assignStmt = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(
				    			conThisLocal, paramField.makeRef()), conParamLocal);
    			conBody.getUnits().insertAfter(assignStmt, tempLabel);
    		}    		
    	}
    	
   		//return. (void type)    	
   		conBody.getUnits().add(Jimple.v().newReturnVoidStmt());
        
		return frameCon;
	}
	
	/**
	 * execute(Worker) for the frame calls the slow clone with the worker and this frame: as a
	 * static call for static methods, otherwise on the saved this$0. Any result is dropped.
	 */
	public SootMethod buildFrameExecSlow(SootClass frameClass, SootClass declClass,
			SootMethod fcMethod, SootMethod scMethod,SootField frameThisOuter)
	{
		SootMethod frameExecSlow = new SootMethod("execute", Arrays.asList(new Type[]{habHFWorker.getType()}), 
				VoidType.v(), Modifier.PUBLIC);
		frameClass.addMethod(frameExecSlow);
		
		JimpleBody execBody = Jimple.v().newBody(frameExecSlow);
		frameExecSlow.setActiveBody(execBody);
		frameExecSlow.addException(habHFSpawnFrameStolenException);
        
		HabLocalGenerator lg = new HabLocalGenerator(execBody);
		Local execThis = Jimple.v().newLocal("this", frameClass.getType());
		
        execBody.getLocals().add(execThis);
        
        execBody.getUnits().add(Jimple.v().newIdentityStmt(execThis, 
        		Jimple.v().newThisRef(frameClass.getType())));
        
        Local worker = Jimple.v().newLocal("worker", habHFWorker.getType());        
        execBody.getLocals().add(worker);
        
        execBody.getUnits().add(Jimple.v().newIdentityStmt(worker, 
        		Jimple.v().newParameterRef(habHFWorker.getType(), 0)));
		
        if (fcMethod.isStatic())
        {
        	InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(Jimple.v().
        		newStaticInvokeExpr(scMethod.makeRef(), worker, execBody.getThisLocal()));
        	execBody.getUnits().add(invokeStmt);
        }
        else
        {
        	Local outerObject = lg.generateLocal(declClass.getType());
        	AssignStmt assignStmt = Jimple.v().newAssignStmt(outerObject, 
        			Jimple.v().newInstanceFieldRef(execThis, frameThisOuter.makeRef()));
        	execBody.getUnits().add(assignStmt);
        	InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(Jimple.v().
        		newVirtualInvokeExpr(outerObject, scMethod.makeRef(), worker, execThis));
        	execBody.getUnits().add(invokeStmt);
        }
        
        execBody.getUnits().add(Jimple.v().newReturnVoidStmt());
        
		return frameExecSlow;
	}
	
	public Local addLocalParamRefStmt(Body body, String name, Type paramType, int paramID)
	{
		Local newLocal = Jimple.v().newLocal(name, paramType);
		body.getLocals().add(newLocal);
		
		Stmt thisStmt = null;
		if (body.getUnits().size() > 0)
		{
			thisStmt = (Stmt) body.getUnits().getFirst();
		}
		// the parameter identity follows the this identity if there is one.
		if (thisStmt != null && thisStmt instanceof IdentityStmt 
				&& ((IdentityStmt) thisStmt).getRightOp() instanceof ThisRef)
		{
			body.getUnits().insertAfter(Jimple.v().newIdentityStmt(newLocal, 
					Jimple.v().newParameterRef(paramType, paramID)), thisStmt);
		}
		else
		{
			body.getUnits().addFirst(Jimple.v().newIdentityStmt(newLocal, 
					Jimple.v().newParameterRef(paramType, paramID)));
		}
		return newLocal;
	}
	
	// shift the index of the first parameterRefs by 1.
	protected void incParamRef(SootMethod method)
	{
		Body body = method.getActiveBody();
		int paramCount = method.getParameterCount();
		Iterator unitIter = body.getUnits().iterator();
		while (paramCount > 0)
		{
			assert unitIter.hasNext();
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof IdentityStmt)
			{
				IdentityStmt identityStmt = (IdentityStmt) stmt;
				Value value = identityStmt.getRightOp();
				if (value instanceof ParameterRef)
				{
					ParameterRef paramRef = (ParameterRef) value;
					paramRef.setIndex(paramRef.getIndex() + 1);
					paramCount--;
				}
			}
		}
	}
	
	// shift the index of every parameterRef from fromParam on by 1.
	protected void incParamRef(SootMethod method, int fromParam)
	{
		Body body = method.getActiveBody();
		Iterator unitIter = body.getUnits().iterator();
		while (unitIter.hasNext())
		{
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof IdentityStmt)
			{
				IdentityStmt identityStmt = (IdentityStmt) stmt;
				Value value = identityStmt.getRightOp();
				if (value instanceof ParameterRef)
				{
					ParameterRef paramRef = (ParameterRef) value;
					if (paramRef.getIndex() >= fromParam)
					{
						paramRef.setIndex(paramRef.getIndex() + 1);
					}
				}
			}
		}
	}
	
	// compiler generated locals start with '$'.
	public boolean isUserSpecifiedLocal(Local local)
	{
		// Locals whose name starts with '$' count as generated.
		if (local.getName().charAt(0) == '$')
		{
			return false;
		}
		return true;
	}
	
	public boolean isThisParameter(Local local)
	{
		if (local.getName().equals("this"))
		{
			return true;
		}
		return false;
	}
	
	public boolean isThrowableObject(Local local)
	{
		if (local.getType().equals(RefType.v("java.lang.Throwable")))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Excludes generated locals, the local named this, locals typed exactly java.lang.Throwable
	 * (subclasses are kept) and Worker locals.
	 */
	public boolean isLocalNeededInFrame(Local local)
	{
		if (!isUserSpecifiedLocal(local))
		{
			return false;
		}
		if (isThisParameter(local))
		{
			return false;
		}
		if (isThrowableObject(local))
		{
			return false;
		}
		if (local.getType() == habHFWorker.getType())
		{
			return false;
		}
		return true;
	}
	
	public Local addLocalAndParamRefStmt(Body body, String name, Type paramType, int paramNum)
	{
		Local newLocal = addLocal(body, name, paramType);
		addParamRefStmt(body, newLocal, paramType, paramNum);
		return newLocal;
	}
	
	public Local addLocalAndThisRefStmt(Body body, String name, RefType rType)
	{
		Local thisLocal = addLocal(body, name, rType);
		addThisRefStmt(body, thisLocal, rType);
		return thisLocal;
	}
	
	public Local addLocal(Body body, String name, Type type)
	{
		Local newLocal = Jimple.v().newLocal(name, type);
		body.getLocals().add(newLocal);
		return newLocal;
	}
	
	public void addParamRefStmt(Body body, Local leftOp, Type paramType, int paramNum)
	{
		Stmt thisStmt = null;
		if (body.getUnits().size() > 0)
		{
			thisStmt = (Stmt) body.getUnits().getFirst();
		}
		// the parameter identity follows the this identity if there is one.
		if (thisStmt != null && thisStmt instanceof IdentityStmt 
				&& ((IdentityStmt) thisStmt).getRightOp() instanceof ThisRef)
		{
			body.getUnits().insertAfter(Jimple.v().newIdentityStmt(leftOp, 
					Jimple.v().newParameterRef(paramType, paramNum)), thisStmt);
		}
		else
		{
			body.getUnits().addFirst(Jimple.v().newIdentityStmt(leftOp, 
					Jimple.v().newParameterRef(paramType, paramNum)));
		}
	}
	
	public void addThisRefStmt(Body body, Local leftOp, RefType rType)
	{
		body.getUnits().addFirst(Jimple.v().newIdentityStmt(leftOp, Jimple.v().newThisRef(rType)));
	}
}
