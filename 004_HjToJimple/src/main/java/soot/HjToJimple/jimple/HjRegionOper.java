package soot.HjToJimple.jimple;

/*
 * An HJ region operation
 */

public interface HjRegionOper extends HjOperator {

}
