package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.Pair;

/**
 * The result of rasterizing objects that share a fragment generator: the mesh-aligned pieces
 * with their face properties.
 */
public class FDSObjectRasterization {

	public final IFragGenerator fragGen;
	/** The rasterized objects. */
	public final List<FDSObject> sources;
	/** The pieces and their face properties (one for all faces, or one per face). */
	public final Pair<IGeom, FaceProps[]>[] geoms;

	public FDSObjectRasterization(IFragGenerator fragGen, List<FDSObject> sources, Pair<IGeom, FaceProps[]>[] geoms) {
		this.fragGen = fragGen;
		// sources is copied and read-only; geoms is kept as the array given.
		this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
		this.geoms = geoms;
	}

	/**
	 * The pieces as new objects: null when there are none, the object itself when there is one.
	 * Several pieces become a group named after the first source, or, without grouping, one
	 * object over all their geometry.
	 *
	 * @param groupPieces put several pieces into a group rather than joining their geometry
	 */
	public IPyroObject getFrags(boolean groupPieces) {
		if (geoms.length == 0)
			return null;
		// A single piece is returned as generated, whatever groupPieces says.
		if (geoms.length == 1)
			return (IPyroObject) fragGen.generateFrag(geoms[0].v1, geoms[0].v2);
		if (!groupPieces) {
			List<IGeom> all = new ArrayList<>(geoms.length);
			List<FaceProps> faces = new ArrayList<>();
			for (Pair<IGeom, FaceProps[]> g : geoms) {
				all.add(g.v1);
				// One FaceProps covers all n faces; otherwise there is one per face, at index i.
				// Pieces of 4 and 6 faces give 10 entries in order.
				int n = g.v1.getNumPrims(1);
				for (int i = 0; i < n; i++)
					faces.add(g.v2.length == 1 ? g.v2[0] : g.v2[i]);
			}
			return (IPyroObject) fragGen.generateFrag(new GeomGroup(all), faces.toArray(new FaceProps[faces.size()]));
		}
		// The group takes the first source's name, so sources must not be empty here.
		ModelComposite group = new ModelComposite(sources.get(0).getName());
		for (Pair<IGeom, FaceProps[]> g : geoms)
			group.add((IModelObj) fragGen.generateFrag(g.v1, g.v2));
		return group;
	}
}
