/*
 * Represents the entry of an HJ for-loop region. It carries the same locals, clocks, places and
 * LoopDomain as a foreach entry, plus the loop's control flow: an entry statement, exit
 * statements, back-edge statements and a hasBranch flag. Each exit and back edge is kept twice, in
 * a raw statement list and in a parallel list of StmtBoxes. The adders and setters update both
 * lists, while the getters read only the boxes, so a box retargeted elsewhere shows through the
 * getters. The statement-based constructors leave locals, clocks, places and domains null, and the
 * other constructors leave the entry box null.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.RefType;
import soot.Type;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.internal.StmtBox;
import soot.util.Switch;

public class HjForLoopRegionExpr extends HjRegionEntry implements
ForLoopRegionExpr {

	protected boolean hasBranch;
	protected List<Stmt> exitStmts ;
	protected List<Stmt> backEdgeStmts ;

	protected List<Local> locals;
	protected List<Clock> clocks;
	protected List<Place> places;
	protected LoopDomain domains;

	/**
	 * Null unless the statement-based constructors ran or setLoopEntry was called. getLoopEntry
	 * reads the entry through this box.
	 */
	protected StmtBox entryStmtBox;
	protected List<StmtBox> exitStmtBoxes; 
	protected List<StmtBox> backEdgeStmtBoxes;


	public HjForLoopRegionExpr(){

		locals = new ArrayList<Local>();
		clocks = new ArrayList<Clock>();
		places = new ArrayList<Place>();
		exitStmts = new ArrayList<Stmt>();
		exitStmtBoxes = new ArrayList<StmtBox>();
		backEdgeStmts = new ArrayList<Stmt>();
		backEdgeStmtBoxes = new ArrayList<StmtBox>();
	}

	public HjForLoopRegionExpr(List<Local> locals, List<Clock> clocks, List<Place> places, LoopDomain domains){
		this.locals = locals;
		this.clocks = clocks;
		this.places = places;
		this.domains = domains;

		exitStmts = new ArrayList<Stmt>();
		exitStmtBoxes = new ArrayList<StmtBox>();
		backEdgeStmts = new ArrayList<Stmt>();
		backEdgeStmtBoxes = new ArrayList<StmtBox>();
	}


	public HjForLoopRegionExpr(Stmt entryStmt, List<Stmt> exitStmts, List<Stmt> backEdgeStmts) {

		this.entryStmtBox = (StmtBox)Jimple.v().newStmtBox(entryStmt);

		// The caller's list is kept as the raw list, and one box per statement is built from it in
		// the same order. At first, index k of both lists refers to the same statement.
		this.exitStmts = exitStmts;
		this.exitStmtBoxes = new ArrayList<StmtBox>();
		for(Iterator<Stmt> exitIt = exitStmts.iterator(); exitIt.hasNext(); ){

			Stmt stmt = exitIt.next();
			exitStmtBoxes.add((StmtBox)Jimple.v().newStmtBox(stmt));
		}

		this.backEdgeStmts = backEdgeStmts;
		this.backEdgeStmtBoxes = new ArrayList<StmtBox>();
		for(Iterator<Stmt> backEdgeIt = backEdgeStmts.iterator(); backEdgeIt.hasNext(); ){

			Stmt stmt = backEdgeIt.next();
			backEdgeStmtBoxes.add((StmtBox)Jimple.v().newStmtBox(stmt));
		}

	}


	public HjForLoopRegionExpr(Stmt entryStmt, List<Stmt> exitStmts, List<Stmt> backEdgeStmts, RegionExit regionExit) {

		// Delegates so the boxes are built once, then adds the region exit, which the
		// three-argument form leaves unset.
		this(entryStmt, exitStmts, backEdgeStmts);
		this.regionExit = regionExit;
	}

	public void apply(Switch sw) {

	}


	public void addLocal(Local local) {
		locals.add(local);
	}


	public List<Local> getLocals() {
		return locals;
	}


	public void addLocals(List<Local> localList) {
		locals.addAll(localList);
	}


	public void setLocals(List<Local> locals) {
		this.locals = locals;
	}


	public void setClocks(List<Clock> clocks) {
		this.clocks = clocks;
	}


	public List<Clock> getClocks() {
		return clocks;
	}

	public void setDomains(LoopDomain domains) {
		this.domains = domains;
	}


	public LoopDomain getDomains() {
		return domains;
	}


	public boolean addClock(Clock clock){

		if(clocks.contains(clock)){

			return false;

		} else {

			clocks.add(clock);
			return true;
		}
	}


	public void addClocks(List<Clock> clockList){

		clocks.addAll(clockList);
	}


	public boolean removeClock(Clock clock){

		if(clocks.contains(clock)){

			clocks.remove(clock);
			return true;

		} else {

			return false;
		}

	}


	public boolean hasClock(Clock clock){

		return clocks.contains(clock);
	}


	public void setPlaces(List<Place> places){
		this.places = places;
	}


	public List<Place> getPlaces(){
		return this.places;
	}


	public boolean addPlace(Place place){

		if(place == null || places.contains(place)){

			return false;

		} else {

			places.add(place);
			return true;
		}
	}


	public void addPlaces(List<Place> placeList){

		places.addAll(placeList);
	}


	public boolean removePlace(Place place){

		if(places.contains(place)){
			places.remove(place);
			return true;
		} else {
			return false;
		}
	}

	public boolean hasPlace(Place place){

		return places.contains(place);
	}

	public Stmt getLoopEntry() {
		return (Stmt)entryStmtBox.getUnit();
	}

	/**
	 * Creates the box on first use. Later calls retarget the existing box instead of replacing it,
	 * so anything holding that box also sees the new entry.
	 */
	public void setLoopEntry(Stmt entryStmt) {

		if(this.entryStmtBox == null){

			this.entryStmtBox = (StmtBox)Jimple.v().newStmtBox(entryStmt);

		} else {

			this.entryStmtBox.setUnit(entryStmt);
		}

	}

	/**
	 * Returns a new list read from the boxes, so adding to it does not change this entry.
	 */
	public List<Stmt> getLoopExits() {
		List<Stmt> exitList = new ArrayList<Stmt>();

		for(Iterator<StmtBox> exitBoxIt = exitStmtBoxes.iterator(); exitBoxIt.hasNext(); ){
			StmtBox stmtBox = exitBoxIt.next();
			exitList.add((Stmt)stmtBox.getUnit());
		}

		return exitList;
	}

	/**
	 * Appends to both the raw list and the box list to keep them parallel. The raw list may be one
	 * a constructor or setLoopExits received, and that list grows too.
	 */
	public void addLoopExit(Stmt exitStmt) {
		this.exitStmts.add(exitStmt);
		this.exitStmtBoxes.add((StmtBox)Jimple.v().newStmtBox(exitStmt));
	}


	/**
	 * Replaces the raw list with the given one and rebuilds the box list from it, one new box per
	 * statement.
	 */
	public void setLoopExits(List<Stmt> exitStmts) {

		this.exitStmts = exitStmts;
		exitStmtBoxes.clear();

		for(Iterator<Stmt> exitIt = exitStmts.iterator(); exitIt.hasNext(); ){
			exitStmtBoxes.add((StmtBox)Jimple.v().newStmtBox(exitIt.next()));
		}

	}

	public List<Stmt> getBackEdges() {
		List<Stmt> backEdgeList = new ArrayList<Stmt>();

		for(Iterator<StmtBox> backEdgeBoxIt = backEdgeStmtBoxes.iterator(); backEdgeBoxIt.hasNext(); ){
			StmtBox stmtBox = backEdgeBoxIt.next();
			backEdgeList.add((Stmt)stmtBox.getUnit());
		}

		return backEdgeList;
	}

	public void addBackEdge(Stmt backEdgeStmt) {
		this.backEdgeStmts.add(backEdgeStmt);
		this.backEdgeStmtBoxes.add((StmtBox)Jimple.v().newStmtBox(backEdgeStmt));
	}


	/**
	 * Same scheme as setLoopExits: the given list becomes the raw list, and the box list is
	 * rebuilt from it in order.
	 */
	public void setBackEdges(List<Stmt> backEdgeStmts) {

		this.backEdgeStmts = backEdgeStmts;
		backEdgeStmtBoxes.clear();

		for(Iterator<Stmt> backEdgeIt = backEdgeStmts.iterator(); backEdgeIt.hasNext(); ){
			backEdgeStmtBoxes.add((StmtBox)Jimple.v().newStmtBox(backEdgeIt.next()));
		}
	}

	public boolean hasBranch() {
		return this.hasBranch;
	}

	/**
	 * The boolean argument tells this setter apart from the getter above. The flag is false until
	 * it is set here.
	 */
	public void hasBranch(boolean value) {
		this.hasBranch = value;
	}

	/**
	 * Same order as the foreach entry: places, clocks, domain, then one new box per local.
	 */
	public List getUseBoxes() {
		List useBoxesList = new ArrayList();

		//TODO should the Place use boxes be added here?
		for(Iterator i = places.iterator(); i.hasNext(); ){
			useBoxesList.addAll(((Place)i.next()).getUseBoxes());
		}

		for(Iterator i = clocks.iterator(); i.hasNext(); ){
			useBoxesList.addAll(((Clock)i.next()).getUseBoxes());
		}

		useBoxesList.addAll(domains.getUseBoxes());

		for(Iterator i = locals.iterator(); i.hasNext(); ) {

			useBoxesList.add(new HjValueBox((Local)i.next()));
		}

		return useBoxesList;

	}
	
	public Type getType() {
		return RefType.v();
	}

	
	public Object clone() {
		// The entry is read through its box, while exits and back edges come from the raw lists.
		// The copy gets fresh boxes, its own lists of the locals, clocks and places, and a copy of
		// the domain.
		HjForLoopRegionExpr copy = new HjForLoopRegionExpr((Stmt)entryStmtBox.getUnit(), exitStmts, backEdgeStmts, this.regionExit);
		// Each field is tested for null because the statement-based constructor leaves these
		// unset.
		copy.locals = locals == null ? null : new ArrayList<Local>(locals);
		copy.clocks = clocks == null ? null : new ArrayList<Clock>(clocks);
		copy.places = places == null ? null : new ArrayList<Place>(places);
		copy.domains = domains == null ? null : domains.clone();
		copy.hasBranch = hasBranch;
		return copy;
	}

	/**
	 * Prints only the locals, domain, places and clocks; the entry, exits and back edges do not
	 * appear.
	 */
	public String toString() {

		String str = entryType() + "Region Entry Locals: ";

		for(Iterator i = locals.iterator(); i.hasNext(); )
			str += i.next() + " ";

		str += "\n Region Loop Domains: " + domains;

		str += "\n Region Places: ";
		for(Iterator i = places.iterator(); i.hasNext(); )
			str += i.next() + " ";

		str += "\n Region Clocks: ";
		for(Iterator i = clocks.iterator(); i.hasNext(); )
			str += i.next() + " ";
		
		return str;
	}

	public String entryType(){
		return "ForLoop";
	}


}
