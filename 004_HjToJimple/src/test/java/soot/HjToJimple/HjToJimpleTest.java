package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import polyglot.ast.ClassDecl;
import polyglot.ast.Node;
import polyglot.ast.SourceFile;
import polyglot.frontend.Compiler;
import polyglot.frontend.ExtensionInfo;

public class HjToJimpleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Both classes of one file are declared; the second is found again, a class never compiled is not. */
	@Test
	public void compileThenLoadFromCompletedJobs() {
		String file = "src/test/resources/TwoClasses.java";
		HjToJimple hj = new HjToJimple();
		ExtensionInfo extInfo = hj.initExtInfo(file, Collections.<String>emptyList());
		Compiler compiler = new Compiler(extInfo);
		SourceFile ast = (SourceFile) hj.compile(compiler, file, extInfo);
		List<String> names = new ArrayList<String>();
		for (Object d : ast.decls())
			names.add(((ClassDecl) d).type().fullName());
		// Declaration order in the file.
		assertEquals(List.of("TwoClasses", "Helper"), names);
		Node helper = hj.loadASTFromCompletedJobs(compiler, "Helper");
		// The same SourceFile node, since both classes come from the one compiled file.
		assertSame(ast, helper);
		// java.lang.Object was loaded from class files, never compiled here
		assertNull(hj.loadASTFromCompletedJobs(compiler, "java.lang.Object"));
		assertNull(hj.loadASTFromCompletedJobs(compiler, "NoSuchClass"));
	}

	/** A syntax error is reported by the front end, and the run ends with the compilation error. */
	@Test
	public void syntaxErrorEndsWithCompilationError() throws Exception {
		File bad = tmp.newFile("Bad.java");
		Files.write(bad.toPath(), "class Bad { int f( { return 1; } }\n".getBytes(StandardCharsets.UTF_8));
		// 0 means no time limit; stderr is merged into r[1], so the exception text is read there.
		String[] r = TranslateTest.javaMerged(null, 0, Main.class.getName(), "compile", bad.getPath());
		String out = r[1];
		// With no time limit r[0] is never null, so equals is safe to call.
		assertTrue(out, !r[0].equals("0"));
		// The front end's own message, with file and line.
		assertTrue(out, out.contains("Bad.java:1: Syntax error"));
		assertTrue(out, out.contains("Exception in thread \"main\" soot.CompilationDeathException: Polyglot Front-End error"));
	}
}
