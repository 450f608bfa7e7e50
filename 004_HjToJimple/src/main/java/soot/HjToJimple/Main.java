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
        case "translate": translate(rest); break;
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

    /** The hj runtime classes (and their java.util types) that the passes resolve in the Scene. */
    static final String[] RUNTIME_CLASSES = { "hj.lang.Runtime", "hj.lang.place", "hj.lang.activity", "hj.lang.Object",
            "hj.lang.point", "hj.lang.region", "hj.lang.region$factory", "hj.lang.dist", "hj.lang.hjArray",
            "hj.lang.phaser", "hj.lang.clock", "hj.runtime.wsh.Place", "hj.runtime.wsh.Activity",
            "hj.runtime.wsh.Clock", "hj.runtime.wsh.Clock$Mode", "hj.runtime.wsh.clock.ClockRegMode",
            "java.util.List", "java.util.LinkedList", "java.util.Iterator" };

    /**
     * Runs soot.Main on sootArgs with the passes in its "jtp" pack, in their order: HPIR to MPIR,
     * next, runtime. One thread, since HjRuntimeTranslator keeps per-run state; and no unreachable
     * code elimination before them, which would drop the exit markers that follow a throw or return.
     */
    static void translate(String[] sootArgs) {
        for (String c : RUNTIME_CLASSES)
            soot.Scene.v().addBasicClass(c, soot.SootClass.SIGNATURES);
        soot.Pack jtp = soot.PackManager.v().getPack("jtp");
        jtp.add(new soot.Transform("jtp.hjh2m", soot.HjToJimple.jimple.HjHPIRToMPIRTranslator.v()));
        jtp.add(new soot.Transform("jtp.hjnext", soot.HjToJimple.jimple.HjNextTranslator.v()));
        jtp.add(new soot.Transform("jtp.hjrt", soot.HjToJimple.jimple.HjRuntimeTranslator.v()));
        String[] args = Arrays.copyOf(new String[] { "-num-threads", "1", "-p", "jb.uce", "enabled:false" }, 5 + sootArgs.length);
        System.arraycopy(sootArgs, 0, args, 5, sootArgs.length);
        // nor dead assignment elimination, which would drop the nops marking a loop's exit and back edge
        soot.PhaseOptions.v().setPhaseOption("jb.dae", "enabled:false");
        soot.Main.main(args);
    }
}
