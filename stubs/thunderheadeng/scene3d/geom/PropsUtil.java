/* Stand-in for the thunderheadeng OpenGL renderer (scene3d), which draws nothing here: properties utilities. */
package thunderheadeng.scene3d.geom;

import java.util.Collection;

import thunderheadeng.geometry.objs.node.IGeomNode;

/**
 * Helpers on display properties.
 */
public class PropsUtil
{
	private PropsUtil()
	{
	}

	/** Adds the materials the primitives of node refer to through props. */
	@SuppressWarnings("unchecked")
	public static <T> void getReferencedMaterials(IGeomNode node, IPropsSrc props, Collection<T> out)
	{
		int n = node.getNumPrims(7);
		for (int i = 0; i < n; i++)
		{
			IMaterial mat = props.get(i).getMaterial();
			if (mat != null)
				out.add((T)mat);
		}
	}
}
