/*
 * Describes an FDS object carrying surfaces, a geometry node, a face count and a texture origin.
 * Two Composite properties let generic property code edit texture mapping: texMapperProp stores a
 * UV mapper map as the geometry's uniform UV property and reads it back by merging the per-element
 * UV values, while texOriginProp forwards to the texture origin accessors.
 */
package eltabex.domain.geom;

import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.vecmath.Point2d;

import eltabex.domain.Composite;
import eltabex.domain.boundcond.surf.Surface;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;

public interface ISurfObj extends FDSObject {
	/** Filter for the surfaces acceptable to this object */
	Predicate<Surface> getSurfFilter();
	
	Surface[] getSurfaces();
	void setSurfaces(Surface srf[]);
	
	IGeomNode getGeom();
	void setGeom(IGeomNode geom);
	
	int getNumFaces();
	
	TexOrigin getTextureOrigin();
	void setTextureOrigin(TexOrigin origin);
	
	public static final Composite.IObjectProp<ISurfObj, Map<String, IElemSource<Point2d>>> texMapperProp =
		new Composite.AObjectProp<ISurfObj, Map<String, IElemSource<Point2d>>>( ISurfObj.class ) {
		public void set(ISurfObj t, Map<String, IElemSource<Point2d>> mapper) {
			// Writes a new geometry through setGeom, so the implementing object's setter decides
			// whether a change event fires.
			t.setGeom(t.getGeom().applyUniformProp(Elements.UV, mapper));
		}

		@SuppressWarnings("unchecked")
		public Object get(ISurfObj t) {
			// Merges the flattened UV values with a null-safe equality test, so null entries
			// compare equal to each other.
			return Composite.getProperty(t.getGeom().flatUVIterator(),
					(u0, u) -> Objects.equals(u0, u));
		}
	};

	public static final Composite.IObjectProp<ISurfObj,TexOrigin> texOriginProp =
		new Composite.AObjectProp<ISurfObj,TexOrigin>(ISurfObj.class) {
		public void set( ISurfObj surfobj, TexOrigin origin ) {
			surfobj.setTextureOrigin(origin);
		}
		public Object get(ISurfObj surfobj) {
			return surfobj.getTextureOrigin();
		}
	};
}
