/*
 * Static helpers that build display geometry for FDS objects. getRastDisplay runs the display
 * props' rasterizer, groups the resulting geometries, builds matching primitive props, and
 * attaches generated texture coordinates. Other helpers choose an obstruction face's color and
 * surface, recognise the default no-UV texture mapper, and fill in missing UV elements.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.geom.IPyroDisplayProps;
import eltabex.geom.TexCoordGenerator;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.ElementUniform;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.CachedSupplier;
import thunderheadeng.util.Pair;

public class FDSUtil {

	public static DisplayGeom getRastDisplay(IPyroDisplayProps displayProps, FDSObject object, TexOrigin texMap) {
		// null means the object is not rasterized at all, while DisplayGeom.EMPTY means the
		// rasterizer ran but produced nothing.
		if(displayProps == null || displayProps.getRasterizer() == null ||
				!displayProps.getRasterizer().shouldRasterize(object))
			return null;
		FDSObjectRasterization rast = displayProps.getRasterizer().rasterize(object);
		if(rast == null)
			return DisplayGeom.EMPTY;
		
		List<IGeom> geoms = new ArrayList<>(rast.geoms.length);
		PropsBuilder propsB = new PropsBuilder();
		for(Pair<IGeom, FaceProps[]> rastGeom : rast.geoms) {
			geoms.add(rastGeom.v1);
			// a single props entry applies to all primitives of the geometry:
			if(rastGeom.v2.length == 1)
				propsB.add(rast.fragGen.generateDisplayProps(rastGeom.v2[0]),
						rastGeom.v1.getNumPrims(1));
			else {
				for(FaceProps faceProps : rastGeom.v2)
					propsB.add(rast.fragGen.generateDisplayProps(faceProps));
			}
		}
		IPropsSrc txPropsSrc = propsB.finalizeProps();
		// All geometries are grouped under one node so a single texture generator covers them,
		// using texMap.
		IGeomNode internalNode = GeomNodeUtil.newNode((new GeomGroup(geoms)));
		
		internalNode = internalNode.initUVElements(TexCoordGenerator.newGenerator(
				internalNode, texMap));
		return new DisplayGeom(internalNode, txPropsSrc);
	}

	/**
	 * Return {@code color} if not {@code null}, otherwise the color of 
	 * {@code surface} (which should not be {@code null}).
	 */
	public static Color resolveObstPropColor(Color color, Surface surface) {
		// Returns null when both are null; newObstFaceProps asserts this never happens.
		if(color == null && surface != null)
			return surface.getColor();
		return color;
	}

	public static IPrimProps.Face newObstFaceProps(Color color,
			Surface surface, int trueSide) {
		assert(color != null || surface != null);
		Color c = resolveObstPropColor(color, surface);
		// A surface is passed on only when it has an appearance; otherwise only the resolved color
		// is used, which may still come from that surface.
		Surface s = surface == null || surface.getAppearance() == null ? null:surface;
		assert(c != null || s != null);
		return new IPrimProps.Face(c, s, trueSide);
	}
	
	public static boolean isDefaultTexMapper(IElemSource<Point2d> src) {
		// Also true for a uniform element whose primitive source 0 is NO_UV.
		return src == Elements.NO_UV ||
				src instanceof ElementUniform && 
						src.getPrimSource(0) == Elements.NO_UV;
				
	}
	
	public static IElemSource<Point2d> getDefaultTexMapper() {
		return Elements.NO_UV;
	}
	
	public static Map<String, IElemSource<Point2d>> getDefaultTexMapperSets() {
		return Collections.emptyMap();
	}
	
	/**
	 * Calls {@link TexCoordGenerator#newGenerator(IGeomNode, TexOrigin)}.
	 */
	public static IElemSource<Point2d> getUsableTexMapperPrim(IGeomNode node,
			TexOrigin tc) {
		IElemSource<Point2d> taMap = TexCoordGenerator.newGenerator(node, tc);
		return taMap; 
	}
	
	/**
	 * Replace missing UV elements with generated texture coordinates.
	 */
	public static IGeomNode finalizeUVElements(IGeomNode node, 
			TexOrigin tc) {
		
		// Built lazily, only when an element lacks UVs, and the same supplier is shared by both UV
		// steps below.
		CachedSupplier<IElemSource<Point2d>> taMap = 
				new CachedSupplier<>(() -> getUsableTexMapperPrim(node, tc));
		IGeomNode ret = node.applyUVElements((dim, row, orig) -> {
			// Identity test: any mapper other than NO_UV is kept unchanged.
			if(orig == Elements.NO_UV) {
				return taMap.get();
			} else {
				return orig;
			}
		});
		return ret.applyDefaultUVElements(taMap);
		
	}


}
