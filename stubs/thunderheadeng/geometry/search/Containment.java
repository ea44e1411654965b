/* Stand-in for the thunderheadeng geometry kernel: how a bound lies against a searched region. */
package thunderheadeng.geometry.search;

/** How a bound lies against a region; positive when it has any part inside. */
public enum Containment
{
	OUTSIDE(false), INTERSECTS(true), INSIDE(true);

	public final boolean positive;

	Containment(boolean positive)
	{
		this.positive = positive;
	}
}
