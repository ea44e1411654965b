/* Stand-in for the thunderheadeng geometry kernel: a face, curve or point. */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A single face, curve or point. */
public interface IPrimitive extends IGeom
{
	@Override
	IPrimitive transform(TransformInfo xform, int hints);
}
