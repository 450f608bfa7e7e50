// Stand-in for the language runtime's region (hj.lang.region): a rectangle of integer points, one
// [low, high] range per dimension, made through region.factory; it iterates its points in
// row-major order.
package hj.lang;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class region {
    public static final factory factory = new factory();

    private final int[] lows;
    private final int[] highs;

    private region(int[] lows, int[] highs) {
	this.lows = lows;
	this.highs = highs;
    }

    /** The number of points; 0 when a range is empty. */
    public int size() {
	int n = 1;
	for (int i = 0; i < lows.length; i++)
	    n *= Math.max(0, highs[i] - lows[i] + 1);
	return n;
    }

    /** The one-dimensional region of dimension i. */
    public region rank(int i) {
	return new region(new int[] { lows[i] }, new int[] { highs[i] });
    }

    public int low() {
	return lows[0];
    }

    public int high() {
	return highs[0];
    }

    /** The points of the region, the last dimension varying fastest. */
    public Iterator<point> iterator() {
	return new Iterator<point>() {
	    private final int[] next = size() == 0 ? null : lows.clone();

	    public boolean hasNext() {
		return next != null && next[0] <= highs[0];
	    }

	    public point next() {
		if (!hasNext())
		    throw new NoSuchElementException();
		point p = point.factory.point(next);
		for (int i = next.length - 1; i >= 0; i--) {
		    if (++next[i] <= highs[i] || i == 0)
			break;
		    next[i] = lows[i];
		}
		return p;
	    }
	};
    }

    /** Row-major offset of p among the region's points; a point outside the region is refused. */
    int offset(point p) {
	int k = 0;
	for (int d = 0; d < p.rank; d++) {
	    int i = p.get(d);
	    if (i < lows[d] || i > highs[d])
		throw new ArrayIndexOutOfBoundsException("point " + p + " not in the array's region");
	    k = k * (highs[d] - lows[d] + 1) + i - lows[d];
	}
	return k;
    }

    /** The points in both this region and r, of the same rank, dimension by dimension. */
    public region intersection(region r) {
	int[] lows = new int[this.lows.length];
	int[] highs = new int[lows.length];
	for (int i = 0; i < lows.length; i++) {
	    lows[i] = Math.max(this.lows[i], r.lows[i]);
	    highs[i] = Math.min(this.highs[i], r.highs[i]);
	}
	return new region(lows, highs);
    }

    public String toString() {
	StringBuilder sb = new StringBuilder("[");
	for (int i = 0; i < lows.length; i++)
	    sb.append(i == 0 ? "" : ",").append(lows[i]).append(":").append(highs[i]);
	return sb.append("]").toString();
    }

    public static class factory {
	/** The one-dimensional region low..high. */
	public region region(int low, int high) {
	    return new region(new int[] { low }, new int[] { high });
	}

	/** The region whose dimensions are those of the given regions, in order. */
	public region region(region r) {
	    return new region(r.lows.clone(), r.highs.clone());
	}

	public region region(region r1, region r2) {
	    int[] lows = new int[r1.lows.length + r2.lows.length];
	    int[] highs = new int[lows.length];
	    System.arraycopy(r1.lows, 0, lows, 0, r1.lows.length);
	    System.arraycopy(r2.lows, 0, lows, r1.lows.length, r2.lows.length);
	    System.arraycopy(r1.highs, 0, highs, 0, r1.highs.length);
	    System.arraycopy(r2.highs, 0, highs, r1.highs.length, r2.highs.length);
	    return new region(lows, highs);
	}
    }
}
