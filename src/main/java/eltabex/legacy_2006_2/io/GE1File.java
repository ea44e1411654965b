package eltabex.legacy_2006_2.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.AUnalignedFDSObject;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.geom.Quad;

/**
 * Writes the geometry file (.ge1) that lets Smokeview draw a 2006.2 model's objects that are not
 * boxes as they are, over their blocks.
 */
public final class GE1File
{
	private GE1File()
	{
	}

	/**
	 * Writes the faces of the model's unaligned objects as Smokeview quads.
	 *
	 * @return whether a file was written (false when the model has no such object)
	 */
	public static boolean writeFile(String filename, PyroMod model) throws IOException
	{
		List<Quad> quads = new ArrayList<>();
		for (AUnalignedFDSObject obj : model.ser.d_walls.toCollection(AUnalignedFDSObject.class, true)) {
			Geometry geom = new Geometry();
			obj.getGeometry(geom);
			quads.addAll(geom.getQuads());
		}
		// No file is created or emptied when there is nothing to draw.
		if (quads.isEmpty())
			return false;
		// PrintWriter creates or empties the file; try closes it even on error.
		try (PrintWriter p = new PrintWriter(filename)) {
			p.println("[APPEARANCE]");
			p.println(0);
			p.println("[POINTS]");
			// Four points per quad, none shared between quads.
			p.println(quads.size() * 4);
			for (Quad q : quads) {
				for (int i = 0; i < 4; i++)
					p.println(q.getPoint(i).x + " " + q.getPoint(i).y + " " + q.getPoint(i).z);
			}
			p.println("[QUADS]");
			p.println(quads.size());
			// Points are numbered from 1: quad i uses 4i+1 to 4i+4, so the second quad is "5 6 7 8
			// 0".
			for (int i = 0; i < quads.size(); i++)
				p.println((4 * i + 1) + " " + (4 * i + 2) + " " + (4 * i + 3) + " " + (4 * i + 4) + " 0");
		}
		return true;
	}
}
