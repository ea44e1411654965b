/* Stand-in for the thunderheadeng geometry kernel: a general flat polygon with holes. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A flat polygon held as its loops: the outline, then any holes. */
public class Polygon extends APolygon
{
	private static final long serialVersionUID = 1L;

	private final Point3d[][] d_loops;

	public Polygon(Point3d[]... loops)
	{
		d_loops = loops;
	}

	@Override
	public int getNumLoops()
	{
		return d_loops.length;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return d_loops[loop].length;
	}

	@Override
	public Point3d getPoint(int loop, int index)
	{
		return d_loops[loop][index];
	}

	@Override
	public Polygon optimize(IPointOptimizer optimizer)
	{
		boolean same = true;
		Point3d[][] l = new Point3d[d_loops.length][];
		for (int i = 0; i < l.length; i++) {
			l[i] = new Point3d[d_loops[i].length];
			for (int j = 0; j < l[i].length; j++)
				same &= (l[i][j] = optimizer.getExisting(d_loops[i][j])) == d_loops[i][j];
		}
		return same ? this : new Polygon(l);
	}
}
