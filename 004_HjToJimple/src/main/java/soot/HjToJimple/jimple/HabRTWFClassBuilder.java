/*
 * Lowers parallel methods to Jimple for a work-stealing runtime. For each method with
 * continuations it builds a fast clone that takes the runtime Worker as an added first parameter,
 * a frame class holding user locals and a pc, and a slow clone that reloads those locals from a
 * frame and jumps by pc to the matching continuation. extractAsync fills the static methodNameMap,
 * which later decides which calls are redirected to fast clones and which call results get frame
 * fields. createFCMethod must run before buildFrameClass, which then builds frame fields, frame
 * constructor, both clones, execute and setReturnResult in turn, sharing results through the
 * HabAttrBox.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import soot.HjToJimple.Util;
import soot.HjToJimple.util.RSTNode;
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
import soot.Type;
import soot.Value;
import soot.ValueBox;
import soot.VoidType;
import soot.jimple.AssignStmt;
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
import soot.jimple.VirtualInvokeExpr;
import soot.jimple.internal.JimpleLocal;

/**
 * Runtime classes and members are looked up from the Scene, so the hj.runtime.wst.adaptive classes
 * must already be loaded when the first instance is created; every generated runtime call below
 * goes through these cached members.
 */
public class HabRTWFClassBuilder extends HabRTClassBuilder {
	/**
	 * Resolved as a field initializer, before the constructor body runs; getSootClass fails if the
	 * class is not in the Scene.
	 */
	public SootClass habWFWorker = Scene.v().getSootClass("hj.runtime.wst.adaptive.Worker");
	public SootClass habWFFrame;
	public SootClass habWFClosure = Scene.v().getSootClass("hj.runtime.wst.adaptive.Closure");
	public SootClass habWFFinishTreeNode = Scene.v().getSootClass("hj.runtime.wst.adaptive.FinishTreeNode");
	public SootClass habWFRuntime = Scene.v().getSootClass("hj.runtime.wst.adaptive.Runtime");
	public SootClass habWFFrameStolenException;

	public SootMethod habWFWorkerStartFinish;
	public SootMethod habWFWorkerStopFinishSlow;
	public SootMethod habWFWorkerStopFinishFast;
	public SootMethod habWFWorkerGetClosure;
	public SootMethod habWFWorkerGetCurrentFinishScope;
	public SootMethod habWFWorkerBeginMethod;
	public SootMethod habWFWorkerEndMethodSlow;
	public SootMethod habWFWorkerEndMethodSlowObject;
	public SootMethod habWFWorkerEndMethodFast;
	public SootMethod habWFWorkerCheckActivationFrameStolen;
	public SootMethod habWFRuntimeStartWorkers;
	public SootMethod habWFFrameSetFinishScope;
	public SootMethod habWFClosureGetCurrentFinishScope;
	public SootMethod habWFWorkerPopFrame;
	public SootMethod habWFWorkerPopFrameOrAbort;
	public SootMethod habWFWorkerPushFrame;
	
	public SootField habWFFramePC;

	public HabRTWFClassBuilder() {
		habWFFrame = Scene.v().getSootClass("hj.runtime.wst.adaptive.ActivationFrame");
		habWFFrameStolenException = Scene.v().getSootClass("hj.runtime.wst.adaptive.WorkerBlockedException");

		// getMethodByName only works while the name is unique in the class, since Soot rejects an
		// ambiguous name; the two endMethodSlow overloads below are therefore looked up by full
		// signature.
		habWFWorkerStartFinish = habWFWorker.getMethodByName("startFinish");
		habWFWorkerStopFinishSlow = habWFWorker.getMethodByName("stopFinishSlow");
		habWFWorkerStopFinishFast = habWFWorker.getMethodByName("stopFinishFast");
		habWFWorkerGetClosure = habWFWorker.getMethodByName("getClosure");
		habWFRuntimeStartWorkers = habWFRuntime.getMethodByName("startWorkers");
		habWFWorkerPopFrameOrAbort = habWFWorker.getMethodByName("popAndAbortOnSteal");
		habWFWorkerPushFrame = habWFWorker.getMethodByName("pushContinuation");
		
		habWFWorkerBeginMethod = habWFWorker.getMethodByName("beginMethod");
		habWFWorkerEndMethodSlow = habWFWorker.getMethod("void endMethodSlow()");
		habWFWorkerEndMethodSlowObject = habWFWorker.getMethod("void endMethodSlow(java.lang.Object)");
		habWFWorkerEndMethodFast = habWFWorker.getMethodByName("endMethodFast");
		// pc holds the continuation index a frame resumes at: it is written before every
		// continuation point in the generated code and read by the slow clone's table switch and
		// by setReturnResult.
		habWFFramePC = habWFFrame.getFieldByName("pc");
	}

	/**
	 * A single shared instance, created lazily by v() and typed as the base class.
	 */
	private static HabRTClassBuilder habClassBuilder = null;

	/**
	 * The first call constructs the builder, which resolves the runtime classes; later calls
	 * return the same object.
	 */
	public static HabRTClassBuilder v() {
		if (habClassBuilder == null) {
			habClassBuilder = new HabRTWFClassBuilder();
		}
		return habClassBuilder;
	}

	/**
	 * Keyed by SootMethod.toString(), the full method signature, so lookups elsewhere compare
	 * resolved methods by that string. Being static, it spans every builder instance and every
	 * class processed in one run.
	 */
	private static HashMap<String, SootMethod> methodNameMap = new HashMap<String, SootMethod>();

	/**
	 * Only registers origMethod as a method with continuations; the other arguments are unused
	 * here. A duplicate signature simply overwrites the same entry.
	 */
	@Override
	public void extractAsync(SootMethod method, SootMethod origMethod, RSTNode rstNode, Map contMethodMap, int classID) {
		// Save the method with its name
		methodNameMap.put(origMethod.toString(), origMethod);
	}

	@Override
	public SootMethod createFCMethod(SootMethod method, HabAttrBox habBox) {
		// Create a fast-clone method for the original method
		SootMethod fcMethod = new SootMethod(method.getName(), method.getParameterTypes(), method.getReturnType(),
				method.getModifiers());
		// Set the same method body to fast-clone method
		fcMethod.setActiveBody(method.retrieveActiveBody());
		// Set the same RST node for fast-clone method
		Util.setRSTNode(fcMethod, Util.getRSTNode(method));
		// Fast code may be aborted when its frame is stolen, so the clone declares the runtime's
		// WorkerBlockedException.
		fcMethod.addExceptionIfAbsent(habWFFrameStolenException);
		// Increase the parameter reference num by 1. Since we need add one worker
		// local
		// variable as the first parameter
		incParamRef(fcMethod);
		// Create a worker local variable
		Local fcWorkerLocal = new JimpleLocal("$worker", habWFWorker.getType());
		// Added through the original method's body, which is the same object the clone uses.
		method.retrieveActiveBody().getLocals().add(fcWorkerLocal);
		habBox.setFCWorker(fcWorkerLocal);
		// Add the worker parameter type
		List params = new ArrayList();
		params.add(0, habWFWorker.getType());
		params.addAll(method.getParameterTypes());
		// The parameter list is replaced only after incParamRef has run, because incParamRef
		// counts down from getParameterCount; with the Worker already prepended it would look for
		// one more ParameterRef identity than the body has.
		fcMethod.setParameterTypes(params);
		// Insert identity statement for the worker parameter
		Stmt identityStmt = Jimple.v().newIdentityStmt(fcWorkerLocal,
				Jimple.v().newParameterRef(habWFWorker.getType(), 0));
		JimpleBody methodBody = (JimpleBody) method.retrieveActiveBody();
		// After the identities, if any; the non-patching chain leaves jumps to the first statement as they are.
		methodBody.getUnits().getNonPatchingChain().insertBefore(identityStmt, methodBody.getFirstNonIdentityStmt());

		// Add the Method
		method.getDeclaringClass().addMethod(fcMethod);

		// The clone is now a member of the declaring class; callers keep it in the HabAttrBox,
		// from which genFastClone and buildFrameClass fetch it.
		return fcMethod;
	}

	@Override
	public SootMethod createSCMethod(SootMethod method, Body scBody) {
		// Slow clones always take (Worker, ActivationFrame) and nothing else, since the original
		// arguments are reloaded from frame fields. The name gains a Slow suffix, so foo becomes
		// fooSlow, keeping the return type and modifiers of the original.
		ArrayList paramTypeList = new ArrayList();
		paramTypeList.add(habWFWorker.getType());
		paramTypeList.add(habWFFrame.getType());
		SootMethod scMethod = new SootMethod(method.getName() + "Slow", paramTypeList, method.getReturnType(),
				method.getModifiers());
		scMethod.setActiveBody(scBody);
		scMethod.addExceptionIfAbsent(habWFFrameStolenException);
		SootClass declClass = method.getDeclaringClass();
		scMethod.setDeclaringClass(declClass);
		declClass.addMethod(scMethod);
		return scMethod;
	}

	/**
	 * Rewrites the shared body into the form both clones start from, then splits it. The entry
	 * gets a marker statement frame = $worker, a load of frame.pc and a table switch over every
	 * continuation label. The body is then cloned for the slow version, after which handleFastBody
	 * strips the marker and the dispatch from the fast body and handleSlowBody turns the copy into
	 * the slow clone.
	 */
	@Override
	public SootMethod genFastClone(SootMethod origMethod, SootClass frameClass, SootMethod frameConMethod,
			Map contMethodMap, HabAttrBox habBox) {
		SootClass declClass = origMethod.getDeclaringClass();
		SootMethod fcMethod = habBox.getFastClone();
		// Get original method body
		JimpleBody fcBody = (JimpleBody) fcMethod.getActiveBody();
		Local fcWorkerLocal = habBox.getFCWorker();
		Stmt labelStmt = (Stmt) fcBody.getUnits().getPredOf(fcBody.getFirstNonIdentityStmt());
		HabLocalGenerator fcLg = new HabLocalGenerator(fcBody);

		// Create frame variable
		Local fcFrameLocal = fcLg.generateLocal("frame", habWFFrame.getType());
		// Process fast-clone method body
		ArrayList<Stmt> contList = new ArrayList<Stmt>();
		// pc 0 is reserved for the method entry, so handleMethodBody numbers the continuations it
		// creates from 1 upward.
		int currentPC = 1; // pc = 0 is the method entry
		handleMethodBody(Util.getRSTNode(fcMethod), frameClass, fcMethod, frameConMethod, fcBody, fcWorkerLocal,
				fcFrameLocal, fcLg, contMethodMap, habBox, contList, currentPC);
		
		// handleMethodBody appends exactly one label per pc it hands out, in increasing order;
		// putting the entry first makes list index equal pc. Example: one async then one finish
		// gives [entry, asyncCont, finishCont] for pcs 0, 1 and 2.
		contList.add(0, fcBody.getFirstNonIdentityStmt());
		
		// Saved for buildSetReturn, whose own switch must follow the same pc order.
		habBox.setContList(contList);
		// Insert switch statement
		Stmt tempLabel = (Stmt) fcBody.getUnits().getPredOf(fcBody.getFirstNonIdentityStmt());
		// The pc load is placed right after the last identity statement, the worker identity, so
		// no user statement runs before the dispatch.
		Local pcLocal = fcLg.generateLocal(IntType.v());
		Stmt assignStmt = Jimple.v().newAssignStmt(pcLocal,
				Jimple.v().newInstanceFieldRef(fcFrameLocal, habWFFramePC.makeRef()));
		fcBody.getUnits().insertAfter(assignStmt, tempLabel);
		tempLabel = assignStmt;
		// The final unit serves as the switch default; any pc outside 0 to size-1 jumps there.
		Stmt defaultLabel = (Stmt) fcBody.getUnits().getLast();
		fcBody.getUnits().insertBefore(Jimple.v().newNopStmt(), defaultLabel);
		// Example: with three labels the switch covers pc 0 to 2, and element i of contList is the
		// target for pc i.
		Stmt switchStmt = Jimple.v().newTableSwitchStmt(pcLocal, 0, contList.size() - 1, contList, defaultLabel);
		fcBody.getUnits().insertAfter(switchStmt, tempLabel);

		// add framelocal <- worker statement
		fcBody.getUnits().addFirst(Jimple.v().newAssignStmt(fcFrameLocal, fcWorkerLocal));

		// Create sc body
		JimpleBody scBody = (JimpleBody) fcBody.clone();
		// The marker sits ahead of the identity statements, so the copy taken just above carries
		// it; both passes must remove it before calling getFirstNonIdentityStmt, which would
		// otherwise return the marker, and the slow pass reads its worker and frame locals from
		// the marker's operands. Cloning before handleFastBody keeps the switch and the frame.pc
		// load in the slow copy.
		handleFastBody(frameClass, fcMethod, fcWorkerLocal, fcFrameLocal, fcBody, frameConMethod);
		handleSlowBody(frameClass, origMethod, scBody, frameConMethod, habBox);
		
		// Returns the fast clone; the slow clone is left in habBox by handleSlowBody.
		return fcMethod;
	}
	
	/**
	 * Turn the shared body into the fast clone: create the frame, call beginMethod
	 * and endMethodFast, and lower finish exits.
	 */
	protected void handleFastBody(SootClass frameClass, SootMethod fcMethod, Local fcWorkerLocal, Local fcFrameLocal,
			JimpleBody fcBody, SootMethod frameConMethod) {
		// Remove the first frame <- worker statement
		fcBody.getUnits().remove(fcBody.getUnits().getFirst());
		// Remove the pc load and switch statements
		fcBody.getUnits().remove(fcBody.getFirstNonIdentityStmt());
		// These two removals take the frame.pc load and then the table switch, which are the first
		// non-identity statements once the marker is gone; the fast path always starts at the
		// entry and needs no dispatch.
		fcBody.getUnits().remove(fcBody.getFirstNonIdentityStmt());
		// Create new frame object
		Stmt tempLabel = (Stmt) fcBody.getUnits().getPredOf(fcBody.getFirstNonIdentityStmt());
		// A fresh frame is allocated right after the identity statements, so each fast invocation
		// owns its frame before any user statement.
		Stmt assignStmt = Jimple.v().newAssignStmt(fcFrameLocal,
				Jimple.v().newNewExpr(frameClass.getType()));
		fcBody.getUnits().insertAfter(assignStmt, tempLabel);
		tempLabel = assignStmt;
		// Invoke new frame constructor
		ArrayList<Local> fcParamList = new ArrayList<Local>();
		// Constructor arguments follow buildFrameConSC: the receiver for instance methods, then
		// every parameter except index 0, which is the worker. Example: static foo(Worker w, int
		// a) passes only a; instance bar(Worker w) passes only this.
		if (!fcMethod.isStatic()) {
			fcParamList.add(fcBody.getThisLocal());
		}
		for (int i = 1; i < fcMethod.getParameterCount(); i++) {
			fcParamList.add(fcBody.getParameterLocal(i));
		}
		Stmt frameInitStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newSpecialInvokeExpr(fcFrameLocal, frameConMethod.makeRef(), fcParamList));
		fcBody.getUnits().insertAfter(frameInitStmt, tempLabel);
		tempLabel = frameInitStmt;
		// Create beginMethod invocation: $worker.beginMethod(frame)
		Stmt virtualInvoke = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(fcWorkerLocal,
				habWFWorkerBeginMethod.makeRef(), fcFrameLocal));
		// beginMethod registers the new frame with the worker before any user statement of the
		// body runs.
		fcBody.getUnits().insertAfter(virtualInvoke, tempLabel);
		tempLabel = virtualInvoke;
		// Insert endMethodFast before each return statement
		Iterator unitIter = fcBody.getUnits().snapshotIterator();
		// A snapshot iterator is used because the loop inserts, swaps and removes units; units
		// added during the walk are not visited.
		while (unitIter.hasNext()) {
			Stmt stmt = (Stmt) unitIter.next();
			if ((stmt instanceof ReturnVoidStmt) || (stmt instanceof ReturnStmt)) {
				// Create endMehtodFast invocation: $worker.endMethodFast()
				Stmt endFastStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(fcWorkerLocal, habWFWorkerEndMethodFast.makeRef()));
				// insertBefore on the body's unit chain also redirects jumps aimed at the return
				// to the new call, so every path into that return passes through endMethodFast.
				fcBody.getUnits().insertBefore(endFastStmt, stmt);
			} else if (stmt instanceof RegionStmt) {
				// Handle RegionStmt for dorrevan. In case: RegionEntry...RegionContent...RegionExit...
				if (((RegionStmt) stmt).getRegionExpr() instanceof ReturnRegionExpr) {
					// Swap "return stmt" to "return void stmt"
					fcBody.getUnits().swapWith(stmt, Jimple.v().newReturnVoidStmt());
				} else if (((RegionStmt) stmt).getRegionExpr() instanceof RegionExit) {
					// The scratch value was set to the finish's pc by handleMethodBody; the stores
					// and the stopFinishFast call go before the exit, which is then dropped.
					int currentPC = ((RegionStmt) stmt).getScratch();
					genStopFinishFast(frameClass, stmt, fcWorkerLocal, fcFrameLocal, fcBody, currentPC);
					// Remove the regionExitStmt that has been handled
					fcBody.getUnits().remove(stmt);
				}
			}
		}
	}
	
	/**
	 * Build the slow clone from the cloned body: end-method calls, finish exits and
	 * restoring locals from the frame.
	 */
	protected void handleSlowBody(SootClass frameClass, SootMethod origMethod, JimpleBody scBody,
			SootMethod frameConMethod, HabAttrBox habBox) {
		// Create sc method
		SootMethod scMethod = createSCMethod(origMethod, scBody);
		// Set before anything else, so buildFrameClass can pass the slow clone to
		// buildFrameExecSlow once genFastClone returns.
		habBox.setSlowClone(scMethod);
		HabLocalGenerator scLg = new HabLocalGenerator(scBody);
		// Remove the "frame = $worker" statement and take its locals
		Stmt scSpecLabel = (Stmt) scBody.getUnits().getFirst();
		// The marker added in genFastClone is still the first unit of the copy; its right operand
		// is the copy's worker local and its left operand the copy's frame local.
		Local scWorkerLocal = (Local) ((AssignStmt) scSpecLabel).getRightOp();
		Local scFrameLocal = (Local) ((AssignStmt) scSpecLabel).getLeftOp();
		scBody.getUnits().remove(scSpecLabel);
		// Record worker and frame locals
		habBox.setSCWorker(scWorkerLocal);
		habBox.setSCFrame(scFrameLocal);
		// Remove identity statement at index 0
		removeIdentityStmt(scBody, 0);

		// The same snapshot pattern as in the fast pass: statements added during the walk are not
		// visited again.
		Iterator unitIter = scBody.getUnits().snapshotIterator();
		while (unitIter.hasNext()) {
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof ReturnVoidStmt) {
				// Add call: worker.endMethod(); insertBefore also redirects jumps aimed at the return to it
				Stmt endSlowStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(scWorkerLocal, habWFWorkerEndMethodSlow.makeRef()));
				scBody.getUnits().insertBefore(endSlowStmt, stmt);
			} else if (stmt instanceof ReturnStmt) {
				// Slow clones report results through endMethodSlow(Object) instead of returning
				// them, so a primitive return value is boxed first. Example: return i with int i
				// becomes $r = valueOf(i), worker.endMethodSlow($r), then a void return.
				Value retValue = ((ReturnStmt) stmt).getOp();
				Stmt objStmt = genReturnObject(retValue, scLg);
				if (objStmt != null) {
					scBody.getUnits().insertBefore(objStmt, stmt);
					// genReturnObject returns null for reference values, which are passed on as
					// they are.
					retValue = ((AssignStmt) objStmt).getLeftOp();
				}
				// Add call: worker.endMethod(object);
				Stmt endSlowStmt = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(scWorkerLocal,
						habWFWorkerEndMethodSlowObject.makeRef(), retValue));
				scBody.getUnits().insertBefore(endSlowStmt, stmt);
				// Replace with return void stmt
				Stmt retVoidStmt = Jimple.v().newReturnVoidStmt();
				// The value-returning statement turns into a void return, since the value has
				// already been handed to the worker.
				scBody.getUnits().swapWith(stmt, retVoidStmt);
			} else if (stmt instanceof RegionStmt) {
				// Handle RegionStmt for dorrevan. In case: RegionEntry...RegionContent...RegionExit...
				if (((RegionStmt) stmt).getRegionExpr() instanceof ReturnRegionExpr) {
					// Swap "return stmt" to "return void stmt"
					scBody.getUnits().swapWith(stmt, Jimple.v().newReturnVoidStmt());
				} else if (((RegionStmt) stmt).getRegionExpr() instanceof RegionExit) {
					int currentPC = ((RegionStmt) stmt).getScratch();
					// handleMethodBody placed the finish continuation nop directly after the exit,
					// so the successor is the label to resume at when stopFinishSlow allows it.
					Stmt contLabel = (Stmt) scBody.getUnits().getSuccOf(stmt);
					genStopFinishSlow(stmt, contLabel, frameClass, scFrameLocal, scWorkerLocal, scLg, scBody, currentPC);
					// Remove the regionExitStmt that has been handled
					scBody.getUnits().remove(stmt);
				}
			}
		}
		
		// Add frame parameter and associated statements
		Stmt tempLabel = scBody.getFirstNonIdentityStmt();
		// The frame arrives as parameter 1 typed as ActivationFrame and is cast to the concrete
		// frame class. Both statements go before the first non-identity statement, the frame.pc
		// load, because that load reads the frame local assigned here.
		Local tempFrameLocal = scLg.generateLocal(habWFFrame.getType());
		Stmt identityStmt = Jimple.v().newIdentityStmt(tempFrameLocal,
				Jimple.v().newParameterRef(habWFFrame.getType(), 1));
		scBody.getUnits().insertBefore(identityStmt, tempLabel);
		Stmt assignStmt = Jimple.v().newAssignStmt(scFrameLocal,
				Jimple.v().newCastExpr(tempFrameLocal, frameClass.getType()));
		scBody.getUnits().insertBefore(assignStmt, tempLabel);
		// Create local back assignment: local = frame.local;
		Iterator<Local> localIter = scBody.getLocals().iterator();
		// Every local whose name and type match a frame field is reloaded before the pc switch, so
		// a continuation resumes with the values stored before the frame was suspended. Locals
		// without a matching field are not reloaded.
		while (localIter.hasNext()) {
			Local local = localIter.next();
			// Create field locals if needed
			if (frameClass.declaresField(local.getName(), local.getType())) {
				SootField field = frameClass.getField(local.getName(), local.getType());
				assignStmt = Jimple.v().newAssignStmt(local,
						Jimple.v().newInstanceFieldRef(scFrameLocal, field.makeRef()));
				scBody.getUnits().insertBefore(assignStmt, tempLabel);
			}
		}
		
	}

	/**
	 * Whether the node contains an async or a call to a method with continuations.
	 */
	protected boolean hasInnerCont(RSTNode rstNode) {
		// Depth-first over the RST subtree; returns true on the first async node or on a method
		// node whose target signature is in methodNameMap. A leaf, or a subtree with neither,
		// yields false.
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			RSTNode subNode = nodeIter.next();
			if (subNode.isAsyncNode()) {
				return true;
			}
			if (subNode.isMethodNode() && methodNameMap.containsKey(subNode.getNodeMethod().toString())) {
				return true;
			}
			if (hasInnerCont(subNode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lower async, finish, method call and atomic nodes of the fast-clone body and
	 * collect the continuation labels.
	 * 
	 * @return the next free pc value
	 */
	protected int handleMethodBody(RSTNode rstNode, SootClass frameClass, SootMethod fcMethod, SootMethod frameConMethod,
			JimpleBody fcBody, Local fcWorkerLocal, Local fcFrameLocal, HabLocalGenerator fcLg, Map contMethodMap,
			HabAttrBox habBox, ArrayList<Stmt> contList, int currentPC) {
		// Walks the subnodes in order and rewrites each kind in place; nested nodes are handled by
		// recursion first, so inner continuations get lower pcs than the enclosing one. Example:
		// an async containing one call to a method with continuations gives the call pc 1 and the
		// async continuation pc 2. currentPC is threaded through and returned, so the caller
		// continues numbering after the subtree.
		Iterator<RSTNode> nodeIter = rstNode.getSubNodes().iterator();
		while (nodeIter.hasNext()) {
			RSTNode subNode = nodeIter.next();
			if (subNode.isAsyncNode()) {
				// Get RegionStmt, async entry and corresponding exit statements
				RegionStmt asyncEntryStmt = subNode.getRegionStmt();
				// getConnect links the entry region statement to its matching exit.
				Stmt asyncExitStmt = asyncEntryStmt.getConnect();

				// Set only when the async body holds continuations of its own; that body then runs
				// against its own frame, so its inner continuations save into that frame rather
				// than the enclosing one.
				Local newFrameLocal = null;
				// frame and associated states are configured with differently for with or without
				// inner conts.
				if (hasInnerCont(subNode)) {
					// New frame allocation for the async continuation if there is inner async
					// continuation
					newFrameLocal = fcLg.generateLocal(frameClass.getType());
					// Allocation, constructor call and beginMethod are chained with insertAfter
					// from the entry, so they end up in that order right after it and ahead of the
					// async body.
					Stmt assignStmt = Jimple.v().newAssignStmt(newFrameLocal,
							Jimple.v().newNewExpr(frameClass.getType()));
					fcBody.getUnits().insertAfter(assignStmt, asyncEntryStmt);
					// New frame constructor invocation
					ArrayList<Local> fcParamList = new ArrayList<Local>();
					if (!fcMethod.isStatic()) {
						fcParamList.add(fcBody.getThisLocal());
					}
					for (int i = 1; i < fcMethod.getParameterCount(); i++) {
						fcParamList.add(fcBody.getParameterLocal(i));
					}
					Stmt frameInitStmt = Jimple.v().newInvokeStmt(
							Jimple.v().newSpecialInvokeExpr(newFrameLocal, frameConMethod.makeRef(), fcParamList));
					fcBody.getUnits().insertAfter(frameInitStmt, assignStmt);
					// Create beginMethod invocation: $worker.beginMethod(frame)
					Stmt virtualInvoke = Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(fcWorkerLocal,
							habWFWorkerBeginMethod.makeRef(), newFrameLocal));
					fcBody.getUnits().insertAfter(virtualInvoke, frameInitStmt);
				}

				// The recursion sees the async's own frame when one was made; the enclosing frame
				// is restored right after, because the saves and push below belong to the
				// enclosing method.
				Local enclosingFrameLocal = fcFrameLocal;
				if (newFrameLocal != null) {
					fcFrameLocal = newFrameLocal;
				}

				// Recursive async to generate current async
				currentPC = handleMethodBody(subNode, frameClass, fcMethod, frameConMethod, fcBody, fcWorkerLocal,
						fcFrameLocal, fcLg, contMethodMap, habBox, contList, currentPC);

				fcFrameLocal = enclosingFrameLocal;
				// Store any local variables within the scope of the async statement before
				// reuse
				Stmt tempLabel = asyncEntryStmt;
				// Before the async body starts, all frame-backed locals are written into the
				// enclosing frame and its pc is set to this async's continuation, and only then is
				// the frame pushed, so the pushed frame already carries the pc of the code after
				// the async.
				Iterator<Local> localIter = fcBody.getLocals().iterator();
				while (localIter.hasNext()) {
					Local local = localIter.next();
					if (frameClass.declaresField(local.getName(), local.getType())) {
						SootField field = frameClass.getField(local.getName(), local.getType());
						Stmt assignStmt = Jimple.v().newAssignStmt(
								Jimple.v().newInstanceFieldRef(fcFrameLocal, field.makeRef()), local);
						fcBody.getUnits().insertBefore(assignStmt, tempLabel);
					}
				}
				// Set PC for frame
				Stmt updatePCStmt = Jimple.v().newAssignStmt(
						Jimple.v().newInstanceFieldRef(fcFrameLocal, habWFFramePC.makeRef()),
						IntConstant.v(currentPC));
				fcBody.getUnits().insertBefore(updatePCStmt, tempLabel);
				// $worker.pushContinuation();
				Stmt pushFrameStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(fcWorkerLocal, habWFWorkerPushFrame.makeRef()));
				fcBody.getUnits().insertBefore(pushFrameStmt, tempLabel);

				// The entry statement has served as the insertion point and is no longer needed.
				fcBody.getUnits().remove(asyncEntryStmt);
				// Create async continuation
				tempLabel = asyncExitStmt;
				if (newFrameLocal != null) {
					// The async's own frame ends with its body, so the enclosing frame is the head again.
					fcBody.getUnits().insertBefore(Jimple.v().newInvokeStmt(Jimple.v().newVirtualInvokeExpr(fcWorkerLocal,
							habWFWorkerEndMethodFast.makeRef())), tempLabel);
				}
				// The nop becomes the continuation target: the slow clone's switch jumps here for
				// this pc, skipping the async body and the pop, which the fast path reaches only
				// after running the body inline.
				Stmt contLabel = Jimple.v().newNopStmt();
				// Add pop frame statement: $worker.popAndAbortOnSteal();
				Stmt popFrameStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(fcWorkerLocal, habWFWorkerPopFrameOrAbort.makeRef()));
				fcBody.getUnits().insertBefore(popFrameStmt, tempLabel);

				fcBody.getUnits().insertBefore(contLabel, tempLabel);
				fcBody.getUnits().remove(asyncExitStmt);
				// Update cont and call cont list
				contList.add(contLabel);
				// A label is added and a pc consumed together, keeping contList index equal to pc.
				currentPC++;
			} else if (subNode.isFinishNode()) {
				// Get finish entry and exit statement
				RegionStmt finishEntryStmt = subNode.getRegionStmt();
				// The exit is cast to RegionStmt because its scratch slot carries the pc to the
				// later fast and slow passes, which add the stopFinish calls there.
				RegionStmt finishExitStmt = (RegionStmt) finishEntryStmt.getConnect();
				// Recursive invoke handleMethodBody to handle inner asyncNode
				currentPC = handleMethodBody(subNode, frameClass, fcMethod, frameConMethod, fcBody, fcWorkerLocal,
						fcFrameLocal, fcLg, contMethodMap, habBox, contList, currentPC);
				// Add start finish statement: $worker.startFinish();
				Stmt invokeStmt = Jimple.v().newInvokeStmt(
						Jimple.v().newVirtualInvokeExpr(fcWorkerLocal, habWFWorkerStartFinish.makeRef()));
				// startFinish goes before the entry and the entry is then removed; the exit stays
				// in place for handleFastBody and handleSlowBody.
				fcBody.getUnits().insertBefore(invokeStmt, finishEntryStmt);
				// Remove the finish entry statement
				fcBody.getUnits().remove(finishEntryStmt);
				// Create end finish continuation label
				Stmt contLabel = Jimple.v().newNopStmt();
				// Insert label to the finish exit
				fcBody.getUnits().insertAfter(contLabel, finishExitStmt);
				// Record continuation
				contList.add(contLabel);
				// Store PC to the finish exit statement
				finishExitStmt.setScratch(currentPC);
				// The nop after the exit is the resume point for this finish's pc; in the slow
				// clone genStopFinishSlow jumps to it when the finish may continue.
				currentPC++;
			} else if (subNode.isMethodNode()) {
				// Method invocation node
				Stmt invokeStmt = subNode.getNodeStmt();
				// Saves and the pc store are inserted before the call itself, while the
				// continuation nop goes right after it.
				Stmt tempLabel = invokeStmt;
				ValueBox valueBox;
				// Only plain invoke statements and assignments of an invoke result are accepted;
				// any other statement shape throws.
				if (invokeStmt instanceof InvokeStmt) {
					valueBox = ((InvokeStmt) invokeStmt).getInvokeExprBox();
				} else if (invokeStmt instanceof AssignStmt) {
					valueBox = ((AssignStmt) invokeStmt).getRightOpBox();
				} else
					throw new RuntimeException("Unsupport invoke stmt: " + invokeStmt.getClass().getName());
				InvokeExpr invokeExpr = (InvokeExpr) valueBox.getValue();
				// Generate replace methods and invokes
				invokeExpr = handleInvoke(invokeExpr, fcWorkerLocal, contMethodMap);
				// Replace with fast clone invoke
				if (invokeExpr != null) {
					// A null result means the target has no fast clone; the call is then left
					// alone and no pc or label is used.
					valueBox.setValue(invokeExpr);
					// Store local variables into frame
					Iterator<Local> localIter = fcBody.getLocals().iterator();
					while (localIter.hasNext()) {
						Local local = localIter.next();
						if (frameClass.declaresField(local.getName(), local.getType())) {
							SootField field = frameClass.getField(local.getName(), local.getType());
							Stmt assignStmt = Jimple.v().newAssignStmt(
									Jimple.v().newInstanceFieldRef(fcFrameLocal, field.makeRef()), local);
							fcBody.getUnits().insertBefore(assignStmt, tempLabel);
						}
					}
					// Set PC for frame
					Stmt pcUpdateStmt = Jimple.v().newAssignStmt(
							Jimple.v().newInstanceFieldRef(fcFrameLocal, habWFFramePC.makeRef()),
							IntConstant.v(currentPC));
					// The stored pc is the index of the nop added just below, so a resumed slow
					// clone continues right after the call.
					fcBody.getUnits().insertBefore(pcUpdateStmt, tempLabel);
					// Create call continuation
					Stmt contLabel = Jimple.v().newNopStmt();
					fcBody.getUnits().insertAfter(contLabel, invokeStmt);
					// Update cont and call cont list
					contList.add(contLabel);
					// Calls whose result is assigned are recorded so setReturnResult can unbox the
					// value into the frame field of the assigned local for this pc.
					if (invokeStmt instanceof AssignStmt) {
						habBox.addCallCont(contLabel, invokeStmt);
					}
					currentPC++;
				}
			} else if (subNode.isAtomicNode()) {
				// Build atomic region
				buildAtomicRegion(fcBody, subNode, fcLg);
				// The atomic body is then walked like any other region, continuing the pc
				// numbering.
				currentPC = handleMethodBody(subNode, frameClass, fcMethod, frameConMethod, fcBody, fcWorkerLocal,
						fcFrameLocal, fcLg, contMethodMap, habBox, contList, currentPC);
			}
		}
		// The next unused pc; genFastClone does not use it, since contList already holds every
		// label.
		return currentPC;
	}
	
	/**
	 * Generate the stopFinishFast statements in the fast clone before the region
	 * exit statement.
	 */
	protected Stmt genStopFinishFast(SootClass frameClass, Stmt regionExitStmt, Local fcWorkerLocal, Local fcFrameLocal,
			JimpleBody fcBody, int currentPC) {
		
		// Writes every frame-backed local and the finish's pc into the frame, then calls
		// stopFinishFast, all before the exit statement; the fast path then falls through to the
		// code after the finish. Returns the stopFinishFast statement.
		Stmt tempLabel = regionExitStmt;
		// Store local variables into frame
		Iterator<Local> localIter = fcBody.getLocals().iterator();
		while (localIter.hasNext()) {
			Local local = localIter.next();
			if (frameClass.declaresField(local.getName(), local.getType())) {
				SootField field = frameClass.getField(local.getName(), local.getType());
				Stmt assignStmt = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(fcFrameLocal, field.makeRef()),
						local);
				fcBody.getUnits().insertBefore(assignStmt, tempLabel);
			}
		}
		// Set PC for frame
		Stmt pcUpdateStmt = Jimple.v().newAssignStmt(
				Jimple.v().newInstanceFieldRef(fcFrameLocal, habWFFramePC.makeRef()), IntConstant.v(currentPC));
		fcBody.getUnits().insertBefore(pcUpdateStmt, tempLabel);
		// $worker.stopFinishFast()
		Stmt stopFinishStmt = Jimple
				.v()
				.newInvokeStmt(Jimple.v().newVirtualInvokeExpr(fcWorkerLocal, habWFWorkerStopFinishFast.makeRef()));
		fcBody.getUnits().insertBefore(stopFinishStmt, tempLabel);
		
		return stopFinishStmt;
	}
	
	/**
	 * Generate the stopFinishSlow statements in the slow clone before the region
	 * exit statement; the method returns unless stopFinishSlow yields true.
	 */
	protected Stmt genStopFinishSlow(Stmt regionExitStmt, Stmt contLabel, SootClass frameClass, Local scFrameLocal, Local scWorkerLocal,
			HabLocalGenerator scLg, JimpleBody scBody, int currentPC) {
		// Same saves and pc store as the fast variant, but the slow clone then asks the worker
		// whether the finish may continue.
		Stmt tempLabel = regionExitStmt;
		// Store local variables
		Iterator<Local> localIter = scBody.getLocals().iterator();
		while (localIter.hasNext()) {
			Local local = localIter.next();
			if (frameClass.declaresField(local.getName(), local.getType())) {
				SootField field = frameClass.getField(local.getName(), local.getType());
				Stmt assignStmt = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(scFrameLocal, field.makeRef()),
						local);
				scBody.getUnits().insertBefore(assignStmt, tempLabel);
			}
		}
		// Set PC for frame
		Stmt pcUpdateStmt = Jimple.v().newAssignStmt(
				Jimple.v().newInstanceFieldRef(scFrameLocal, habWFFramePC.makeRef()), IntConstant.v(currentPC));
		scBody.getUnits().insertBefore(pcUpdateStmt, tempLabel);
		
		
		Local checkLocal = scLg.generateLocal(BooleanType.v());
		Stmt stopFinishStmt = Jimple.v().newAssignStmt(checkLocal,
		Jimple.v().newVirtualInvokeExpr(scWorkerLocal, habWFWorkerStopFinishSlow.makeRef()));
		scBody.getUnits().insertBefore(stopFinishStmt, tempLabel);
		// A true result (1) jumps to contLabel and continues after the finish; false makes the
		// method return, leaving its state in the frame with pc set to this finish. Example: pc 3
		// is stored, stopFinishSlow() returns false, and the slow clone returns void.
		Stmt ifStmt = Jimple.v().newIfStmt(Jimple.v().newEqExpr(checkLocal, IntConstant.v(1)), contLabel);
		scBody.getUnits().insertBefore(ifStmt, tempLabel);
		scBody.getUnits().insertBefore(Jimple.v().newReturnVoidStmt(), tempLabel);
		
		// contLabel is returned unchanged; it is the unit after the exit that the caller passed
		// in.
		return contLabel;
	}

	/**
	 * Redirect an invocation to the fast clone of its target, passing the worker as
	 * the first argument.
	 * 
	 * @return the new invoke expression, or null if the target has no fast clone
	 */
	@Override
	protected InvokeExpr handleInvoke(InvokeExpr invokeExpr, Local workerLocal, Map contMethodMap) {
		// The target is resolved and matched by signature string in methodNameMap, then its
		// HabAttrBox is looked up in contMethodMap; either lookup failing gives null.
		SootMethodRef methodRef = invokeExpr.getMethodRef();
		HabAttrBox habBox = null;
		SootMethod origMethod = methodNameMap.get(methodRef.resolve().toString());
		if (origMethod != null) {
			habBox = (HabAttrBox) contMethodMap.get(origMethod);
		}
		if (habBox == null)
			return null;
		SootMethod method = habBox.getFastClone();
		ArrayList<Value> params = new ArrayList<Value>();
		// The worker goes first to match the fast clone's parameter list; for example a.foo(x)
		// becomes a.foo(worker, x).
		params.add(workerLocal);
		params.addAll(invokeExpr.getArgs());
		// The invoke kind is kept; the base is cast to Local, as invoke bases are locals in
		// Jimple.
		if (invokeExpr instanceof InstanceInvokeExpr) {
			Local baseLocal = (Local) ((InstanceInvokeExpr) invokeExpr).getBase();
			if (invokeExpr instanceof VirtualInvokeExpr) {
				return Jimple.v().newVirtualInvokeExpr(baseLocal, method.makeRef(), params);
			}
			if (invokeExpr instanceof InterfaceInvokeExpr) {
				return Jimple.v().newInterfaceInvokeExpr(baseLocal, method.makeRef(), params);
			}
			if (invokeExpr instanceof SpecialInvokeExpr) {
				return Jimple.v().newSpecialInvokeExpr(baseLocal, method.makeRef(), params);
			}
			throw new RuntimeException("Unsupport invoke: " + invokeExpr.getClass().getName());
		}
		if (invokeExpr instanceof StaticInvokeExpr) {
			return Jimple.v().newStaticInvokeExpr(method.makeRef(), params);
		}
		// Reached by invoke kinds other than the four handled above, such as dynamic invokes.
		throw new RuntimeException("Unsupport invoke: " + invokeExpr.getClass().getName());
	}

	/**
	 * Box a primitive return value; returns null for reference types.
	 */
	@Override
	protected Stmt genReturnObject(Value retValue, HabLocalGenerator lg) {
		// Types are checked in order and the first match wins. Each boxing branch assigns the
		// result of the matching valueOf method to a new local of the wrapper type and returns
		// that assignment for the caller to insert. RefType values yield null, and any other type
		// throws a RuntimeException.
		if (retValue.getType() instanceof IntegerType) {
			Local retLocal = lg.generateLocal(javaLangInteger.getType());
			return Jimple.v().newAssignStmt(retLocal,
					Jimple.v().newStaticInvokeExpr(integerValueOf.makeRef(), retValue));
		} else if (retValue.getType() instanceof ByteType) {
			Local retLocal = lg.generateLocal(javaLangByte.getType());
			return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(byteValueOf.makeRef(), retValue));
		} else if (retValue.getType() instanceof ShortType) {
			Local retLocal = lg.generateLocal(javaLangShort.getType());
			return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(shortValueOf.makeRef(), retValue));
		} else if (retValue.getType() instanceof LongType) {
			Local retLocal = lg.generateLocal(javaLangLong.getType());
			return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(longValueOf.makeRef(), retValue));
		} else if (retValue.getType() instanceof FloatType) {
			Local retLocal = lg.generateLocal(javaLangFloat.getType());
			return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(floatValueOf.makeRef(), retValue));
		} else if (retValue.getType() instanceof DoubleType) {
			Local retLocal = lg.generateLocal(javaLangDouble.getType());
			return Jimple.v().newAssignStmt(retLocal, Jimple.v().newStaticInvokeExpr(doubleValueOf.makeRef(), retValue));
		} else if (retValue.getType() instanceof BooleanType) {
			Local retLocal = lg.generateLocal(javaLangBoolean.getType());
			return Jimple.v().newAssignStmt(retLocal,
					Jimple.v().newStaticInvokeExpr(booleanValueOf.makeRef(), retValue));
		} else if (retValue.getType() instanceof RefType) {
			// Object type
			return null;
		} else
			throw new RuntimeException("Unsupport return type: " + retValue.getType());
	}

	/**
	 * Generate the main method: parse an optional leading "--nproc n", create the
	 * Runtime, create the main frame with the remaining arguments and start the
	 * workers.
	 */
	@Override
	public SootMethod buildMainFunc(SootClass declClass, HabAttrBox habBox) {
		// Builds public static void main(String[]) and adds it to declClass before the body is
		// filled in.
		SootMethod mainMethod = new SootMethod("main",
				Arrays.asList(new ArrayType[] { ArrayType.v(RefType.v("java.lang.String"), 1) }), VoidType.v(),
				Modifier.PUBLIC | Modifier.STATIC);
		JimpleBody mainBody = Jimple.v().newBody(mainMethod);
		mainMethod.setActiveBody(mainBody);
		declClass.addMethod(mainMethod);
		HabLocalGenerator lg = new HabLocalGenerator(mainBody);

		// Identical ref
		Local argsLocal = lg.generateLocal("args", mainMethod.getParameterType(0));
		mainBody.getUnits().add(Jimple.v().newIdentityStmt(argsLocal,
				Jimple.v().newParameterRef(mainMethod.getParameterType(0), 0)));

		// Process command line arguments
		// Handle [--nproc i]

		// int numProc;
		Local numProcLocal = lg.generateLocal("numProc", IntType.v());
		// Final numProc values: n from --nproc n; 2 when there are fewer than two arguments or the
		// first is not --nproc; 1 when parsing n throws NumberFormatException.
		mainBody.getUnits().add(Jimple.v().newAssignStmt(numProcLocal, IntConstant.v(0)));

		// int argsLength = args.length
		Local argsLenLocal = lg.generateLocal("argsLength", IntType.v());
		// Statements are appended in straight-line order; the two ifs and two gotos are inserted
		// afterwards at fixed anchors, so the final order differs from the order of construction.
		Stmt argsLenStmt = Jimple.v().newAssignStmt(argsLenLocal, Jimple.v().newLengthExpr(argsLocal));
		mainBody.getUnits().add(argsLenStmt);

		// String arg0 = args[0]
		Local arg0Local = lg.generateLocal("arg0", RefType.v("java.lang.String"));
		// Reached only when argsLength is at least 2, because the if inserted after the length
		// read jumps past this on fewer arguments.
		mainBody.getUnits()
				.add(Jimple.v().newAssignStmt(arg0Local, Jimple.v().newArrayRef(argsLocal, IntConstant.v(0))));

		// boolean equalsCond = arg0.equals("--nproc")
		Local condLocal = lg.generateLocal("equalsCond", BooleanType.v());
		Stmt equalsCondStmt = Jimple.v().newAssignStmt(condLocal, Jimple.v().newVirtualInvokeExpr(arg0Local,
				Scene.v().getSootClass("java.lang.String").getMethod("boolean equals(java.lang.Object)").makeRef(),
				StringConstant.v("--nproc")));
		mainBody.getUnits().add(equalsCondStmt);
		// String arg1 = args[1]
		Local arg1Local = lg.generateLocal("arg1", RefType.v("java.lang.String"));
		mainBody.getUnits()
				.add(Jimple.v().newAssignStmt(arg1Local, Jimple.v().newArrayRef(argsLocal, IntConstant.v(1))));

		// numProc = Integer.parseInt(arg1)
		mainBody.getUnits()
				.add(Jimple.v()
						.newAssignStmt(numProcLocal,
								Jimple.v()
										.newStaticInvokeExpr(Scene.v().getSootClass("java.lang.Integer")
												.getMethod("int parseInt(java.lang.String)").makeRef(), arg1Local)));
		// int restArgsLength = args.length - 2
		Local restArgsLenLocal = lg.generateLocal("restArgsLength", IntType.v());
		// Example: args [--nproc, 4, a, b] gives numProc 4 and restArgs [a, b], copied from index
		// 2.
		mainBody.getUnits().add(
				Jimple.v().newAssignStmt(restArgsLenLocal, Jimple.v().newSubExpr(argsLenLocal, IntConstant.v(2))));
		// String[] restArgs = new String[restArgsLength]
		Local restArgsLocal = lg.generateLocal("restArgs", mainMethod.getParameterType(0));
		mainBody.getUnits().add(Jimple.v().newAssignStmt(restArgsLocal,
				Jimple.v().newNewArrayExpr(RefType.v("java.lang.String"), restArgsLenLocal)));
		// System.arraycopy(args,2,restArgs,0,restArgsLength)
		mainBody.getUnits().add(
				Jimple.v()
						.newInvokeStmt(Jimple.v()
								.newStaticInvokeExpr(
										Scene.v().getSootClass("java.lang.System").getMethodByName("arraycopy")
												.makeRef(),
										Arrays.asList(new Immediate[] { argsLocal, IntConstant.v(2), restArgsLocal,
												IntConstant.v(0), restArgsLenLocal }))));
		// args = restArgs
		Stmt argsAssignStmt = Jimple.v().newAssignStmt(argsLocal, restArgsLocal);
		// Only here are the consumed options dropped; on a parse failure or a missing --nproc the
		// original args reach the main frame.
		mainBody.getUnits().add(argsAssignStmt);
		// Exception caught unit
		Local numFormatExcpLocal = lg.generateLocal("numberFormatException",
				RefType.v("java.lang.NumberFormatException"));
		// Handler of the NumberFormatException trap; parseInt runs before args is reassigned, so
		// args still holds the full input when this runs.
		Stmt caughtExcpStmt = Jimple.v().newIdentityStmt(numFormatExcpLocal, Jimple.v().newCaughtExceptionRef());
		mainBody.getUnits().add(caughtExcpStmt);
		// On NumberFormatException: numProc = 1
		Stmt assignStmt1 = Jimple.v().newAssignStmt(numProcLocal, IntConstant.v(1));
		mainBody.getUnits().add(assignStmt1);
		Stmt thenLastStmt = assignStmt1;
		// if (argsLength < 2) numProc = 2;
		Stmt assignStmt2 = Jimple.v().newAssignStmt(numProcLocal, IntConstant.v(2));
		mainBody.getUnits().add(assignStmt2);

		// Inserted right after the length read: with fewer than two arguments numProc becomes 2
		// and args[0] is never read.
		Stmt firstIfStmt = Jimple.v().newIfStmt(Jimple.v().newLtExpr(argsLenLocal, IntConstant.v(2)), assignStmt2);
		mainBody.getUnits().insertAfter(firstIfStmt, argsLenStmt);
		// if (arg0.equals("--nproc") == 0)
		Stmt secIfStmt = Jimple.v().newIfStmt(Jimple.v().newEqExpr(condLocal, IntConstant.v(0)), assignStmt2);
		// equals yields 0 for false, so any first argument other than --nproc also takes the
		// numProc = 2 path.
		mainBody.getUnits().insertAfter(secIfStmt, equalsCondStmt);

		// Runtime runtime = new Runtime(numProc, false)
		Local runtimeLocal = lg.generateLocal("runtime", habWFRuntime.getType());
		Stmt newRuntimeStmt = Jimple.v().newAssignStmt(runtimeLocal, Jimple.v().newNewExpr(habWFRuntime.getType()));
		mainBody.getUnits().add(newRuntimeStmt);
		Stmt gotoStmt = Jimple.v().newGotoStmt(newRuntimeStmt);
		// Ends the successful parse path by jumping over the handler and both defaults straight to
		// the Runtime creation.
		mainBody.getUnits().insertAfter(gotoStmt, argsAssignStmt); // Jump to new runtime

		// The second constructor argument is the constant 0, which is false for the boolean
		// parameter.
		SpecialInvokeExpr sie = Jimple.v().newSpecialInvokeExpr(runtimeLocal,
				habWFRuntime.getMethod("void <init>(int,boolean)").makeRef(),
				Arrays.asList(new Immediate[] { numProcLocal, IntConstant.v(0) }));
		mainBody.getUnits().add(Jimple.v().newInvokeStmt(sie));
		// goto new runtime
		mainBody.getUnits().insertAfter(Jimple.v().newGotoStmt(newRuntimeStmt), thenLastStmt);

		// Create main frame
		SootClass mainFrameClass = habBox.getFrameClass();
		SootMethod mainFrameConMethod = habBox.getFrameCon();
		Local mainFrameLocal = lg.generateLocal("mainFrame", mainFrameClass.getType());
		mainBody.getUnits()
				.add(Jimple.v().newAssignStmt(mainFrameLocal, Jimple.v().newNewExpr(mainFrameClass.getType())));
		// Frame constructor
		mainBody.getUnits().add(Jimple.v()
				.newInvokeStmt(Jimple.v().newSpecialInvokeExpr(mainFrameLocal, mainFrameConMethod.makeRef(), argsLocal)));
		// Start worker
		Stmt startWorkerStmt = Jimple.v().newInvokeStmt(
				Jimple.v().newVirtualInvokeExpr(runtimeLocal, habWFRuntimeStartWorkers.makeRef(), mainFrameLocal));
		// startWorkers is handed the main frame as the first work to run.
		mainBody.getUnits().add(startWorkerStmt);
		// Add trap for number format exception
		mainBody.getTraps().add(Jimple.v().newTrap(Scene.v().getSootClass("java.lang.NumberFormatException"),
				argsLenStmt, gotoStmt, caughtExcpStmt));
		// The trap registered just before this return covers the parsing from the length read up
		// to, but not including, the goto after args = restArgs, since a Soot trap's end bound is
		// exclusive.
		mainBody.getUnits().add(Jimple.v().newReturnVoidStmt());
		return mainMethod;
	}

	/**
	 * Generate the setReturnResult method in the frame class
	 */
	@Override
	protected SootMethod buildSetReturn(SootClass frameClass, Map local2FieldMap, HabAttrBox habBox) {
		// One switch case per continuation, in the same pc order as the fast clone's dispatch, so
		// frame.pc selects the case for the call that just returned.
		List contList = habBox.getContList();
		// Generate setReturnResult method
		SootMethod setRetMethod = new SootMethod("setReturnResult",
				Arrays.asList(new RefType[] { javaLangObject.getType() }), VoidType.v(), Modifier.PUBLIC);
		frameClass.addMethod(setRetMethod);
		JimpleBody setRetBody = Jimple.v().newBody(setRetMethod);
		setRetMethod.setActiveBody(setRetBody);
		HabLocalGenerator lg = new HabLocalGenerator(setRetBody);
		// Identical statement
		Local thisLocal = lg.generateLocal(frameClass.getType());
		setRetBody.getUnits().add(Jimple.v().newIdentityStmt(thisLocal, Jimple.v().newThisRef(frameClass.getType())));
		Local retObjLocal = lg.generateLocal(javaLangObject.getType());
		setRetBody.getUnits()
				.add(Jimple.v().newIdentityStmt(retObjLocal, Jimple.v().newParameterRef(javaLangObject.getType(), 0)));
		// Generate switch cases
		ArrayList<Stmt> targetList = new ArrayList<Stmt>();
		// Each case is either the unboxing sequence for a call that assigns its result, whose
		// first statement is the case target, or a bare void return. Example: contList [entry,
		// asyncCont, cont of x = foo()] gives return, return, and x's field set from the Object
		// for pc 2.
		for (int i = 0; i < contList.size(); i++) {
			Stmt contStmt = (Stmt) contList.get(i);
			// Retrieve call cont
			Stmt callContStmt = habBox.getCallCont(contStmt);
			if (callContStmt != null) {
				// Method call with return value
				Local retLocal = (Local) ((AssignStmt) callContStmt).getLeftOp();
				// The assigned local must have a frame field; genFrameClassFields adds one for
				// every call result from a method in methodNameMap, and a missing one throws.
				SootField retField = (SootField) local2FieldMap.get(retLocal);
				if (retField == null)
					throw new RuntimeException("Can't find corresponding frame class field for local: " + retLocal);
				Stmt targetStmt = createAssign(retLocal.getType(), lg, retObjLocal, setRetBody, thisLocal, retField);
				targetList.add(targetStmt);
				// Each unboxing case ends in its own return so it does not fall into the next
				// case.
				setRetBody.getUnits().add(Jimple.v().newReturnVoidStmt());
			} else {
				// Return null statement
				Stmt retStmt = Jimple.v().newReturnVoidStmt();
				setRetBody.getUnits().add(retStmt);
				targetList.add(retStmt);
			}
		}
		// Return statement after switch
		Stmt retStmt = Jimple.v().newReturnVoidStmt();
		// Default target of the switch for any pc outside the cases.
		setRetBody.getUnits().add(retStmt);

		// Insert switch statement
		Stmt tempLabel = (Stmt) setRetBody.getUnits().getPredOf(setRetBody.getFirstNonIdentityStmt());
		// Placed after the last identity statement, the Object parameter, so pc is read before any
		// case.
		Local pcLocal = lg.generateLocal(IntType.v());
		Stmt assignStmt = Jimple.v().newAssignStmt(pcLocal,
				Jimple.v().newInstanceFieldRef(thisLocal, habWFFramePC.makeRef()));
		setRetBody.getUnits().insertAfter(assignStmt, tempLabel);
		tempLabel = assignStmt;
		// With no targets the method keeps the pc load and the returns but gets no switch.
		if (targetList.size() == 0)
			return setRetMethod;
		Stmt switchStmt = Jimple.v().newTableSwitchStmt(pcLocal, 0, targetList.size() - 1, targetList, retStmt);
		setRetBody.getUnits().insertAfter(switchStmt, tempLabel);
		return setRetMethod;
	}

	/**
	 * Unbox the returned object and store it into the frame field; only integer
	 * types are supported.
	 */
	@Override
	protected Stmt createAssign(Type type, HabLocalGenerator lg, Local retObjLocal, Body setRetBody, Local thisLocal,
			SootField retField) {
		Stmt segStmt = null;
		// Emits a cast of the Object to Integer, an intValue call and a store of the int into
		// retField on this; the cast statement is returned as the case target. Example: for an int
		// field count it yields this.count = ((Integer) obj).intValue().
		if (type instanceof IntegerType) {
			Local defLocal = lg.generateLocal(type);
			Local defIntegerLocal = lg.generateLocal(javaLangInteger.getType());
			segStmt = Jimple.v().newAssignStmt(defIntegerLocal,
					Jimple.v().newCastExpr(retObjLocal, javaLangInteger.getType()));
			setRetBody.getUnits().add(segStmt);
			Stmt assignStmt = Jimple.v().newAssignStmt(defLocal,
					Jimple.v().newVirtualInvokeExpr(defIntegerLocal, integerIntValue.makeRef()));
			setRetBody.getUnits().add(assignStmt);
			assignStmt = Jimple.v().newAssignStmt(Jimple.v().newInstanceFieldRef(thisLocal, retField.makeRef()),
					defLocal);
			setRetBody.getUnits().add(assignStmt);
		} else
			throw new RuntimeException("Unsupport set return result type: " + type);
		return segStmt;
	}

	/**
	 * Generate frame class fields
	 * 
	 * @param origMethod
	 * @param frameClass
	 * @param local2FieldMap
	 * @param field2LocalMap
	 */
	@Override
	protected void genFrameClassFields(SootMethod origMethod, SootClass frameClass, Map local2FieldMap,
			Map field2LocalMap) {
		// Fields take the local's name and type, which is how the save and reload loops find them
		// again with declaresField(name, type).
		Body methodBody = origMethod.retrieveActiveBody();
		Iterator localIter = methodBody.getLocals().iterator();
		// New locals must be added to frame class
		while (localIter.hasNext()) {
			Local local = (Local) localIter.next();
			// isLocalNeededInFrame already drops locals named this; the identity check here also
			// drops the this-local when it has another name.
			if (isLocalNeededInFrame(local)) {
				// Non-static method and "this" reference must be skipped
				if ((!origMethod.isStatic()) && (methodBody.getThisLocal() == local)) {
					continue;
				}
				SootField field = new SootField(local.getName(), local.getType());
				frameClass.addField(field);
				local2FieldMap.put(local, field);
				field2LocalMap.put(field, local);
			}
		}
		// Extract return value of a method and add it to frame class
		Iterator unitIter = methodBody.getUnits().iterator();
		// Second pass: call results assigned to locals that the first pass skipped, such as
		// $-named ones, get fields too, because setReturnResult needs a field to store into.
		// Locals already mapped are skipped so no field is added twice.
		while (unitIter.hasNext()) {
			Stmt stmt = (Stmt) unitIter.next();
			if (!(stmt instanceof AssignStmt))
				continue;
			if (!stmt.containsInvokeExpr())
				continue;
			InvokeExpr invokeExpr = stmt.getInvokeExpr();
			// Only calls whose resolved target is in methodNameMap qualify; the left operand is
			// cast to Local, as Jimple assigns invoke results to locals.
			if (methodNameMap.containsKey(invokeExpr.getMethodRef().resolve().toString())) {
				Local retLocal = (Local) ((AssignStmt) stmt).getLeftOp();
				if (local2FieldMap.containsKey(retLocal)) {
					continue;
				}
				SootField field = new SootField(retLocal.getName(), retLocal.getType());
				frameClass.addField(field);
				local2FieldMap.put(retLocal, field);
				field2LocalMap.put(field, retLocal);
			}
		}

	}

	/**
	 * Names the frame class Outer$methodframe (method run of class A gives A$runframe), makes it
	 * an inner application class extending ActivationFrame and adds it to the Scene. Order
	 * matters: fields first, since the constructor reads local2FieldMap; then the constructor,
	 * which genFastClone calls; then both clones, which set the slow clone and contList; then
	 * execute and setReturnResult, which read those results. The fast clone must already be in
	 * habBox.
	 */
	@Override
	public SootClass buildFrameClass(SootMethod origMethod, Map contMethodMap, HabAttrBox habBox, Map local2FieldMap,
			Map field2LocalMap) {
		SootClass declClass = origMethod.getDeclaringClass();
		SootMethod fcMethod = habBox.getFastClone();
		// Create new frame class and add it to the scene
		SootClass frameClass = new SootClass(declClass.getName() + "$" + origMethod.getName() + "frame",
				fcMethod.getModifiers());
		frameClass.setOuterClass(declClass);
		frameClass.setSuperclass(habWFFrame);
		Scene.v().addClass(frameClass);
		frameClass.setApplicationClass();
		// Generate the body for frame class
		genFrameClassFields(origMethod, frameClass, local2FieldMap, field2LocalMap);
		// Only instance methods get the this$0 field, which the constructor stores and execute
		// reads to call the slow clone on the outer object.
		SootField frameThisOuter = null;
		// Static method should not has outer "this" reference
		if (!origMethod.isStatic()) {
			// Add self reference outer object field
			frameThisOuter = new SootField("this$0", declClass.getType());
		}
		// Build constructor
		SootMethod frameConMethod = buildFrameConSC(frameClass, declClass, fcMethod, origMethod, frameThisOuter, habBox,
				local2FieldMap);
		habBox.setFrameCon(frameConMethod);
		// Create fastclone and sc clone
		genFastClone(origMethod, frameClass, frameConMethod, contMethodMap, habBox);
		// Build frame exec slow method
		buildFrameExecSlow(frameClass, declClass, fcMethod, habBox.getSlowClone(), frameThisOuter);
		// Build Frame set return method
		buildSetReturn(frameClass, local2FieldMap, habBox);
		return frameClass;
	}

	/**
	 * Parameters are the outer object for instance methods, then, unless habBox marks an exec
	 * method, the original method's parameter types. Each one is stored into its frame field after
	 * the superclass <init>, which is found by name.
	 */
	@Override
	public SootMethod buildFrameConSC(SootClass frameClass, SootClass declClass, SootMethod fcMethod,
			SootMethod origMethod, SootField frameThisOuter, HabAttrBox habBox, Map local2FieldMap) {
		ArrayList paramTypeList = new ArrayList();
		if (!origMethod.isStatic()) {
			// Add outer "this" parameter
			paramTypeList.add(0, declClass.getType());
		}
		if (!habBox.isExecMethod()) {
			// Async body separated method doesn't need these parameters other than its
			// corresponding
			// method's declared local variables
			paramTypeList.addAll(origMethod.getParameterTypes());
		}
		SootMethod frameCon = new SootMethod("<init>", paramTypeList, VoidType.v(), Modifier.PUBLIC);
		frameClass.addMethod(frameCon);
		JimpleBody conBody = Jimple.v().newBody(frameCon);
		frameCon.setActiveBody(conBody);
		HabLocalGenerator lg = new HabLocalGenerator(conBody);
		// Identity statement
		Local conThisLocal = lg.generateLocal("this", frameClass.getType());
		conBody.getUnits().add(Jimple.v().newIdentityStmt(conThisLocal, Jimple.v().newThisRef(frameClass.getType())));
		// Invoke framework constructor
		SootMethod superConMethod = frameClass.getSuperclass().getMethodByName("<init>");
		// Identity statements are inserted before this call and field stores right after it, so
		// all identities stay ahead of any other statement. Because each store goes directly after
		// the super call, the stores end up in reverse parameter order.
		Stmt superConStmt = Jimple.v()
				.newInvokeStmt(Jimple.v().newSpecialInvokeExpr(conThisLocal, superConMethod.makeRef()));
		conBody.getUnits().add(superConStmt);
		// Assignment for parameters
		int paramCounter = 0;
		Stmt tempLabel = superConStmt;
		if (!origMethod.isStatic()) {
			// Assignment outer this parameter
			// Create outer this field
			frameClass.addField(frameThisOuter);
			Local outerThisLocal = lg.generateLocal(declClass.getType());
			// paramCounter gives the outer object index 0 when present, so original parameters
			// start at index 1 for instance methods and at 0 for static ones.
			Stmt identityStmt = Jimple.v().newIdentityStmt(outerThisLocal,
					Jimple.v().newParameterRef(declClass.getType(), paramCounter++));
			conBody.getUnits().insertBefore(identityStmt, tempLabel);
			Stmt assignStmt = Jimple.v().newAssignStmt(
					Jimple.v().newInstanceFieldRef(conThisLocal, frameThisOuter.makeRef()), outerThisLocal);
			conBody.getUnits().insertAfter(assignStmt, tempLabel);
		}

		if (!habBox.isExecMethod()) {
			for (int i = 0; i < origMethod.getParameterCount(); i++) {
				// Index i + 1 because the original body is shared with the fast clone, whose
				// identities were shifted up by one for the worker; parameter i of the original
				// now reads @parameter(i+1).
				Local paramLocal = origMethod.getActiveBody().getParameterLocal(i + 1);
				// Each parameter local must have a frame field here, which depends on
				// isLocalNeededInFrame accepting it.
				SootField paramField = (SootField) local2FieldMap.get(paramLocal);
				Local conParamLocal = lg.generateLocal(paramLocal.getType());
				Stmt identityStmt = Jimple.v().newIdentityStmt(conParamLocal,
						Jimple.v().newParameterRef(paramLocal.getType(), paramCounter++));
				conBody.getUnits().insertBefore(identityStmt, tempLabel);
				Stmt assignStmt = Jimple.v().newAssignStmt(
						Jimple.v().newInstanceFieldRef(conThisLocal, paramField.makeRef()), conParamLocal);
				conBody.getUnits().insertAfter(assignStmt, tempLabel);
			}
		}

		conBody.getUnits().add(Jimple.v().newReturnVoidStmt());
		return frameCon;
	}
	
	/**
	 * execute(Worker) calls the slow clone with the worker and this frame, on the outer object
	 * read from this$0 for instance methods or statically otherwise, and declares
	 * WorkerBlockedException as the clones do.
	 */
	@Override
	public SootMethod buildFrameExecSlow(SootClass frameClass, SootClass declClass, SootMethod fcMethod,
			SootMethod scMethod, SootField frameThisOuter) {
		SootMethod frameExecSlow = new SootMethod("execute", Arrays.asList(new RefType[] { habWFWorker.getType() }),
				VoidType.v(), Modifier.PUBLIC);
		frameClass.addMethod(frameExecSlow);
		JimpleBody execBody = Jimple.v().newBody(frameExecSlow);
		frameExecSlow.setActiveBody(execBody);
		frameExecSlow.addException(habWFFrameStolenException);
		HabLocalGenerator lg = new HabLocalGenerator(execBody);
		// Identity this pointer and worker
		Local execThis = Jimple.v().newLocal("this", frameClass.getType());
		execBody.getLocals().add(execThis);
		execBody.getUnits().add(Jimple.v().newIdentityStmt(execThis, Jimple.v().newThisRef(frameClass.getType())));
		Local worker = Jimple.v().newLocal("worker", habWFWorker.getType());
		execBody.getLocals().add(worker);
		execBody.getUnits().add(Jimple.v().newIdentityStmt(worker, Jimple.v().newParameterRef(habWFWorker.getType(), 0)));

		// Static-ness is read from the fast clone, which carries the original's modifiers;
		// execBody.getThisLocal() returns execThis from the identity above.
		if (fcMethod.isStatic()) {
			// Invoke static method
			InvokeStmt invokeStmt = Jimple.v()
					.newInvokeStmt(Jimple.v().newStaticInvokeExpr(scMethod.makeRef(), worker, execBody.getThisLocal()));
			execBody.getUnits().add(invokeStmt);
		} else {
			// Invoke non-static method
			Local outerObject = lg.generateLocal(declClass.getType());
			AssignStmt assignStmt = Jimple.v()
					.newAssignStmt(outerObject, Jimple.v().newInstanceFieldRef(execThis, frameThisOuter.makeRef()));
			execBody.getUnits().add(assignStmt);
			InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(
					Jimple.v().newVirtualInvokeExpr(outerObject, scMethod.makeRef(), worker, execThis));
			execBody.getUnits().add(invokeStmt);
		}

		execBody.getUnits().add(Jimple.v().newReturnVoidStmt());
		return frameExecSlow;
	}

	@Override
	public Local addLocalParamRefStmt(Body body, String name, Type paramType, int paramID) {
		Local newLocal = Jimple.v().newLocal(name, paramType);
		body.getLocals().add(newLocal);
		// Get the first statement
		Stmt thisStmt = null;
		if (body.getUnits().size() > 0) {
			thisStmt = (Stmt) body.getUnits().getFirst();
		}
		if ((thisStmt == null) || (!(thisStmt instanceof IdentityStmt))
				|| (!(((IdentityStmt) thisStmt).getRightOp() instanceof ThisRef))) {
			body.getUnits().addFirst(Jimple.v().newIdentityStmt(newLocal, Jimple.v().newParameterRef(paramType, paramID)));
		} else {
			body.getUnits().insertAfter(
					Jimple.v().newIdentityStmt(newLocal, Jimple.v().newParameterRef(paramType, paramID)), thisStmt);
		}
		return newLocal;
	}

	@Override
	protected void incParamRef(SootMethod method) {
		Body body = method.getActiveBody();
		int paramCount = method.getParameterCount();
		Iterator unitIter = body.getUnits().iterator();
		// The loop stops as soon as that many ParameterRefs were shifted; other identity and
		// ordinary statements are passed over. The body is expected to hold at least that many.
		while ((paramCount > 0)) {
			assert (unitIter.hasNext());
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof IdentityStmt) {
				IdentityStmt identityStmt = (IdentityStmt) stmt;
				Value value = identityStmt.getRightOp();
				if (value instanceof ParameterRef) {
					ParameterRef paramRef = (ParameterRef) value;
					paramRef.setIndex(paramRef.getIndex() + 1);
					paramCount--;
				}
			}
		}
	}

	@Override
	protected void incParamRef(SootMethod method, int fromParam) {
		Body body = method.getActiveBody();
		Iterator unitIter = body.getUnits().iterator();
		while ((unitIter.hasNext())) {
			Stmt stmt = (Stmt) unitIter.next();
			if (stmt instanceof IdentityStmt) {
				IdentityStmt identityStmt = (IdentityStmt) stmt;
				Value value = identityStmt.getRightOp();
				if (value instanceof ParameterRef) {
					ParameterRef paramRef = (ParameterRef) value;
					if (paramRef.getIndex() >= fromParam) {
						paramRef.setIndex(paramRef.getIndex() + 1);
					}
				}
			}
		}
	}

	/**
	 * Names starting with $ count as non-user locals; every other name counts as user-specified.
	 */
	@Override
	public boolean isUserSpecifiedLocal(Local local) {
		// Ignore all local variables start with $ in their names
		if (local.getName().charAt(0) == '$')
			return false;
		else
			return true;
	}

	@Override
	public boolean isThisParameter(Local local) {
		// Skip this locals
		if (local.getName().equals("this")) {
			return true;
		}
		return false;
	}

	/**
	 * Exact type match on java.lang.Throwable; locals of its subclasses are not caught here.
	 */
	@Override
	public boolean isThrowableObject(Local local) {
		// Skip throwable locals
		if (local.getType().equals(RefType.v("java.lang.Throwable"))) {
			return true;
		}
		return false;
	}

	/**
	 * Decides which locals get frame fields: names not starting with $, not named this, not typed
	 * exactly Throwable and not of the Worker type, the last compared by reference. The frame
	 * fields built from this choice drive every save and reload loop in the clones.
	 */
	@Override
	public boolean isLocalNeededInFrame(Local local) {
		// Ignore locals starting with $
		if (!isUserSpecifiedLocal(local))
			return false;
		// Ignore this
		if (isThisParameter(local)) {
			return false;
		}
		// Ignore throwable
		if (isThrowableObject(local)) {
			return false;
		}
		// Ignore worker
		if (local.getType() == habWFWorker.getType()) {
			return false;
		}
		return true;
	}

	/**
	 * Add the new local into the body, then add identity statement for the newly
	 * added local variable
	 * 
	 * @param body
	 * @param name
	 * @param paramType
	 * @param paramNum
	 * @return
	 */
	@Override
	public Local addLocalAndParamRefStmt(Body body, String name, Type paramType, int paramNum) {
		// Equivalent to addLocal followed by addParamRefStmt, so the identity lands after a
		// leading this identity if there is one.
		Local newLocal = addLocal(body, name, paramType);
		addParamRefStmt(body, newLocal, paramType, paramNum);
		return newLocal;
	}

	/**
	 * Add new local and this reference
	 * 
	 * @param body
	 * @param name
	 * @param rType
	 * @return
	 */
	@Override
	public Local addLocalAndThisRefStmt(Body body, String name, RefType rType) {
		Local thisLocal = addLocal(body, name, rType);
		addThisRefStmt(body, thisLocal, rType);
		return thisLocal;
	}

	@Override
	public Local addLocal(Body body, String name, Type type) {
		Local newLocal = Jimple.v().newLocal(name, type);
		body.getLocals().add(newLocal);
		return newLocal;
	}

	@Override
	public void addParamRefStmt(Body body, Local leftOp, Type paramType, int paramNum) {
		Stmt thisStmt = null;
		if (body.getUnits().size() > 0) {
			thisStmt = (Stmt) body.getUnits().getFirst();
		}
		// Same placement rule as addLocalParamRefStmt: after a leading this identity, else first
		// in the body; an empty body takes the identity as its only unit.
		if ((thisStmt == null) || (!(thisStmt instanceof IdentityStmt))
				|| (!(((IdentityStmt) thisStmt).getRightOp() instanceof ThisRef))) {
			body.getUnits().addFirst(Jimple.v().newIdentityStmt(leftOp, Jimple.v().newParameterRef(paramType, paramNum)));
		} else {
			body.getUnits().insertAfter(
					Jimple.v().newIdentityStmt(leftOp, Jimple.v().newParameterRef(paramType, paramNum)), thisStmt);
		}
	}

	/**
	 * Puts the this identity at the front unconditionally, so calling it after parameter
	 * identities were added still leaves this first.
	 */
	@Override
	public void addThisRefStmt(Body body, Local leftOp, RefType rType) {
		// Add identify ref for "this" reference
		body.getUnits().addFirst(Jimple.v().newIdentityStmt(leftOp, Jimple.v().newThisRef(rType)));
	}
	
}
