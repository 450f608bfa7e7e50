package soot.HjToJimple.jimple;

/*
 * An HJ point operation
 */

public interface HjPointOper extends HjOperator {

}
