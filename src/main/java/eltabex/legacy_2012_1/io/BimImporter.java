/*
 * The BIM file is read into a fresh current-version model, and its results are then copied into
 * the 2012.1 model. Surfaces are copied first so that the obstructions copied afterwards can find
 * them by name. The obstruction tree is then walked recursively, keeping its group nesting. Each
 * obstruction and hole becomes an axis-aligned box.
 */
package eltabex.legacy_2012_1.io;

import java.io.IOException;

import eltabex.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Serialized;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.geom.Obstruction;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;

/**
 * Reads a BIM export (groups, materials, walls, slabs, furnishings, holes) into a 2012.1 model: the
 * file is read by the program's BIM reader, and its groups, surfaces and boxes are added as
 * 2012.1 records.
 */
public final class BimImporter
{
	private BimImporter()
	{
	}

	public static void open(Serialized ser, String filename) throws IOException
	{
		eltabex.domain.Serialized read = new eltabex.domain.Serialized(false);
		eltabex.io.BimImporter.open(read, filename);
		for (eltabex.domain.boundcond.surf.Surface s : read.surfmgr.flatten()) {
			// Predefined surfaces and names the model already has are not copied, so an
			// obstruction using such a name gets the model's existing surface.
			if (!s.isPredefined() && ser.surfmgr.get(s.getName()) == null)
				ser.surfmgr.add(new Surface(s.getName(), s.getColor(), null));
		}
		for (IPyroObject member : read.obstructions.getMembers())
			add(ser, ser.obstructions, member);
	}

	/**
	 * Members of types other than group, obstruction or hole are not copied.
	 */
	private static void add(Serialized ser, Composite<eltabex.legacy_2012_1.domain.IPyroObject> parent, IPyroObject obj)
	{
		if (obj instanceof eltabex.domain.geom.ModelComposite) {
			eltabex.domain.geom.ModelComposite group = (eltabex.domain.geom.ModelComposite) obj;
			ModelComposite copy = new ModelComposite(group.getName());
			parent.add(copy);
			for (IPyroObject member : group.getMembers())
				add(ser, copy, member);
		} else if (obj instanceof eltabex.domain.geom.Obstruction) {
			eltabex.domain.geom.Obstruction o = (eltabex.domain.geom.Obstruction) obj;
			eltabex.domain.boundcond.surf.Surface[] surfs = o.getSurfaces();
			Surface[] copies = new Surface[surfs.length];
			// Lookup by name finds the surfaces that open added before walking the obstructions.
			for (int i = 0; i < surfs.length; i++)
				copies[i] = ser.surfmgr.get(surfs[i].getName());
			// Only the bounding box of the geometry is kept, so a sloped or curved shape becomes
			// the box that encloses it.
			parent.add(new Obstruction(o.getName(), box(o.getGeom().getBoundingBox(new AABox())), copies));
		} else if (obj instanceof eltabex.domain.geom.Hole) {
			eltabex.domain.geom.Hole h = (eltabex.domain.geom.Hole) obj;
			parent.add(new Hole(h.getName(), box(h.getGeom().getBoundingBox(new AABox()))));
		}
	}

	private static AABoxGeom box(AABox b)
	{
		return new AABoxGeom(b.getMin(), b.getMax(), 0);
	}
}
