package soot.HjToJimple.jj;

import java.util.List;

import polyglot.frontend.Job;
import polyglot.frontend.Pass;
import polyglot.frontend.VisitorPass;

import soot.javaToJimple.AnonConstructorFinder;
import soot.javaToJimple.CastInsertionVisitor;
import soot.javaToJimple.JavaToJimple;
import soot.javaToJimple.SaveASTVisitor;
import soot.javaToJimple.StrictFPPropagator;

/**
 * The front end's language extension: Soot's Java extension, with the passes Soot runs before
 * building Jimple from the AST. Each job's AST is kept in sourceJobMap() once type checked, and no
 * Java output is written.
 */
public class ExtensionInfo extends soot.javaToJimple.jj.ExtensionInfo {

	public List passes(Job job) {
		List passes = super.passes(job);
		// The three visitors run just before EXIT_CHECK in the order added: cast insertion, then
		// strictfp propagation, then the anonymous constructor finder.
		beforePass(passes, Pass.EXIT_CHECK,
				new VisitorPass(JavaToJimple.CAST_INSERTION, job, new CastInsertionVisitor(job, ts, nf)));
		beforePass(passes, Pass.EXIT_CHECK,
				new VisitorPass(JavaToJimple.STRICTFP_PROP, job, new StrictFPPropagator(false)));
		beforePass(passes, Pass.EXIT_CHECK,
				new VisitorPass(JavaToJimple.ANON_CONSTR_FINDER, job, new AnonConstructorFinder(job, ts, nf)));
		afterPass(passes, Pass.PRE_OUTPUT_ALL, new SaveASTVisitor(JavaToJimple.SAVE_AST, job, this));
		// With OUTPUT removed, the front end writes no Java files.
		removePass(passes, Pass.OUTPUT);
		return passes;
	}
}
