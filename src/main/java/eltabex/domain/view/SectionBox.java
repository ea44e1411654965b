/*
 * Holds the section box shape as a view property, together with the color of its outline. It is
 * drawn by tessellating the outline of each face and merging them into one line mesh in the stored
 * color. Its name is fixed and localized, and setting geometry accepts any shape.
 */
package eltabex.domain.view;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.INamed;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class SectionBox extends AViewGeomProp<IGeom> implements INamed {
	static final long serialVersionUID = 1;
	
	private Color d_color;

	public SectionBox(IGeom geom) {
		super(geom);
		assert geom.getNumPrims(1) <= 6;
		d_color = Color.GREEN;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A stream without the color leaves the field null after defaultReadObject, so green is
		// restored.
		if (d_color==null)
			d_color = Color.GREEN;
	}
	
	// === property access
	
	public Color getColor() {
		return d_color;
	}
	/**
	 * There is no equality check, so every call fires a change event.
	 */
	public void setColor(Color color) {
		d_color = color;
		changedEvt();
	}
	
	// === INamed interface ===
	
	@Override
	public String getName() {
		return Intl.intl("Section Box");
	}
	/**
	 * The name is fixed, so the argument is ignored.
	 */
	@Override
	public void setName(String name) {
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IPrimProps.Edge style = new IPrimProps.Edge(d_color, 2, 0xF0F0, 0);
		final List<Point3d> vlst = new ArrayList<>();
		final List<Integer> ilst = new ArrayList<>();
		for (Pair outline : (List<Pair>) (List) GeomUtil.getFaceOutlines(get())) {
			ICurve crv = (ICurve) outline.v1;
			Mesh m = crv.getSegments(props.getCurveError());
			// Each outline's indices refer to its own vertices, so they are shifted by the count
			// already collected; e.g. after a first outline of 5 vertices, the second outline's
			// index 0 becomes 5.
			int offset = vlst.size();
			vlst.addAll(Arrays.asList(m.vertices));
			for (int idx : m.indices)
				ilst.add(idx + offset);
		}
		Point3d[] allverts = theUtil.toArray(vlst, Point3d.class);
		int[] allindcs = theUtil.toIntArray(ilst);
		Mesh mesh = new Mesh(allverts, allindcs, (byte) 1);
		return new DisplayGeom(GeomNodeUtil.newNode(mesh), style);
	}

	// === IPyroGeomSrc interface ===
	
	@Override
	public void setGeom(IGeomNode geom) {
		// The node is flattened to its local geometry before being stored.
		setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(IGeom geom) {
		// any geometry object is accepted
		set(geom);
	}
	
	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getBoxGeom());
	}

	public IGeom getBoxGeom() {
		return get();
	}
	
	@Override
	public boolean isEquiv(Object o) {
		// Equivalence is by identity only.
		return this==o;
	}
	
}
