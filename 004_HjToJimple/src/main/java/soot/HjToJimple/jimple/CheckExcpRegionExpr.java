package soot.HjToJimple.jimple;

/*
 * A region entry checked for exceptions: the main, catch or finally part of a try
 */

public interface CheckExcpRegionExpr extends RegionEntry {

  /**
   * Which part of a try this region opens; isMainRegion, isCatchRegion and isFinalRegion each
   * match one ExcpRegionType value.
   */
  public ExcpRegionType getRegionType();
  public void setRegionType(ExcpRegionType excpRegionType);
  public boolean isMainRegion();
  public boolean isCatchRegion();
  public boolean isFinalRegion();

  /**
   * The catch and finally parts are each held as a region statement, paired with the generator of
   * their statements.
   */
  public RegionStmt getCatchRegion();
  public void setCatchRegion(RegionStmt catchRegion);
  public RegionStmt getFinalRegion();
  public void setFinalRegion(RegionStmt finalRegion);

  public ExcpStmtGenerator getCatchGenerator();
  public void setCatchGenerator(ExcpStmtGenerator catchGen);
  public ExcpStmtGenerator getFinalGenerator();
  public void setFinalGenerator(ExcpStmtGenerator finalGen);
}
