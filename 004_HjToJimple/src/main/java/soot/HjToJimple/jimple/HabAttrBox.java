package soot.HjToJimple.jimple;

import java.util.HashMap;
import java.util.List;

import soot.Local;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.Stmt;

/**
 * What the adaptive-runtime builders record for one continuation method: its fast and slow
 * clones with their worker and frame locals, its frame class and constructor, and its
 * continuation labels in pc order, with the call each label returns from.
 */
public class HabAttrBox {
	/**
	 * Fixed at construction, so whether this is an exec method cannot change later.
	 */
	private final boolean execMethod;
	private SootMethod fastClone;
	private SootMethod slowClone;
	private Local fcWorker;
	private Local scWorker;
	private Local scFrame;
	private SootClass frameClass;
	private SootMethod frameCon;
	private List<Stmt> contList;
	/**
	 * Keyed by continuation label, so each label maps to at most one call; a later addCallCont for
	 * the same label replaces the earlier one.
	 */
	private HashMap<Stmt, Stmt> callConts = new HashMap<Stmt, Stmt>();

	/**
	 * isExecMethod is true for the execute method of a generated async frame, whose frame
	 * constructor takes no method parameters.
	 */
	public HabAttrBox(boolean isExecMethod) {
		this.execMethod = isExecMethod;
	}

	public boolean isExecMethod() {
		return execMethod;
	}

	public SootMethod getFastClone() {
		return fastClone;
	}

	public void setFastClone(SootMethod fastClone) {
		this.fastClone = fastClone;
	}

	public SootMethod getSlowClone() {
		return slowClone;
	}

	public void setSlowClone(SootMethod slowClone) {
		this.slowClone = slowClone;
	}

	public Local getFCWorker() {
		return fcWorker;
	}

	public void setFCWorker(Local fcWorker) {
		this.fcWorker = fcWorker;
	}

	public void setSCWorker(Local scWorker) {
		this.scWorker = scWorker;
	}

	public void setSCFrame(Local scFrame) {
		this.scFrame = scFrame;
	}

	public SootClass getFrameClass() {
		return frameClass;
	}

	public void setFrameClass(SootClass frameClass) {
		this.frameClass = frameClass;
	}

	public SootMethod getFrameCon() {
		return frameCon;
	}

	public void setFrameCon(SootMethod frameCon) {
		this.frameCon = frameCon;
	}

	/**
	 * The continuation labels; the label at index i is where pc i resumes.
	 */
	public List getContList() {
		return contList;
	}

	public void setContList(List<Stmt> contList) {
		this.contList = contList;
	}

	/**
	 * Records that contLabel follows the call invokeStmt, whose result a resumed frame receives.
	 */
	public void addCallCont(Stmt contLabel, Stmt invokeStmt) {
		callConts.put(contLabel, invokeStmt);
	}

	/**
	 * The call the label follows, or null when the label does not follow a call with a result.
	 */
	public Stmt getCallCont(Stmt contLabel) {
		return callConts.get(contLabel);
	}
}
