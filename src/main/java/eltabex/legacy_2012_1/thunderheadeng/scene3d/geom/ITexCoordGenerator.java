package eltabex.legacy_2012_1.thunderheadeng.scene3d.geom;

import java.util.List;

import javax.vecmath.Point2d;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.IFace;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * How a 2012.1 display geometry gets the texture coordinates of its primitives; stands for the
 * current element source of texture coordinates.
 */
public interface ITexCoordGenerator extends ILegacy_2012_1
{
	/**
	 * Converts this generator to the current element source of (u, v) coordinates, narrowing the
	 * return type of the inherited conversion.
	 */
	@Override
	IElemSource<Point2d> fromLegacy(LegacyDictionary_2012_1 dict);

	/** Adds one (u, v) per point of each loop of the polygon, loop by loop. */
	void generate(int primIndex, IPolygon poly, IPrimProps primProps, List<Point2d> uvs);

	/** Adds one (u, v) per vertex of the mesh. */
	void generate(int primIndex, IFace face, IPrimProps primProps, Mesh mesh, List<Point2d> uvs);
}
