/* Stand-in for the thunderheadeng geometry kernel: the R-tree behind RTree and RTreef. */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * An R-tree of items keyed by boxes {minx, miny, minz, maxx, maxy, maxz}; searches hand each
 * node's box to the test as a B made by toBox, and skip subtrees the test finds outside.
 */
class BoxTree<B, T>
{
	private final class Node
	{
		final double[] box = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
			Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
		final List<Node> kids = new ArrayList<>();
		Node parent;
		T item;
		final boolean leaf;

		Node(boolean leaf)
		{
			this.leaf = leaf;
		}

		void refit()
		{
			for (int i = 0; i < 3; i++) {
				box[i] = Double.POSITIVE_INFINITY;
				box[i + 3] = Double.NEGATIVE_INFINITY;
			}
			for (Node k : kids)
				grow(box, k.box);
		}
	}

	private final int d_max;
	private final Function<double[], B> d_toBox;
	private Node d_root;
	private final Map<T, Node> d_entries = new IdentityHashMap<>();

	BoxTree(int maxChildren, Function<double[], B> toBox)
	{
		d_max = Math.max(maxChildren, 2);
		d_toBox = toBox;
		clear();
	}

	void clear()
	{
		d_root = new Node(true);
		d_entries.clear();
	}

	private static void grow(double[] box, double[] b)
	{
		for (int i = 0; i < 3; i++) {
			box[i] = Math.min(box[i], b[i]);
			box[i + 3] = Math.max(box[i + 3], b[i + 3]);
		}
	}

	private static double volume(double[] b)
	{
		double v = 1;
		for (int i = 0; i < 3; i++)
			v *= Math.max(b[i + 3] - b[i], 0) + 1e-9;
		return v;
	}

	void insert(double[] box, T item)
	{
		remove(item);
		Node e = new Node(true);
		System.arraycopy(box, 0, e.box, 0, 6);
		e.item = item;
		d_entries.put(item, e);
		Node n = d_root;
		while (!n.leaf) {
			Node best = null;
			double bestGrowth = Double.POSITIVE_INFINITY;
			for (Node k : n.kids) {
				double[] g = k.box.clone();
				grow(g, box);
				double growth = volume(g) - volume(k.box);
				if (growth < bestGrowth) {
					bestGrowth = growth;
					best = k;
				}
			}
			n = best;
		}
		add(n, e);
	}

	/** Adds child to n, splitting n along its longest side when it overflows. */
	private void add(Node n, Node child)
	{
		child.parent = n;
		n.kids.add(child);
		for (Node p = n; p != null; p = p.parent)
			grow(p.box, child.box);
		if (n.kids.size() <= d_max)
			return;
		double[] b = n.box;
		int axis = 0;
		for (int i = 1; i < 3; i++)
			if (b[i + 3] - b[i] > b[axis + 3] - b[axis])
				axis = i;
		final int ax = axis;
		n.kids.sort(Comparator.comparingDouble(k -> k.box[ax] + k.box[ax + 3]));
		Node other = new Node(n.leaf);
		List<Node> moved = new ArrayList<>(n.kids.subList(n.kids.size() / 2, n.kids.size()));
		n.kids.removeAll(moved);
		for (Node k : moved) {
			k.parent = other;
			other.kids.add(k);
		}
		n.refit();
		other.refit();
		if (n == d_root) {
			d_root = new Node(false);
			n.parent = d_root;
			d_root.kids.add(n);
			d_root.refit();
		}
		add(n.parent, other);
	}

	void remove(T item)
	{
		Node e = d_entries.remove(item);
		if (e == null)
			return;
		for (Node p = e.parent; p != null; p = p.parent) {
			p.kids.remove(e);
			if (p.kids.isEmpty() && p == d_root) {
				d_root = new Node(true);
				return;
			}
			if (!p.kids.isEmpty()) {
				for (Node q = p; q != null; q = q.parent)
					q.refit();
				return;
			}
			e = p;
		}
	}

	void find(ITest<? super B> test, IResult<? super T> result)
	{
		find(d_root, test, result);
	}

	private void find(Node n, ITest<? super B> test, IResult<? super T> result)
	{
		if (n.kids.isEmpty() && n.item == null)
			return;
		Containment c = test.test(d_toBox.apply(n.box));
		if (c == Containment.OUTSIDE)
			return;
		if (n.item != null) {
			result.mark(n.item, c);
			return;
		}
		for (Node k : new ArrayList<>(n.kids))
			find(k, test, result);
	}
}
