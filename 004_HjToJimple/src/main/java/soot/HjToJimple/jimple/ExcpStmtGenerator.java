package soot.HjToJimple.jimple;

/*
 * Generates the statements of the catch or finally part of a region checked for exceptions
 */

public interface ExcpStmtGenerator {

}
