/*
 * Lowers the high-level region statements of a Jimple body (foreach, for-loop, ateach and labeled
 * loop regions) into plain Jimple loops built from calls on hj.lang.region, hj.lang.point,
 * hj.lang.dist and java.util.Iterator. A single walk over the units dispatches each region
 * statement to its handler. Each handler consumes the shared unit iterator up to its own region
 * exit, recursing into nested regions, so the outer walk resumes after that exit. Handlers never
 * edit the chain; they record statement lists to insert after anchor statements, plus statements
 * to remove. Only after the walk are the lists inserted and the anchors removed. Foreach and
 * ateach bodies are wrapped in a new async region per iteration; for-loop regions become nested
 * counted loops over region ranks.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import polyglot.ast.Binary;

import soot.Body;
import soot.BodyTransformer;
import soot.BooleanType;
import soot.G;
import soot.HjToJimple.HabLocalGenerator;
import soot.HjToJimple.jimple.factory.HjStmtFactory;
import soot.HjToJimple.util.Dist;
import soot.HjToJimple.util.LoopDomain;
import soot.HjToJimple.util.Place_c;
import soot.IntType;
import soot.Local;
import soot.Scene;
import soot.Singletons;
import soot.SootClass;
import soot.SootFieldRef;
import soot.SootMethod;
import soot.Type;
import soot.Value;
import soot.jimple.CastExpr;
import soot.jimple.ConditionExpr;
import soot.jimple.FieldRef;
import soot.jimple.IfStmt;
import soot.jimple.IntConstant;
import soot.jimple.InterfaceInvokeExpr;
import soot.jimple.Jimple;
import soot.jimple.Stmt;
import soot.jimple.StmtBody;
import soot.jimple.VirtualInvokeExpr;
import soot.options.Options;
import soot.util.Chain;

/**
 * Stateless body transformer reached through the shared instance from v(); all working state lives
 * in locals and in the map and list passed between handlers.
 */
public class HjHPIRToMPIRTranslator extends BodyTransformer {

  /**
   * The argument is ignored; the shared instance is built with null.
   */
  public HjHPIRToMPIRTranslator(Singletons.Global g) {
  }

  private static final HjHPIRToMPIRTranslator instance = new HjHPIRToMPIRTranslator(null);

  /**
   * Returns the single instance.
   */
  public static HjHPIRToMPIRTranslator v() {
    return instance;
  }

  /*
   * (non-Javadoc)
   * 
   * @see soot.BodyTransformer#internalTransform(soot.Body, java.lang.String, java.util.Map)
   */
  @Override
  protected void internalTransform(final Body body, String phaseName, @SuppressWarnings("rawtypes") Map opts) {
    // A non-static method must expose its this local; otherwise an Error is thrown before the body
    // is touched.
    if (!body.getMethod().isStatic()) {
      if (body.getThisLocal() == null) {
        throw new Error("H2M this local");
      }
    }
    // In verbose mode the body is printed before lowering.
    if (Options.v().verbose())
      G.v().out.println("HPIR: " + body);
    hjHPIRToMPIRTransform(body, phaseName, opts);
  }

  /**
   * Lowers the foreach, for, ateach and labeled loop regions of the body, then inserts the
   * generated statements and removes the replaced ones.
   */
  protected void hjHPIRToMPIRTransform(Body body, String phaseName, @SuppressWarnings("rawtypes") Map opts) {
    StmtBody sbody = (StmtBody) body;
    Chain units = sbody.getUnits();
    // Maps an anchor statement to the statements to place right after it, in list order; a second
    // put for the same anchor replaces the earlier list.
    HashMap<Stmt, ArrayList<Stmt>> rtStmtMap = new HashMap<Stmt, ArrayList<Stmt>>();
    // Statements to drop once all insertions are done; these include the anchors themselves.
    ArrayList<Stmt> removeStmts = new ArrayList<Stmt>();
    // Handlers advance sit past the bodies they lower, so a nested region is seen only by the
    // handler of its enclosing region.
    for (Iterator sit = units.iterator(); sit.hasNext();) {
      Stmt s = (Stmt) sit.next();
      if (s instanceof RegionStmt) {
        Region regionExpr = ((RegionStmt) s).getRegionExpr();
        if (regionExpr instanceof ForEachRegionExpr) {
          /*
           * ForEach Loop Region Example: foreach (point p[i]:[1:100]) { stmt; }
           * 
           * Transform to:
           * #start
           * $factory = hj.lang.region.factory;
           * $hj_region = $factory.region(1, 100);
           * $iter = $hj_region.iterator();
           * $hasNext = $iter.hasNext();
           * if $hasNext == 0 goto #loopExit;
           * $object = $iter.next();
           * $pointLocal = (hj.lang.point) $object;
           * $indexLocal = $pointLocal.get(0);
           * #regionEx = $async_id = hj.lang.async(...) [asyncExitExpr:#next]
           * stmt;
           * #regionEx = hj.lang.async.finish($async_id); [regionExitExpr:#end]
           * #end
           * goto #loopEntry;
           * #loopExit:
           */
          handleForEachRegion((RegionStmt) s, body, sit, rtStmtMap, removeStmts);
        } else if (regionExpr instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) s, body, sit, rtStmtMap, removeStmts);
        } else if (regionExpr instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) s, body, sit, rtStmtMap, removeStmts);
        } else if (regionExpr instanceof LoopRegionExpr) {
          /* For regular loops - for, while, do labeled loops */
          LoopRegionExpr loopRegionExpr = (LoopRegionExpr)regionExpr;
          // At this level only labeled loop regions are handled; other loop region statements stay
          // in the chain.
          if (loopRegionExpr.isLabeled()) {
            handleLoopRegion((RegionStmt) s, body, sit, rtStmtMap, removeStmts);
          }
        }
      }
    }
    // Deferring edits until the walk ends keeps the chain unchanged while its iterator is in use.
    // HashMap order of anchors is unspecified, but each list keeps its own order.
    for (Iterator rit = rtStmtMap.keySet().iterator(); rit.hasNext();) {
      Stmt s = (Stmt) rit.next();
      ArrayList<Stmt> rStmts = rtStmtMap.get(s);
      for (Iterator<Stmt> pit = rStmts.iterator(); pit.hasNext();) {
        Stmt stm = pit.next();
        // insertAfter puts stm right after s; moving s forward keeps list order, so [a, b, c]
        // after x gives x, a, b, c.
        body.getUnits().insertAfter(stm, s);
        s = stm;
      }
    }
    // Removal runs last because the removed statements served as insertion points above.
    for (Iterator<Stmt> sit = removeStmts.iterator(); sit.hasNext();) {
      Stmt s = sit.next();
      body.getUnits().remove(s);
    }
  }
  
  /**
   * Builds the region object for a loop domain, recursing into its sub domains.
   *
   * @param domain the loop domain
   * @param lg local generator of the body
   * @param $factory local holding the region factory
   * @param $region the region class
   * @param $regionFactory the region factory class
   * @param $regionRegion the factory method region(int, int)
   * @param rtList list receiving the generated statements
   * @return the local holding the region
   */
  protected Local generateRegionCall(LoopDomain domain, HabLocalGenerator lg, Local $factory,
      SootClass $region, SootClass $regionFactory, SootMethod $regionRegion, ArrayList<Stmt>rtList) {
    // rankList collects the arguments of the final factory call, and typeList their types, which
    // choose the region overload.
    ArrayList<Value> rankList = new ArrayList<Value>();
    ArrayList<Type> typeList = new ArrayList<Type>();
    // A composite domain turns each sub domain into one region argument, built recursively so its
    // statements come first.
    if (domain.hasSubDomains()) {
      for (Iterator<LoopDomain>dsit = domain.getSubDomains().iterator(); dsit.hasNext();) {
        LoopDomain subDomain = dsit.next();
        rankList.add(generateRegionCall(subDomain, lg, $factory, $region, $regionFactory, $regionRegion, rtList));
        typeList.add($region.getType());
      }
    } else if (domain.getDomainValue() != null) {
      // A domain that already holds a value emits nothing and yields that value; it must be a
      // Local or the cast fails.
      return (Local)domain.getDomainValue();
    } else {
      //region $regionLocal = $factory.region(low, high);
      ArrayList<Value> regionArgs = new ArrayList<Value>();
      // Leaf domain: a one-rank region from its initial and terminal values through region(int,
      // int).
      regionArgs.add(domain.getInitialValue());
      regionArgs.add(domain.getTerminalValue());
      VirtualInvokeExpr vcr = Jimple.v().newVirtualInvokeExpr($factory, $regionRegion.makeRef(), regionArgs);
      Local $regionLocal = lg.generateLocal("$", $region.getType());
      Stmt as = Jimple.v().newAssignStmt($regionLocal, vcr);
      rtList.add(as);
      rankList.add($regionLocal);
      typeList.add($regionLocal.getType());
    }
    //region $regionLocal = $factory.region(rankList);
    SootMethod regionCall = $regionFactory.getMethod("region", typeList, $region.getType());
    VirtualInvokeExpr vcr = Jimple.v().newVirtualInvokeExpr($factory, regionCall.makeRef(), rankList);
    Local $regionLocal = lg.generateLocal("$", $region.getType());
    Stmt as = Jimple.v().newAssignStmt($regionLocal, vcr);
    rtList.add(as);
    return $regionLocal;
  }
    
  /**
   * @param domainIter
   * @param body
   * @param lg
   * @param $iteratorLocal
   * @param $iterator
   * @param rtList
   */
  protected void generateRegionIterator(Iterator<Local> domainIter, Body body, HabLocalGenerator lg,
    Local $iteratorLocal, SootClass $iterator, ArrayList<Stmt> rtList) {
    // Emits the per-iteration point extraction: $obj = iter.next(), a cast to hj.lang.point, then
    // one point.get call per index local. $iteratorLocal must already hold the iterator.
    SootClass $point = Scene.v().getSootClass("hj.lang.point");
    SootClass $object = Scene.v().getSootClass("java.lang.Object");
    //$object = $iter.next();
    SootMethod nxt = $iterator.getMethod("next", new ArrayList<Type>(), $object.getType());
    InterfaceInvokeExpr iie = Jimple.v().newInterfaceInvokeExpr($iteratorLocal, nxt.makeRef(), 
        new ArrayList<Value>());
    Local objectLocal = lg.generateLocal("$", $object.getType());
    Stmt as = Jimple.v().newAssignStmt(objectLocal, iie);
    rtList.add(as);
    //$pointLocal = (hj.lang.point) $object;
    CastExpr cast = Jimple.v().newCastExpr(objectLocal, $point.getType());
    Local pointLocal = lg.generateLocal("$", cast.getCastType());
    as = Jimple.v().newAssignStmt(pointLocal, cast);
    rtList.add(as);
    //for_body:
    ArrayList<Type> intp = new ArrayList<Type>();
    intp.add(IntType.v());
    SootMethod intget = $point.getMethod("get", intp, IntType.v());
    // Coordinates are read in local order from 0: the first local gets get(0), the second get(1).
    // With no locals only the next call and cast are emitted.
    int idx = 0;
    for (Iterator dit = domainIter; dit.hasNext();) {
      Local l = (Local) dit.next();
      //$indexLocal = $pointLocal.get(j);
      ArrayList<Value> getargs = new ArrayList<Value>();
      getargs.add(IntConstant.v(idx++));
      VirtualInvokeExpr vcr = Jimple.v().newVirtualInvokeExpr(pointLocal, intget.makeRef(), getargs);
      as = Jimple.v().newAssignStmt(l, vcr);
      rtList.add(as);
    }
  }
  
  /**
   * @param s
   * @param body
   * @param sit
   * @param rtStmtMap
   * @param removeStmts
   */
  protected void handleForEachRegion(RegionStmt s, Body body, Iterator<Stmt> sit,
    HashMap<Stmt,ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {
    Stmt stmt;
    // Builds the loop header into predStmts and the loop tail into succStmts, anchored on the
    // foreach statement and its exit statement respectively.
    ForEachRegionExpr foreachExpr = (ForEachRegionExpr) s.getRegionExpr();
    ArrayList<Stmt> predStmts = new ArrayList<Stmt>();
    ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
    Scene.v().getSootClass("hj.lang.point");
    SootClass $region = Scene.v().getSootClass("hj.lang.region");
    SootClass $regionFactory = Scene.v().getSootClass("hj.lang.region$factory");
    SootClass $iterator = Scene.v().getSootClass("java.util.Iterator");
    //$factory = hj.lang.region.factory;
    HabLocalGenerator lg = new HabLocalGenerator(body);
    ArrayList<Type> parms = new ArrayList<Type>();
    parms.add(IntType.v());
    parms.add(IntType.v());
    // region(int, int) is handed to generateRegionCall for leaf domains.
    SootMethod $regionRegion = $regionFactory.getMethod("region", parms, $region.getType());
    SootFieldRef sfr = 
      Scene.v().makeFieldRef($region, "factory", $regionFactory.getType(), true);
    FieldRef fr = Jimple.v().newStaticFieldRef(sfr);
    Local $factory = lg.generateLocal($regionFactory.getType());
    // The static factory field is read once, before the loop header.
    predStmts.add(Jimple.v().newAssignStmt($factory, fr));

    //$region = $factory.region(low, high);
    Local regionLocal = generateRegionCall(foreachExpr.getDomains(), lg, $factory,
                                         $region, $regionFactory, $regionRegion, predStmts);
    ArrayList<Type> regionArgs = new ArrayList<Type>();
    //$iter = $region.iterator();
    SootMethod $regionIter = $region.getMethod("iterator", regionArgs, $iterator.getType());
    VirtualInvokeExpr vcr = 
      Jimple.v().newVirtualInvokeExpr(regionLocal, $regionIter.makeRef(), new ArrayList<Value>());
    Local iterLocal = lg.generateLocal($iterator.getType());
    Stmt as = Jimple.v().newAssignStmt(iterLocal, vcr);
    predStmts.add(as);
    //$hasNext = $iter.hasNext();
    SootMethod $iterHasNext = 
      $iterator.getMethod("hasNext", new ArrayList<Type>(), BooleanType.v());
    InterfaceInvokeExpr iie = 
      Jimple.v().newInterfaceInvokeExpr(iterLocal, $iterHasNext.makeRef(), new ArrayList<Value>());
    Local hasNextLocal = lg.generateLocal(BooleanType.v());
    as = Jimple.v().newAssignStmt(hasNextLocal, iie);
    predStmts.add(as);
    // The goto at the tail targets this hasNext call, so each iteration queries the iterator
    // again.
    Stmt loopEntry = as;
    // The exit is a fresh nop placed last in succStmts, giving the if a target right after the
    // loop.
    Stmt loopExit = Jimple.v().newNopStmt();
    //if HasNext == 0 then goto loopExit;
    ConditionExpr condExpr = Jimple.v().newEqExpr(hasNextLocal, IntConstant.v(0));
    IfStmt iS = Jimple.v().newIfStmt(condExpr, loopExit);
    predStmts.add(iS);
    generateRegionIterator(foreachExpr.getLocals().iterator(), body, lg, iterLocal, $iterator,
                           predStmts);
    
    // #regionEx = $async_id = hj.lang.async(...) [asyncExitExpr:#next]
    AsyncRegionExpr asyncRegionExpr = HjStmtFactory.newAsyncRegionExpr();
    // Async entry and exit are linked both ways; clocks and places are copied from the foreach, so
    // each iteration runs as an async with those clocks and places.
    RegionExit asyncExitExpr = HjStmtFactory.newRegionExitExpr(asyncRegionExpr);
    asyncRegionExpr.setExit(asyncExitExpr);
    asyncExitExpr.setEntry(asyncRegionExpr);
    asyncRegionExpr.setClocks(foreachExpr.getClocks());
    asyncRegionExpr.setPlaces(foreachExpr.getPlaces());
    RegionStmt asyncRegionStmt = HjStmtFactory.newRegionStmt(asyncRegionExpr);
    predStmts.add(asyncRegionStmt);
    //body S
    RegionExit foreachRegionExit = foreachExpr.getExit();
    Stmt foreachRegionExitStmt = null;
    // Walks the body. Nested regions are lowered recursively and advance sit past their own exits.
    // The walk stops at the RegionStmt whose expression is this foreach's exit, matched by
    // identity; if none follows, sit.next() throws NoSuchElementException.
    do {
      stmt = sit.next();
      if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() instanceof ForEachRegionExpr) {
          handleForEachRegion((RegionStmt) stmt, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) stmt, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) stmt, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof LoopRegionExpr) {
          /* For regular loops - for, while, do labeled loops */
          handleLoopRegion((RegionStmt) stmt, body, sit, rtStmtMap, removeStmts);
        }
      }
    } while (!(stmt instanceof RegionStmt) || (((RegionStmt) stmt).getRegionExpr() != foreachRegionExit));
    foreachRegionExitStmt = stmt;
    RegionStmt asyncExitStmt = HjStmtFactory.newRegionStmt(asyncExitExpr);
    // Pairs the async entry and exit statements so they can be found from each other.
    HjRegionStmt.setConnect(asyncRegionStmt, asyncExitStmt);
    succStmts.add(asyncExitStmt);
    succStmts.add(Jimple.v().newGotoStmt(loopEntry));
    succStmts.add(loopExit);
    // Header goes after the foreach statement, tail after its exit statement; both originals are
    // then removed, so the body ends up between the async entry and exit.
    rtStmtMap.put(s, predStmts);
    // #regionEx = hj.lang.async.finish($async_id); [regionExitExpr:#end]
    rtStmtMap.put(foreachRegionExitStmt, succStmts);
    removeStmts.add(s);
    removeStmts.add(foreachRegionExitStmt);
  }
  
  /**
   * Emits one counted loop per remaining index local, each nested inside the previous one, reading
   * rank idx of the loop region for its bounds. Returns the test statement of the outermost loop
   * built here, or null when no locals remain.
   */
  protected Stmt generateRegionRanks(Iterator<Local> indexIterator, Body body, HabLocalGenerator lg,
                                  Local $loopLocal, SootClass $loop, SootMethod $loopRank,
                                  SootMethod $loopLow, SootMethod $loopHigh, int idx,
                                  ArrayList<Stmt> predStmts, ArrayList<Stmt> succStmts,
                                  Stmt loopExit) {
    Stmt loopEntry = null;
    //$loopRank = $loopLocal.rank(idx);
    if (indexIterator.hasNext()) {
      ArrayList<Value> parms = new ArrayList<Value>();
      // idx++ gives the nested call the next rank: for locals i and j, i reads rank(0) and j reads
      // rank(1).
      parms.add(IntConstant.v(idx++));
      VirtualInvokeExpr vcr = 
        Jimple.v().newVirtualInvokeExpr($loopLocal, $loopRank.makeRef(), parms);
      Local loopRankLocal = lg.generateLocal($loop.getType());
      Stmt as = Jimple.v().newAssignStmt(loopRankLocal, vcr);
      predStmts.add(as);
      //$initLocal = $loopRank.low();
      vcr = Jimple.v().newVirtualInvokeExpr(loopRankLocal, $loopLow.makeRef(), new ArrayList<Value>());
      Local initialLocal = lg.generateLocal(IntType.v());
      as = Jimple.v().newAssignStmt(initialLocal, vcr);
      predStmts.add(as);
      //$termLocal = $loopRank.high();
      vcr = Jimple.v().newVirtualInvokeExpr(loopRankLocal, $loopHigh.makeRef(), new ArrayList<Value>());
      Local terminalLocal = lg.generateLocal(IntType.v());
      as = Jimple.v().newAssignStmt(terminalLocal, vcr);
      predStmts.add(as);
      //if I_LOOP_LOW > I_LOOP_HIGH then goto loopExit;
      Stmt termStmt = Jimple.v().newNopStmt();
      // Exits when low > high, so a rank with low 1 and high 0 runs zero times.
      ConditionExpr condExpr = Jimple.v().newGtExpr(initialLocal, terminalLocal);
      IfStmt iS = Jimple.v().newIfStmt(condExpr, loopExit);
      predStmts.add(iS);
      // The goto targets this test, not the rank/low/high calls, so the incremented low is tested
      // without being reloaded.
      loopEntry = iS;
      // _I  = I_LOOP_LOW
      Local loopIndex = indexIterator.next();
      as = Jimple.v().newAssignStmt(loopIndex, initialLocal);
      predStmts.add(as);
      // The inner level's rank, low and high calls land in predStmts after this assignment, so
      // they rerun on every outer pass and reset the inner counter.
      generateRegionRanks(indexIterator, body, lg, $loopLocal, $loop, $loopRank, $loopLow, $loopHigh,
                          idx, predStmts, succStmts, termStmt);
      //I_LOOP_LOW = I_LOOP_LOW + 1;
      succStmts.add(termStmt);
      as = Jimple.v().newAssignStmt(initialLocal, Jimple.v().newAddExpr(initialLocal, IntConstant.v(1)));
      succStmts.add(as);
      succStmts.add(Jimple.v().newGotoStmt(loopEntry));
    }
    return loopEntry;
  }
  /**
   * @param forLoopRegion forLoop region statement.
   * @param body body enclosing the region stmt.
   * @param sit iterator for remaining statements.
   * @param rtStmtMap maintains list of statements to insert before and after certain
   * other statements.
   * @param removeStmts list of statements to remove from the body.
   */
  protected void handleForLoopRegion(RegionStmt forLoopRegion, Body body, Iterator<Stmt> sit,
    HashMap<Stmt,ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {
    Stmt stmt;
    // Lowers a for-loop region into nested counted loops over the ranks of its region; the header
    // follows the region statement and the tails follow the back edge.
    ForLoopRegionExpr forloopExpr = (ForLoopRegionExpr) forLoopRegion.getRegionExpr();
    ArrayList<Stmt> predStmts = new ArrayList<Stmt>();
    ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
    Scene.v().getSootClass("hj.lang.point");
    SootClass $region = Scene.v().getSootClass("hj.lang.region");
    SootClass $regionFactory = Scene.v().getSootClass("hj.lang.region$factory");
    Scene.v().getSootClass("java.util.Iterator");
    //$factory = hj.lang.region.factory;
    HabLocalGenerator lg = new HabLocalGenerator(body);
    ArrayList<Type> parms = new ArrayList<Type>();
    parms.add(IntType.v());
    parms.add(IntType.v());
    SootMethod $regionRegion = $regionFactory.getMethod("region", parms, $region.getType());
    SootFieldRef sfr = 
      Scene.v().makeFieldRef($region, "factory", $regionFactory.getType(), true);
    FieldRef fr = Jimple.v().newStaticFieldRef(sfr);
    Local $factory = lg.generateLocal($regionFactory.getType());
    predStmts.add(Jimple.v().newAssignStmt($factory, fr));
    //$region = $factory.region(low, high);
    Local $loopLocal = generateRegionCall(forloopExpr.getDomains(), lg, $factory,
                                                  $region, $regionFactory, $regionRegion,
                                                  predStmts);
    //int I_LOOP_SIZE = $loopLocal.size();
    SootMethod $loopSize = $region.getMethod("size", new ArrayList<Type>(), IntType.v());
    VirtualInvokeExpr vcr = 
      Jimple.v().newVirtualInvokeExpr($loopLocal, $loopSize.makeRef(), new ArrayList<Value>());
    Local loopSizeLocal = lg.generateLocal(IntType.v());
    Stmt as = Jimple.v().newAssignStmt(loopSizeLocal, vcr);
    predStmts.add(as);
    // Only the first loop exit and first back edge are used: the exit is the outermost exit
    // target, and the back edge anchors the loop tails.
    Stmt loopExit = forloopExpr.getLoopExits().iterator().next();
    Stmt loopCont = forloopExpr.getBackEdges().iterator().next();
    //if I_LOOP_SIZE == 0 then goto loopExit;
    ConditionExpr condExpr = Jimple.v().newEqExpr(loopSizeLocal, IntConstant.v(0));
    IfStmt iS = Jimple.v().newIfStmt(condExpr, loopExit);
    predStmts.add(iS);
    ArrayList<Type> rankParams = new ArrayList<Type>();
    rankParams.add(IntType.v());
    SootMethod $loopRank = $region.getMethod("rank", rankParams, $region.getType());
    SootMethod $loopLow = $region.getMethod("low", new ArrayList<Type>(), IntType.v());
    SootMethod $loopHigh = $region.getMethod("high", new ArrayList<Type>(), IntType.v());
    //$loopRank = $loopLocal.rank(idx);
    generateRegionRanks(forloopExpr.getLocals().iterator(), body, lg, $loopLocal, $region,
                        $loopRank, $loopLow, $loopHigh, 0, predStmts, succStmts, loopExit);
    //body S
    RegionExit forloopRegionExit = forloopExpr.getExit();
    Stmt forloopRegionExitStmt = null;
    // Same body walk as in handleForEachRegion, ending at the statement whose expression is this
    // region's exit.
    do {
      stmt = sit.next();
      if (stmt instanceof RegionStmt) {
        if (((RegionStmt) stmt).getRegionExpr() instanceof ForEachRegionExpr) {
          handleForEachRegion((RegionStmt) stmt, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) stmt, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) stmt, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) stmt).getRegionExpr() instanceof LoopRegionExpr) {
          handleLoopRegion((RegionStmt) stmt, body, sit, rtStmtMap, removeStmts);
        }
      }
    } while (!(stmt instanceof RegionStmt) || (((RegionStmt) stmt).getRegionExpr() != forloopRegionExit));
    forloopRegionExitStmt = stmt;
    // The back edge, loop exit, region statement and its exit statement are all removed after
    // insertion.
    rtStmtMap.put(forLoopRegion, predStmts);
    rtStmtMap.put(loopCont, succStmts);
    removeStmts.add(loopExit);
    removeStmts.add(loopCont);
    removeStmts.add(forLoopRegion);
    removeStmts.add(forloopRegionExitStmt);
  }
  
  protected void handleAtEachRegion(RegionStmt s, Body body, Iterator sit,
      HashMap<Stmt,ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {
       
    // Like the foreach lowering, but iterates a dist, and each iteration's async gets the place
    // the dist assigns to its point.
    AtEachRegionExpr atEach = (AtEachRegionExpr)s.getRegionExpr();
    ArrayList<Stmt> preds = new ArrayList<Stmt>();
    ArrayList<Stmt> succs = new ArrayList<Stmt>();
    
    // Classes and methods come from ActivityClassBuilder rather than Scene lookups.
    SootClass hjPointClass = ActivityClassBuilder.v().hjPointClass;
    SootClass hjRegionClass = ActivityClassBuilder.v().hjRegionClass;
    SootClass javaIterClass = ActivityClassBuilder.v().javaIterClass;
    SootClass javaObjectClass = ActivityClassBuilder.v().javaObjectClass;
    SootClass hjLangPlaceClass = ActivityClassBuilder.v().hjLPlaceClass;
    SootClass hjRTPlaceClass = ActivityClassBuilder.v().hjRTPlaceClass;
    

    HabLocalGenerator lg = new HabLocalGenerator(body);
    
    Local distObject = null;
    Dist d = atEach.getDist();
    // An ateach without a dist throws before anything is emitted.
    if (d == null) {
      throw new RuntimeException("Can't find the dist object for AtEach loop");
    }
    Value dobj = d.getDistValue();
    // A non-Local dist value is copied into a fresh hj.lang.dist local, since a Jimple invoke
    // needs a local as its base.
    if (!(dobj instanceof Local)) {
      distObject = lg.generateLocal(Scene.v().getSootClass("hj.lang.dist").getType());
      preds.add(Jimple.v().newAssignStmt(distObject, dobj));
    } else {
      distObject = (Local)dobj;
    }
    
    // Iterator iter = dist.iterator();
    VirtualInvokeExpr vcr = 
      Jimple.v().newVirtualInvokeExpr(distObject, ActivityClassBuilder.v().distIterMethod.makeRef(),
          new ArrayList<Value>());
    Local iterLocal = lg.generateLocal(javaIterClass.getType());
    Stmt as = Jimple.v().newAssignStmt(iterLocal, vcr);
    preds.add(as);
    
    //$hasNext = $iter.hasNext();
    InterfaceInvokeExpr iie = 
      Jimple.v().newInterfaceInvokeExpr(iterLocal, ActivityClassBuilder.v().iterHasNextMethod.makeRef(), 
          new ArrayList<Value>());
    Local hasNextLocal = lg.generateLocal(BooleanType.v());
    as = Jimple.v().newAssignStmt(hasNextLocal, iie);
    preds.add(as);
    
    // The tail's goto returns to this hasNext call, so each iteration queries the iterator again.
    Stmt loopEntry = as;
    Stmt loopExit = Jimple.v().newNopStmt();
    
    //if HasNext == 0 then goto loopExit;
    ConditionExpr condExpr = Jimple.v().newEqExpr(hasNextLocal, IntConstant.v(0));
    IfStmt iS = Jimple.v().newIfStmt(condExpr, loopExit);
    preds.add(iS);
    
    /* Loop Body */
    
    // Object obj = iter.next()
    iie = Jimple.v().newInterfaceInvokeExpr(iterLocal, 
        ActivityClassBuilder.v().iterNextMethod.makeRef(), new ArrayList<Value>());           
    Local objLocal = lg.generateLocal(javaObjectClass.getType());
    as = Jimple.v().newAssignStmt(objLocal, iie);
    preds.add(as);
    
    //point p = (point)obj;
    CastExpr cast = Jimple.v().newCastExpr(objLocal, hjPointClass.getType());
    Local pointLocal = lg.generateLocal(cast.getCastType());
    as = Jimple.v().newAssignStmt(pointLocal, cast);
    preds.add(as);
    
    // get location indices for point
    ArrayList<Type> intp = new ArrayList<Type>();
    intp.add(IntType.v());
    SootMethod intget = hjPointClass.getMethod("get", intp, IntType.v());
    
    // Index locals get point coordinates in order, starting at get(0).
    Iterator<Local> itr = atEach.getLocals().iterator();
    int idx=0;
    while(itr.hasNext()) {
      Local l = itr.next();
      ArrayList<Value> args = new ArrayList<Value>();
      args.add(IntConstant.v(idx++));
      
      as = Jimple.v().newAssignStmt(l, Jimple.v().newVirtualInvokeExpr(pointLocal, intget.makeRef(), args));
      preds.add(as);
    }
    
    // get local place object
    ArrayList<Value> args = new ArrayList<Value>();
    // The point is passed to dist.get to find the place that owns this iteration.
    args.add(pointLocal);
    
    //Place place = dist.get(point)
    vcr = Jimple.v().newVirtualInvokeExpr(distObject, ActivityClassBuilder.v().distGetMethod.makeRef(), 
        args);
    
    Local placeLocal = lg.generateLocal(hjLangPlaceClass.getType());
    as = Jimple.v().newAssignStmt(placeLocal, vcr);
    preds.add(as);
    
    // cast the place to the runtime place class
    cast = Jimple.v().newCastExpr(placeLocal, hjRTPlaceClass.getType());
    // The place is cast to the runtime place class before being attached to the async.
    Local placeHjLocal = lg.generateLocal(cast.getCastType());
    as = Jimple.v().newAssignStmt(placeHjLocal, cast);
    preds.add(as);

    
    AsyncRegionExpr asyncRegionExpr = HjStmtFactory.newAsyncRegionExpr();
    RegionExit asyncExitExpr = HjStmtFactory.newRegionExitExpr(asyncRegionExpr);
    asyncRegionExpr.setExit(asyncExitExpr);
    asyncExitExpr.setEntry(asyncRegionExpr);
    
    // Clocks come from the ateach, but the async gets exactly one place: the one computed for the
    // current point.
    asyncRegionExpr.setClocks(atEach.getClocks());
    
    asyncRegionExpr.addPlace(new Place_c(placeHjLocal));
    
    RegionStmt asyncRegionStmt = HjStmtFactory.newRegionStmt(asyncRegionExpr);
    preds.add(asyncRegionStmt);

    //body S
    RegionExit atEachRegionExit = atEach.getExit();
    Stmt atEachRegionExitStmt = null;
    Stmt t = null;
    // Body walk ending at the statement whose expression is this ateach's exit, matched by
    // identity.
    do {
      t = (Stmt)sit.next();
      if (t instanceof RegionStmt) {
        if (((RegionStmt) t).getRegionExpr() instanceof ForEachRegionExpr) {
          handleForEachRegion((RegionStmt) t, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) t).getRegionExpr() instanceof ForLoopRegionExpr) {
          handleForLoopRegion((RegionStmt) t, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) t).getRegionExpr() instanceof AtEachRegionExpr) {
          handleAtEachRegion((RegionStmt) t, body, sit, rtStmtMap, removeStmts);
        } else if (((RegionStmt) t).getRegionExpr() instanceof LoopRegionExpr) {
          handleLoopRegion((RegionStmt) t, body, sit, rtStmtMap, removeStmts);
        }
      }
    } while (!(t instanceof RegionStmt) || (((RegionStmt) t).getRegionExpr() != atEachRegionExit));
    atEachRegionExitStmt = t;
    
    // Tail matches the foreach lowering: async exit, goto loopEntry, then the exit nop.
    RegionStmt asyncExitStmt = HjStmtFactory.newRegionStmt(asyncExitExpr);
    HjRegionStmt.setConnect(asyncRegionStmt, asyncExitStmt);
    succs.add(asyncExitStmt);
    
    succs.add(Jimple.v().newGotoStmt(loopEntry));
    succs.add(loopExit);

    // Header goes after the ateach statement and tail after its exit; both originals are removed.
    rtStmtMap.put(s, preds);
    rtStmtMap.put(atEachRegionExitStmt, succs);
    removeStmts.add(s);
    removeStmts.add(atEachRegionExitStmt);

  }
  
  
  /**
   * @param loopRegionStmt labeled loop region statement
   * @param body body enclosing the region stmt.
   * @param stmtIt iterator for remaining statements.
   * @param rtStmtMap maintains list of statements to insert before and after certain
   * other statements.
   * @param removeStmts list of statements to remove from the body.
   */
  protected void handleLoopRegion(RegionStmt loopRegionStmt, Body body, Iterator stmtIt,
            HashMap<Stmt,ArrayList<Stmt>> rtStmtMap, ArrayList<Stmt> removeStmts) {
    LoopRegionExpr loopRegion = (LoopRegionExpr) loopRegionStmt.getRegionExpr();
    // The body walk ends on this connected exit statement, compared by identity.
    Stmt loopRegionExitStmt = loopRegionStmt.getConnect();
    if (Options.v().verbose())
      G.v().out.println("Handle Loop Region 1: " + body.getMethod());
    // For an unlabeled loop nothing is generated and the iterator is not advanced, so the caller
    // keeps walking the body; only the region statement and its exit are removed.
    if (loopRegion.isLabeled()) {
      if (Options.v().verbose())
        G.v().out.println("Handle Loop Regin: " + body.getMethod());
      ArrayList<Stmt> predStmts = new ArrayList<Stmt>();
      ArrayList<Stmt> succStmts = new ArrayList<Stmt>();
      HabLocalGenerator lg = new HabLocalGenerator(body);
      Stmt loopExit = loopRegion.getLoopExits().iterator().next();
      Stmt loopCont = loopRegion.getBackEdges().iterator().next();
      // When the exit and the back edge are the same statement, the statement after the back edge
      // becomes the exit target.
      if (loopExit == loopCont) {
        loopExit = (Stmt) body.getUnits().getSuccOf(loopCont);
      }
      LoopDomain domain = loopRegion.getDomains();
      Local iterLocal = loopRegion.getLocals().iterator().next();
      Value initialV = domain.getInitialValue();
      Value terminalV = domain.getTerminalValue();
      Value strideV = domain.getStrideValue();
      // Bounds held in locals are copied into fresh locals before the loop, so the test and step
      // use values captured once even if the originals change in the body; constants are used
      // directly.
      if (initialV instanceof Local) {
        Local l = lg.generateLocal(initialV.getType());
        predStmts.add(Jimple.v().newAssignStmt(l, initialV));
        initialV = l;
      }
      if (terminalV instanceof Local) {
        Local l = lg.generateLocal(terminalV.getType());
        predStmts.add(Jimple.v().newAssignStmt(l, terminalV));
        terminalV = l;
      }
      if (strideV instanceof Local) {
        Local l = lg.generateLocal(strideV.getType());
        predStmts.add(Jimple.v().newAssignStmt(l, strideV));
        strideV = l;
      }
      Stmt as = Jimple.v().newAssignStmt(iterLocal, initialV);
      predStmts.add(as);
      ConditionExpr condExpr;
      // The if leaves the loop, so it tests the negation of the bound operator. Example: i < n
      // with 0 and 3 exits when i >= 3, running i = 0, 1, 2. Operators are compared by identity
      // with the polyglot Binary constants.
      if (domain.getDomainOper() == Binary.GT) {
        condExpr = Jimple.v().newLeExpr(iterLocal, terminalV);
      } else if (domain.getDomainOper() == Binary.LT) {
        condExpr = Jimple.v().newGeExpr(iterLocal, terminalV);
      } else if (domain.getDomainOper() == Binary.EQ) {
        condExpr = Jimple.v().newNeExpr(iterLocal, terminalV);
      } else if (domain.getDomainOper() == Binary.LE) {
        condExpr = Jimple.v().newGtExpr(iterLocal, terminalV);
      } else if (domain.getDomainOper() == Binary.GE) {
        condExpr = Jimple.v().newLtExpr(iterLocal, terminalV);
      } else if (domain.getDomainOper() == Binary.NE) {
        condExpr = Jimple.v().newEqExpr(iterLocal, terminalV);
      } else {
        throw new RuntimeException("Unsupport loop bound operation: " + domain.getDomainOper());
      }
      IfStmt iS = Jimple.v().newIfStmt(condExpr, loopExit);
      predStmts.add(iS);
      // The tail's goto returns to this test, skipping the initial assignment.
      Stmt loopEntry = iS;
      //loopBody
      Stmt stmt = null;
      // Nested regions inside the body are lowered recursively as the walk advances.
      do {
        stmt = (Stmt)stmtIt.next();
        if (stmt instanceof RegionStmt) {
          if (((RegionStmt) stmt).getRegionExpr() instanceof ForEachRegionExpr) {
            handleForEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else if (((RegionStmt) stmt).getRegionExpr() instanceof ForLoopRegionExpr) {
            handleForLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else if (((RegionStmt) stmt).getRegionExpr() instanceof AtEachRegionExpr) {
            handleAtEachRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          } else if (((RegionStmt) stmt).getRegionExpr() instanceof LoopRegionExpr) {
            handleLoopRegion((RegionStmt) stmt, body, stmtIt, rtStmtMap, removeStmts);
          }
        }
      } while (stmt != loopRegionExitStmt);
      // The step is built after the body walk, so an unsupported operator throws after nested
      // handlers have already recorded their work.
      if (domain.getStrideOper() == Binary.ADD) {
        as = Jimple.v().newAssignStmt(iterLocal, Jimple.v().newAddExpr(iterLocal, strideV));
      } else if (domain.getStrideOper() == Binary.SUB) {
        as = Jimple.v().newAssignStmt(iterLocal, Jimple.v().newSubExpr(iterLocal, strideV));
      } else {
        throw new RuntimeException("Unsupported loop iteration operation: " + domain.getStrideOper());
      }
      succStmts.add(as);
      succStmts.add(Jimple.v().newGotoStmt(loopEntry));
      // Header goes after the region statement and the step plus goto after the back edge; the
      // back edge and exit target are removed.
      rtStmtMap.put(loopRegionStmt, predStmts);
      rtStmtMap.put(loopCont, succStmts);
      removeStmts.add(loopCont);
      removeStmts.add(loopExit);
    }
    // These removals run whether or not the loop is labeled.
    removeStmts.add(loopRegionStmt);
    removeStmts.add(loopRegionExitStmt);
  }
}
