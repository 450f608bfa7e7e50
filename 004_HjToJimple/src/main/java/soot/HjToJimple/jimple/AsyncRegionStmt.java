package soot.HjToJimple.jimple;

/*
 * An async finish region statement
 */

public interface AsyncRegionStmt extends RegionStmt {
  
}
