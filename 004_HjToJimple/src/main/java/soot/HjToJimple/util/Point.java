/*
 * Describes a point held either as one local or as index values in value boxes, printable through
 * a UnitPrinter.
 */
package soot.HjToJimple.util;

import java.util.List;

import soot.Local;
import soot.UnitPrinter;
import soot.Value;

public interface Point extends HjObject {

	Local getPointLocal();
	void setPointLocal(Local local);
	
	List<Value> getIndexList();
	List<HjValueBox> getIndexBoxes();
	
	void setIndexList(List<Value> indexList);
	void setIndexBoxes(List<HjValueBox> indexList);
	
	void toString(UnitPrinter up);
}
