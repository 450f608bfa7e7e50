/*
 * Describes the entry of an exception-checking region, tagged as a main, catch or finally region.
 * Besides the tag it holds two RegionStmt links and two ExcpStmtGenerator objects. Each of these
 * is set through its own setter and stays null until then. The region exit is inherited from
 * HjRegionEntry and is set only by the second constructor. The entry reports no used values, so
 * use-box walks see nothing inside it.
 */
package soot.HjToJimple.jimple;

import java.util.ArrayList;
import java.util.List;

import soot.RefType;
import soot.Type;
import soot.util.Switch;

public class HjCheckExcpRegionExpr extends HjRegionEntry implements
                CheckExcpRegionExpr {

        private ExcpStmtGenerator catchGen;
        private ExcpStmtGenerator finalGen;
        private RegionStmt catchRegionStmt;
        private RegionStmt finalRegionStmt;
        /**
         * Defaults to MAIN, so a newly built entry answers isMainRegion with true until
         * setRegionType changes the tag.
         */
        private ExcpRegionType excpRegionType = ExcpRegionType.MAIN;

        public HjCheckExcpRegionExpr(){}

        public HjCheckExcpRegionExpr(RegionExit regionExit) {
                this.regionExit = regionExit;
        }


        public ExcpRegionType getRegionType() {
        return this.excpRegionType;
        }

        public void setRegionType(ExcpRegionType excpRegionType) {
                this.excpRegionType = excpRegionType;
        }

        public boolean isMainRegion() {
                return excpRegionType == ExcpRegionType.MAIN;
        }

        public boolean isCatchRegion() {
                return this.excpRegionType == ExcpRegionType.CATCH;
        }

        public boolean isFinalRegion() {
                return this.excpRegionType == ExcpRegionType.FINALLY;
        }

        public RegionStmt getCatchRegion() {
        return this.catchRegionStmt;
        }

        public void setCatchRegion(RegionStmt catchRegion) {
                this.catchRegionStmt = catchRegion;
        }

        public RegionStmt getFinalRegion() {
        return this.finalRegionStmt;
        }

        public void setFinalRegion(RegionStmt finalRegion) {
                this.finalRegionStmt = finalRegion;
        }

	public ExcpStmtGenerator getCatchGenerator() {
		return this.catchGen;
	}

	public void setCatchGenerator(ExcpStmtGenerator catchGen) {
		this.catchGen = catchGen;
	}

	public ExcpStmtGenerator getFinalGenerator() {
		return this.finalGen;
	}

	public void setFinalGenerator(ExcpStmtGenerator finalGen) {
		this.finalGen = finalGen;
	}



        public void apply(Switch sw) {

        }

        public Type getType() {
                return RefType.v();
        }

        /**
         * The copy shares the same region exit but keeps none of the other fields. Its region type
         * goes back to MAIN, and both region links and both generators are null.
         */
        @Override
        public Object clone() {
                return new HjCheckExcpRegionExpr(this.regionExit);
        }


        /**
         * Returns a fresh empty list on every call, so callers may add to it without touching this
         * entry.
         */
        public List getUseBoxes() {
                return new ArrayList();
        }

        /**
         * Yields "Check Excp Region Entry", because entryType already ends with a space.
         */
        @Override
        public String toString() {
                return entryType() + "Region Entry";
        }

        public String entryType(){
                return "Check Excp ";
        }


}
