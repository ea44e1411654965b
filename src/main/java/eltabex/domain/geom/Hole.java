/*
 * Represents a hole drawn as a semi-transparent surface. getDisplayGeom uses the rasterized
 * display from FDSUtil when it returns one; otherwise it builds props from getColors, forcing each
 * color's alpha to ALPHA and choosing culling from the geometry. FragGen supplies per-face props
 * from the first color and hands rasterization to HoleFragGenerator. readObject migrates streams
 * written before format version 87 to a pruned geometry node.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import eltabex.domain.GeomUtil;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.HoleFragGenerator;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.geom.IPyroDisplayProps;
import eltabex.io.EltaBexObjectInputStream;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.FlattenedProps;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;

/**
 * "Hole geometry" surface object.
 */
public class Hole extends AFDSObject implements IHole {
	/**
	 * Alpha applied to every hole color: 255 * 0.4 truncates to 102.
	 */
	public static final double ALPHA = 0.400;
	public static final Color DEF_COLOR = new Color(Color.GRAY.getRed(),
			Color.GRAY.getGreen(), Color.GRAY.getBlue(), (int)(255 * ALPHA));
		
	static final long serialVersionUID = 1l;

	/**
	 * Held as Object so streams before version 87 can deliver a plain IGeom, which readObject
	 * wraps into a node.
	 */
	private Object d_geom;
	
	public Hole(String name, IGeomNode geom) {
		super(name);
		d_geom = geom;
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		if (EltaBexObjectInputStream.getVersion(stream) < 87) {
			if (d_geom instanceof IGeom) {
				d_geom = GeomNodeUtil.newNode((IGeom)d_geom, Elements.NONE);
			}
			else assert d_geom instanceof IGeomNode;
			d_geom = ((IGeomNode)d_geom).prune();
		}
	}
	
	// For FDSObject
	public void getCustomFDSTypes(Collection<String> types) {
		types.add("HOLE");
	}

	/**
	 * Every face gets the same FaceProps, built from the first color when the instance is created;
	 * getFragGenerator makes a new instance per call, so each call sees the current colors.
	 */
	private class FragGen implements IFDSObjProps {
		/**
		 * Assumes getColors returns at least one element.
		 */
		private FaceProps d_faceProps = new FaceProps(getColors()[0]);

		public FaceProps getFace(int n) { return d_faceProps; }
		
		public IFragGenerator getFragGenerator(RasterizationOptions opts) {
			return new HoleFragGenerator(Hole.this, opts);
		}

		public boolean thickenEnabled() { return true; }
	}
	
	public IFDSObjProps getFragGenerator() { return new FragGen(); }
	
	// For AFDSObject
	public boolean isControllable() { return true; }
	
	// For IHole
	public IGeomNode getGeom() { return (IGeomNode)d_geom; }
	public void setGeom(IGeomNode geom) {
		// Reference comparison; only a different node fires a change event.
		if (geom == d_geom)
			return;
		d_geom = geom;
		changedEvt();
	}
	
	/**
	 * A null color falls back to DEF_COLOR; otherwise the RGB is kept and the alpha replaced, so
	 * opaque red (255,0,0,255) becomes (255,0,0,102); the cull flag selects 2 instead of 0 for the
	 * last argument.
	 */
	private static IPrimProps toProps(Color c, boolean cull) {
		if (c == null) c = DEF_COLOR;
		else c = new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(255 * ALPHA));
		return new IPrimProps.Face(c, null, cull ? 2 : 0);
	}
	
	public DisplayGeom getDisplayGeom(IDisplayProps tfmd) {
		DisplayGeom dgeom = FDSUtil.getRastDisplay(
				tfmd instanceof IPyroDisplayProps ? (IPyroDisplayProps)tfmd : null, this, TexOrigin.DEF_WORLD);
		if (dgeom != null) return dgeom;
		
		Color cs[] = getColors();
		boolean cull = GeomUtil.isCullGeom(getGeom());
		IPropsSrc props;
		// A single color becomes uniform props; otherwise entry i of the flattened props comes
		// from color i.
		if (cs.length == 1) {
			props = new UniformProps(toProps(cs[0], cull));
		}
		else {
			IPrimProps fp[] = new IPrimProps[cs.length];
			for (int i = 0; i < fp.length; i++) {
				fp[i] = toProps(cs[i], cull);
			}
			props = new FlattenedProps(fp);
		}
		return new DisplayGeom(getGeom(), props);
		
	}
}
