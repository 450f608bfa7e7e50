// Stand-in for the language runtime's point (hj.lang.point): an index tuple whose rank is its
// number of dimensions, made through point.factory.
package hj.lang;

public final class point {
    public static final factory factory = new factory();

    public final int rank;
    private final int[] indices;

    private point(int[] indices) {
	this.indices = indices;
	rank = indices.length;
    }

    public int get(int i) {
	return indices[i];
    }

    public String toString() {
	StringBuilder sb = new StringBuilder("(");
	for (int i = 0; i < rank; i++)
	    sb.append(i == 0 ? "" : ",").append(indices[i]);
	return sb.append(")").toString();
    }

    public static class factory {
	public point point(int... indices) {
	    return new point(indices.clone());
	}
    }
}
