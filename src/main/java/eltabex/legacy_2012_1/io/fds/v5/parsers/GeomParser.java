package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.legacy.v76.domain.geom.FireSpread;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.boundcond.surf.PredefSurf;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.geom.AFDSObject;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.TexOrigin;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.thunderheadeng.geometry.objs.AARectangle;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Reads the OBST, HOLE and VENT records of an FDS 5 file. Objects without a SURF_ID keep no
 * surface, so FDS's default applies. A vent placed by MB or PBX/PBY/PBZ keeps that field and gets
 * the rectangle it covers on the meshes read.
 */
public class GeomParser extends AFDS5Parser
{
	private static final String[] PLANE_FIELDS = { "PBX", "PBY", "PBZ" };
	/**
	 * Ordered so that index i names axis i / 2, with the low bound when i is even and the high
	 * bound when odd.
	 */
	private static final String[] MESH_BOUNDS = { "XMIN", "XMAX", "YMIN", "YMAX", "ZMIN", "ZMAX" };

	public GeomParser(FDS5ParsingInfo info, RampParser ramps)
	{
		super(info, ramps);
	}

	@Override
	public void getRecordTypes(Set<String> types)
	{
		types.add("OBST");
		types.add("HOLE");
		types.add("VENT");
	}

	@Override
	protected boolean process(Params rec) throws FDSRecordFormatException
	{
		String type = rec.rec.getType();
		String name = rec.takeString("ID");
		AFDSObject obj;
		if (type.equals("VENT")) {
			obj = parseVent(rec, name);
		} else {
			// OBST and HOLE need XB; a VENT may instead be placed by MB or PBX/PBY/PBZ.
			AABoxGeom box = takeBox(rec);
			if (box == null)
				throw new FDSRecordFormatException(rec.rec, String.format(Intl.intl("A %s record needs XB."), type));
			// Holes take no surfaces.
			obj = type.equals("OBST") ? new Obstruction(name, box, takeSurfs(rec)) : new Hole(name, box);
		}
		boolean invisible = rec.takeInvisible();
		Color color = rec.takeColor();
		if (color != null)
			obj.setColors(color);
		if (invisible)
			obj.setVisible(false);
		keepRest(rec, obj);
		model().obstructions.add(obj);
		return true;
	}

	private Vent parseVent(Params rec, String name) throws FDSRecordFormatException
	{
		String[] surfs = rec.takeStrings("SURF_ID");
		Surface surf = surfs != null && surfs.length > 0 ? surface(rec, surfs[0]) : null;
		Vent vent = new Vent(name, surf, takeRect(rec));
		Double ior = rec.takeDouble("IOR");
		// An IOR of ±1, ±2 or ±3 sets the normal along x, y or z with its sign: IOR -2 gives (0,
		// -1, 0). A fraction is cut down, so 2.5 acts as 2, and other values set no normal.
		if (ior != null && Math.abs(ior) >= 1 && Math.abs(ior) <= 3) {
			double[] n = new double[3];
			n[(int) Math.abs(ior) - 1] = Math.signum(ior);
			vent.setNormal(new Vector3d(n));
		}
		double[] tex = rec.takeDoubles("TEXTURE_ORIGIN", 3);
		if (tex != null)
			vent.setTextureOrigin(new TexOrigin(new UnitPoint3D(new Point3d(tex), SI.METER), false));
		// Fire spread needs both fields; with only one of them, that field stays in the record.
		if (rec.has("XYZ") && rec.has("SPREAD_RATE")) {
			double[] xyz = rec.takeDoubles("XYZ", 3);
			double rate = rec.takeDouble("SPREAD_RATE");
			vent.setFireSpread(new FireSpread(new UnitPoint3D(new Point3d(xyz), SI.METER),
				new UnitDouble(rate, SI.METER.divide(SI.SECOND))));
		}
		return vent;
	}

	/** @return the rectangle of XB, or of the field MB / PBX / PBY / PBZ (which stays in the record) */
	private AARectangle takeRect(Params rec) throws FDSRecordFormatException
	{
		// With XB, the vent lies in the plane of the first axis whose bounds are equal.
		AABoxGeom box = takeBox(rec);
		if (box != null) {
			double[] min = { box.min.x, box.min.y, box.min.z };
			double[] max = { box.max.x, box.max.y, box.max.z };
			for (int a = 0; a < 3; a++) {
				if (min[a] == max[a])
					return rect(a, min[a], min, max);
			}
			throw new FDSRecordFormatException(rec.rec, Intl.intl("A VENT must be flat: XB must have one axis with equal bounds."));
		}
		// Without XB, the vent spans the bounding box of all meshes read so far.
		AABox domain = new AABox();
		for (Grid g : model().grids)
			domain.add(g.getGeom().getBoundingBox(new AABox()));
		if (!domain.isValid())
			throw new FDSRecordFormatException(rec.rec, Intl.intl("A VENT without XB needs the meshes before it."));
		double[] min = { domain.getMinX(), domain.getMinY(), domain.getMinZ() };
		double[] max = { domain.getMaxX(), domain.getMaxY(), domain.getMaxZ() };
		// MB and the plane fields are read from a separate Params, so they stay in the record.
		Params probe = new Params(rec.rec);
		String mb = probe.takeString("MB");
		if (mb != null) {
			// Case-insensitive: "ymax" gives index 3, the plane y = highest mesh y.
			int i = Arrays.asList(MESH_BOUNDS).indexOf(mb.toUpperCase());
			if (i < 0)
				throw new FDSRecordFormatException(rec.rec, String.format(Intl.intl("Invalid value for %1$s: %2$s"), "MB", mb));
			return rect(i / 2, i % 2 == 0 ? min[i / 2] : max[i / 2], min, max);
		}
		// Only the first of PBX, PBY and PBZ that is given is used.
		for (int a = 0; a < 3; a++) {
			Double loc = probe.takeDouble(PLANE_FIELDS[a]);
			if (loc != null)
				return rect(a, loc, min, max);
		}
		throw new FDSRecordFormatException(rec.rec, Intl.intl("A VENT needs XB, MB or PBX/PBY/PBZ."));
	}

	private static AARectangle rect(int axis, double loc, double[] min, double[] max)
	{
		// u and v are the two other axes in ascending order; axis 1 gives u = x and v = z.
		int u = axis == 0 ? 1 : 0;
		int v = axis == 2 ? 1 : 2;
		return new AARectangle((byte) axis, loc, min[u], min[v], max[u], max[v]);
	}

	/** Takes SURF_ID, SURF_IDS (top, sides, bottom) or SURF_ID6; @return one surface per face (-x, +x, -y, +y, -z, +z), or one for all */
	private Surface[] takeSurfs(Params rec) throws FDSRecordFormatException
	{
		// All three fields are taken before choosing, so the unused ones do not stay in the
		// record. SURF_ID wins over SURF_IDS, which wins over SURF_ID6.
		String[] one = rec.takeStrings("SURF_ID");
		String[] three = rec.takeStrings("SURF_IDS");
		String[] six = rec.takeStrings("SURF_ID6");
		Surface[] surfs;
		// SURF_IDS is top, sides, bottom: the sides go to the four side faces, the bottom to -z
		// and the top to +z. A SURF_IDS without three names, or a SURF_ID6 without six, counts as
		// absent.
		if (one != null && one.length > 0)
			return new Surface[] { surface(rec, one[0]) };
		else if (three != null && three.length == 3)
			surfs = new Surface[] { surface(rec, three[1]), surface(rec, three[1]), surface(rec, three[1]),
				surface(rec, three[1]), surface(rec, three[2]), surface(rec, three[0]) };
		else if (six != null && six.length == 6) {
			surfs = new Surface[6];
			for (int i = 0; i < 6; i++)
				surfs[i] = surface(rec, six[i]);
		} else
			return new Surface[0];
		// Six equal surfaces collapse to one, the same form that SURF_ID gives.
		for (Surface s : surfs) {
			if (s != surfs[0])
				return surfs;
		}
		return new Surface[] { surfs[0] };
	}

	private Surface surface(Params rec, String name)
	{
		Surface s = model().surfmgr.get(name);
		// An undefined name falls back to INERT with a warning, so the object still gets a
		// surface.
		if (s == null) {
			addWarning(rec, String.format(Intl.intl("Surface %s is not defined."), name),
				String.format(Intl.intl("Using %s."), PredefSurf.INERT.name()));
			s = model().surfmgr.get(PredefSurf.INERT.name());
		}
		return s;
	}
}
