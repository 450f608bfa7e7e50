/*
 * Two checks of the adaptive Worker. The first drives a victim and a thief by hand through
 * stealFrom, with no threads, to see where a steal splits the frames and when popAndAbortOnSteal
 * throws. The second runs four workers: twenty delayed asyncs wait on a flag that a breadth-first
 * async sets, and the finish must not go on until each has run exactly once.
 */
package hj.runtime.wst.adaptive;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

public class WorkerTest {

	static class Frame extends ActivationFrame {
		public void execute(Worker w) throws WorkerException {
		}

		public void setReturnResult(Object v) {
		}
	}

	@Test
	public void popAndAbortOnStealThrowsOnlyOnceTheContinuationWasStolen() throws Exception {
		Runtime rt = new Runtime(2, false);
		Worker victim = new Worker(0, rt, new Closure(null, null, new FinishTreeNode(null), true));
		Worker thief = new Worker(1, rt, null);
		Frame outer = new Frame(), inner = new Frame();
		victim.beginMethod(outer);
		victim.startFinish();
		FinishTreeNode finish = victim.getCurrentFinishScope();
		victim.pushContinuation();
		victim.beginMethod(inner);
		// Two continuations, outer's first and then inner's.
		victim.pushContinuation();

		// the thief takes the oldest continuation with the callers above it
		Closure stolen = thief.stealFrom(victim);
		// The steal takes the oldest continuation, outer's, and the test expects the finish to
		// count one live child and the root ownership to move from the victim to the thief.
		assertSame(outer, stolen.head);
		assertSame(finish, stolen.getFinishScope());
		assertEquals(1, finish.numLiveChildren);
		assertTrue(stolen.ownsRoot);
		assertFalse(victim.getClosure().ownsRoot);

		// Does not throw, since only outer's continuation was taken. After endMethodFast the next
		// pop is outer's, which throws WorkerAbortException.
		victim.popAndAbortOnSteal(); // inner is still there
		victim.endMethodFast();
		try {
			victim.popAndAbortOnSteal();
			fail("outer was stolen");
		} catch (WorkerAbortException expected) {
		}
	}

	static final int N = 20;
	static final AtomicIntegerArray runs = new AtomicIntegerArray(N);
	/**
	 * open is the gate that Gated.isReady reads; ranBeforeReady becomes true if any task runs
	 * while the gate is shut.
	 */
	static volatile boolean open, ranBeforeReady, finishSawAll;

	static class Gated extends DelayedAsync {
		final int i;

		Gated(FinishTreeNode f, int i) {
			super(f);
			this.i = i;
		}

		public boolean isReady() {
			return open;
		}

		public void execute(Worker w) throws WorkerException {
			ranBeforeReady |= !open;
			runs.incrementAndGet(i);
		}
	}

	static class Opener extends BfAsyncFrame {
		Opener(FinishTreeNode f) {
			super(f);
		}

		public void execute(Worker w) throws WorkerException {
			try {
				// The sleep keeps the gate shut for a while, so the delayed asyncs are met while
				// not ready.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			open = true;
		}
	}

	static class Main extends Frame {
		public void execute(Worker w) throws WorkerException {
			switch (pc) {
			case 0:
				w.startFinish();
				for (int i = 0; i < N; i++)
					w.pushDelayedAsync(new Gated(w.getCurrentFinishScope(), i));
				w.pushBfAsync(new Opener(w.getCurrentFinishScope()));
				// pc is set before stopFinish so that a resumed finish continues at case 1; when
				// no wait is needed, control falls through.
				pc = 1;
				w.stopFinish();
			case 1:
				// Inside the finish's continuation, checks that the gate opened and that each task
				// ran exactly once.
				boolean all = open;
				for (int i = 0; i < N; i++)
					all &= runs.get(i) == 1;
				finishSawAll = all;
			}
		}
	}

	@Test
	public void delayedAsyncsRunOnceWhenReadyAndTheFinishWaitsForAllTasks() {
		new Runtime(4, false).startWorkers(new Main());
		assertFalse(ranBeforeReady);
		for (int i = 0; i < N; i++)
			assertEquals("runs of task " + i, 1, runs.get(i));
		assertTrue(finishSawAll);
	}
}
