package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.util.Clock;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjArray;
import soot.HjToJimple.util.HjValueBox;
import soot.HjToJimple.util.Place;
import soot.Local;
import soot.RefType;
import soot.Type;
import soot.util.Switch;

/**
 * Entry of an ateach region: its index locals, the distribution (or array) whose points it runs
 * over, each at the place the distribution maps it to, and its clocks and places.
 */
public class HjAtEachRegionExpr extends HjRegionEntry implements AtEachRegionExpr {

	protected List<Local> locals = new ArrayList<Local>();
	protected List<Clock> clocks = new ArrayList<Clock>();
	protected List<Place> places = new ArrayList<Place>();
	protected Dist dist;
	protected HjArray array;

	public HjAtEachRegionExpr() {
	}

	public HjAtEachRegionExpr(List<Local> locals, Dist dist, RegionExit regionExit) {
		this.locals = locals;
		this.dist = dist;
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

	public void addLocals(List<Local> locals) {
		this.locals.addAll(locals);
	}

	public void setLocals(List<Local> locals) {
		this.locals = locals;
	}

	public boolean isDist() {
		return dist != null;
	}

	public void setDist(Dist dist) {
		this.dist = dist;
	}

	public Dist getDist() {
		return dist;
	}

	public void setHjArray(HjArray array) {
		this.array = array;
	}

	public HjArray getHjArray() {
		return array;
	}

	public void setClocks(List<Clock> clocks) {
		this.clocks = clocks;
	}

	public List<Clock> getClocks() {
		return clocks;
	}

	public boolean addClock(Clock clock) {
		return !clocks.contains(clock) && clocks.add(clock);
	}

	public void addClocks(List<Clock> clocks) {
		this.clocks.addAll(clocks);
	}

	public boolean removeClock(Clock clock) {
		return clocks.remove(clock);
	}

	public boolean hasClock(Clock clock) {
		return clocks.contains(clock);
	}

	public boolean addPlace(Place place) {
		return place != null && !places.contains(place) && places.add(place);
	}

	public void addPlaces(List<Place> places) {
		this.places.addAll(places);
	}

	public boolean removePlace(Place place) {
		return places.remove(place);
	}

	public boolean hasPlace(Place place) {
		return places.contains(place);
	}

	/**
	 * Places, clocks, the distribution (or array), then the locals.
	 */
	public List getUseBoxes() {
		List useBoxes = new ArrayList();
		for (Place place : places) {
			useBoxes.addAll(place.getUseBoxes());
		}
		for (Clock clock : clocks) {
			useBoxes.addAll(clock.getUseBoxes());
		}
		if (dist != null) {
			useBoxes.addAll(dist.getUseBoxes());
		} else if (array != null) {
			useBoxes.addAll(array.getUseBoxes());
		}
		for (Local local : locals) {
			useBoxes.add(new HjValueBox(local));
		}
		return useBoxes;
	}

	public Type getType() {
		return RefType.v();
	}

	public Object clone() {
		HjAtEachRegionExpr copy = new HjAtEachRegionExpr(locals, dist, regionExit);
		copy.array = array;
		copy.clocks = clocks;
		copy.places = places;
		return copy;
	}

	public String toString() {
		return entryType() + "Region Entry Locals: " + locals + " " + (dist != null ? dist : array) + " Clocks: "
				+ clocks;
	}

	public String entryType() {
		return "AtEach";
	}
}
