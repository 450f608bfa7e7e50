package soot.HjToJimple;

import static org.junit.Assert.assertEquals;
import static soot.HjToJimple.TranslateTest.STUBS;
import static soot.HjToJimple.TranslateTest.java;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The array example through the start; the program it writes runs on the stubs runtime. */
public class ArrayExampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void arrayOverDistReadByPointAndIndexAndDistRestricted() throws Exception {
		String out = tmp.newFolder("out").getPath();
		String[] t = java(null, "soot.HjToJimple.example.ArrayExample", STUBS, out);
		assertEquals(t[2], "0", t[0]);
		String[] r = java(out + File.pathSeparator + STUBS, "hj.lang.Runtime", "ArrayDemo", "8");
		assertEquals(r[2], "a[(3)] = 109\na[5] = 125\nsize of d: 8\nsize of (d | [2:5]) | here: 4\n", r[1]);
	}
}
