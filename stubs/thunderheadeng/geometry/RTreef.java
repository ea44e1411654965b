/* Stand-in for the thunderheadeng geometry kernel: finds items by their bounding boxes, kept in floats. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** An R-tree of items keyed by float boxes. */
public class RTreef<T>
{
	private final BoxTree<AABoxf, T> d_tree;

	/** minChildren is the fewest entries a node is meant to keep; maxChildren makes a node split. */
	public RTreef(int minChildren, int maxChildren)
	{
		d_tree = new BoxTree<>(Math.max(maxChildren, 2 * minChildren),
			b -> new AABoxf((float) b[0], (float) b[1], (float) b[2], (float) b[3], (float) b[4], (float) b[5]));
	}

	public void insert(AABoxf box, T item)
	{
		d_tree.insert(new double[] { box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ() }, item);
	}

	public void remove(T item)
	{
		d_tree.remove(item);
	}

	public void find(ITest<AABoxf> test, IResult<? super T> result)
	{
		d_tree.find(test, result);
	}
}
