/*
 * Squares five items with a graph of tags and steps. Each tag put hands the runtime a closure that
 * builds a SquareStep, which waits in awaitAndGet for x at its point and puts the square into y.
 * main puts the tags before the items, reads y in order and dumps it. It then tries two tags that
 * are expected to be refused.
 */
package WelneLix.example;

import WelneLix.api.Closure;
import WelneLix.api.Graph;
import WelneLix.api.Step;
import WelneLix.api.TagCollection;
import WelneLix.runtime.CnCRuntime;
import WelneLix.runtime.ItemCollectionImplementation;

import hj.lang.point;

import java.util.ArrayList;

/**
 * y[i] = x[i] * x[i]: tags 0..4 start the steps, which wait for their items x[i] = i + 1.
 */
public class Squares extends Graph {
    final ItemCollectionImplementation x = new ItemCollectionImplementation("x");
    final ItemCollectionImplementation y = new ItemCollectionImplementation("y");
    final SquareTags tags = new SquareTags();
    CnCRuntime runtime;

    class SquareStep extends Step {
	void compute(point p) {
	    int v = ((Integer) x.awaitAndGet(p)).intValue();
	    y.Put(p, Integer.valueOf(v * v));
	}
    }

    class SquareTags implements TagCollection {
	public String name() {
	    return "squareTags";
	}

	public void Put(final point p) {
	    runtime.PutTag(p, this, new Closure() {
		    public void compute() {
			SquareStep s = new SquareStep();
			if (s.ready(Squares.this, p))
			    s.compute(p);
		    }
		});
	}
    }

    public static void main(String[] args) {
	Squares g = new Squares();
	ArrayList a = new ArrayList();
	a.add(g.tags);
	// SquareTags.Put reads runtime, so runtime must be set before the first tag is put, or that
	// call fails on null.
	g.runtime = new CnCRuntime(a, g);
	for (int i = 0; i < 5; i++)
	    g.tags.Put(point.factory.point(i));
	for (int i = 0; i < 5; i++)
	    g.x.Put(point.factory.point(i), Integer.valueOf(i + 1));
	StringBuilder sb = new StringBuilder();
	// awaitAndGet blocks until step i has put its result; for i = 3, x is 4 and y is 16.
	for (int i = 0; i < 5; i++)
	    sb.append(i == 0 ? "" : " ").append(g.y.awaitAndGet(point.factory.point(i)));
	System.out.println(sb);
	g.y.dumpContents(System.out);
	point[] refused = { point.factory.point(2), point.factory.point(-1) };
	for (point p : refused) {
	    try {
		g.tags.Put(p);
	    } catch (RuntimeException e) {
		System.out.println("refused: " + e.getMessage());
	    }
	}
    }
}
