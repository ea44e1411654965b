/*
 * Collects DEVC records that carry a STATISTICS field and checks each one's statistic name,
 * measured quantity and location. It then groups the requested statistic codes by geometry and
 * quantity, and at the end turns each group into one solid or gas statistic object in the
 * container's manager. process resolves the code and quantity, parseGeom picks the shape, and
 * parseSolidStat or parseGasStat adds the code to a map. done() later empties both maps into the
 * manager, so records with the same quantity and region become one object named from the first
 * such record.
 */
package eltabex.legacy_2012_1.io.fds.v5.parsers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.legacy_2012_1.PyroMod;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.managers.Util;
import eltabex.legacy_2012_1.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.domain.output.StatGeom;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.common.StatisticMap;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.AARectangle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.units.UnitAABox;
import thunderheadeng.units.UnitPoint3D;

public class StatisticsParser extends AFDS5Parser {
	/**
	 * StatHash equality ignores the record, so several DEVC lines with the same quantity and
	 * region share one set of statistic codes here; parseSolidStat fills this map and done() reads
	 * it.
	 */
	private Map<StatHash, Set<Integer> > d_solidStatMap = new HashMap<>();
	private Map<StatHash, Set<Integer> > d_gasStatMap = new HashMap<>();

	public StatisticsParser(FDS5ParsingInfo info) {
		super(info);
	}

	@Override
	public void getRecordTypes(Set<String> types) {
		types.add("DEVC");
	}

	@Override
	public void getUnsupportedFields(String recType, Set<String> fields) {

	}

	@Override
	protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
		// A DEVC record with no STATISTICS field is left alone by this parser.
		String statType = (String)rec.get("STATISTICS", false);
		if(statType == null)
			return true;

		// StatisticMap turns the statistic name into an integer code; an unknown name gives null,
		// a warning, and the record is dropped.
		Integer stat = StatisticMap.getPyroVal(statType);
		if(stat == null) {
			addWarning(rec, String.format(Intl.intl("Unrecognized statistic: %s"), statType), Intl.intl("Ignoring statistic."));
			return true;
		}

		// The quantity is resolved along with its optional part, species, material, duct and node
		// ids; null means it could not be resolved and the record is skipped.
		IQuantity msr = parseQuantity(
				rec,
				"QUANTITY",
				"PART_ID",
				"SPEC_ID",
				"MATL_ID",
				"DUCT_ID",
				"NODE_ID", stat, Intl.intl("Ignoring statistic."), true, false);
		if(msr == null)
			return true;

		// The quantity must be gas or solid and must have the lowest bit of outputTypes set; this
		// is checked before the statistic-specific bit test below.
		if((msr.get().quantityType != QuantityType.GAS && msr.get().quantityType != QuantityType.SOLID) ||
				(msr.get().outputTypes & 1) != 1) {
			addWarning(rec,
					String.format(Intl.intl("Statitistics can only be measured for solid and gas phase quantities.")),
					Intl.intl("Ignoring statistic."));
			return true;
		}

		// The statistic code works as a bit mask and every bit of it must be set in outputTypes:
		// code 4 passes against outputTypes 5, but fails against 3 because 3 & 4 is 0.
		if((msr.get().outputTypes & stat) != stat) {
			addWarning(rec, String.format(Intl.intl("Invalid statistic for quantity %s."), rec.getString("QUANTITY")), Intl.intl("Ignoring statistic."));
			return true;
		}

		// A null geometry means parseGeom has already added a warning.
		IGeom geom = parseGeom(rec, msr, statType, stat);
		if(geom == null)
			return true;

		// Solid and gas quantities go into separate maps so that done() can build the matching
		// statistic type for each.
		if(msr.get().quantityType == QuantityType.SOLID) {
			parseSolidStat(rec, msr, stat, geom);
		} else {
			parseGasStat(rec, msr, stat, geom);
		}

		return true;
	}

	/**
	 * XB gives a box and its midpoint, and XYZ gives a point; the statistic code then picks the
	 * shape: a rectangle from XB, a point from XYZ or else the XB midpoint, or for other codes the
	 * XB box or, with XYZ only, the whole grid holding the point.
	 */
	private IGeom parseGeom(FDSParseRecord rec, IQuantity msr, String statType, int stat) throws FDSRecordFormatException {
		UnitPoint3D pt = null;
		UnitPoint3D[] xb = null;
		UnitPoint3D pt3 = null;

		if(rec.contains("XB"))  {
			xb = parseXB(rec, Intl.intl("Gas-phase statistics"), "XB", true);
			// The midpoint is kept so point statistics can fall back on it when XYZ is absent; XB
			// corners (0,0,0) and (2,4,6) give (1,2,3).
			Point3d mid = Util3D.getMidPoint(
					xb[0].getPoint3dValue(Geometry.LU),
					xb[1].getPoint3dValue(Geometry.LU));

			pt3 = new UnitPoint3D(mid, Geometry.LU);
		}

		if(rec.contains("XYZ"))
			pt = parseLoc(rec, "DEVC", "XYZ", true);

		if(xb == null && pt == null) {
			addWarning(
					rec,
					Intl.intl("Statistics must define either an XB or XYZ."),
					Intl.intl("Ignoring statistic."));
			return null;
		}

		IGeom geom;
		// Area statistics need a rectangle
		if(stat == 4194304) {
			AARectangle rect = toRect(xb);
			if(rect == null) {
				addWarning(
						rec,
						String.format(Intl.intl("%s statistics must specify an area."), statType),
						Intl.intl("Ignoring statistic."));
				return null;
			}

			geom = rect;
		// Point statistics use the XYZ location, or the middle of the XB box
		} else if(stat == 16777216) {
			if(pt != null)
				geom = new Point(pt.getPoint3dValue(Geometry.LU));
			else {
				// This branch runs only when pt is null, so xb was non-null (otherwise the method
				// returned above) and pt3 was set from its midpoint.
				assert pt3 != null;
				geom = new Point(pt3.getPoint3dValue(Geometry.LU));
			}
		} else if(xb != null) {
			// When both XB and XYZ are given, the XB box wins for these statistics.
			geom = new AABoxGeom(toBox(xb).getValue(Geometry.LU));
		} else {
			// Only XYZ was given, so the statistic covers the entire grid that contains the point.
			Grid g = getGridForPoint(pt);
			if(g == null) {
				addWarning(
						rec,
						String.format(Intl.intl("Could not find grid for point %s."), pt.toString()),
						Intl.intl("Ignoring statistic."));
				return null;
			}

			geom = new StatGeom.GridGeom(g);
		}

		return geom;
	}

	private void parseGasStat(FDSParseRecord rec, IQuantity msr, int stat, IGeom geom) throws FDSRecordFormatException {
		// Equal keys share one set, so a repeated statistic code collapses; the stored key keeps
		// the first record, whose ID later names the object.
		StatHash key = new StatHash(rec, geom, msr);
		Set<Integer> statList = d_gasStatMap.get(key);
		if(statList == null) {
			statList = new HashSet<>();
			d_gasStatMap.put(key, statList);
		}

		statList.add(stat);
	}

	private AARectangle toRect(UnitPoint3D[] xb) {
		return xb != null ? AARectangle.construct(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU)) : null;
	}

	private UnitAABox toBox(UnitPoint3D[] xb) {
		return xb != null ? new UnitAABox(xb[0],xb[1]) : null;
	}

	private void parseSolidStat(FDSParseRecord rec, IQuantity msr, int stat, IGeom geom) throws FDSRecordFormatException {
		StatHash key = new StatHash(rec, geom, msr);
		Set<Integer> statList = d_solidStatMap.get(key);
		if(statList == null) {
			statList = new HashSet<>();
			d_solidStatMap.put(key, statList);
		}

		statList.add(stat);
	}

	/**
	 * Scans every source container's grids in order and returns the first whose bounds contain the
	 * point, with bounds inclusive; a point on a face shared by two grids goes to the one met
	 * first, and null means no grid contains it.
	 */
	private Grid getGridForPoint(UnitPoint3D pt) {
		Point3d pd = pt.getValue(SI.METER);

		for(PyroMod container : getParsingInfo().getSourceContainers()) {
			Collection<Grid> grids = container.getGridManager().flatten();
			for(Grid g : grids) {
				Point3d min = g.getMinPoint().getValue(SI.METER);
				Point3d max = g.getMaxPoint().getValue(SI.METER);
				if(pd.x < min.x || pd.x > max.x ||
						pd.y < min.y || pd.y > max.y ||
						pd.z < min.z || pd.z > max.z)
					continue;

				return g;
			}
		}

		return null;
	}

	@Override
	protected void done() throws FDSRecordFormatException {
		// Runs after all records are processed; each map entry becomes exactly one statistic
		// object, and solid statistics get an empty list as their fourth argument.
		for(Map.Entry<StatHash, Set<Integer> > stat_ : d_solidStatMap.entrySet()) {
			StatHash hash = stat_.getKey();
			String name = getName(hash.rec);
			SolidMsrStat stat = new SolidMsrStat(name, hash.msr, hash.geom, Collections.emptyList(), stat_.getValue());

			getContainer().getMsrStatMgr().add(stat);
			flagObjectAdded(stat);
		}

		for(Map.Entry<StatHash, Set<Integer> > stat_ : d_gasStatMap.entrySet()) {
			StatHash hash = stat_.getKey();
			String name = getName(hash.rec);
			GasMsrStat stat = new GasMsrStat(name, hash.msr, hash.geom, stat_.getValue());

			getContainer().getMsrStatMgr().add(stat);
			flagObjectAdded(stat);
		}
	}

	private String getName(FDSParseRecord rec) {
		String id = rec.getString("ID", false);
		String type = rec.getString("STATISTICS");

		assert type != null;

		// With no ID, a unique name is generated from the base "STAT" and a warning reports it.
		if(id == null) {
			String name = Util.getUniqueName(getContainer().getMsrStatMgr(), "STAT");

			addWarning(rec, Intl.intl("Statistic has no name."), String.format(Intl.intl("Assigning name to \"%s.\""), name));
			return name;
		}
		
		// Strip a trailing "_<statistic type>" suffix from the id.
		if(id.length() > type.length() + 1 && id.endsWith("_" + type))
			id = id.substring(0, id.lastIndexOf("_" + type));

		// After the suffix strip above (ID "T1_X" with type "X" becomes "T1", while an ID of just
		// "_X" stays because it must be longer than the suffix), the name is made unique among
		// existing statistics, and any change is reported as a warning.
		String name = Util.getUniqueName(getContainer().getMsrStatMgr(), id);

		if(!name.equals(id))
			addWarning(rec, Intl.intl("Statistic did not have a unique name."), String.format(Intl.intl("Changing name from \"%1$s\" to \"%2$s.\""), id, name));

		return name;
	}

	/**
	 * The key's identity is geometry plus quantity only; rec rides along for naming, so two
	 * records that differ only in ID compare equal.
	 */
	private static class StatHash {
		public final FDSParseRecord rec;
		public final IGeom geom;
		public final IQuantity msr;

		public StatHash(FDSParseRecord rec, IGeom geom, IQuantity msr) {
			this.rec = rec;
			this.geom = geom;

			this.msr = msr;
		}

		@Override
		public int hashCode() {
			// Sums the hashes of the same two fields that equals compares, so equal keys hash
			// alike.
			return geom.hashCode() + msr.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if(o == null)
				return false;

			StatHash hash = (StatHash)o;

			return geom.equals(hash.geom) &&
					msr.equals(hash.msr);
		}
	}
}
