/*
 * Rewrites each next, signal and wait region statement of a Jimple body into calls on the current
 * runtime activity. hjNextTransform walks the units and hands each region statement to a handler.
 * The handlers do not touch the body; instead they record, in shared collections, the statements
 * to insert after an anchor statement, the traps to add and the region statements to delete. After
 * the walk, the insertions, traps and deletions are applied in that order. Signal and wait each
 * become a single no-argument call, while a next with a connected exit region becomes a counted
 * loop around its clause, guarded by a trap that turns any Throwable into an Error.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import soot.Body;
import soot.BodyTransformer;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.jimple.factory.HjClassFactory;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.IntType;
import soot.Local;
import soot.RefType;
import soot.Scene;
import soot.Singletons;
import soot.SootClass;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Trap;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.jimple.BinopExpr;
import soot.jimple.CaughtExceptionRef;
import soot.jimple.ConditionExpr;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.NewExpr;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StmtBody;
import soot.jimple.StringConstant;
import soot.jimple.VirtualInvokeExpr;
import soot.util.Chain;

public class HjNextTranslator extends BodyTransformer {
	/**
	 * Takes the Soot Singletons token and ignores it; callers use the shared instance returned by
	 * v().
	 */
	public HjNextTranslator(Singletons.Global g) {
	}
	
	private static final HjNextTranslator instance = new HjNextTranslator(null);

	public static HjNextTranslator v() {
		return instance;
	}
	
	
	@Override
	protected void internalTransform(Body b, String phaseName, Map options) {
		hjNextTransform(b, phaseName, options);
	}
	
	protected void hjNextTransform(Body body, String phaseName, Map options) {

		// The body is assumed to be a StmtBody, and the cast fails otherwise.
		StmtBody sBody = (StmtBody) body;
		Chain units = sBody.getUnits();

		// Maps an anchor statement to the statements placed right after it, in list order; a later
		// put for the same anchor replaces the earlier list.
		HashMap<Stmt, ArrayList<Stmt>> rtStmtMap = new HashMap<Stmt, ArrayList<Stmt>>();
		ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
		ArrayList<Trap> rtTraps = new ArrayList<Trap>();
		HabLocalGenerator lg = new HabLocalGenerator(body);
		RegionStmt currentAsyncStmt = null;

		// Handlers only record changes, so the unit chain is not modified while this iterator
		// walks it.
		Iterator stmtIt = units.iterator();
		while (stmtIt.hasNext()) {
			Stmt stmt = (Stmt) stmtIt.next();

			// translate next, signal and wait regions
			if (stmt instanceof RegionStmt) {
				Region region = ((RegionStmt) stmt).getRegionExpr();
				if (region instanceof NextRegionExpr) {
					handleNextRegion((RegionStmt) stmt, body, lg, rtStmtMap, removeStmts, rtTraps);
				} else if (region instanceof SignalRegionExpr) {
					handleSignalRegion((RegionStmt) stmt, lg, rtStmtMap, removeStmts);
				} else if (region instanceof WaitRegionExpr) {
					handleWaitRegion((RegionStmt) stmt, lg, rtStmtMap, removeStmts);
				}
			}
		}

		Iterator rtStmtIter = rtStmtMap.keySet().iterator();
		while (rtStmtIter.hasNext()) {
			Stmt stmt = (Stmt) rtStmtIter.next();

			ArrayList<Stmt> rtStmts = rtStmtMap.get(stmt);
			Iterator<Stmt> stmtIter = rtStmts.iterator();
			while (stmtIter.hasNext()) {
				Stmt rtStmt = stmtIter.next();
				// Each new statement goes after the one inserted before it, so the list [a, b]
				// after anchor s yields s, a, b.
				body.getUnits().insertAfter(rtStmt, stmt);
				stmt = rtStmt;
			}
		}

		Iterator<Trap> trapIter = rtTraps.iterator();
		while (trapIter.hasNext()) {
			body.getTraps().add(trapIter.next());
		}

		// Region statements are deleted last because the insertions above use them as anchors.
		Iterator<Stmt> stmtIter = removeStmts.iterator();
		while (stmtIter.hasNext()) {
			body.getUnits().remove(stmtIter.next());
		}
	}
	
	/**
	 * Appends two statements to rtStmts: the allocation of a fresh StringBuffer local, then the
	 * special invoke of its no-argument constructor. Returns that local; nothing is inserted into
	 * the body here.
	 */
	private Local createStringBuffer(HabLocalGenerator lg, ArrayList<Stmt> rtStmts) {
		Local local = lg.generateLocal(RefType.v("java.lang.StringBuffer"));
		NewExpr newExpr = Jimple.v().newNewExpr(RefType.v("java.lang.StringBuffer"));
		Stmt assign = Jimple.v().newAssignStmt(local, newExpr);
		rtStmts.add(assign);

		SootClass stringBufferClass = Scene.v().getSootClass("java.lang.StringBuffer");
		SootMethodRef initRef = Scene.v().makeMethodRef(stringBufferClass, "<init>", new ArrayList<Type>(),
				VoidType.v(), false);
		SpecialInvokeExpr invoke = Jimple.v().newSpecialInvokeExpr(local, initRef);

		Stmt invokeStmt = Jimple.v().newInvokeStmt(invoke);
		rtStmts.add(invokeStmt);

		return local;
	}
	
	protected void handleNextRegion(RegionStmt nextRegionStmt, Body body, HabLocalGenerator lg,
			HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmt, ArrayList<Trap> rtTraps) {

		// Next without a connected exit region - simply call doNext()
		if (nextRegionStmt.getConnect() == null) {
			// The region statement is replaced by fetching the current activity and calling
			// doNext() on it.
			ArrayList<Stmt> rtStmts = new ArrayList<Stmt>();

			SootMethod doNextMethod = HjClassFactory.hjWshActivity().getMethod("doNext", new ArrayList<Type>(),
					VoidType.v());
			Local activityLocal = lg.generateLocal(HjClassFactory.hjWshActivity().getType());
			Stmt assignStmt = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocal);
			rtStmts.add(assignStmt);

			VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, doNextMethod.makeRef(),
					new ArrayList<Value>());
			Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
			rtStmts.add(invokeStmt);

			// add extra statements
			rtStmtMap.put(nextRegionStmt, rtStmts);

			// remove the region statement
			removeStmt.add(nextRegionStmt);
		}

		// Next with a clause - invoke doNext1(), run the clause while the counter it
		// returns is positive, decreasing it each time, and finally invoke doNext2()
		else {
			// predRTStmts go right after the next region statement and succRTStmts right after the
			// exit region statement, so the original clause body ends up between them.
			ArrayList<Stmt> predRTStmts = new ArrayList<Stmt>();
			ArrayList<Stmt> succRTStmts = new ArrayList<Stmt>();
			Stmt exitRegionStmt = nextRegionStmt.getConnect();
			NextRegionExpr regionExpr = (NextRegionExpr) nextRegionStmt.getRegionExpr();

			// The region's operation id is the only argument passed to doNext1.
			StringConstant nextOpId = StringConstant.v(regionExpr.getNextOperationId());

			SootClass errorClass = Scene.v().getSootClass("java.lang.Error");
			SootClass throwableClass = Scene.v().getSootClass("java.lang.Throwable");
			SootClass stringClass = Scene.v().getSootClass("java.lang.String");
			
			ArrayList typeList = new ArrayList();
			typeList.add(stringClass.getType());
			SootMethod doNext1Method = HjClassFactory.hjWshActivity().getMethod("doNext1", typeList, IntType.v());
			SootMethod doNext2Method = HjClassFactory.hjWshActivity().getMethod("doNext2", new ArrayList<Type>(),
                                                                               VoidType.v());
			
			Local activityLocal1 = lg.generateLocal(HjClassFactory.hjWshActivity().getType());
			Stmt assignStmt = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocal1);
			predRTStmts.add(assignStmt);
			// A second activity local is fetched at the loop exit, so doNext2 is called on the
			// activity that is current at that point.
			Local activityLocal2 = lg.generateLocal(HjClassFactory.hjWshActivity().getType());
			assignStmt = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocal2);
			// This label is not yet in any list; it is appended to succRTStmts later, and the if
			// below jumps to it.
			Stmt loopExitLabel = assignStmt;

			Local loopIterLocal = lg.generateLocal(IntType.v());
			ArrayList paramList = new ArrayList();
			paramList.add(nextOpId);
			VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal1, doNext1Method.makeRef(),
					paramList);
			assignStmt = Jimple.v().newAssignStmt(loopIterLocal, virtualInvoke);
			predRTStmts.add(assignStmt);

			// Worked example: if doNext1 returns 2, the if falls through and the clause runs, then
			// the counter becomes 1 and the goto returns to the if. The clause runs again, the
			// counter becomes 0, and the if exits to doNext2. A return of 0 or less skips the
			// clause entirely.
			ConditionExpr condExpr = Jimple.v().newLeExpr(loopIterLocal, IntConstant.v(0));
			IfStmt ifStmt = Jimple.v().newIfStmt(condExpr, loopExitLabel);
			predRTStmts.add(ifStmt);
			Stmt loopEntryLabel = ifStmt;

			// Read before any insertion, so this is the first original statement after the region
			// statement, and the trap starts there.
			Stmt singleStartLabel = (Stmt) body.getUnits().getSuccOf(nextRegionStmt);

			// decrease DoNext1 counter
			BinopExpr binExpr = Jimple.v().newAddExpr(loopIterLocal, IntConstant.v(-1));
			assignStmt = Jimple.v().newAssignStmt(loopIterLocal, binExpr);
			// The decrement is placed after the catch clause; the goto built next lets normal
			// completion of the clause jump over the handler to reach it.
			Stmt iterDecLabel = assignStmt;

			// skip the catch clause and go to the counter decrement
			Stmt gotoStmt = Jimple.v().newGotoStmt(iterDecLabel);
			succRTStmts.add(gotoStmt);

			//////////// begin catch clause ////////////
			Stmt singleFinishLabel = gotoStmt;
			// The end unit of a Soot trap is exclusive, so with the goto as the end, the trap
			// guards the clause body but none of the statements built here.
			CaughtExceptionRef exceptRef = Jimple.v().newCaughtExceptionRef();
			Local exceptLocal = lg.generateLocal(throwableClass.getType());
			assignStmt = Jimple.v().newIdentityStmt(exceptLocal, exceptRef);
			succRTStmts.add(assignStmt);
			// Handler entry: the caught Throwable is bound to exceptLocal, and a new Error
			// carrying only a fixed message is thrown in its place.
			Stmt handlerLabel = assignStmt;

			// create new Error(string)
			Local errorLocal = lg.generateLocal(errorClass.getType());
			NewExpr newExpr = Jimple.v().newNewExpr(errorClass.getType());
			assignStmt = Jimple.v().newAssignStmt(errorLocal, newExpr);
			succRTStmts.add(assignStmt);

			typeList = new ArrayList();
			typeList.add(stringClass.getType());
			SootMethod initMethod = errorClass.getMethod("<init>", typeList, VoidType.v());
			paramList = new ArrayList();
			paramList.add(StringConstant.v("ERROR: Runtime exception encountered in NEXT-WITH-SINGLE statement"));
			SpecialInvokeExpr specInvokeExpr = Jimple.v().newSpecialInvokeExpr(errorLocal, initMethod.makeRef(),
					paramList);
			InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(specInvokeExpr);
			succRTStmts.add(invokeStmt);

			// throw error
			succRTStmts.add(Jimple.v().newThrowStmt(errorLocal));
			//////////// end catch clause ////////////

			// decrease DoNext1 counter
			succRTStmts.add(iterDecLabel);

			// jump back to loop entry
			gotoStmt = Jimple.v().newGotoStmt(loopEntryLabel);
			// Returns to the if, which re-tests the decremented counter.
			succRTStmts.add(gotoStmt);

			// loop exit label
			succRTStmts.add(loopExitLabel);

			// call doNext2()
			virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal2, doNext2Method.makeRef(),
					new ArrayList<Value>());
			invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
			succRTStmts.add(invokeStmt);

			// add extra statements
			rtStmtMap.put(nextRegionStmt, predRTStmts);
			// One region registers two anchors: the entry gets the loop head, and the exit gets
			// the loop tail and the doNext2 call.
			rtStmtMap.put(exitRegionStmt, succRTStmts);

			// add extra traps
			rtTraps.add(Jimple.v().newTrap(throwableClass, singleStartLabel, singleFinishLabel, handlerLabel));

			// remove the region statements
			removeStmt.add(nextRegionStmt);
			// Both region markers are deleted once the generated code has been inserted around
			// them.
			removeStmt.add(exitRegionStmt);
		}
	}
	
	protected void handleWaitRegion(RegionStmt waitRegionStmt, HabLocalGenerator lg,
			HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmt) {
		handlePhaserOperationRegion(waitRegionStmt, "doWait", lg, rtStmtMap, removeStmt);
	}
	
	protected void handleSignalRegion(RegionStmt signalRegionStmt, HabLocalGenerator lg,
			HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmt) {
		handlePhaserOperationRegion(signalRegionStmt, "doSignal", lg, rtStmtMap, removeStmt);
	}
	
	/**
	 * Shared by signal and wait: replaces the region statement with a virtual call of the named
	 * no-argument void method on the current activity. The method is looked up on the Scene class
	 * hj.runtime.wsh.Activity.
	 */
	private void handlePhaserOperationRegion(RegionStmt phaserOperationRegionStmt, String phaserOperationName,
			HabLocalGenerator lg, HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmt) {

		SootClass hjActivityClass = Scene.v().getSootClass("hj.runtime.wsh.Activity");
		SootMethod doPhaserOperationMethod = hjActivityClass.getMethod(phaserOperationName, new ArrayList<Type>(),
				VoidType.v());

		ArrayList<Stmt> rtStmts = new ArrayList<Stmt>();

		Local activityLocal = lg.generateLocal(hjActivityClass.getType());
		Stmt assignStmt = HjStmtFactory.getCurrentActivity_HjWshActivity(activityLocal);
		rtStmts.add(assignStmt);

		VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(activityLocal, doPhaserOperationMethod.makeRef(),
				new ArrayList<Value>());
		Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
		rtStmts.add(invokeStmt);

		// add extra statements
		rtStmtMap.put(phaserOperationRegionStmt, rtStmts);

		// remove the region statement
		removeStmt.add(phaserOperationRegionStmt);
	}
}
