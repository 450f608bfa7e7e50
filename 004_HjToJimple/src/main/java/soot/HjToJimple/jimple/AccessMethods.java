/*
 * Rewrites a statement that calls an instance method on a given local so that it calls a generated
 * public static access$ method instead, with the receiver passed first. checkInvoke handles invoke
 * statements and checkAssign handles assignments whose right side is an invocation. Both get the
 * access method from methodMap or build it with createAccessMethod, and one shared instance from
 * v() keeps that cache and the name counter.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import soot.Body;
import soot.HjToJimple.LocalGenerator;
import soot.Local;
import soot.Modifier;
import soot.RefType;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.VoidType;
import soot.jimple.AssignStmt;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.Jimple;
import soot.jimple.JimpleBody;
import soot.jimple.ParameterRef;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.VirtualInvokeExpr;

/**
 * Creates static access$ methods through which an instance method of a class
 * is invoked, replacing direct invocations on the class's this local.
 */

public class AccessMethods {

    /**
     * Keyed by the class the access method goes in and the target method, so each class gets one
     * access method per target method that every later rewrite in that class reuses.
     */
    private HashMap<String, SootMethod> methodMap = new HashMap<String, SootMethod>();
    /**
     * Counts access methods across every class this instance serves, so the first one created is
     * access$0 and the next access$1, even when they go into different classes.
     */
    private int amCounter = 0;
    private static AccessMethods accessMethods = new AccessMethods();

    public static AccessMethods v() {
        return accessMethods;
    }

    /**
     * Returns one of three things: the statement itself, a new statement calling the access
     * method, or null when the call is not an instance call on fromLocal. Callers must tell these
     * outcomes apart.
     */
    public InvokeStmt checkInvoke(Body b, InvokeStmt is, Local fromLocal,
            Local toLocal) {
        toLocal = fromLocal;
        InvokeExpr ie = is.getInvokeExpr();
        // Calls that return a primitive or void and target a public method are left alone, so a
        // public int get() stays as it is, while a private int get() or a public String name() is
        // rewritten.
        if (!(ie.getMethod().getReturnType() instanceof RefType)) {
            if (ie.getMethod().isPublic()) {
                return is;
            }
        }
        if (ie instanceof VirtualInvokeExpr || ie instanceof SpecialInvokeExpr
                || ie instanceof InterfaceInvokeExpr) {
            if (((InstanceInvokeExpr) ie).getBase() == fromLocal) {

                // The key joins the body's declaring class with the target method's string form,
                // so bodies in the same class that call the same method share one access method.
                String key = b.getMethod().getDeclaringClass() + " " + ie.getMethod();
                SootMethod aMethod;
                if (methodMap.containsKey(key)) {
                    aMethod = methodMap.get(key);
                } else {
                    aMethod = createAccessMethod(b, ie);
                    methodMap.put(key, aMethod);
                }

                List<Value> elist = new ArrayList<Value>();
                // The receiver comes first, then the original arguments in order, matching the
                // parameter layout built in createAccessMethod.
                elist.add(toLocal);
                elist.addAll(ie.getArgs());
                InvokeExpr ie2 = Jimple.v()
                        .newStaticInvokeExpr(aMethod.makeRef(), elist);

                return Jimple.v().newInvokeStmt(ie2);
            }
        }
        return null;
    }

    /**
     * Follows the same rules as checkInvoke and returns the statement itself, a new assignment of
     * the access method's result to the same left side, or null. A right side that is not an
     * invocation also gives null.
     */
    public AssignStmt checkAssign(Body b, AssignStmt as, Local fromLocal,
            Local toLocal) {
        toLocal = fromLocal;
        if (as.getRightOp() instanceof InvokeExpr) {
            InvokeExpr ie = (InvokeExpr) as.getRightOp();
            if (ie.getMethod() == null) {
                System.out.println("wrong invoke method? " + ie);
            }

            if (!(ie.getMethod().getReturnType() instanceof RefType)) {
                if (ie.getMethod().isPublic()) {
                    return as;
                }
                
            }

            // The left side must be a Local, since the cast throws for any other target such as a
            // field.
            Local l = (Local) as.getLeftOp();

            if (ie instanceof VirtualInvokeExpr
                    || ie instanceof SpecialInvokeExpr
                    || ie instanceof InterfaceInvokeExpr) {
                if (((InstanceInvokeExpr) ie).getBase() == fromLocal) {

                    String key = b.getMethod().getDeclaringClass() + " " + ie.getMethod();
                    SootMethod aMethod;
                    if (methodMap.containsKey(key)) {
                        aMethod = methodMap.get(key);
                    } else {
                        aMethod = createAccessMethod(b, ie);
                        methodMap.put(key, aMethod);
                    }

                    List<Value> elist = new ArrayList<Value>();
                    elist.add(toLocal);
                    elist.addAll(ie.getArgs());
                    InvokeExpr ie2 = Jimple.v().newStaticInvokeExpr(
                            aMethod.makeRef(), elist);

                    return Jimple.v().newAssignStmt(l, ie2);
                }
            }
        }
        return null;
    }

    /**
     * Creates a static method in the body's declaring class that takes the
     * receiver as its first parameter and performs the given invocation on it.
     */
    public SootMethod createAccessMethod(Body b, InvokeExpr in) {
        // create new static method call to e.meth() elsewhere
        /*
         * public static void access$0(hybridjava.test.EField5); Code: 0:
         * aload_0 1: iconst_1 2: invokevirtual #2; //Method
         * hybridjava/test/EField5.setV_2:(Z)V 5: return
         */
        // get params for new access$ method
        SootClass dClass = b.getMethod().getDeclaringClass();
        SootMethod sm = in.getMethod();
        // Builds the parameters from the declaring class type, then the target's own parameter
        // types. A target setV_2(boolean) called from class C becomes access$0(C, boolean) when
        // the counter is 0, and it keeps the target's return type.
        List<Type> args = new ArrayList<Type>();
        args.add(dClass.getType());
        args.addAll(sm.getParameterTypes());
        JimpleBody meth = Jimple.v().newBody();
        SootMethod aMethod = new SootMethod("access$" + amCounter++, args,
                sm.getReturnType(), Modifier.STATIC | Modifier.PUBLIC);
        meth.setMethod(aMethod);
        aMethod.setActiveBody(meth);
        aMethod.setDeclaringClass(dClass);
        dClass.addMethod(aMethod);

        LocalGenerator lg = new LocalGenerator(meth);
        Iterator<Type> it = sm.getParameterTypes().iterator();
        Local l0 = lg.generateLocal(dClass.getType());

        ParameterRef pr;
        int argCount = 0;
        // Parameter 0 is the receiver, and argCount then runs 1..n over the target's parameters,
        // so each identity statement reads the slot that matches its position in args.
        pr = Jimple.v().newParameterRef(l0.getType(), argCount++);
        Stmt s = Jimple.v().newIdentityStmt(l0, pr);
        meth.getUnits().add(s);

        List<Value> elist = new ArrayList<Value>();
        while (it.hasNext()) {
            Local l = lg.generateLocal(it.next());
            pr = Jimple.v().newParameterRef(l.getType(), argCount++);
            IdentityStmt is = Jimple.v().newIdentityStmt(l, pr);
            meth.getUnits().add(is);
            elist.add(l);
        }

        InvokeExpr ie2;
        // The inner call keeps the original invoke kind on the receiver local. Any other kind
        // throws an Error, although checkInvoke and checkAssign pass only the three instance
        // kinds.
        if (in instanceof VirtualInvokeExpr) {
            ie2 = Jimple.v().newVirtualInvokeExpr(l0, in.getMethod().makeRef(),
                    elist);
        } else if (in instanceof SpecialInvokeExpr) {
            ie2 = Jimple.v().newSpecialInvokeExpr(l0, in.getMethod().makeRef(),
                    elist);
        } else if (in instanceof InterfaceInvokeExpr) {
            ie2 = Jimple.v().newInterfaceInvokeExpr(l0,
                    in.getMethod().makeRef(), elist);
        } else {
            throw new Error(
                    "No support for this type of invoke: "
                            + in.getClass().getName());
        }

        // A non-void target stores its result in a fresh local and returns it, and a void target
        // is invoked as a statement followed by a bare return.
        if (sm.getReturnType() != VoidType.v()) {
            Local l1 = lg.generateLocal(sm.getReturnType());
            meth.getUnits().add(Jimple.v().newAssignStmt(l1, ie2));
            meth.getUnits().add(Jimple.v().newReturnStmt(l1));
        } else {
            meth.getUnits().add(Jimple.v().newInvokeStmt(ie2));
            meth.getUnits().add(Jimple.v().newReturnVoidStmt());
        }

        return aMethod;

    }

}
