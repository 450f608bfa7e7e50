package soot.HjToJimple.util;

import java.util.List;

import polyglot.ast.Binary;

import soot.Local;
import soot.Value;
import soot.ValueBox;

/**
 * The domain a loop runs over: one domain value (a region), initial, terminal and stride values
 * with the operators that compare and step them, or a list of sub-domains, one per dimension.
 */
public interface LoopDomain {

	void addDomain(LoopDomain dom);

	void setSubDomains(List<LoopDomain> doms);

	/**
	 * Tells which of the two forms this domain takes: sub-domains, or values of its own.
	 */
	boolean hasSubDomains();

	List<LoopDomain> getSubDomains();

	void setInitialValue(Value init);

	void setTerminalValue(Value term);

	void setStrideValue(Value stride);

	Value getInitialValue();

	Value getTerminalValue();

	Value getStrideValue();

	Value getDomainValue();

	void setDomainValue(Value domainValue);

	void setDomainOper(Binary.Operator oper);

	Binary.Operator getDomainOper();

	void setStrideOper(Binary.Operator oper);

	Binary.Operator getStrideOper();

	List<ValueBox> getUseBoxes();

	/**
	 * The collect methods come in pairs: one returns a list, and the other takes a list to fill.
	 */
	List<Value> collectInitValues();

	void collectInitValues(List<Value> valList);

	List<Local> collectInitLocals();

	void collectInitLocals(List<Local> valList);

	List<Value> collectTermValues();

	void collectTermValues(List<Value> valList);

	List<Local> collectTermLocals();

	void collectTermLocals(List<Local> valList);

	List<Value> collectStrideValues();

	void collectStrideValues(List<Value> valList);

	List<Local> collectStrideLocals();

	void collectStrideLocals(List<Local> valList);

	LoopDomain clone();
}
