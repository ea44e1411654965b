package eltabex.legacy_2012_1.thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;

/**
 * Base of the 2D curve pieces: crossings with a segment found from the crossings with its line.
 */
public abstract class AParametric2D implements IParametric2D
{
	@Override
	public List<double[]> getLinesegIsects(Point2d p1, Point2d p2, double distTol)
	{
		List<double[]> isects = new ArrayList<double[]>();
		for (double[] t : getLineIsects(p1, Util2D.vector(p1, p2), distTol)) {
			t[1] = Util.clampTIfValid(t[1], 0, 1, distTol);
			if (!Double.isNaN(t[1]))
				isects.add(t);
		}
		return isects;
	}
}
