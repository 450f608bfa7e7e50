package soot.HjToJimple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import soot.HjToJimple.example.FibExample;
import soot.HjToJimple.jimple.HabAttrBox;
import soot.HjToJimple.jimple.HabRTClassBuilder;
import soot.HjToJimple.jimple.HabRTWFClassBuilder;
import soot.HjToJimple.jimple.TargetedHjRuntime;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.baf.BafASMBackend;
import soot.options.Options;

/**
 * The translator's start: {@code Main <use> args...}. Each use runs one part of the translator.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String use = args.length > 0 ? args[0] : "";
        // min(1, length) keeps the range valid when there are no args, and rest is empty then.
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (use) {
        // compile takes only the first argument after the use. Any further ones are ignored.
        case "compile": compile(rest[0]); break;
        case "translate": translate(rest); break;
        case "adaptive": adaptive(rest); break;
        default:
            System.err.println("usage: Main <use> args...");
            // Exit value 2 for a missing or unknown use.
            System.exit(2);
        }
    }

    /** Compiles one Java source with the front end, prints the classes it declares, then loads the second from the completed jobs. */
    static void compile(String fileName) {
        HjToJimple hj = new HjToJimple();
        polyglot.frontend.ExtensionInfo extInfo = hj.initExtInfo(fileName, Collections.<String>emptyList());
        polyglot.frontend.Compiler compiler = new polyglot.frontend.Compiler(extInfo);
        polyglot.ast.SourceFile ast = (polyglot.ast.SourceFile) hj.compile(compiler, fileName, extInfo);
        List<String> names = new ArrayList<String>();
        for (Object d : ast.decls()) {
            String name = ((polyglot.ast.ClassDecl) d).type().fullName();
            names.add(name);
            System.out.println("class " + name);
        }
        // The second declared class, or the only one when there is just one. [A, B, C] gives B,
        // [A] gives A.
        String second = names.get(Math.min(1, names.size() - 1));
        System.out.println(second + (hj.loadASTFromCompletedJobs(compiler, second) != null ? " found" : " not found"));
    }

    /** The hj runtime classes (and their java.util types) that the passes resolve in the Scene. */
    static final String[] RUNTIME_CLASSES = { "hj.lang.Runtime", "hj.lang.place", "hj.lang.activity", "hj.lang.Object",
            "hj.lang.point", "hj.lang.region", "hj.lang.region$factory", "hj.lang.dist", "hj.lang.hjArray",
            "hj.lang.phaser", "hj.lang.clock", "hj.runtime.wsh.Place", "hj.runtime.wsh.Activity",
            "hj.runtime.wsh.Clock", "hj.runtime.wsh.Clock$Mode", "hj.runtime.wsh.clock.ClockRegMode",
            "java.util.List", "java.util.LinkedList", "java.util.Iterator" };

    /** The further classes, JDK and adaptive runtime, that the adaptive builders resolve in the Scene. */
    static final String[] ADAPTIVE_CLASSES = { "java.lang.String", "java.lang.System", "java.lang.Integer",
            "java.lang.Byte", "java.lang.Short", "java.lang.Long", "java.lang.Float", "java.lang.Double",
            "java.lang.Boolean", "java.lang.StringBuilder", "java.io.PrintStream", "java.lang.NumberFormatException",
            "hj.runtime.wst.adaptive.Worker", "hj.runtime.wst.adaptive.Closure", "hj.runtime.wst.adaptive.Runtime",
            "hj.runtime.wst.adaptive.BfAsyncFrame", "hj.runtime.wst.adaptive.ActivationFrame" };

    /** Adds each class of each list to the Scene's basic classes, to be resolved to signatures. */
    static void addBasicClasses(String[]... lists) {
        // SIGNATURES resolves the fields and methods with their types, but not method bodies.
        for (String[] classes : lists)
            for (String c : classes)
                Scene.v().addBasicClass(c, SootClass.SIGNATURES);
    }

    /**
     * Runs soot.Main on sootArgs with the passes in its "jtp" pack, in their order: HPIR to MPIR,
     * next, runtime. One thread, since HjRuntimeTranslator keeps per-run state; no unreachable code
     * elimination before them, which would drop the exit markers that follow a throw or return; nor
     * dead assignment elimination, which would drop the nops marking a loop's exit and back edge.
     */
    static void translate(String[] sootArgs) {
        // Basic classes must be added before soot.Main loads the Scene.
        addBasicClasses(RUNTIME_CLASSES);
        soot.Pack jtp = soot.PackManager.v().getPack("jtp");
        // A pack runs its transforms in the order added, so these three lines fix the pass order.
        jtp.add(new soot.Transform("jtp.hjh2m", soot.HjToJimple.jimple.HjHPIRToMPIRTranslator.v()));
        jtp.add(new soot.Transform("jtp.hjnext", soot.HjToJimple.jimple.HjNextTranslator.v()));
        jtp.add(new soot.Transform("jtp.hjrt", soot.HjToJimple.jimple.HjRuntimeTranslator.v()));
        List<String> args = new ArrayList<String>(Arrays.asList("-num-threads", "1", "-p", "jb.uce", "enabled:false",
                "-p", "jb.dae", "enabled:false"));
        // The user's arguments follow the fixed options.
        args.addAll(Arrays.asList(sootArgs));
        soot.Main.main(args.toArray(new String[0]));
    }

    /**
     * adaptive help-first|work-first runtimeClassPath outDir: lowers FibExample's Fib to the adaptive
     * runtime with the builder TargetedHjRuntime selects and writes its classes to outDir. The runtime
     * class path (hj.lang, hj.runtime.wsh and hj.runtime.wst.adaptive classes) is Soot's, with the JDK.
     */
    static void adaptive(String[] args) throws IOException {
        // Any value other than help-first selects work-first.
        TargetedHjRuntime.setRuntimeWorkStealingHelpFirst(args[0].equals("help-first"));
        Options.v().set_soot_classpath(args[1]);
        // Puts args[1] ahead of Soot's default class path, which includes the JDK.
        Options.v().set_prepend_classpath(true);
        // Must come before loadNecessaryClasses, which resolves the basic classes.
        addBasicClasses(RUNTIME_CLASSES, ADAPTIVE_CLASSES);
        Scene.v().loadNecessaryClasses();
        SootClass fib = FibExample.build("Fib");
        buildAdaptive(TargetedHjRuntime.isRuntimeWorkStealingHelpFirst() ? HabRTClassBuilder.v() : HabRTWFClassBuilder.v(), fib);
        for (SootClass c : new ArrayList<SootClass>(Scene.v().getApplicationClasses())) {
            // A class a.b.C is written to outDir/a/b/C.class.
            File file = new File(args[2], c.getName().replace('.', '/') + ".class");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                new BafASMBackend(c, Options.v().java_version()).generateClassFile(out);
            }
        }
    }

    /**
     * Turns the methods of cls that have a region tree into fast and slow clones with frame classes
     * (help-first asyncs become frame classes of their own first), in place of the methods, and gives
     * cls a main that starts the runtime when main was one of them.
     */
    static void buildAdaptive(HabRTClassBuilder builder, SootClass cls) {
        // Insertion order, so frame classes and removals follow the class's method order.
        Map<SootMethod, HabAttrBox> boxes = new LinkedHashMap<SootMethod, HabAttrBox>();
        // Iterates a copy, so methods added to cls meanwhile are not visited.
        for (SootMethod m : new ArrayList<SootMethod>(cls.getMethods())) {
            if (Util.getRSTNode(m) != null) {
                HabAttrBox box = new HabAttrBox(false);
                box.setFastClone(builder.createFCMethod(m, box));
                boxes.put(m, box);
            }
        }
        // Snapshot taken before extractAsync receives the map. Only these methods are removed
        // later.
        List<SootMethod> methods = new ArrayList<SootMethod>(boxes.keySet());
        for (SootMethod m : methods) {
            builder.extractAsync(m, m, Util.getRSTNode(m), boxes, 0);
        }
        // Iterates a copy of the entries, so boxes added by buildFrameClass do not break the loop.
        // Such entries are not visited here.
        for (Map.Entry<SootMethod, HabAttrBox> e : new ArrayList<Map.Entry<SootMethod, HabAttrBox>>(boxes.entrySet())) {
            e.getValue().setFrameClass(builder.buildFrameClass(e.getKey(), boxes, e.getValue(), new HashMap(), new HashMap()));
        }
        for (SootMethod m : methods) {
            // Removed only after every frame class is built, since those are built from these
            // methods.
            cls.removeMethod(m);
            // A sub-signature has no modifiers, so any void main(String[]) matches, static or not.
            if (m.getSubSignature().equals("void main(java.lang.String[])")) {
                builder.buildMainFunc(cls, boxes.get(m));
            }
        }
    }
}
