/* Stand-in for the thunderheadeng geometry kernel: makes geometry tree nodes. */
package thunderheadeng.geometry.objs.node;

import java.util.Collection;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

/** Makes geometry tree nodes; a node without children is a {@link GeomNodeLeaf}. */
public final class GeomNodeUtil
{
	public static final GeomNodeLeaf EMPTY_NODE = newNode(EmptyGeom.INSTANCE);

	private GeomNodeUtil()
	{
	}

	public static GeomNodeLeaf newNode(IGeom geom)
	{
		return newNode(geom, Elements.NONE);
	}

	public static GeomNodeLeaf newNode(IGeom geom, IPropertySet elems)
	{
		return new GeomNodeLeaf(TransformUtil.IDENTITY, geom, elems);
	}

	public static IGeomNode newNode(ITransform xform, IGeom geom)
	{
		return newNode(xform, geom, Elements.NONE);
	}

	public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elems)
	{
		return new GeomNodeLeaf(xform, geom, elems);
	}

	public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elems, Collection<? extends IGeomNode> children)
	{
		if (children.isEmpty())
			return new GeomNodeLeaf(xform, geom, elems);
		return new GeomNode(xform, geom, elems, children);
	}

	/** A node holding only the given children. */
	public static IGeomNode newNode(Collection<? extends IGeomNode> children)
	{
		return newNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, children);
	}
}
