/*
 * Models a loop iteration domain in one of three shapes, chosen in a fixed order: a list of
 * sub-domains if one is set, otherwise a single domain value, otherwise an initial, terminal and
 * stride triple whose operators default to addition. The collect methods walk this tree depth
 * first through the LoopDomain interface. Each no-argument form creates a list, and each
 * list-taking form appends to the caller's list, so nested domains flatten in order. getUseBoxes,
 * clone and toString follow the same order of shapes.
 */
package soot.HjToJimple.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import polyglot.ast.Binary;

import soot.Local;
import soot.Value;

public class LoopDomain_c implements LoopDomain {

	/**
	 * The triple is read only when both subDomains and domainValue are null; any part of it may be
	 * null and is then skipped by the collect methods and getUseBoxes.
	 */
	private Value initialValue;
	private Value terminalValue;
	private Value strideValue;
	private Binary.Operator domainOper;
	private Binary.Operator strideOper;
	/**
	 * A single value standing for the whole domain; when set it hides the triple, and every
	 * collect method reports it in place of the initial, terminal or stride part alike.
	 */
	private Value domainValue;
	/**
	 * Null means a leaf; a non-null list, even an empty one, makes this a composite whose own
	 * domainValue and triple are ignored by the collect methods and toString.
	 */
	private List<LoopDomain> subDomains;

	
	/**
	 * Both operators start as Binary.ADD in every constructor except the five-argument one, which
	 * takes them from its caller.
	 */
	public LoopDomain_c() {
		domainOper = Binary.ADD;
		strideOper = Binary.ADD;
	}
	
	public LoopDomain_c(Value dValue) {
		domainValue = dValue;
		domainOper = Binary.ADD;
		strideOper = Binary.ADD;
	}
	
	public LoopDomain_c(Value initValue, Value termValue, Value strideValue) {
		this.initialValue = initValue;
		this.terminalValue = termValue;
		this.strideValue = strideValue;
		domainOper = Binary.ADD;
		strideOper = Binary.ADD;
	}
	
	/**
	 * The stride operator comes before the domain operator in the parameters, which is the order
	 * clone passes them in.
	 */
	public LoopDomain_c(Value initValue, Value termValue, Value strideValue, Binary.Operator stOper, Binary.Operator domOper) {
		this.initialValue = initValue;
		this.terminalValue = termValue;
		this.strideValue = strideValue;
		domainOper = domOper;
		strideOper = stOper;
	}
	
	@Override
	public void addDomain(LoopDomain dom) {
		// The list is created on the first add, so hasSubDomains stays false until a sub-domain is
		// added or a list is set.
		if (subDomains == null) {
			subDomains = new ArrayList<LoopDomain>();
		}
		subDomains.add(dom);
	}
	
	@Override
	public void setSubDomains(List<LoopDomain> doms) {
		subDomains = doms;
	}
	
	
	@Override
	public boolean hasSubDomains() {
		return subDomains != null;
	}

	@Override
	public List<LoopDomain> getSubDomains() {
		return subDomains;
	}

	@Override
	public void setInitialValue(Value init) {
		initialValue = init;
	}

	@Override
	public void setTerminalValue(Value term) {
		terminalValue = term;
	}

	@Override
	public void setStrideValue(Value stride) {
		strideValue = stride;		
	}

	@Override
	public Value getInitialValue() {
		return initialValue;
	}

	@Override
	public Value getTerminalValue() {
		return terminalValue;
	}

	@Override
	public Value getStrideValue() {
		return strideValue;
	}

	@Override
	public Value getDomainValue() {
		return domainValue;
	}

	@Override
	public void setDomainValue(Value domainValue) {
		this.domainValue = domainValue;
	}

	@Override
	public void setDomainOper(Binary.Operator oper) {
		domainOper = oper;		
	}
	
	@Override
	public Binary.Operator getDomainOper() {
		return domainOper;
	}
	
	@Override
	public void setStrideOper(Binary.Operator oper) {
		strideOper = oper;		
	}
	
	@Override
	public Binary.Operator getStrideOper() {
		return strideOper;
	}
	
	/**
	 * Returns boxes for the values of every leaf, recursing through sub-domains via collectLocals.
	 * A domainValue is boxed whatever its kind, while triple parts are boxed only when they are
	 * Locals; a leaf with init local i, terminal constant 10 and stride local s yields boxes for i
	 * and s.
	 */
	public List getUseBoxes() {		
		List localList = new ArrayList();
		if (subDomains != null) {
			collectLocals(subDomains.iterator(), localList);
		} else {
			if (domainValue != null) {
				localList.add(new HjValueBox(domainValue));
			} else {
				if (initialValue != null && initialValue instanceof Local) {
					localList.add(new HjValueBox(initialValue));
				}
				if (terminalValue != null && terminalValue instanceof Local) {
					localList.add(new HjValueBox(terminalValue));
				}
				if (strideValue != null && strideValue instanceof Local) {
					localList.add(new HjValueBox(strideValue));
				}
			}
		}
		return localList;
	}
	
	/**
	 * Applies the leaf logic of getUseBoxes to each domain reached through the interface getters,
	 * descending into any that report sub-domains and appending to the one shared list.
	 */
	protected void collectLocals(Iterator<LoopDomain> iter, List localList) {		
		while (iter.hasNext()) {
			LoopDomain dom = iter.next();
			if (dom.hasSubDomains()) {
				collectLocals(dom.getSubDomains().iterator(), localList);
			} else {
				if (dom.getDomainValue() != null) {
					localList.add(new HjValueBox(dom.getDomainValue()));
				} else {
					if (dom.getInitialValue() != null && dom.getInitialValue() instanceof Local) {
						localList.add(new HjValueBox(dom.getInitialValue()));
					}
					if (dom.getTerminalValue() != null && dom.getTerminalValue() instanceof Local) {
						localList.add(new HjValueBox(dom.getTerminalValue()));
					}
					if (dom.getStrideValue() != null && dom.getStrideValue() instanceof Local) {
						localList.add(new HjValueBox(dom.getStrideValue()));
					}
				}
			}
		}		
	}
	
	/**
	 * Gathers the starting value of each leaf in depth-first order; for sub-domains holding domain
	 * value d and triple i, t, s the result is [d, i], and a leaf with neither a domain value nor
	 * an initial value adds nothing.
	 */
	public List<Value> collectInitValues() {
		List<Value> valList = new ArrayList<Value>();
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectInitValues(valList);
			}
		} else {
			if (domainValue != null) {
				valList.add(domainValue);
			} else {
				if (initialValue != null) {				
					valList.add(initialValue);
				}
			}
		}
		return valList;
	}

	/**
	 * Appending form used by the recursion: a parent passes the same list to each child, so
	 * results from all leaves end up in one list in sub-domain order.
	 */
	public void collectInitValues(List<Value> valList) {
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectInitValues(valList);
			}
		} else {
			if (domainValue != null) {
				valList.add(domainValue);
			} else {
				if (initialValue != null) {				
					valList.add(initialValue);
				}
			}
		}
	}

	
	/**
	 * Keeps only Locals; a non-Local domain value is dropped and, unlike the Value form, does not
	 * fall back to the initial value.
	 */
	public List<Local> collectInitLocals() {
		List<Local> valList = new ArrayList<Local>();
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectInitLocals(valList);
			}
		} else {
			if (domainValue != null) {
				if (domainValue instanceof Local) {
					valList.add((Local)domainValue);
				}
			} else {
				if (initialValue != null && initialValue instanceof Local) {				
					valList.add((Local)initialValue);
				}
			}
		}
		return valList;
	}
	
	public void collectInitLocals(List<Local> valList) {
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectInitLocals(valList);
			}
		} else {
			if (domainValue != null) {
				if (domainValue instanceof Local) {
					valList.add((Local)domainValue);
				}
			} else {
				if (initialValue != null && initialValue instanceof Local) {				
					valList.add((Local)initialValue);
				}
			}
		}
	}
	
	/**
	 * Same walk over terminal values; a leaf's domain value is reported here too, so the example
	 * above gives [d, t].
	 */
	public List<Value> collectTermValues() {
		List<Value> valList = new ArrayList<Value>();
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectTermValues(valList);
			}
		} else {
			if (domainValue != null) {
				valList.add(domainValue);
			} else {
				if (terminalValue != null) {				
					valList.add(terminalValue);
				}
			}
		}
		return valList;
	}
	
	public void collectTermValues(List<Value> valList) {
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectTermValues(valList);
			}
		} else {
			if (domainValue != null) {
				valList.add(domainValue);
			} else {
				if (terminalValue != null) {				
					valList.add(terminalValue);
				}
			}
		}
	}

	/**
	 * Local-only form, where a domain value, Local or not, still hides the terminal value.
	 */
	public List<Local> collectTermLocals() {
		List<Local> valList = new ArrayList<Local>();
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectTermLocals(valList);
			}
		} else {
			if (domainValue != null) {
				if (domainValue instanceof Local) {
					valList.add((Local)domainValue);
				}
			} else {
				if (terminalValue != null && terminalValue instanceof Local) {				
					valList.add((Local)terminalValue);
				}
			}
		}
		return valList;
	}
	
	public void collectTermLocals(List<Local> valList) {
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectTermLocals(valList);
			}
		} else {
			if (domainValue != null) {
				if (domainValue instanceof Local) {
					valList.add((Local)domainValue);
				}
			} else {
				if (terminalValue != null && terminalValue instanceof Local) {				
					valList.add((Local)terminalValue);
				}
			}
		}
	}

	
	/**
	 * Same walk over stride values; the earlier example gives [d, s].
	 */
	public List<Value> collectStrideValues() {
		List<Value> valList = new ArrayList<Value>();
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectStrideValues(valList);
			}
		} else {
			if (domainValue != null) {
				valList.add(domainValue);
			} else {
				if (strideValue != null) {				
					valList.add(strideValue);
				}
			}
		}
		return valList;
	}
	
	public void collectStrideValues(List<Value> valList) {
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectStrideValues(valList);
			}
		} else {
			if (domainValue != null) {
				valList.add(domainValue);
			} else {
				if (strideValue != null) {				
					valList.add(strideValue);
				}
			}
		}
	}

	public List<Local> collectStrideLocals() {
		List<Local> valList = new ArrayList<Local>();
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectStrideLocals(valList);
			}
		} else {
			if (domainValue != null) {
				if (domainValue instanceof Local) {
					valList.add((Local)domainValue);
				}
			} else {
				if (strideValue != null && strideValue instanceof Local) {				
					valList.add((Local)strideValue);
				}
			}
		}
		return valList;
	}
	
	public void collectStrideLocals(List<Local> valList) {
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				LoopDomain ld = iter.next();
				ld.collectStrideLocals(valList);
			}
		} else {
			if (domainValue != null) {
				if (domainValue instanceof Local) {
					valList.add((Local)domainValue);
				}
			} else {
				if (strideValue != null && strideValue instanceof Local) {				
					valList.add((Local)strideValue);
				}
			}
		}
	}
	
	
	/**
	 * The new domain shares the same Value objects and operators, while each sub-domain is cloned
	 * recursively into a new list, so adding to one tree leaves the other unchanged.
	 */
	public LoopDomain clone() {		
		LoopDomain ld = new LoopDomain_c(initialValue, terminalValue, strideValue, strideOper, domainOper);
		ld.setDomainValue(domainValue);
		if (subDomains != null) {
			for (Iterator<LoopDomain> iter = subDomains.iterator(); iter.hasNext(); ) {
				ld.addDomain(iter.next().clone());
			}
		}
		return ld;
	}
	
	/**
	 * Sub-domains print comma-separated inside brackets, so a composite of domain value d and
	 * triple i, t, s gives [[d],[i,  t, s]]; a null triple part prints as null.
	 */
	public String toString() {
		String s = "[";
		if (subDomains != null) {
			Iterator<LoopDomain> iter = subDomains.iterator();
			if (iter.hasNext()) {
				s += iter.next();
			}
			for ( ; iter.hasNext(); ) {
				s += ","+iter.next();
			}
		} else {
			if (domainValue != null) {
				s += domainValue;
			} else {
				s += initialValue+",  "+terminalValue+", "+strideValue;
			}
		}
		s += "]";
		return s;
	}


}
