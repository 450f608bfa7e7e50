/*
 * Represents the entry of an HJ foreach region: the loop's locals, clocks, places and LoopDomain,
 * plus the region exit inherited from HjRegionEntry. Lists passed to the longer constructors or
 * setters are stored as given. The no-argument constructor makes empty lists and leaves the domain
 * null. The single-item adders keep clocks and places free of duplicates, but the list adders do
 * not. getUseBoxes and toString walk all four parts to report the uses and a multi-line
 * description.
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
import soot.util.Switch;

public class HjForEachRegionExpr extends HjRegionEntry implements
ForEachRegionExpr {
	
	protected List<Local> locals;
	protected List<Clock> clocks;
	protected List<Place> places;
	/**
	 * Set only by the longer constructors or setDomains; the no-argument constructor leaves it
	 * null.
	 */
	protected LoopDomain domains;

	public HjForEachRegionExpr(){

		locals = new ArrayList<Local>();
		clocks = new ArrayList<Clock>();
		places = new ArrayList<Place>();

	}

	public HjForEachRegionExpr(List<Local> locals, List<Clock> clocks, List<Place> places, LoopDomain domains){
		this.locals = locals;
		this.clocks = clocks;
		this.places = places;
		this.domains = domains;
	}


	public HjForEachRegionExpr(List<Local> locals, List<Clock> clocks, List<Place> places, LoopDomain domains, RegionExit regionExit) {
		this.locals = locals;
		this.clocks = clocks;
		this.places = places;
		this.domains = domains;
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


	/**
	 * Skips a clock already in the list by equals and signals this by returning false. A null
	 * clock is accepted.
	 */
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


	/**
	 * Unlike addClock, this refuses a null place as well as a duplicate.
	 */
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


	/**
	 * remove drops only the first equal element. That is the only one when every place came in
	 * through addPlace.
	 */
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

	/**
	 * Uses are collected in a fixed order: each place's boxes, each clock's boxes, the domain's
	 * boxes, then one new HjValueBox per loop local. For two places, one clock and locals i and j,
	 * the list ends with a box for i followed by one for j.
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
		// The copy gets its own lists of the same locals, clocks and places, and a copy of the domain.
		return new HjForEachRegionExpr(new ArrayList<Local>(locals), new ArrayList<Clock>(clocks),
				new ArrayList<Place>(places), domains.clone(), this.regionExit);
	}

	/**
	 * Prints a header line with the locals, then one line each for the domain, the places and the
	 * clocks. Every item is followed by a space.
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
		return "ForEach";
	}

}
