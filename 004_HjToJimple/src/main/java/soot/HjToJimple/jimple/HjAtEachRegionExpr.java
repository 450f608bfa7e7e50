package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.HjArray;
import soot.HjToJimple.util.HjValueBox;
import soot.Local;

/**
 * Entry of an ateach region: its index locals, the distribution (or array) whose points it runs
 * over, each at the place the distribution maps it to, and its clocks and places.
 */
public class HjAtEachRegionExpr extends HjClockedRegionEntry implements AtEachRegionExpr {

	protected List<Local> locals = new ArrayList<Local>();
	protected Dist dist;
	protected HjArray array;

	public HjAtEachRegionExpr() {
	}

	public HjAtEachRegionExpr(List<Local> locals, Dist dist, RegionExit regionExit) {
		this.locals = locals;
		this.dist = dist;
		this.regionExit = regionExit;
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

	/**
	 * True only for a distribution; an entry over an array reports false.
	 */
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

	/**
	 * Places, clocks, the distribution (or array), then the locals.
	 */
	public List getUseBoxes() {
		List useBoxes = super.getUseBoxes();
		// A distribution takes precedence; the array's uses are reported only when no distribution
		// is set.
		if (dist != null) {
			useBoxes.addAll(dist.getUseBoxes());
		} else if (array != null) {
			useBoxes.addAll(array.getUseBoxes());
		}
		for (Local local : locals) {
			// Each call makes new boxes for the locals, so boxes from two calls are never the same
			// objects.
			useBoxes.add(new HjValueBox(local));
		}
		return useBoxes;
	}

	public Object clone() {
		// The constructor has no array parameter, so the array is copied over by hand. The copy
		// shares the locals, clocks and places lists with this entry.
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
