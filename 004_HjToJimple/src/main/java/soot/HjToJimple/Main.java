package soot.HjToJimple;

import java.util.Arrays;

/**
 * The translator's start: {@code Main <use> args...}. Each use runs one part of the translator.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String use = args.length > 0 ? args[0] : "";
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (use) {
        case "compile": compile(rest[0]); break;
        default:
            System.err.println("usage: Main <use> args...");
            System.exit(2);
        }
    }

    /** Compiles one Java source with the front end, prints the classes it declares, then loads the second from the completed jobs. */
    static void compile(String fileName) {
        HjToJimple hj = new HjToJimple();
        polyglot.frontend.ExtensionInfo extInfo = hj.initExtInfo(fileName, java.util.Collections.<String>emptyList());
        polyglot.frontend.Compiler compiler = new polyglot.frontend.Compiler(extInfo);
        polyglot.ast.SourceFile ast = (polyglot.ast.SourceFile) hj.compile(compiler, fileName, extInfo);
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (Object d : ast.decls()) {
            names.add(((polyglot.ast.ClassDecl) d).type().fullName());
            System.out.println("class " + names.get(names.size() - 1));
        }
        String second = names.get(Math.min(1, names.size() - 1));
        System.out.println(second + (hj.loadASTFromCompletedJobs(compiler, second) != null ? " found" : " not found"));
    }
}
