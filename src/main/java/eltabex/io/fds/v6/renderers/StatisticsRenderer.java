/*
 * Turns each measurement statistic object into DEVC records, one per requested statistic type.
 * Solid statistics are also repeated for each selected surface, with SURF_ID set. newStatRecord
 * builds the shared part of each record: a unique ID from the name map, the quantity fields,
 * STATISTICS, a location and the custom properties. Each render path reports whether it emitted at
 * least one record, so a statistic with an empty statistic list yields false.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.output.GasMsrStat;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.io.fds.v6.common.StatisticMap;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitPoint3D;

public class StatisticsRenderer extends AFDS6Renderer {

    /**
     * Fills the quantity and its related ID properties of each DEVC.
     */
    private final QuantityMap d_msrMap;
    private final FDSNameMap d_nameMap;

    public StatisticsRenderer(QuantityMap msrMap, FDSNameMap nameMap) {
        d_msrMap = msrMap;
        d_nameMap = nameMap;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> pyroTypes) {
        pyroTypes.add(IMeasurementStat.class);
    }

    @Override
    protected boolean render(IFDSRecordRenderer renderer, IPyroObject obj) {
        IMeasurementStat stat = (IMeasurementStat) obj;
        if (stat instanceof SolidMsrStat) {
            return renderSolidStat(renderer, (SolidMsrStat) stat);
        }
        assert stat instanceof GasMsrStat;
        return renderGasStat(renderer, (GasMsrStat) stat);
    }

    private FDSRenderRecord newStatRecord(String baseName, IMeasurementStat stat, String statName) {
        // The record name combines the measurement name, an optional surface name and the
        // statistic name. For example, measurement "T1" on surface "WALL" gives the base name
        // "T1_WALL_" followed by the statistic, and the map makes it unique among DEVC names.
        String name = d_nameMap.generateName("DEVC", baseName);
        FDSRenderRecord rec = FDS6Const.newRenderRecord("DEVC");
        rec.setValue("ID", name);

        d_msrMap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", stat.getQuantity());
        rec.setValue("STATISTICS", statName);

        // The geometry is flattened and bounded in its local frame, written into a fresh AABox.
        AABox bounds = stat.getGeom().flatten().getLocalGeom().getBoundingBox(new AABox());
        // A box with equal corners is a single point, so it is written as XYZ at its center in
        // Geometry.LU units. Any extent is written as an XB box.
        if (bounds.getMin().equals(bounds.getMax())) {
            renderLoc(rec, "XYZ", new UnitPoint3D(bounds.getCenter(), Geometry.LU));
        } else {
            renderXB(rec, "XB", bounds.getMin(), bounds.getMax());
        }

        renderCustomFDSProps(rec, stat);
        return rec;
    }

    private boolean renderGasStat(IFDSRecordRenderer renderer, GasMsrStat stat) {
        boolean rendered = false;
        for (Integer statEnum : stat.getStats()) {
            String statName = StatisticMap.getFDSVal(statEnum);
            String recordName = stat.getName() + "_" + statName;
            FDSRenderRecord rec = newStatRecord(recordName, stat, statName);
            renderer.render(rec, stat);
            rendered = true;
        }
        return rendered;
    }

    private boolean renderSolidStat(IFDSRecordRenderer renderer, SolidMsrStat stat) {
        // With no surfaces selected, a single pass is made with a null surface, so no surface
        // suffix or SURF_ID is added.
        if (stat.getSurfaces().size() == 0) {
            return renderSolidStat(renderer, null, stat);
        } else {
            boolean rendered = false;
            for (Surface surf : stat.getSurfaces()) {
                // The |= makes the result true if any surface produced a record.
                rendered |= renderSolidStat(renderer, surf, stat);
            }
            return rendered;
        }
    }

    private boolean renderSolidStat(IFDSRecordRenderer renderer, Surface surf, SolidMsrStat stat) {
        boolean rendered = false;
        for (Integer statEnum : stat.getStats()) {
            String statName = StatisticMap.getFDSVal(statEnum);
            String msrName = stat.getName();
            if (surf != null) {
                msrName += "_" + surf.getName();
            }
            String statRecordName = msrName + "_" + statName;
            FDSRenderRecord rec = newStatRecord(statRecordName, stat, statName);
            if (surf != null) {
                rec.setValue("SURF_ID", surf.getName());
            }
            renderer.render(rec, stat);
            rendered = true;
        }
        return rendered;
    }
}
