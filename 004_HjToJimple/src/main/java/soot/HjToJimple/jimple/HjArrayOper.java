package soot.HjToJimple.jimple;

/*
 * An HJ array operation
 */

public interface HjArrayOper extends HjOperator {

}
