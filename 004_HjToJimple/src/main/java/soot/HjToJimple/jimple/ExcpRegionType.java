package soot.HjToJimple.jimple;

/*
 * The part of a try structure a region checked for exceptions opens
 */

public enum ExcpRegionType {
  /**
   * FINALLY goes with isFinalRegion and the finally part of a try.
   */
  MAIN, CATCH, FINALLY
}
