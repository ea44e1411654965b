/* Stand-in for the thunderheadeng geometry kernel: an axis-aligned box in float precision. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Axis-aligned box in floats, the key of {@link RTreef}. */
public class AABoxf implements ITest<AABoxf>
{
	private final float d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz;

	public AABoxf(float minx, float miny, float minz, float maxx, float maxy, float maxz)
	{
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	public float getMinX() { return d_minx; }
	public float getMinY() { return d_miny; }
	public float getMinZ() { return d_minz; }
	public float getMaxX() { return d_maxx; }
	public float getMaxY() { return d_maxy; }
	public float getMaxZ() { return d_maxz; }

	public boolean isInfinite()
	{
		return Float.isInfinite(d_minx) || Float.isInfinite(d_miny) || Float.isInfinite(d_minz)
			|| Float.isInfinite(d_maxx) || Float.isInfinite(d_maxy) || Float.isInfinite(d_maxz);
	}

	/** How box b lies against this box. */
	@Override
	public Containment test(AABoxf b)
	{
		if (b.d_minx > d_maxx || b.d_maxx < d_minx || b.d_miny > d_maxy || b.d_maxy < d_miny
			|| b.d_minz > d_maxz || b.d_maxz < d_minz)
			return Containment.OUTSIDE;
		if (b.d_minx >= d_minx && b.d_maxx <= d_maxx && b.d_miny >= d_miny && b.d_maxy <= d_maxy
			&& b.d_minz >= d_minz && b.d_maxz <= d_maxz)
			return Containment.INSIDE;
		return Containment.INTERSECTS;
	}
}
