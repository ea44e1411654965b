/* Stand-in for the thunderheadeng geometry kernel: finds items by their bounding boxes. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** An R-tree of items keyed by their boxes. */
public class RTree<T>
{
	private final BoxTree<AABox, T> d_tree = new BoxTree<>(16,
		b -> new AABox(b[0], b[1], b[2], b[3], b[4], b[5]));

	public void clear()
	{
		d_tree.clear();
	}

	/** Adds item under box (replacing an earlier entry of the same item). */
	public void insert(AABox box, T item)
	{
		d_tree.insert(new double[] { box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ() }, item);
	}

	/** Marks every item whose box test does not find outside. */
	public void find(ITest<AABox> test, IResult<? super T> result)
	{
		d_tree.find(test, result);
	}
}
