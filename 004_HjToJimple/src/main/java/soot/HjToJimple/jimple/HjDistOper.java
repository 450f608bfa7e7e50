package soot.HjToJimple.jimple;

/*
 * An HJ dist operation
 */

public interface HjDistOper extends HjOperator {

}
