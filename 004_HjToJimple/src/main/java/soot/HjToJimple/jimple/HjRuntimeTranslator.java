/*
 * Rewrites the region markers (async, finish, atomic, isolated, loop) in Soot Jimple bodies into
 * calls on the HJ runtime, as a BodyTransformer reached through the shared instance from v().
 * internalTransform may first wrap a public static main in a generated Main activity class, then
 * runs hjRuntimeTransform, which walks the body's statements with one iterator. Each region
 * handler takes statements from that same iterator up to its exit marker and records its changes:
 * generated statements in rtStmtMap, inserted before their key statement; new traps in rtTraps;
 * markers and moved statements in removeStmts. These changes are applied only after the walk. An
 * async region's statements are moved into the runHjTask method of a new class extending
 * hj.runtime.wsh.Activity, captured locals become constructor-set fields, and that task body is
 * transformed recursively. Generated classes gather in extraClasses, lose their nops, and are
 * added to the Scene as application classes.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import soot.ArrayType;
import soot.Body;
import soot.BodyTransformer;
import soot.BooleanType;
import soot.G;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.jimple.factory.HjClassFactory;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.HjObject;
import soot.IntType;
import soot.Local;
import soot.Modifier;
import soot.Scene;
import soot.Singletons;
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
import soot.jimple.CaughtExceptionRef;
import soot.jimple.EnterMonitorStmt;
import soot.jimple.ExitMonitorStmt;
import soot.jimple.Expr;
import soot.jimple.FieldRef;
import soot.jimple.GotoStmt;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.LookupSwitchStmt;
import soot.jimple.NewExpr;
import soot.jimple.NopStmt;
import soot.jimple.ParameterRef;
import soot.jimple.ReturnStmt;
import soot.jimple.ReturnVoidStmt;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StmtBody;
import soot.jimple.TableSwitchStmt;
import soot.jimple.ThrowStmt;
import soot.jimple.VirtualInvokeExpr;
import soot.options.Options;
import soot.tagkit.EnclosingTag;
import soot.tagkit.SyntheticTag;
import soot.util.Chain;
import soot.util.HashChain;

/**
 * Per-body state lives in instance fields that each internalTransform call overwrites, so
 * transforming two bodies at once through the shared instance would mix their generated classes
 * and this locals.
 */
public class HjRuntimeTranslator extends BodyTransformer {
	/**
	 * The Singletons.Global argument is ignored; the instance handed out by v() is built with
	 * null.
	 */
	public HjRuntimeTranslator(Singletons.Global g) {
	}

	private static final HjRuntimeTranslator instance = new HjRuntimeTranslator(null);

	public static HjRuntimeTranslator v() {
		return instance;
	}

	@Override
	protected void internalTransform(Body b, String phaseName, Map opts) {
		// Runs once per method body. extraClasses collects the classes generated for this body, which
		// are added to the Scene as application classes at the end.
		SootMethod m = b.getMethod();
		// extraClasses is an instance field, so without this clear the classes from the previous
		// body would be cleaned and added to the Scene a second time.
		extraClasses.clear();

		if (Options.v().verbose())
			G.v().out.println("MPIR: " + b);
		// startsWith("main") together with a length of 4 accepts only the exact name "main". The
		// runtime flag picks between two wrappers that differ only in whether the generated class
		// also gets the STATIC modifier.
		if (m.isStatic() && m.isPublic() && m.getName().startsWith("main")
				&& m.getName().length() == 4) {
			if (TargetedHjRuntime.isRuntimeWorkStealingHelpFirst())
				createHabMainClass(b);
			else
				createMainClass(b);
		}

		// These two fields are set once from the outermost body and are not changed by the
		// recursive transforms of task bodies. createTaskMethod therefore always hands
		// AccessMethods the original method's body and this local, however deeply asyncs are
		// nested.
		origBody = b;
		if (!b.getMethod().isStatic())
			origThisLocal = b.getThisLocal();
		else
			origThisLocal = null;
		// Passing null for outerBranchItems marks this as the top-level call, which is the only
		// call that patches the recorded trap units at the end.
		hjRuntimeTransform(b, phaseName, opts, null);
		// createTaskMethod uses nops to mark jump targets, so nops are removed only after all
		// regions have been translated. Only the methods of the generated classes are cleaned; the
		// original body keeps any nops it has.
		nopElimination(extraClasses.iterator());
		for (SootClass c : extraClasses) {
			Scene.v().addClass(c);
			c.setApplicationClass();
		}
	}

	protected ArrayList<SootClass> extraClasses = new ArrayList<SootClass>();
	protected Body origBody;
	protected Local origThisLocal;

	/*
	 * Removes the nop statements from all methods of the given classes.
	 */
	protected void nopElimination(Iterator<SootClass> classIt) {
		@SuppressWarnings("rawtypes")
		Iterator stmtIt;
		// Nops are first collected and then removed after the scan, so the unit chain is not
		// changed while its iterator is still in use.
		ArrayList<Stmt> nopsList = new ArrayList<Stmt>();
		Stmt stmt;
		while (classIt.hasNext()) {
			SootClass c = classIt.next();
			Iterator<SootMethod> mIt = c.methodIterator();
			while (mIt.hasNext()) {
				SootMethod m = mIt.next();
				// Each generated method gets an active body through setActiveBody, so
				// retrieveActiveBody returns the body built here.
				Body b = m.retrieveActiveBody();
				StmtBody sb = (StmtBody) b;
				Chain units = sb.getUnits();

				stmtIt = units.iterator();
				while (stmtIt.hasNext()) {
					stmt = (Stmt) stmtIt.next();
					if (stmt instanceof NopStmt)
						nopsList.add(stmt);
				}
				Iterator<Stmt> it = nopsList.iterator();
				while (it.hasNext())
					b.getUnits().remove(it.next());

				// The list is reused for the next method, so it must be emptied here; otherwise
				// the next method would try to remove nops that belong to another body.
				nopsList.clear();
			}
		}

	}

	/*
	 * Prints the bodies of all methods of the given classes in verbose mode.
	 */
	protected void checkAll(Iterator<SootClass> classIt) {
		while (classIt.hasNext()) {
			Iterator<SootMethod> mIt = classIt.next().methodIterator();
			while (mIt.hasNext())
				if (Options.v().verbose())
					G.v().out.println(
							"Method Body: "
									+ mIt.next().retrieveActiveBody());
		}
	}

	/*
	 * Creates a Main activity class whose runHjTask method invokes the
	 * program's main method, so that main is run as a task of the Activity
	 * hierarchy.
	 */
	protected void createMainClass(Body mainBody) {
		// The wrapper is named Outer$Main and is nested in the class that declares main, so one
		// such class exists per class that has a main.
		SootClass mc = mainBody.getMethod().getDeclaringClass();
		SootClass activityClass = new SootClass(mc.getName() + "$" + "Main",
				Modifier.STATIC | Modifier.PUBLIC);

		activityClass.setOuterClass(mc);
		activityClass.setSuperclass(Scene.v().getSootClass(
				"hj.runtime.wsh.Activity"));

		FieldRef ins_ref;

		// add the form parameter to the class
		HashMap<Local, SootField> classParams = new HashMap<Local, SootField>();

		// Only the first parameter type of main is read, and it becomes the type of the form
		// field. A main with no parameters would make t.next() throw NoSuchElementException.
		Iterator t = mainBody.getMethod().getParameterTypes().iterator();
		Type form_type = (Type) t.next();

		SootField field = new SootField("form", form_type, Modifier.FINAL
				| Modifier.PRIVATE);
		field.addTag(new SyntheticTag());
		activityClass.addField(field);

		// create main method for activity
		JimpleBody newBody = Jimple.v().newBody();
		SootMethod method = new SootMethod("runHjTask", new ArrayList(),
				VoidType.v(), Modifier.PUBLIC);
		newBody.setMethod(method);
		method.setActiveBody(newBody);
		method.setDeclaringClass(activityClass);
		activityClass.addMethod(method);

		// runHjTask is built as: tl := @this; form = tl.form; staticinvoke main(form); return. The
		// identity statement must come first, which is why it is added before the field load.
		Local thisLocal = Jimple.v().newLocal("tl", activityClass.getType());
		newBody.getLocals().add(thisLocal);
		newBody.getUnits().add(
				Jimple.v().newIdentityStmt(thisLocal,
						Jimple.v().newThisRef(activityClass.getType())));

		Local formLocal = Jimple.v().newLocal("form", field.getType());
		newBody.getLocals().add(formLocal);
		ins_ref = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
		Stmt asn = Jimple.v().newAssignStmt(formLocal, ins_ref);
		newBody.getUnits().add(asn);

		ArrayList mainPrms = new ArrayList();
		mainPrms.add(formLocal);

		// makeRef on main's own method builds the call to the original static main, so the user
		// code stays in place and is only called from the activity.
		Expr s_invoke = Jimple.v().newStaticInvokeExpr(
				mainBody.getMethod().makeRef(), mainPrms);
		Stmt inv = Jimple.v().newInvokeStmt(s_invoke);
		newBody.getUnits().add(inv);
		newBody.getUnits().add(Jimple.v().newReturnVoidStmt());

		// add the isHjTaskReady status method
		createStatusMethod(activityClass);

		// Registering formLocal→form makes createInitMethod build a one-argument constructor that
		// stores its argument into form before calling Activity.<init>().
		classParams.put(formLocal, field);
		createInitMethod(activityClass, classParams);
		extraClasses.add(activityClass);
	}
	/**
	 * Builds the same Main activity as createMainClass, except that the class gets only the PUBLIC
	 * modifier and not STATIC.
	 */
	protected void createHabMainClass(Body mainBody) {
		SootClass mc = mainBody.getMethod().getDeclaringClass();
		SootClass activityClass = new SootClass(mc.getName() + "$" + "Main",
				Modifier.PUBLIC);

		activityClass.setOuterClass(mc);
		activityClass.setSuperclass(Scene.v().getSootClass("hj.runtime.wsh.Activity"));

		FieldRef ins_ref;

		// add the form parameter to the class
		HashMap<Local, SootField> classParams = new HashMap<Local, SootField>();

		Iterator t = mainBody.getMethod().getParameterTypes().iterator();
		Type form_type = (Type) t.next();

		SootField field = new SootField("form", form_type, Modifier.FINAL | Modifier.PRIVATE);
		field.addTag(new SyntheticTag());
		activityClass.addField(field);

		// create main method for activity
		JimpleBody newBody = Jimple.v().newBody();
		SootMethod method = new SootMethod("runHjTask", new ArrayList(),VoidType.v(),Modifier.PUBLIC);
		newBody.setMethod(method);
		method.setActiveBody(newBody);
		method.setDeclaringClass(activityClass);
		activityClass.addMethod(method);

		Local thisLocal = Jimple.v().newLocal("tl", activityClass.getType());
		newBody.getLocals().add(thisLocal);
		newBody.getUnits().add(
				Jimple.v().newIdentityStmt(thisLocal,
						Jimple.v().newThisRef(activityClass.getType())));

		Local formLocal = Jimple.v().newLocal("form", field.getType());
		newBody.getLocals().add(formLocal);
		ins_ref = Jimple.v().newInstanceFieldRef(thisLocal, field.makeRef());
		Stmt asn = Jimple.v().newAssignStmt(formLocal, ins_ref);
		newBody.getUnits().add(asn);

		ArrayList mainPrms = new ArrayList();
		mainPrms.add(formLocal);

		Expr s_invoke = Jimple.v().newStaticInvokeExpr(mainBody.getMethod().makeRef(), mainPrms);
		Stmt inv = Jimple.v().newInvokeStmt(s_invoke);
		newBody.getUnits().add(inv);
		newBody.getUnits().add(Jimple.v().newReturnVoidStmt());

		// add the isHjTaskReady status method
		createStatusMethod(activityClass);

		classParams.put(formLocal, field);
		createInitMethod(activityClass, classParams);
		extraClasses.add(activityClass);
	}	
	
	/*
	 * The actual translation implementation starts here. It is also called
	 * recursively on the bodies of the task methods created for async
	 * regions.
	 */
	protected void hjRuntimeTransform(Body b, String phaseName, Map opts,
			ArrayList outerBranchItems) {
		// Region markers exist only in statement bodies, so the body is handled through its
		// StmtBody unit chain.
		StmtBody sb = (StmtBody) b;
		Chain units = sb.getUnits();
		Region r;
		HashMap<Stmt, ArrayList<Stmt>> rtStmtMap = new HashMap<Stmt, ArrayList<Stmt>>();
		ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
		ArrayList<Trap> rtTraps = new ArrayList<Trap>();
		// branchItems is a flat list filled by checkTraps, with each moved Trap followed by its
		// begin, end and handler units. Nested calls append to the caller's list, so the whole
		// tree shares one list.
		ArrayList branchItems;
		if (outerBranchItems != null)
			branchItems = outerBranchItems;
		else
			branchItems = new ArrayList();

		// find all region stmts
		Iterator stmtIt = units.iterator();
		// The handlers take statements from stmtIt themselves, up to and including their exit
		// marker. When one returns, this loop goes on after the whole region, so statements inside
		// a handled region never reach this dispatch.
		while (stmtIt.hasNext()) {
			Stmt stmt = (Stmt) stmtIt.next();
			if (stmt instanceof RegionStmt) {
				r = ((RegionStmt) stmt).getRegionExpr();
				if (r instanceof AsyncRegionExpr)
					handleAsyncRegion((RegionStmt) stmt, b, stmtIt, rtStmtMap,
							removeStmts, branchItems);
				else if (r instanceof FinishRegionExpr) {
					// Only finish regions depend on the runtime flag: the Hab variant emits
					// startFinish/stopFinish calls, while the other asks ActivityClassBuilder for
					// its statements.
					if(TargetedHjRuntime.isRuntimeWorkStealingHelpFirst())
						handleHabFinishRegion((RegionStmt) stmt, b, stmtIt, rtStmtMap,
								removeStmts, rtTraps, branchItems);
					else
						handleFinishRegion((RegionStmt) stmt, b, stmtIt, rtStmtMap,
								removeStmts, rtTraps, branchItems);
				} else if (r instanceof AtomicRegionExpr) {
					handleAtomicRegion((RegionStmt) stmt, b, stmtIt, rtStmtMap,
							removeStmts, rtTraps, branchItems, false);
				} else if (r instanceof IsolatedRegionExpr) {
					handleIsolatedRegion((RegionStmt) stmt, b, stmtIt,
							rtStmtMap, removeStmts, rtTraps, branchItems);
				} else if (r instanceof LoopRegionExpr) {
					// Loop regions produce no runtime code; only their two markers are dropped.
					handleLoopRegion((RegionStmt) stmt, removeStmts);
				}
			}
		}
		// insert the generated runtime statements and traps into the body
		Iterator it = rtStmtMap.keySet().iterator();
		// Each generated list is inserted in list order right before its key statement, which is a
		// region marker or a return. For example, the predStmts [place = here(); entermonitor
		// place] end up in that order just before the atomic marker.
		while (it.hasNext()) {
			Stmt rs_stmt = (Stmt) it.next();
			ArrayList<Stmt> stmts = rtStmtMap.get(rs_stmt);
			Iterator<Stmt> is = stmts.iterator();
			while (is.hasNext()) {
				Stmt rtStmt = is.next();
				b.getUnits().insertBefore(rtStmt, rs_stmt);
			}
		}
		// Traps are added only after insertion, because their begin, end and handler units must
		// already be in the chain.
		Iterator<Trap> itt = rtTraps.iterator();
		while (itt.hasNext())
			b.getTraps().add(itt.next());
		// Markers are removed last, because they were the anchors for insertBefore above. Removing
		// them any earlier would leave the generated statements with nowhere to go.
		Iterator<Stmt> its = removeStmts.iterator();
		while (its.hasNext())
			b.getUnits().remove(its.next());

		// Only the top-level call does this, after every nested task body has been filled. The
		// list is always written in groups of four that start with a Trap, so the three next()
		// calls stay in step. They reset the trap to its recorded begin, end and handler units.
		if (outerBranchItems == null) {
			Iterator itr = branchItems.iterator();
			while (itr.hasNext()) {
				Object obj = itr.next();
				if (obj instanceof Trap) {
					Trap t = (Trap) obj;
					t.setBeginUnit((Unit) itr.next());
					t.setEndUnit((Unit) itr.next());
					t.setHandlerUnit((Unit) itr.next());
				}
			}
		}
	}

	/**
	 * A local that the statement reads, that belongs to the original body and is not yet in the
	 * task body is captured. It is added to the task locals and given a val$ field, so the value
	 * it has when the task is spawned is copied into the activity.
	 */
	protected void checkUses(Stmt s, HashChain<Local> origLocals,
			HashChain<Local> taskLocals, HashMap<Local, SootField> f) {
		Object values[] = s.getUseBoxes().toArray();
		for (int i = 0; i < values.length; i++) {
			Value v = ((ValueBox) values[i]).getValue();
			// taskLocals.contains comes first, so each local is captured at most once even when
			// many statements read it.
			if (!taskLocals.contains(v) && origLocals.contains(v)) {
				taskLocals.add((Local) v);
				f.put((Local) v, createField((Local) v));
			}
		}
	}

	/**
	 * A local that is written in the task before any read is moved: it joins the task locals and
	 * leaves the original body's local chain, and it gets no field. createTaskMethod calls
	 * checkUses first, so for x = x + 1 the local x is captured as a field and this check then
	 * finds it already in taskLocals.
	 */
	protected void checkDefs(Stmt s, HashChain<Local> origLocals,
			HashChain<Local> taskLocals, HashMap<Local, SootField> f) {
		Object values[] = s.getDefBoxes().toArray();
		for (int i = 0; i < values.length; i++) {
			Value v = ((ValueBox) values[i]).getValue();
			// origLocals is the original body's own chain, cast from b.getLocals(), so this
			// removal changes the original method.
			if (!taskLocals.contains(v) && origLocals.contains(v)) {
				taskLocals.add((Local) v);
				origLocals.remove(v);
			}
		}
	}

	/**
	 * Suffix for the names of generated nested classes. It grows by two for each async region (the
	 * activity class and the clock class index) and is never reset between bodies, so the first
	 * async in class C gives C$0 and passes index 1 to handleClocks.
	 */
	protected int innerClassCounter = 0;

	public static final String JAVALANGOBJECT_CLASSNAME = "java.lang.Object";
	public static final String JAVALANGNOTIFYALL_METHODNAME = "notifyAll";

	/*
	 * This builds the inner class to house the tasks that can run in parallel.
	 * Then it creates each method necessary. It also replaces all instances of
	 * the old variables that may also be modified within the newly created
	 * methods.
	 */
	protected void handleAsyncRegion(RegionStmt rs, Body b, Iterator stmtIt,
			HashMap<Stmt, ArrayList<Stmt>> rtStmtMap,
			ArrayList<Stmt> removeStmts, ArrayList branchItems) {
		if (Options.v().verbose())
			G.v().out.println("HjToJimple handle async region");
		AsyncRegionExpr asyncRegion = (AsyncRegionExpr) rs.getRegionExpr();
		ArrayList<Stmt> rtStmts = new ArrayList<Stmt>();

		SootClass src = b.getMethod().getDeclaringClass();
		// The activity class is nested in the class that holds the async, so it is named Outer$N
		// using the shared counter.
		SootClass nodeClass = new SootClass(src.getName() + "$"
				+ innerClassCounter++);
		nodeClass.setOuterClass(src);
		nodeClass.setSuperclass(Scene.v().getSootClass(
				"hj.runtime.wsh.Activity"));

		HashMap<Local, SootField> classParams = new HashMap<Local, SootField>();

		Body taskMethodBody;
		// A Region1TStmt carries a label for a custom readiness test. Both builder calls share
		// stmtIt, and here the status method is created before the task method, while the plain
		// case builds the task first and then an isHjTaskReady that always returns true.
		if (rs instanceof Region1TStmt) {
			RegionStmt statusLabel = ((Region1TStmt) rs).getLabel();
			ActivityClassBuilder.v().createStatusMethod(nodeClass, rs, statusLabel, b,
					stmtIt, classParams, removeStmts, origThisLocal);			
			taskMethodBody = createTaskMethod(nodeClass, rs, b, stmtIt,
					classParams, removeStmts, branchItems);			
		} else {
			// createTaskMethod fills classParams with the captured locals. That is why every later
			// step that needs the constructor's parameters runs after it.
			taskMethodBody = createTaskMethod(nodeClass, rs, b, stmtIt,
					classParams, removeStmts, branchItems);			
			createStatusMethod(nodeClass);			
		}		
		// The enclosing this is passed to handleClocks only when the body's method is an instance
		// method.
		Local outerThisLocal = null;
		if (!b.getMethod().isStatic())
			outerThisLocal = b.getThisLocal();
		ArrayList linkedClassParams = new ArrayList();
		// handleClocks may return null. In that case no clock class is recorded, and null is
		// passed on to the constructor and spawn builders.
		SootClass linkedListClass = ActivityClassBuilder.v().handleClocks(
				asyncRegion.getClocks(), b, rtStmts, outerThisLocal,
				linkedClassParams, innerClassCounter++);
		if (linkedListClass != null) {
			extraClasses.add(linkedListClass);
		}
		
		// The constructor is built only now, because its parameter list comes from classParams,
		// which createTaskMethod has just completed, including the enclosing this.
		ActivityClassBuilder.v().createInitMethod(nodeClass, classParams, linkedListClass);
		extraClasses.add(nodeClass);
		// The spawn statements are collected in rtStmts and keyed to the async marker, so after
		// the walk they take the marker's place in the original body.
		ActivityClassBuilder.v().createRuntimeStmts(nodeClass, linkedListClass,
				linkedClassParams, b, classParams, asyncRegion.getPlace(),
				rtStmts);
		// The marker is removed after the walk; the spawn statements inserted before it stay in
		// its place.
		rtStmtMap.put(rs, rtStmts);

 		removeStmts.add(rs);
		 
		// translate the regions nested in the task body
		hjRuntimeTransform(taskMethodBody, null, null, branchItems);
	}

	/**
	 * Moves into the task method every trap whose begin unit either is no longer in b's chain or
	 * lies strictly between the async marker and its exit marker. At this point the moved
	 * statements are still in b, because removal is deferred.
	 */
	protected void checkTraps(Body b, Body method, Chain<Trap> origTraps,
			Stmt begin, Stmt end, HashMap<Stmt, Stmt> map, ArrayList branchItems) {	
		Iterator<Trap> it = origTraps.iterator();
		// put the traps contained in the new method in
		while (it.hasNext()) {
			Trap trap = it.next();
			Stmt bStmt = (Stmt) trap.getBeginUnit();

			// Chain.follows(x, y) is true when x comes after y, so the test keeps begin units with
			// begin < bStmt < end.
			if (!b.getUnits().contains(bStmt)
					|| (b.getUnits().follows(bStmt, begin) && b.getUnits()
							.follows(end, bStmt))) {
				// Each moved trap is recorded with its begin and end units mapped through map,
				// from original statement to the nop that marks it, while the handler unit is
				// recorded as it is. The top-level transform reapplies these units later.
				method.getTraps().add(trap);
				branchItems.add(trap);
				Unit unit = trap.getBeginUnit();
				if (map.containsKey(unit))
					unit = map.get(unit);
				branchItems.add(unit);
				unit = trap.getEndUnit();
				if (map.containsKey(unit))
					unit = map.get(unit);
				branchItems.add(unit);
				branchItems.add(trap.getHandlerUnit());
			}
		}
		// remove the moved traps from the original body
		Iterator<Trap> itt = method.getTraps().iterator();
		while (itt.hasNext()) {
			b.getTraps().remove(itt.next());
		}
	}

	/**
	 * Moves statements from stmtIt into a new runHjTask until the marker of this async's exit,
	 * queuing each one for removal from b. Jumps are rewritten through map to nops, so that
	 * branches inside the task land inside the new body. Captured locals are loaded from fields at
	 * the start, and the method ends with return.
	 */
	protected Body createTaskMethod(SootClass methodClass, RegionStmt begin,
			Body b, Iterator stmtIt, HashMap<Local, SootField> classParams,
			ArrayList<Stmt> removeStmts, ArrayList branchItems) {
		JimpleBody newBody = Jimple.v().newBody();
		SootMethod method = new SootMethod("runHjTask", new ArrayList(),
				VoidType.v(), Modifier.PUBLIC);
		newBody.setMethod(method);
		method.setActiveBody(newBody);
		method.setDeclaringClass(methodClass);
		methodClass.addMethod(method);

		// thisLocal receives @this in runHjTask. newThisLocal, also named tl, is a separate local
		// that is created only when the original method has a this and is then passed to
		// AccessMethods.
		Local thisLocal = Jimple.v().newLocal("tl", methodClass.getType());
		newBody.getLocals().add(thisLocal);

		Local outerThisLocal = null;
		if (!b.getMethod().isStatic()) {
			outerThisLocal = b.getThisLocal();
		}
		Local newThisLocal = null;
		if (origThisLocal != null) {
			newThisLocal = Jimple.v().newLocal("tl", methodClass.getType());
			newBody.getLocals().add(newThisLocal);
		}

		Stmt stmt;
		RegionExit regionExitExpr = ((AsyncRegionExpr) begin.getRegionExpr()).getExit();

		// Both casts depend on Jimple bodies keeping their locals in HashChains; these are the
		// live chains that checkUses and checkDefs change.
		HashChain<Local> origLocals = (HashChain<Local>) b.getLocals();
		HashChain<Local> taskLocals = (HashChain<Local>) newBody.getLocals();
		Stmt removeStmt = null;
		// Maps each original jump target to the nop in the new body that now stands for it. A
		// region marker is also mapped to its marker nop.
		HashMap<Stmt, Stmt> map = new HashMap<Stmt, Stmt>();
		while (stmtIt.hasNext()) {
			stmt = (Stmt) stmtIt.next();

			Stmt newStmt = null;
			// This handles a forward jump seen earlier: its nop was created but not yet placed, so
			// it is added right before its target. For example, with if c goto L; ...; L: x = 1,
			// the if is pointed at nop N with L→N, and when L arrives N is added first, then L.
			if (map.containsKey(stmt)) {
				newBody.getUnits().add(map.get(stmt));
			}
			// Nested region markers are kept, and the marker itself is still added below so that
			// the recursive transform finds it. The nop added before it gives later jumps to the
			// marker a target.
			if (stmt instanceof RegionStmt) {
				// The exit is matched by identity with this async's RegionExit expression. It is
				// not copied; it is queued for removal and passed to checkTraps as the end bound.
				if (((RegionStmt) stmt).getRegionExpr() == regionExitExpr) {
					removeStmt = stmt;
					removeStmts.add(stmt);
					break;
				}
				Stmt markerNop = Jimple.v().newNopStmt();
				newBody.getUnits().add(markerNop);
				map.put(stmt, markerNop);
			} else if (stmt instanceof GotoStmt) {
				// There are three cases for a target. A nop already exists: reuse it. The target
				// is already in the new body (a backward jump): place a new nop right before it.
				// The target lies ahead: create a nop, which the check at the top of the loop will
				// place.
				Stmt target = (Stmt) ((GotoStmt) stmt).getTarget();
				if (map.containsKey(target)) {
					((GotoStmt) stmt).setTarget(map.get(target));
				} else if (newBody.getUnits().contains(target)) {
					// Placing the nop before a target that was already copied lets later jumps to
					// that target share this nop through map.
					Stmt ns = Jimple.v().newNopStmt();
					((GotoStmt) stmt).setTarget(ns);
					newBody.getUnits().insertBefore(ns, target);
					map.put(target, ns);
				} else {
					// The nop is left out of the chain for now; it is placed once the target
					// statement is read, provided the target lies before the exit marker.
					Stmt ns = Jimple.v().newNopStmt();
					((GotoStmt) stmt).setTarget(ns);
					map.put(target, ns);
				}
			} else if (stmt instanceof IfStmt) {
				Stmt target = ((IfStmt) stmt).getTarget();
				if (map.containsKey(target)) {
					((IfStmt) stmt).setTarget(map.get(target));
				} else if (newBody.getUnits().contains(target)) {
					Stmt ns = Jimple.v().newNopStmt();
					((IfStmt) stmt).setTarget(ns);
					newBody.getUnits().insertBefore(ns, target);
					map.put(target, ns);
				} else {
					Stmt ns = Jimple.v().newNopStmt();
					((IfStmt) stmt).setTarget(ns);
					map.put(target, ns);
				}
			} else if (stmt instanceof TableSwitchStmt) {
				Stmt target;
				Iterator<Unit> itt = ((TableSwitchStmt) stmt).getTargets()
						.iterator();
				ArrayList<Unit> newTargets = new ArrayList<Unit>();
				while (itt.hasNext()) {
					target = (Stmt) itt.next();
					if (map.containsKey(target)) {
						newTargets.add(map.get(target));
					} else if (newBody.getUnits().contains(target)) {
						Stmt ns = Jimple.v().newNopStmt();
						newTargets.add(ns);
						newBody.getUnits().insertBefore(ns, target);
						map.put(target, ns);
					} else {
						Stmt ns = Jimple.v().newNopStmt();
						newTargets.add(ns);
						map.put(target, ns);
					}
				}
				((TableSwitchStmt) stmt).setTargets(newTargets);
				target = (Stmt) ((TableSwitchStmt) stmt).getDefaultTarget();

				if (map.containsKey(target)) {
					((TableSwitchStmt) stmt).setDefaultTarget(map.get(target));
				} else if (newBody.getUnits().contains(target)) {
					Stmt ns = Jimple.v().newNopStmt();
					((TableSwitchStmt) stmt).setDefaultTarget(ns);
					newBody.getUnits().insertBefore(ns, target);
					map.put(target, ns);
				} else {
					Stmt ns = Jimple.v().newNopStmt();
					((TableSwitchStmt) stmt).setDefaultTarget(ns);
					map.put(target, ns);
				}
			} else if (stmt instanceof LookupSwitchStmt) {
				// Same handling as the table switch, except that the targets are set back as an
				// array.
				Stmt target;
				Iterator<Unit> itt = ((LookupSwitchStmt) stmt).getTargets()
						.iterator();
				ArrayList<Unit> newTargets = new ArrayList<Unit>();
				while (itt.hasNext()) {
					target = (Stmt) itt.next();
					if (map.containsKey(target)) {
						newTargets.add(map.get(target));
					} else if (newBody.getUnits().contains(target)) {
						Stmt ns = Jimple.v().newNopStmt();
						newTargets.add(ns);
						newBody.getUnits().insertBefore(ns, target);
						map.put(target, ns);
					} else {
						Stmt ns = Jimple.v().newNopStmt();
						newTargets.add(ns);
						map.put(target, ns);
					}
				}
				((LookupSwitchStmt) stmt).setTargets(newTargets
						.toArray(new Unit[0]));
				target = (Stmt) ((LookupSwitchStmt) stmt).getDefaultTarget();
				if (map.containsKey(target)) {
					((LookupSwitchStmt) stmt).setDefaultTarget(map.get(target));
				} else if (newBody.getUnits().contains(target)) {
					Stmt ns = Jimple.v().newNopStmt();
					((LookupSwitchStmt) stmt).setDefaultTarget(ns);
					newBody.getUnits().insertBefore(ns, target);
					map.put(target, ns);
				} else {
					Stmt ns = Jimple.v().newNopStmt();
					((LookupSwitchStmt) stmt).setDefaultTarget(ns);
					map.put(target, ns);
				}
			} else if (stmt instanceof InvokeStmt) {
				// AccessMethods may return a replacement statement, given the original body and
				// the old and new this locals, or null to keep the statement as it is.
				newStmt = AccessMethods.v().checkInvoke(origBody,
						(InvokeStmt) stmt, origThisLocal, newThisLocal);
			} else if (stmt instanceof AssignStmt) {
				newStmt = AccessMethods.v().checkAssign(origBody,
						(AssignStmt) stmt, origThisLocal, newThisLocal);
			}
			// When a replacement is used, jumps that pointed at the original are moved to it
			// first, so that branches in the new body reach the replacement.
			if (newStmt != null) {
				stmt.redirectJumpsToThisTo(newStmt);
				newBody.getUnits().add(newStmt);
			} else {
				newBody.getUnits().add(stmt);
			}
			// Uses and defs are checked on the original statement, not on its replacement, and
			// uses come before defs, so a local that is read and written in one statement is
			// captured.
			checkUses(stmt, origLocals, taskLocals, classParams);
			checkDefs(stmt, origLocals, taskLocals, classParams);
			// Every statement read here is removed from the original body after the walk, whether
			// it was copied or replaced.
			removeStmts.add(stmt);
		}
		// createFields may swap a new field for an existing field of the class with the same name
		// and type, so the loads below use the field that is finally kept in classParams.
		createFields(methodClass, classParams);
		// addFirst puts these loads in front, in reverse order of iteration. The this identity is
		// then added first of all, because an identity statement must begin the body.
		Iterator e = classParams.keySet().iterator();
		while (e.hasNext()) {
			Local loc = (Local) e.next();
			SootField field = classParams.get(loc);
			FieldRef ins_ref = Jimple.v().newInstanceFieldRef(thisLocal,
					field.makeRef());
			Stmt a = Jimple.v().newAssignStmt(loc, ins_ref);
			newBody.getUnits().addFirst(a);
		}
		// For example, with captured locals a and b the body starts: tl := @this; b = tl.val$b; a
		// = tl.val$a; followed by the copied statements.
		newBody.getUnits().addFirst(
				Jimple.v().newIdentityStmt(thisLocal,
						Jimple.v().newThisRef(methodClass.getType())));
		newBody.getUnits().addLast(Jimple.v().newReturnVoidStmt());

		// begin and removeStmt bound the region for the trap move. removeStmt is the exit marker
		// found above, or null if stmtIt ran out first.
		checkTraps(b, newBody, b.getTraps(), begin, removeStmt, map,
				branchItems);

		SootMethod bodyMethod = b.getMethod();
		// The enclosing this is always added as a constructor parameter for instance methods, even
		// when no copied statement reads it. Since createFields has already run, the field is
		// added to the class directly.
		if (!bodyMethod.isStatic() && !classParams.containsKey(outerThisLocal)) {
			SootField field = createField(outerThisLocal);
			classParams.put(outerThisLocal, field);
			methodClass.addField(field);
		}
		return newBody;
	}

	/**
	 * Builds the spawn sequence: p = Runtime.here(); lp = Runtime.asPlace(p); a = new Node;
	 * a.<init>(captured locals); lp.runAsync(a). The arguments follow classParams.keySet() order,
	 * which matches a constructor built by createInitMethod from the same unchanged map.
	 */
	@SuppressWarnings({ "unused" })
	protected ArrayList<Stmt> createRuntimeStmts(SootClass nodeClass,
			Body b, HashMap<Local, SootField> classParams, ArrayList<Stmt> rtStmts) {
		// The extra locals for this sequence are created through HabLocalGenerator over b, the
		// body the statements will be inserted into.
		HabLocalGenerator lg = new HabLocalGenerator(b);

		SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
		SootClass hjRTPlaceClass = Scene.v().getSootClass(
				"hj.runtime.wsh.Place");
		SootClass hjLPlaceClass = Scene.v().getSootClass("hj.lang.place");

		// Each getMethod looks up an exact signature, so these lookups need hj.lang.Runtime and
		// hj.lang.place with these methods to be present in the Scene.
		SootMethod hereMethod = hjRTClass.getMethod("here",
				new ArrayList(), hjRTPlaceClass.getType());
		ArrayList asPlaceTypeList = new ArrayList();
		asPlaceTypeList.add(hjLPlaceClass.getType());
		SootMethod asPlaceMethod = hjRTClass.getMethod("asPlace",
				asPlaceTypeList, hjLPlaceClass.getType());

 		Local hjRTPlaceLocal = lg.generateLocal(hjRTPlaceClass.getType());
		Local hjLPlaceLocal = lg.generateLocal(hjLPlaceClass.getType());

		Expr staticInvoke = Jimple.v().newStaticInvokeExpr(
				hereMethod.makeRef(), new ArrayList());
		Stmt assignStmt = Jimple.v().newAssignStmt(hjRTPlaceLocal,
				staticInvoke);
		rtStmts.add(assignStmt);

		ArrayList asPlaceParamList = new ArrayList();
		asPlaceParamList.add(hjRTPlaceLocal);

		staticInvoke = Jimple.v().newStaticInvokeExpr(asPlaceMethod.makeRef(),
				asPlaceParamList);
		assignStmt = Jimple.v().newAssignStmt(hjLPlaceLocal, staticInvoke);
		rtStmts.add(assignStmt);

		// The activity is created with a bare new and then initialized by a specialinvoke of
		// <init>, which is the two-step object creation Jimple uses.
		Local activityLocal = lg.generateLocal(nodeClass.getType());
		NewExpr newExpr = Jimple.v().newNewExpr(nodeClass.getType());
		assignStmt = Jimple.v().newAssignStmt(activityLocal, newExpr);
		rtStmts.add(assignStmt);

		ArrayList activityTypeList = new ArrayList();
		ArrayList activityParamList = new ArrayList();

		Iterator paramIt = classParams.keySet().iterator();
		while (paramIt.hasNext()) {
			Local local = (Local) paramIt.next();
			activityTypeList.add(local.getType());
			activityParamList.add(local);
		}

		// The constructor reference is built from the parameter types of the captured locals, so
		// its signature has to match the <init> that createInitMethod adds for the same map.
		SootMethodRef initInvoke = Scene.v().makeMethodRef(nodeClass,
				"<init>", activityTypeList, VoidType.v(), false);

		SpecialInvokeExpr specInvokeExpr = Jimple.v().newSpecialInvokeExpr(
				activityLocal, initInvoke, activityParamList);
		InvokeStmt invokeStmt = Jimple.v().newInvokeStmt(specInvokeExpr);

		rtStmts.add(invokeStmt);
		// runAsync is looked up as taking an hj.runtime.wsh.Activity, and the node class extends
		// that class, so the new activity can be passed in directly.
		ArrayList runAsyncTypeList = new ArrayList();
		ArrayList runAsyncParamList = new ArrayList();
		runAsyncTypeList.add(Scene.v()
				.getSootClass("hj.runtime.wsh.Activity").getType());
		runAsyncParamList.add(activityLocal);

		SootMethod runAsyncMethod = hjLPlaceClass.getMethod("runAsync",
				runAsyncTypeList, VoidType.v());

		VirtualInvokeExpr runAsyncInvoke = Jimple.v().newVirtualInvokeExpr(
				hjLPlaceLocal, runAsyncMethod.makeRef(), runAsyncParamList);
		invokeStmt = Jimple.v().newInvokeStmt(runAsyncInvoke);
		rtStmts.add(invokeStmt);
		return rtStmts;
	}

	protected void createFieldInit(SootClass methodClass, JimpleBody newBody,
			SootField field, HabLocalGenerator lg, Local thisRef, int paramCount) {
		ParameterRef parRef = Jimple.v().newParameterRef(field.getType(),
				paramCount);
		Local paramLocal = lg.generateLocal(field.getType());
		Stmt asn = Jimple.v().newIdentityStmt(paramLocal, parRef);
		asn.addTag(new EnclosingTag());
		// addFirst places the identity of each later parameter before the earlier ones, which
		// keeps every identity statement ahead of the stores appended with addLast.
		newBody.getUnits().addFirst(asn);

		// The store goes through the this local that createInitMethod later binds with @this.
		FieldRef fld = Jimple.v().newInstanceFieldRef(thisRef, field.makeRef());
		asn = Jimple.v().newAssignStmt(fld, paramLocal);
		newBody.getUnits().addLast(asn);
	}

	protected void createInitMethod(SootClass methodClass,
			HashMap<Local, SootField> cp) {
		JimpleBody newBody = Jimple.v().newBody();
		HabLocalGenerator lg = new HabLocalGenerator(newBody);
		Local thisLocal = lg.generateLocal(methodClass.getType());

		// The type list and the parameter indices come from the same iteration, so parameter N
		// always has the type of the N-th key.
		ArrayList typeList = new ArrayList();
		Iterator it = cp.keySet().iterator();
		int paramCount = 0;
		while (it.hasNext()) {
			Local loc = (Local) it.next();
			Type t = loc.getType();
			typeList.add(t);
			SootField field = cp.get(loc);
			createFieldInit(methodClass, newBody, field, lg, thisLocal,
					paramCount++);
		}
		// The this identity is added last with addFirst, so it ends up ahead of the parameter
		// identities.
		newBody.getUnits().addFirst(
				Jimple.v().newIdentityStmt(thisLocal,
						Jimple.v().newThisRef(methodClass.getType())));
		SootMethod m = new SootMethod("<init>", typeList, VoidType.v(),
				Modifier.PUBLIC);
		newBody.setMethod(m);
		m.setActiveBody(newBody);
		m.setDeclaringClass(methodClass);
		methodClass.addMethod(m);

		// The superclass constructor is called with no arguments, after the field stores.
		SootMethodRef initInvoke = Scene.v().makeMethodRef(
				Scene.v().getSootClass("hj.runtime.wsh.Activity"),
				"<init>", new ArrayList(), VoidType.v(), false);
		SpecialInvokeExpr invoke_expr = Jimple.v().newSpecialInvokeExpr(
				thisLocal, initInvoke, new ArrayList());
		Stmt inv = Jimple.v().newInvokeStmt(invoke_expr);
		newBody.getUnits().add(inv);
		newBody.getUnits().add(Jimple.v().newReturnVoidStmt());
	}

	/**
	 * The field is named val$ plus the local's name. Two locals with the same name and type
	 * therefore lead to one shared field once createFields merges them.
	 */
	protected SootField createField(Local loc) {
		SootField field = new SootField("val$" + loc.getName(), loc.getType(),
				Modifier.FINAL | Modifier.PRIVATE);
		field.addTag(new SyntheticTag());

		return field;
	}

	@SuppressWarnings("unused")
	protected void createFields_(SootClass n,
			HashMap<Local, SootField> classParams) {
		Iterator it = classParams.values().iterator();
		while (it.hasNext()) {
			SootField field = (SootField) it.next();
			n.addField(field);
		}
	}

	/**
	 * The keys are copied to an array first, so the map can be updated while the loop runs over
	 * that fixed list.
	 */
	protected void createFields(SootClass n, HashMap<Local, SootField> classParams) {
		Object values[] = classParams.keySet().toArray();
		for (int i = 0; i < values.length; i++) {
			SootField field = classParams.get(values[i]);
			// getField throws when the class has no field with this name and type. In that case
			// the new field is added; otherwise the map is pointed at the existing field so that
			// only one field is used.
			try {
				SootField f = n.getField(field.getName(), field.getType());
				classParams.put((Local) values[i], f);
			} catch (Exception e) {
				n.addField(field);
			}
		}
	}

	/**
	 * Builds isHjTaskReady with no parameters, returning a boolean.
	 */
	protected void createStatusMethod(SootClass nodeClass) {
		JimpleBody newBody = Jimple.v().newBody();
		SootMethod method = new SootMethod("isHjTaskReady", new ArrayList(),
				BooleanType.v(), Modifier.PUBLIC);
		newBody.setMethod(method);
		method.setActiveBody(newBody);
		method.setDeclaringClass(nodeClass);
		nodeClass.addMethod(method);

		// Jimple represents the boolean true as the int constant 1, so the generated task reports
		// itself ready at every call.
		newBody.getUnits().add(Jimple.v().newReturnStmt(IntConstant.v(1)));
	}

	/**
	 * Non-Hab finish: takes the region body from stmtIt, translating nested regions, and puts the
	 * statements from ActivityClassBuilder.createFinishRTStmts before the finish marker (pred) and
	 * before its exit marker (succ).
	 */
	protected void handleFinishRegion(RegionStmt finishStmt, Body b,
			Iterator stmtIt, HashMap<Stmt, ArrayList<Stmt>> rtStmtMap,
			ArrayList<Stmt> removeStmts, ArrayList<Trap> rtTraps,
			ArrayList branchItems) {
		FinishRegionExpr finishExpr = (FinishRegionExpr) finishStmt
				.getRegionExpr();
		ArrayList<Stmt> predStmts = new ArrayList<Stmt>();
		ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
		HabLocalGenerator lg = new HabLocalGenerator(b);

		SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
		SootClass hjActivityClass = Scene.v().getSootClass(
				"hj.runtime.wsh.Activity");
		Scene.v().getSootClass("hj.lang.activity");

		@SuppressWarnings("unused")
		SootMethod startFinishMethod = hjActivityClass.getMethod(
				"startFinish", new ArrayList(), VoidType.v());
		@SuppressWarnings("unused")
		SootMethod stopFinishMethod = hjActivityClass.getMethod("stopFinish",
				new ArrayList(), VoidType.v());

		ArrayList pushExceptionTypeList = new ArrayList();
		SootClass throwableClass = Scene.v()
				.getSootClass("java.lang.Throwable");
		pushExceptionTypeList.add(throwableClass.getType());
		@SuppressWarnings("unused")
		SootMethod pushExceptionMethod = hjActivityClass.getMethod(
				"pushException", pushExceptionTypeList, VoidType.v());

		// walk to the region exit, translating the nested regions
		RegionExit regionExitExpr = finishExpr.getExit();
		Stmt regionExitStmt = null;
		Stmt s = null;
		// The do-while reads at least one statement and stops at the RegionStmt whose expression
		// is this finish's exit. If stmtIt runs out before that, next() throws
		// NoSuchElementException.
		do {
			s = (Stmt) stmtIt.next();
			if (s instanceof RegionStmt) {
				Region r = ((RegionStmt) s).getRegionExpr();
				if (r instanceof AsyncRegionExpr) {
					handleAsyncRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, branchItems);
				} else if (r instanceof FinishRegionExpr) {
					// Nested finishes here always take this non-Hab path, whatever the runtime
					// flag says, unlike the dispatch in hjRuntimeTransform and in the atomic and
					// isolated handlers.
					handleFinishRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, rtTraps, branchItems);
				} else if (r instanceof AtomicRegionExpr) {
					handleAtomicRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, rtTraps, branchItems, false);
				} else if (r instanceof IsolatedRegionExpr) {
					handleIsolatedRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, rtTraps, branchItems);
				} else if (r instanceof LoopRegionExpr) {
					handleLoopRegion((RegionStmt) s, removeStmts);
				}
			}
		} while (!((s instanceof RegionStmt) && (((RegionStmt) s)
				.getRegionExpr() == regionExitExpr)));

		// The last statement read is the exit marker, because the loop stops only on it.
		regionExitStmt = s;

		// createFinishRTStmts fills both lists and may add traps to rtTraps, using locals from lg
		// over b.
		ActivityClassBuilder.v().createFinishRTStmts(predStmts, succStmts, rtTraps, lg);

		// Keying the two lists to the markers puts the pred statements at the region's start and
		// the succ statements at its end once the markers are removed.
		rtStmtMap.put(finishStmt, predStmts);
		rtStmtMap.put(regionExitStmt, succStmts);

		removeStmts.add(finishStmt);
		removeStmts.add(regionExitStmt);
	}

	/**
	 * Hab finish: frames the region with startFinish and stopFinish calls on the current activity,
	 * inserted before the finish marker and before its exit marker. Nested finishes recurse into
	 * this Hab variant.
	 */
	protected void handleHabFinishRegion(RegionStmt finishStmt, Body b,
			Iterator stmtIt, HashMap<Stmt, ArrayList<Stmt>> rtStmtMap,
			ArrayList<Stmt> removeStmts, ArrayList<Trap> rtTraps,
			ArrayList branchItems) {
		FinishRegionExpr finishExpr =(FinishRegionExpr) finishStmt.getRegionExpr();
		ArrayList<Stmt> predStmts = new ArrayList<Stmt>();
		ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
		HabLocalGenerator lg = new HabLocalGenerator(b);

		SootClass hjActivityClass = Scene.v().getSootClass("hj.runtime.wsh.Activity");
		SootMethod startFinishMethod = hjActivityClass.getMethod("startFinish",new ArrayList(),VoidType.v());
		SootMethod stopFinishMethod = hjActivityClass.getMethod("stopFinish",new ArrayList(),VoidType.v());

		ArrayList pushExceptionTypeList = new ArrayList();
		SootClass throwableClass = Scene.v().getSootClass("java.lang.Throwable");
		pushExceptionTypeList.add(throwableClass.getType());
		@SuppressWarnings("unused")
		SootMethod pushExceptionMethod = hjActivityClass.getMethod("pushException", pushExceptionTypeList, VoidType.v());

		// As in the non-Hab variant, the loop reads statements until this finish's own exit marker
		// and passes nested regions to their handlers.
		RegionExit regionExitExpr = finishExpr.getExit();
		Stmt regionExitStmt = null;
		Stmt s = null;
		do {
			s = (Stmt) stmtIt.next();
			if (s instanceof RegionStmt) {
				Region r = ((RegionStmt) s).getRegionExpr();
				if (r instanceof AsyncRegionExpr) 
					handleAsyncRegion((RegionStmt) s, b, stmtIt, rtStmtMap, removeStmts, branchItems);
				else if (r instanceof FinishRegionExpr) 
					handleHabFinishRegion((RegionStmt) s, b, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
				else if (r instanceof AtomicRegionExpr) 
					handleAtomicRegion((RegionStmt) s, b, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems,false);
				else if (r instanceof IsolatedRegionExpr) 
					handleIsolatedRegion((RegionStmt) s, b, stmtIt, rtStmtMap, removeStmts, rtTraps, branchItems);
				else if (r instanceof LoopRegionExpr) 
					handleLoopRegion((RegionStmt) s, removeStmts);
			}
		} while (!((s instanceof RegionStmt) && (((RegionStmt) s).getRegionExpr() == regionExitExpr)));

		regionExitStmt = s;
		
		// The current activity is fetched as hj.lang.activity and then converted to
		// hj.runtime.wsh.Activity before startFinish is called on it.
		Local langActivityLocal = lg.generateLocal(HjClassFactory.hjLangActivity().getType());
		Local habActivityLocal = lg.generateLocal(hjActivityClass.getType());
		Stmt assignStmtLang = HjStmtFactory.getCurrentActivity_HjLangActivity(langActivityLocal);
		predStmts.add(assignStmtLang);
		Stmt assignStmtHab = HjStmtFactory.assignLangActivityToActivityWsh(habActivityLocal,langActivityLocal);
		predStmts.add(assignStmtHab);
		VirtualInvokeExpr startFinishCall = Jimple.v().newVirtualInvokeExpr(habActivityLocal,startFinishMethod.makeRef(),new ArrayList());
		Stmt startFinishStmt = Jimple.v().newInvokeStmt(startFinishCall);
 		predStmts.add(startFinishStmt);
				
		// Fresh locals and statements are made for the exit side, because a unit can sit only once
		// in a chain and the two sequences are inserted at different places.
		langActivityLocal = lg.generateLocal(HjClassFactory.hjLangActivity().getType());
		habActivityLocal = lg.generateLocal(hjActivityClass.getType());
		assignStmtLang = HjStmtFactory.getCurrentActivity_HjLangActivity(langActivityLocal);
		succStmts.add(assignStmtLang);
		assignStmtHab = HjStmtFactory.assignLangActivityToActivityWsh(habActivityLocal,langActivityLocal);
		succStmts.add(assignStmtHab);
		VirtualInvokeExpr stopFinishCall =Jimple.v().newVirtualInvokeExpr(habActivityLocal,stopFinishMethod.makeRef(),new ArrayList());
		Stmt stopFinishStmt =
		Jimple.v().newInvokeStmt(stopFinishCall);
		succStmts.add(stopFinishStmt);

		// startFinish goes before the finish marker and stopFinish before its exit marker; both
		// markers are then removed.
		rtStmtMap.put(finishStmt, predStmts);
		rtStmtMap.put(regionExitStmt, succStmts);
		removeStmts.add(finishStmt);
		removeStmts.add(regionExitStmt);
	}
	

	/**
	 * Builds one exit sequence of an atomic region: nop s; p2 = Runtime.here(); p2.notifyAll();
	 * exitmonitor place; nop label4; and goto ret when ret is not null. It also adds two traps
	 * that start at s and lead to the handlers label0 and label1.
	 */
	protected ArrayList<Stmt> createRetStmts(Stmt begin, Stmt ret, Local place,
			Stmt label0, Stmt label1, HabLocalGenerator lg, SootClass hjRTPlaceClass,
            SootClass throwableClass, SootMethod hereMethod, SootMethod notifyAllMethod, ArrayList<Trap> rtTraps){
		ArrayList<Stmt> retStmts = new ArrayList<Stmt>();   
		// s is a nop that marks where both traps begin.
		Stmt s = Jimple.v().newNopStmt();
		retStmts.add(s);
        
		// notifyAll is called on a fresh result of here(), while exitmonitor uses the place local
		// that was locked at entry.
		Local notifyPlcLocal = lg.generateLocal(hjRTPlaceClass.getType());
		StaticInvokeExpr staticInvoke = Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), new ArrayList());
		Stmt 	assignStmt = Jimple.v().newAssignStmt(notifyPlcLocal, staticInvoke);
		retStmts.add(assignStmt);		 
        
		Stmt label3 = assignStmt; 
		VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(notifyPlcLocal,notifyAllMethod.makeRef(), new ArrayList());
		Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
		retStmts.add(invokeStmt);		 
        
		// This releases the monitor that handleAtomicRegion entered on the same place local.
		ExitMonitorStmt exitMonStmt = Jimple.v().newExitMonitorStmt(place);
		retStmts.add(exitMonStmt);		 
		Stmt label4 = Jimple.v().newNopStmt();
		retStmts.add(label4); 
		// With ret null (the return case) the sequence falls through into the return it was
		// inserted before; otherwise it jumps to ret, past the handler block.
		if (ret != null) {
			Stmt g = Jimple.v().newGotoStmt(ret);
			retStmts.add(g); 
		}
		// A trap's end unit is exclusive. The first trap covers [s, label3), which is the nop s
		// alone; the second covers s through the exitmonitor and stops before label4.
		Trap trap = Jimple.v().newTrap(throwableClass, s, label3, label0);
		rtTraps.add(trap);
		trap = Jimple.v().newTrap(throwableClass, s, label4, label1);
		rtTraps.add(trap);
        
		return retStmts;
	}

	/**
	 * Atomic: locks the current place's monitor at entry and unlocks it before every return inside
	 * the region and at its normal exit. The handlers appended after the exit call notifyAll or
	 * release the monitor and then rethrow.
	 */
	protected void handleAtomicRegion(RegionStmt atomicRegionStmt, Body b,
			Iterator stmtIt, HashMap<Stmt, ArrayList<Stmt>> rtStmtMap,
			ArrayList<Stmt> removeStmts, ArrayList<Trap> rtTraps,
			ArrayList branchItems, boolean isIsolate) {
		if(isIsolate){
			throw new RuntimeException("The isolation does not using place[0] lock!!");
		}
		HabLocalGenerator lg = new HabLocalGenerator(b);
		SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
		SootClass javaObjClass = Scene.v().getSootClass(
				JAVALANGOBJECT_CLASSNAME);
		SootClass hjRTPlaceClass = Scene.v().getSootClass(
				"hj.runtime.wsh.Place");
		SootMethod hereMethod = hjRTClass.getMethod("here", new ArrayList(),
				hjRTPlaceClass.getType());
		SootMethod notifyAllMethod = javaObjClass.getMethod(
				JAVALANGNOTIFYALL_METHODNAME, new ArrayList(), VoidType.v());

		SootClass throwableClass = Scene.v()
				.getSootClass("java.lang.Throwable");

		ArrayList<Stmt> predStmts = new ArrayList<Stmt>();

		// lock the current place
		Local placeLocal = lg.generateLocal(hjRTPlaceClass.getType());
		InvokeExpr placeInvoke = null;
		if (isIsolate) {
			SootMethod place0Method = hjRTClass.getMethod("place0",
					new ArrayList(), hjRTPlaceClass.getType());
			placeInvoke = Jimple.v().newStaticInvokeExpr(
					place0Method.makeRef(), new ArrayList());
		} else {
			placeInvoke = Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(),
					new ArrayList());
		}

		Stmt assignStmt = Jimple.v().newAssignStmt(placeLocal, placeInvoke);
		predStmts.add(assignStmt);

		// The place local locked here is the one that every exit sequence and the second handler
		// release.
		EnterMonitorStmt enterMonStmt = Jimple.v()
				.newEnterMonitorStmt(placeLocal);
		predStmts.add(enterMonStmt);

		rtStmtMap.put(atomicRegionStmt, predStmts);

		// init handler labels
		CaughtExceptionRef caughtRef = Jimple.v().newCaughtExceptionRef();
		// The two handler entries are identity statements bound to the caught exception. They are
		// created now so that the traps built in createRetStmts can point at them, but they are
		// placed in the chain later, after the normal exit.
		Local except0Local = lg.generateLocal(throwableClass.getType());
		Stmt label0 = Jimple.v().newIdentityStmt(except0Local, caughtRef);
		caughtRef = Jimple.v().newCaughtExceptionRef();
		Local except1Local = lg.generateLocal(throwableClass.getType());
		Stmt label1 = Jimple.v().newIdentityStmt(except1Local, caughtRef);

		// The region's end is taken from getConnect and matched by identity, so the exit marker
		// itself is never passed to a region handler.
		Stmt regionExitStmt = atomicRegionStmt.getConnect();
		Stmt s = null;
		Stmt handlersEnd = null;

		// used in creating traps for return/exit stmts
		Stmt begin = null;
		// begin holds the first statement after the region start or after the last return. It is
		// null until a statement is read, and a return resets it to null.
		while (stmtIt.hasNext()) {
			s = (Stmt) stmtIt.next();
			if (begin == null)
				begin = s;
			// The exit is checked before the dispatch, so reaching it ends the loop without
			// treating it as a region.
			if (s == regionExitStmt) {
				break;
			}
			if (s instanceof RegionStmt) {
				Region r = ((RegionStmt) s).getRegionExpr();
				if (r instanceof AsyncRegionExpr) {
					handleAsyncRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, branchItems);
				} else if (r instanceof FinishRegionExpr) {
					if(TargetedHjRuntime.isRuntimeWorkStealingHelpFirst())
						handleHabFinishRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
								removeStmts, rtTraps, branchItems); 
					else
						handleFinishRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
								removeStmts, rtTraps, branchItems);
				} else if (r instanceof AtomicRegionExpr) {
					handleAtomicRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, rtTraps, branchItems, false);
				} else if (r instanceof IsolatedRegionExpr) {
					handleIsolatedRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, rtTraps, branchItems);
				} else if (r instanceof LoopRegionExpr) {
					handleLoopRegion((RegionStmt) s, removeStmts);
	 			}
			} else if (s instanceof ReturnStmt || s instanceof ReturnVoidStmt) {
				// Each return inside the region gets its own unlock sequence inserted before it,
				// so the monitor is released on that path as well.
				if (Options.v().verbose())
					G.v().out.println("ADD TRAP BEGIN: " + begin);
				ArrayList<Stmt> retStmts = createRetStmts(begin, null, placeLocal, label0, label1, lg, hjRTPlaceClass,
			            throwableClass, hereMethod, notifyAllMethod, rtTraps);
 				rtStmtMap.put(s, retStmts);
				begin = null;
			}
		}
		// handlersEnd marks the end of the handler block; the normal exit jumps to it, past the handlers.
		handlersEnd = Jimple.v().newNopStmt();
		ArrayList<Stmt> successStmts;
		// begin equals the exit marker when the exit was the first statement read after the region
		// start or after a return. In that case no normal-exit unlock sequence is built; otherwise
		// the sequence unlocks and jumps to handlersEnd.
		if (begin != regionExitStmt) {
			successStmts = createRetStmts(begin, handlersEnd, placeLocal, label0, label1, lg,
					hjRTPlaceClass, throwableClass, hereMethod, notifyAllMethod,
					rtTraps);
			if (Options.v().verbose())
				G.v().out.println("ADD TRAP BEGIN: " + begin);
		} else {
			// An empty list is still needed, because the handler code below is appended to it.
			successStmts = new ArrayList<Stmt>();
		}

		// The map keeps a reference to this list, so the handler statements added afterwards are
		// inserted before the exit marker too.
		rtStmtMap.put(regionExitStmt, successStmts);

		// First handler: copy the exception, fetch here() again, call notifyAll on it, and
		// rethrow.
		successStmts.add(label0);

		Local throwLocal = lg.generateLocal(throwableClass.getType());
		assignStmt = Jimple.v().newAssignStmt(throwLocal, except0Local);
		successStmts.add(assignStmt);															// catch body
		Stmt handlerLabel0 = assignStmt;
		StaticInvokeExpr staticInvoke = Jimple.v().newStaticInvokeExpr(hereMethod.makeRef(), new ArrayList());
		assignStmt = Jimple.v().newAssignStmt(placeLocal, staticInvoke);
		successStmts.add(assignStmt);															// catch body
		
		VirtualInvokeExpr virtualInvoke = Jimple.v().newVirtualInvokeExpr(placeLocal, notifyAllMethod.makeRef(), new ArrayList());
		Stmt invokeStmt = Jimple.v().newInvokeStmt(virtualInvoke);
		successStmts.add(invokeStmt);
		ThrowStmt throwStmt = Jimple.v().newThrowStmt(throwLocal);												// throw
		successStmts.add(throwStmt);
		// The trap range ends at this point, which is the assignment of here() into placeLocal.
		Stmt handlerLabel1 = assignStmt;

		// Second handler: copy the exception, release the monitor on placeLocal, and rethrow.
		successStmts.add(label1);
		throwLocal = lg.generateLocal(throwableClass.getType());
		assignStmt = Jimple.v().newAssignStmt(throwLocal, except1Local);			// catch body
		successStmts.add(assignStmt);
		ExitMonitorStmt exitMonStmt = Jimple.v().newExitMonitorStmt(placeLocal);
		successStmts.add(exitMonStmt);
		throwStmt = Jimple.v().newThrowStmt(throwLocal); // throw
		successStmts.add(throwStmt);
		Stmt handlerLabel3 = throwStmt;
	
		successStmts.add(handlersEnd);		
	 
		Trap trap;
		// Both traps start at the first handler's copy statement. The JVM tries traps in table
		// order, so where the ranges overlap the first trap added, the one leading to label0,
		// wins.
		trap = Jimple.v().newTrap(throwableClass, handlerLabel0, handlerLabel1, label0);

		rtTraps.add(trap);
		trap = Jimple.v().newTrap(throwableClass, handlerLabel0, handlerLabel3, label1);
 
		rtTraps.add(trap);
		// Both markers are removed; the code inserted before them stays.
		removeStmts.add(atomicRegionStmt);
		removeStmts.add(regionExitStmt);
	}

	/**
	 * Isolated: puts a startIsolation call, which depends on how many objects are named, before
	 * the region marker. At the exit it puts a stop call on the normal path and a catch-all
	 * handler that stops the isolation and rethrows.
	 */
	protected void handleIsolatedRegion(RegionStmt isolatedRegionStmt, Body b, Iterator stmtIt,
			                            HashMap<Stmt, ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts, ArrayList<Trap> rtTraps,
			                            ArrayList branchItems) {
		HabLocalGenerator lg = new HabLocalGenerator(b);
		SootClass hjRTClass = Scene.v().getSootClass("hj.lang.Runtime");
		SootClass hjObjectClass = Scene.v().getSootClass(
				"hj.lang.Object");
		SootClass hjRTPlaceClass = Scene.v().getSootClass("hj.runtime.wsh.Place");
		SootClass throwableClass = Scene.v()
				.getSootClass("java.lang.Throwable");

		ArrayList<Stmt> predStmts = new ArrayList<Stmt>();
		ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
		IsolatedRegionExpr isolatedRegionExpr = (IsolatedRegionExpr)isolatedRegionStmt.getRegionExpr();
		List objectList = isolatedRegionExpr.getObjects(); 
		// The arity decides the runtime overload. No objects call startIsolation(), whose result
		// is void. One object returns an int held in placeID. Two objects return an int[] in
		// placeIDs. More than two are packed into an hj.lang.Object array first, which also
		// returns an int[] in placeIDs.
		Type intArrayType = ArrayType.v(IntType.v(), 1);
		Local placeID = null;
		Local placeIDs = null; 
		
		/* generate the statements that start the isolation */
		if(objectList ==null || objectList.size()==0){ 
			/* isolation without objects */
			SootMethod simpleStartIsolationMethod = hjRTClass.getMethod(
					"startIsolation", new ArrayList(), VoidType.v());
			// With no objects both placeID and placeIDs stay null, and createStopIsolation
			// receives two nulls.
			Stmt simpleStartIsolationStmt = Jimple.v().newInvokeStmt(
					Jimple.v().newStaticInvokeExpr(simpleStartIsolationMethod.makeRef(), new ArrayList())
					);
			predStmts.add(simpleStartIsolationStmt);
		}else{
			/* isolation on the given objects */
			if(objectList.size() == 1){
				// The single object is passed through its local value, from
				// HjObject.getLocalValue.
				ArrayList typeList = new ArrayList();
				ArrayList paramList = new ArrayList();
				typeList.add(hjObjectClass.getType());
				paramList.add(((HjObject)objectList.get(0)).getLocalValue());
				SootMethod simpleStartIsolationMethod = hjRTClass.getMethod(
					"startIsolation", typeList, IntType.v());
				placeID = lg.generateLocal(IntType.v()); 
				Stmt simpleStartIsolationStmt = Jimple.v().newAssignStmt(placeID,
					Jimple.v().newStaticInvokeExpr(simpleStartIsolationMethod.makeRef(), paramList)
					);
				predStmts.add(simpleStartIsolationStmt);				
			}else if(objectList.size() == 2){
				ArrayList typeList = new ArrayList();
				ArrayList paramList = new ArrayList();
				typeList.add(hjObjectClass.getType());
				typeList.add(hjObjectClass.getType());
				paramList.add(((HjObject)objectList.get(0)).getLocalValue());
				paramList.add(((HjObject)objectList.get(1)).getLocalValue());
				SootMethod simpleStartIsolationMethod = hjRTClass.getMethod(
					"startIsolation", typeList, intArrayType);
				placeIDs = lg.generateLocal(intArrayType); 
				Stmt simpleStartIsolationStmt = Jimple.v().newAssignStmt(placeIDs,
					Jimple.v().newStaticInvokeExpr(simpleStartIsolationMethod.makeRef(), paramList)
					);
				predStmts.add(simpleStartIsolationStmt);						
			}else{
				// For example, three objects give: objs = new hj.lang.Object[3]; objs[0] = v0;
				// objs[1] = v1; objs[2] = v2; placeIDs = startIsolation(objs).
				Type hjObjsType = ArrayType.v(hjObjectClass.getType(),1);
				Local objsLocal = lg.generateLocal(hjObjsType);
				Stmt objsInitStmt = Jimple.v().newAssignStmt(objsLocal,
						Jimple.v().newNewArrayExpr(hjObjectClass.getType(), IntConstant.v(objectList.size()))
						);
				predStmts.add(objsInitStmt);
				for(int i =0; i<objectList.size();i++){
					HjObject hjObj = (HjObject)objectList.get(i);
					Value objValue = hjObj.getLocalValue();
					Stmt arrayObjAssign =Jimple.v().newAssignStmt(
							Jimple.v().newArrayRef(objsLocal, IntConstant.v(i)),
							objValue
							);
					predStmts.add(arrayObjAssign);
				}
				ArrayList typeList = new ArrayList();
				ArrayList paramList = new ArrayList();
				typeList.add(hjObjsType);
				paramList.add(objsLocal);
				SootMethod simpleStartIsolationMethod = hjRTClass.getMethod(
					"startIsolation", typeList, intArrayType);
				placeIDs = lg.generateLocal(intArrayType);
				Stmt simpleStartIsolationStmt = Jimple.v().newAssignStmt(placeIDs,
					Jimple.v().newStaticInvokeExpr(simpleStartIsolationMethod.makeRef(), paramList)
					);
				predStmts.add(simpleStartIsolationStmt);							
			}
		}
		
		// As in the atomic handler, the exit is the connected statement, compared by identity.
		// Returns inside an isolated region get no special stop sequence.
		Stmt regionExitStmt = isolatedRegionStmt.getConnect();
		Stmt startStmt = null;		
		Stmt s = null;
		while (stmtIt.hasNext()) {
			s = (Stmt) stmtIt.next();
			if (startStmt == null)
				startStmt = s;
			if (s == regionExitStmt) {
				break;
			}
			if (s instanceof RegionStmt) {
				Region r = ((RegionStmt) s).getRegionExpr();
				if (r instanceof AsyncRegionExpr) {
					handleAsyncRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, branchItems);
				} else if (r instanceof FinishRegionExpr) {
					if(TargetedHjRuntime.isRuntimeWorkStealingHelpFirst())
						handleHabFinishRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
								removeStmts, rtTraps, branchItems); 
					else
						handleFinishRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
								removeStmts, rtTraps, branchItems);
				} else if (r instanceof AtomicRegionExpr) {
					handleAtomicRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, rtTraps, branchItems, false);
				} else if (r instanceof IsolatedRegionExpr) {
					handleIsolatedRegion((RegionStmt) s, b, stmtIt, rtStmtMap,
							removeStmts, rtTraps, branchItems);
				} else if (r instanceof LoopRegionExpr) {
					handleLoopRegion((RegionStmt) s, removeStmts);
	 			}
			}
		} 
		
		// stop the isolation on normal and on exceptional exit
		Stmt end = Jimple.v().newNopStmt();
		// The predecessor is taken before any insertion. Since the start statements go between it
		// and the marker, the first trap, [label0, label1), covers that predecessor, the start
		// call, and the region body up to the normal stop call.
		Stmt label0 = (Stmt)b.getUnits().getPredOf(isolatedRegionStmt);		
		// Two stop statements are built, one for the normal path and one for the handler, because
		// each unit can appear only once in the chain.
		Stmt label1 = ActivityClassBuilder.v().createStopIsolation(placeID,placeIDs, hjRTClass);
		succStmts.add(label1);		
		// The normal path jumps over the handler to end.
		Stmt goToEnd = Jimple.v().newGotoStmt(end);
		succStmts.add(goToEnd);
		Local excpLocal = lg.generateLocal(throwableClass.getType());
		Stmt label2 = Jimple.v().newIdentityStmt(excpLocal, Jimple.v().newCaughtExceptionRef());
		succStmts.add(label2);
		// The handler binds the exception to excpLocal, stops the isolation, and rethrows.
		Stmt label3 = ActivityClassBuilder.v().createStopIsolation(placeID,placeIDs, hjRTClass);
		succStmts.add(label3);		
		Stmt label4 = Jimple.v().newThrowStmt(excpLocal);			
		succStmts.add(label4);		 
		succStmts.add(end);
		rtTraps.add(Jimple.v().newTrap(throwableClass, label0, label1, label2));
		// This trap covers the handler's own stop call, from label3 up to but not including
		// label4, and sends an exception from it back to label2.
		rtTraps.add(Jimple.v().newTrap(throwableClass, label3, label4, label2));	

		// The start statements take the place of the isolated marker, and the stop and handler
		// code take the place of its exit marker.
		rtStmtMap.put(isolatedRegionStmt, predStmts);
		rtStmtMap.put(regionExitStmt, succStmts);		
 		removeStmts.add(isolatedRegionStmt);
		removeStmts.add(regionExitStmt);
	}

	/**
	 * A loop region adds no runtime code; this only queues the marker and its connected exit for
	 * removal.
	 */
	protected void handleLoopRegion(RegionStmt loopRegionStmt, ArrayList<Stmt> removeStmts) {
		removeStmts.add(loopRegionStmt);
		// The connected statement is cast to RegionStmt before the check, so a connect that is not
		// a RegionStmt fails with ClassCastException rather than the Error below.
		RegionStmt regionExitStmt = (RegionStmt)loopRegionStmt.getConnect();
		// Only a connect whose expression is a RegionExit is accepted as the loop's end.
		if (regionExitStmt.getRegionExpr() instanceof RegionExit) {
			removeStmts.add(regionExitStmt);
		} else {
			throw new Error("Can not find the exit of loop region");
		}
		
	}
}
