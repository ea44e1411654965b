/*
 * Turns DEVC records that carry a STATISTICS field into measurement statistics, in two passes.
 * During parsing, process checks the statistic and its quantity, builds a geometry from XB or XYZ,
 * and files the statistic code into a per-phase map keyed by geometry, quantity and custom
 * properties. Several records asking for different statistics of the same thing therefore collapse
 * into one entry. Once all records are read, done turns each map entry into a solid or gas
 * statistic object, names it, and adds it to the container.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.output.AMsrStat;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatGeom;
import eltabex.domain.quantity.IQuantity;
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

public class StatisticsParser extends AFDS6Parser {
    /**
     * Gas-phase groups in first-seen order; each set holds the statistic codes requested for one
     * key, so a repeated code counts once.
     */
    private Map<StatHash, Set<Integer>> d_gasStatMap = new LinkedHashMap<>();

    public StatisticsParser(FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> recordTypes) {
        recordTypes.add("DEVC");
    }

    @Override
    public void getUnsupportedFields(String recordType, Map<String, String> fields) {
        DeviceParser.getUnsupported(recordType, fields);
    }


    @Override
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Each rejection below warns and returns true without throwing, so the record adds no
        // statistic but the parse goes on.
        final String statStr = (String) rec.get("STATISTICS", false);
        if (statStr == null) { return true; }

        final Integer stat = StatisticMap.getPyroVal(statStr);
        if (stat == null) {
            this.addWarning(rec, String.format(Intl.intl("Unrecognized statistic: %s"), statStr), Intl.intl("Ignoring statistic."));
            return true;
        }

        final IQuantity msr = parseQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", stat, Intl.intl("Ignoring statistic."), true, false);
        if (msr == null) { return true; }

        // The quantity must be gas or solid phase and have bit 1 set in its output types; && binds
        // tighter than ||, so a quantity of any other phase is rejected whatever its bits.
        if (msr.get().quantityType != QuantityType.GAS && msr.get().quantityType != QuantityType.SOLID || (msr.get().outputTypes & 1) != 1) {
            this.addWarning(rec, String.format(Intl.intl("Statitistics can only be measured for solid and gas phase quantities.")), Intl.intl("Ignoring statistic."));
            return true;
        }
        // Every bit of the statistic code must also be set in the quantity's output types, so a
        // code with two bits set passes only if both are allowed.
        if ((msr.get().outputTypes & stat) != stat) {
		this.addWarning(rec, String.format(Intl.intl("Invalid statistic for quantity %s."), rec.getString("QUANTITY")), Intl.intl("Ignoring statistic."));
            return true;
        }

        final IGeom geom = parseGeom(rec, msr, statStr, stat);
        if (geom == null) { return true; }

        if (msr.get().quantityType == QuantityType.SOLID) {
            parseSolidStat(rec, msr, stat, geom);
        } else {
            parseGasStat(rec, msr, stat, geom);
        }

        return true;
    }


    /**
     * Picks the geometry from the statistic code: code 4194304 needs an XB area and yields a
     * rectangle, code 16777216 yields a point, and any other code yields the XB box or, with only
     * XYZ, the grid containing that point. Returns null after a warning when the needed input is
     * missing.
     */
    private IGeom parseGeom(FDSParseRecord rec, IQuantity msr, String stat, int statInt) throws FDSRecordFormatException {

        UnitPoint3D xyz = null;
        UnitPoint3D[] xb = null;

        // if there is an XB/XYZ defined then use that (and search for the containing grid if needed to define a specific grid).
        if (rec.contains("XB")) {
            xb = parseXB(rec, Intl.intl("Gas-phase statistics"), "XB", true);
        }
        UnitPoint3D center = null;
        // The XB midpoint is kept as the fallback location for point statistics; corners (0,0,0)
        // and (2,4,6) give center (1,2,3).
        if (xb != null) {
            center = new UnitPoint3D(Util3D.getMidPoint(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU)), Geometry.LU);
        }

        if (rec.contains("XYZ")) {
            xyz = parseLoc(rec, "DEVC", "XYZ", true);
        }

        if (xb == null && xyz == null) {
            this.addWarning(rec, Intl.intl("Statistics must define either an XB or XYZ."), Intl.intl("Ignoring statistic."));
            return null;
        }

        final IGeom geom;
        if (statInt == 4194304) {
            AARectangle rect = toRect(xb);
            if (rect != null) {
                geom = rect;
            } else {
                this.addWarning(rec, String.format(Intl.intl("%s statistics must specify an area."), stat), Intl.intl("Ignoring statistic."));
                return null;
            }
        } else if (statInt != 16777216) {
            UnitAABox box = toBox(xb);
            if (box != null) {
                geom = new AABoxGeom(box.getValue(Geometry.LU));
            } else {
                // Reaching here means XB was absent, so XYZ must be set, because the earlier check
                // returns when both are missing.
                Grid container = getGridForPoint(xyz);
                if (container != null) {
                    geom = new StatGeom.GridGeom(container);
                } else {
                    this.addWarning(rec, String.format(Intl.intl("Could not find grid for point %s."), xyz.toString()), Intl.intl("Ignoring statistic."));
                    return null;
                }
            }
        } else {
            // point statistic: use the XYZ location, or the center of the XB
            if (xyz != null) {
                geom = new Point(xyz.getPoint3dValue(Geometry.LU));
            } else {
                assert center != null;
                geom = new Point(center.getPoint3dValue(Geometry.LU));
            }
        }

        return geom;
    }

    /**
     * Copies the map before adding PROP_ID so the map returned by getCustomVals is left unchanged;
     * the value is wrapped in single quotes, so PROP_ID abc becomes 'abc'. Because the result is
     * part of the grouping key, records with different PROP_ID values never merge.
     */
    private Map<String, String> getCustomProps(FDSParseRecord rec) {
        Map<String,String> customProps = getCustomVals(rec).getProps();
        final String propId = rec.getString("PROP_ID");
        if (propId != null) {
            customProps = new HashMap<>(customProps);
            customProps.put("PROP_ID", "'"+propId+"'");
        }
        return customProps;
    }

    private void parseGasStat(FDSParseRecord rec, IQuantity msr, int stat, IGeom geom) throws FDSRecordFormatException {
        // Records equal by geometry, quantity and custom properties share one set; the stored key
        // keeps the first such record, which later supplies the name.
        final StatHash key = new StatHash(rec, geom, msr, getCustomProps(rec));
        Set<Integer> stats = d_gasStatMap.get(key);
        if (stats == null) {
            stats = new HashSet<>();
            d_gasStatMap.put(key, stats);
        }
        stats.add(stat);
    }

    private AARectangle toRect(UnitPoint3D[] xb) {
        return xb != null ? AARectangle.construct(xb[0].getPoint3dValue(Geometry.LU), xb[1].getPoint3dValue(Geometry.LU), false) : null;
    }

    private UnitAABox toBox(UnitPoint3D[] xb) {
        return xb != null ? new UnitAABox(xb[0], xb[1]) : null;
    }

    /**
     * Same grouping as the gas map, for solid-phase quantities.
     */
    private Map<StatHash, Set<Integer>> d_solidStatMap = new LinkedHashMap<>();
    private void parseSolidStat(FDSParseRecord rec, IQuantity msr, int stat, IGeom geom) throws FDSRecordFormatException {
        final StatHash key = new StatHash(rec, geom, msr, getCustomProps(rec));
        Set<Integer> stats = d_solidStatMap.get(key);
        if (stats == null) {
            stats = new HashSet<>();
            d_solidStatMap.put(key, stats);
        }
        stats.add(stat);
    }


    /**
     * Converts to meters and returns the first grid, in container and flatten order, whose bounds
     * contain the point. Bounds are inclusive, so a point on a face shared by two grids goes to
     * whichever comes first; returns null when none contains it.
     */
    private Grid getGridForPoint(UnitPoint3D pt) {
        final Point3d ptVal = pt.getValue(SI.METER);
        for (PyroMod mod : this.getParsingInfo().getSourceContainers()) {
            for (Grid g : mod.getGridManager().flatten()) {
                final Point3d min = g.getMinPoint().getValue(SI.METER);
                final Point3d max = g.getMaxPoint().getValue(SI.METER);
                if (ptVal.x >= min.x && ptVal.x <= max.x && ptVal.y >= min.y && ptVal.y <= max.y && ptVal.z >= min.z && ptVal.z <= max.z) {
                    return g;
                }
            }
        }

        return null;
    }

    @Override
    protected void done() throws FDSRecordFormatException {

        // Shared final step: attach the group's custom properties, register the statistic with the
        // container's manager and report it as added.
        BiConsumer<StatHash, AMsrStat> consumer = (key, msrStat) -> {
            msrStat.setCustomFDSProps(CustomFDSProps.get(key.customProps));
            this.getContainer().getMsrStatMgr().add(msrStat);
            flagObjectAdded(msrStat);
        };

        // Solid groups are emitted before gas groups, each in the order its key first appeared.
        for (Map.Entry<StatHash, Set<Integer>> stat : d_solidStatMap.entrySet()) {
            StatHash key = stat.getKey();
            final String id = getName(key.rec);
            consumer.accept(key, new SolidMsrStat(id, key.msr, key.geom, Collections.EMPTY_LIST, stat.getValue()));
        }

        for (Map.Entry<StatHash, Set<Integer>> stat : d_gasStatMap.entrySet()) {
            StatHash key = stat.getKey();
            final String id = getName(key.rec);
            consumer.accept(key, new GasMsrStat(id, key.msr, key.geom, stat.getValue()));
        }

    }

    /**
     * Derives a unique statistic name from the record's ID, or generates one with a warning when
     * ID is missing.
     */
    private String getName(FDSParseRecord rec) {
        String id = rec.getString("ID", false);
        final String stat = rec.getString("STATISTICS");
        assert stat != null;
        if (id == null) {
            // generate an id
            id = this.getNames(IMeasurementStat.class).generateName();
            this.addWarning(rec, Intl.intl("Statistic has no name."), String.format(Intl.intl("Assigning name to \"%s.\""), id));
        } else {
            // Strips a trailing underscore-plus-statistic suffix, so ID T_MEAN with statistic MEAN
            // gives T; the length check leaves an ID that is only the suffix, such as _MEAN,
            // unchanged.
            if (id.length() > stat.length() +1 && id.endsWith("_"+stat)) {
                id = id.substring(0, id.lastIndexOf("_"+stat));
            }
            // Any change made to keep the name unique is reported as a warning.
            final String validId = this.getNames(IMeasurementStat.class).generateValidName(id);
            if (!validId.equals(id)) {
                this.addWarning(rec, Intl.intl("Statistic did not have a unique name."), String.format(Intl.intl("Changing name from \"%1$s\" to \"%2$s.\""),id, validId));
            }
            
            id = validId;
        }

        return id;
    }


    /**
     * Grouping key for statistics; hashCode and equals use geometry, quantity and custom
     * properties but ignore rec, so records that differ only in other fields merge into one group.
     */
    private static class StatHash {
        public final FDSParseRecord rec;
        public final IGeom geom;
        public final IQuantity msr;
        public final Map<String, String> customProps;
        
        public StatHash(FDSParseRecord rec, IGeom geom, IQuantity msr, Map<String, String> customProps) {
            this.rec = rec;
            this.geom = geom;
            this.msr = msr;
            this.customProps = customProps;
        }

        @Override
        public int hashCode() {
            return geom.hashCode() + msr.hashCode() + customProps.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            StatHash other = (StatHash) obj;
            return this.geom.equals(other.geom) && this.msr.equals(other.msr) && customProps.equals(other.customProps);
        }
    }
    

}
