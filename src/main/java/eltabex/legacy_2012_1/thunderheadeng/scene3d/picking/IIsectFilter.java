package eltabex.legacy_2012_1.thunderheadeng.scene3d.picking;

/**
 * A filter of picks on 2012.1 geometry; it judges the objects and kinds of hit as the current filter
 * does, and the hits themselves as 2012.1 {@link IsectInfo}s.
 */
public interface IIsectFilter extends thunderheadeng.scene3d.picking.IIsectFilter
{
	/**
	 * Judges hits on 2012.1 geometry; hits on current geometry go to the default method below.
	 */
	boolean acceptIntersection(IsectInfo isect);

	/** Hits on current geometry carry no 2012.1 primitive to judge: they pass. */
	@Override
	default boolean acceptIntersection(thunderheadeng.scene3d.picking.IsectInfo isect)
	{
		return true;
	}
}
