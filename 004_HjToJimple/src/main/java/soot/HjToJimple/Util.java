package soot.HjToJimple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soot.HjToJimple.util.RSTNode;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.tagkit.AttributeValueException;
import soot.tagkit.Tag;

/**
 * Class-hierarchy look-ups, and the region tree that is kept per method (in a tag on the method).
 */
public class Util {

	/**
	 * True if cls is superOrSame or one of its subclasses or implementors.
	 */
	public static boolean isInstance(SootClass cls, SootClass superOrSame) {
		// Compared by reference.
		for (SootClass c : hierarchy(cls)) {
			if (c == superOrSame) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the method with exactly this name, parameter types and return type in cls or, failing
	 * that, in its superclasses and interfaces, nearest first.
	 */
	public static SootMethod getMethodFromCH(SootClass cls, String name, List<Type> paramTypes, Type retType) {
		for (SootClass c : hierarchy(cls)) {
			// getMethodUnsafe returns null when the method is absent, so the search moves up.
			SootMethod m = c.getMethodUnsafe(name, paramTypes, retType);
			if (m != null) {
				return m;
			}
		}
		// Throws instead of returning null, so callers need no null check.
		throw new RuntimeException("No method " + name + paramTypes + " returning " + retType
				+ " in the class hierarchy of " + cls.getName());
	}

	/**
	 * The class itself, then its superclasses and interfaces breadth first, each once.
	 */
	private static List<SootClass> hierarchy(SootClass cls) {
		List<SootClass> classes = new ArrayList<SootClass>();
		classes.add(cls);
		for (int i = 0; i < classes.size(); i++) {
			SootClass c = classes.get(i);
			if (c.hasSuperclass() && !classes.contains(c.getSuperclass())) {
				classes.add(c.getSuperclass());
			}
			for (Iterator<SootClass> iter = c.getInterfaces().iterator(); iter.hasNext();) {
				SootClass in = iter.next();
				if (!classes.contains(in)) {
					classes.add(in);
				}
			}
		}
		return classes;
	}

	/**
	 * The region tree of the method, or null when none was set.
	 */
	public static RSTNode getRSTNode(SootMethod method) {
		RSTTag tag = (RSTTag) method.getTag(RSTTag.NAME);
		return tag == null ? null : tag.node;
	}

	/**
	 * Sets the region tree of the method, replacing any earlier one.
	 */
	public static void setRSTNode(SootMethod method, RSTNode node) {
		// Removed first, so getTag finds the new tag and not an older one.
		method.removeTag(RSTTag.NAME);
		method.addTag(new RSTTag(node));
	}

	/**
	 * Holds a method's region tree; it is never written to class files.
	 */
	private static class RSTTag implements Tag {
		static final String NAME = "HjRSTNode";
		final RSTNode node;

		RSTTag(RSTNode node) {
			this.node = node;
		}

		public String getName() {
			return NAME;
		}

		/**
		 * The tree has no byte form, so any attempt to emit it fails here.
		 */
		public byte[] getValue() throws AttributeValueException {
			throw new AttributeValueException();
		}
	}
}
