/*
 * Models an isolated region entry that, unlike the isolate entry, holds a list of objects and
 * reports each object's local value box as a value the entry uses. Neither constructor sets the
 * list, so it stays null until setObjects is called.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.HjObject;
import soot.RefType;
import soot.Type;
import soot.util.Switch;

public class HjIsolatedRegionExpr extends HjRegionEntry implements IsolatedRegionExpr {
    protected List objectList;

    public HjIsolatedRegionExpr() {
    }

    public HjIsolatedRegionExpr(RegionExit regionExit) {
        this.regionExit = regionExit;
    }

    public List getObjects() {
        return objectList;
    }

    public void setObjects(List objectList) {
        this.objectList = objectList;
    }

    public void apply(Switch sw) {
    }

    public List getUseBoxes() {
        // A null list yields an immutable empty list. Every element must be an HjObject, or the
        // cast throws ClassCastException.
        if (objectList != null) {
            List useBoxesList = new ArrayList();
            Iterator objectIter = objectList.iterator();
            // Each object's local box is reported
            while (objectIter.hasNext())
                useBoxesList.add(((HjObject) objectIter.next()).getLocalValueBox());
            return useBoxesList;
        }
        return Collections.emptyList();
    }

    public Type getType() {
        return RefType.v();
    }

    /**
     * The clone keeps only the region exit and does not carry over the object list, so the copy
     * reports no use boxes until setObjects is called on it.
     */
    public Object clone() {
        return new HjIsolatedRegionExpr(regionExit);
    }

    public String toString() {
        return entryType() + "Region Entry";
    }

    public String entryType() {
        return "Isolated";
    }
}
