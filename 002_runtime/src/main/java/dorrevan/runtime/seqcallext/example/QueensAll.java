/*
 * Counts all placements of n non-attacking queens on an n×n board by extending a partial placement
 * one row at a time with every safe column. nqueensFast creates a QActivationFrame per interior
 * call and spawns a child for each safe column. Each child writes into its own BoxInteger
 * collected in retValues, and the boxes are summed once the finish completes; a leaf with all n
 * rows placed writes 1. If a child's frame turns out stolen, nqueensSlow resumes the column loop
 * after af.q, then waits and sums. mainSlow starts the search from an empty placement and compares
 * the count with queenssol.
 */
package dorrevan.runtime.seqcallext.example;

import dorrevan.runtime.seqcallext.ActivationFrame;
import dorrevan.runtime.seqcallext.Worker;

import java.util.LinkedList;

public class QueensAll {
    
    /**
     * Known solution counts indexed by board size, for sizes 0 through 16.
     */
    public static final int[] queenssol = {0, 1, 0, 0, 2, 10, 4, 40, 92, 352, 
                                           724, 2680, 14200, 73712, 365596, 
                                           2279184, 14772512};
    private final int n;
            
    public QueensAll(int n) {
        this.n=n;
    }
    
    public static class BoxInteger {
        public int v;        
    }

    private class QActivationFrame extends ActivationFrame {

        public int row;
        public int q;
        /**
         * config[i] is the column of the queen in row i; the array's length is the row currently
         * being filled.
         */
        public int[] config;
        public BoxInteger ret;
        /**
         * One box per spawned child, in spawn order, shared between the fast and slow paths so
         * that children already started are still counted.
         */
        public LinkedList<BoxInteger> retValues;

        public QActivationFrame(int[] config, BoxInteger ret, int row) {
            this.config = config;
            this.ret = ret;
            this.row = row;
        }

    	@Override
    	public void executeSlow(Worker worker) {
    	    nqueensSlow(worker,this);
    	}

    	@Override
        protected void setReturnResult(Object v) {
    	}
    }
   
    void nqueensFast(int[] config, Worker worker, final BoxInteger ret) {
    	int row = config.length;
    	int p;
    	int q = 0;
    	boolean attacked = false;
    	int i = 0;
    	p = 0;
    	int[] nconfig = null;
		// A full placement is one solution.
		if (row >= n) {
		    ret.v=1;
		    return ;
		}        
		
		final QActivationFrame frame = new QActivationFrame(config, ret, row);
		worker.beginMethod(frame);
		q = 0;
		final LinkedList<BoxInteger> retValues = new LinkedList<BoxInteger>();
		worker.startFinish();
		frame.pc=1;
		frame.retValues=retValues;
		for (; q<n; q++) {
		    attacked = false;
		    i = 0;
		    for (; i<row && !attacked; i++) {
		        p = config[i];
		        // A queen attacks when it shares a column or sits on a diagonal, where the column
		        // distance equals the row distance row-i. Example: with config {1} at row 1, q=0
		        // and q=2 are diagonal and q=1 is the same column, so only q=3 is free.
		        attacked = q==p || q == p - (row-i) || q == p + (row-i);
		    }
		    if (!attacked) {
		        // Each child gets a new array of length row+1, since a config's length tells the
		        // child which row it fills; the parent's array stays unchanged for later columns.
		        nconfig = new int[row+1];
		        System.arraycopy(config, 0, nconfig, 0, row);
		        nconfig[row] = q;
		        BoxInteger res = new BoxInteger();
		        retValues.add(res);
		        // The current column is saved before the call so that a resumption knows which
		        // columns have already been spawned.
		        frame.q=q;
		        worker.pushFrame();		        
		        nqueensFast(nconfig, worker, res);
		        if (worker.popFrame()==null) {
	                return;
	            } 
		    }
		}
		
		worker.stopFinishFast();
		ret.v=0;
        // Counts add up across children; for example, a 4x4 board yields 2.
        for (i=0; i<retValues.size(); i++) {
            ret.v += retValues.get(i).v;
        }
		worker.endMethodFast();
 		return;
    }

    void nqueensSlow(Worker worker, final QActivationFrame af) {
    	
    	int p;                                         
    	final LinkedList<BoxInteger> retValues=af.retValues; 	
        switch (af.pc) {			
            case 1: {								
      
                int row=af.row;
                int[] config=af.config;
                int q=af.q;
                // The child for af.q has already been spawned, so the loop continues from the next
                // column.
                q++;
                for (; q<n; q++) {
                    boolean attacked = false;
                    int i = 0;
                    for (; i<row && !attacked; i++) {
                        p = config[i];
                        attacked = q==p || q == p - (row-i) || q == p + (row-i);
                    }
                    if (!attacked) {
                        int[] nconfig = new int[row+1];
                        for (int k=0; k<row; k++) {
                            nconfig[k] = config[k];
                        }
                        nconfig[row] = q;
                        BoxInteger res = new BoxInteger();
                        retValues.add(res);
                        af.q=q;
                        worker.pushFrame();		                        
                        nqueensFast(nconfig, worker, res);
                        if (worker.popFrame()==null) {
                            return;
                        }
                    }
                }
                // pc is set before waiting so that a later resumption goes straight to summing.
                af.pc=2;
                if(!worker.stopFinishSlow()) {
                    return;
                }                                     
            }                                                 
            case 2: {
                final BoxInteger ret=af.ret;
                ret.v=0;
                for (int i = 0; i < retValues.size(); i++) {
                    ret.v += retValues.get(i).v;
                }
                worker.endMethodSlow();
            }
        }
    }
    
   private static class MainActivationFrame extends ActivationFrame {
        private String[] args;
        private int n;
        private QueensAll queenObject;
        private BoxInteger ret;

        public MainActivationFrame(String[] args) {
        	this.args=args;
        }

    	@Override
    	public void executeSlow(Worker worker) {
    		mainSlow(worker);
    	}

    	@Override
        protected void setReturnResult(Object v) {
    	}
    };


    static void mainSlow(Worker worker) {
        final MainActivationFrame af = (MainActivationFrame) worker.getCurrentActivationFrame();
    	switch(af.pc) {
    		case 0: {
    			if (af.args.length != 1) {
    				System.err.println("Usage: QueensAll <n>\n");
        			System.exit(1);
    			}
    			// Board size n comes from the single argument; the search starts at row 0 with an
    			// empty config.
    			af.n = Integer.parseInt(af.args[0]);
    			worker.startFinish();
    			final BoxInteger ret = new BoxInteger();    			
    			af.pc=1;
    			af.ret=ret;
    			af.queenObject = new QueensAll(af.n) ;
    	    	worker.pushFrame();
    	    	af.queenObject.nqueensFast(new int[0],worker,af.ret);
    	    	// POP_FRAME
    	    	if(worker.popFrame()==null) {
    	    		// stolen
    	    		return;
    	    	}
    		}
    		case 1:	{
    			af.pc=2;
    			if(!worker.stopFinishSlow()) {
    				return;
    			}
    		}
    		case 2: {
    			System.out.println(af.ret.v + " " + queenssol[af.n] + " " + (af.ret.v == queenssol[af.n] ? "SUCCESS" : "FAILURE"));
    		}
    		break;
    	}
    }

    public static void main(String[] argv) {
        int numproc = 0;
        // "--nproc k" sets the worker count and is removed from the arguments; a bad k or no flag
        // means one worker.
        if (argv.length >= 2 && argv[0].equals("--nproc")) {
            try {
                numproc = Integer.parseInt(argv[1]);
            }//try
            catch (NumberFormatException nfe) {
                numproc = 1; //error
            }//catch
            String[] restargs = new String[argv.length - 2];
            System.arraycopy(argv, 2, restargs, 0, restargs.length);
            argv = restargs;
        } else {
            numproc = 1;
        }
        dorrevan.runtime.seqcallext.Runtime r = new dorrevan.runtime.seqcallext.Runtime( numproc, false);
        MainActivationFrame af = new MainActivationFrame(argv);
        af.pc=0;
        r.startWorkers(af);
    }
}
