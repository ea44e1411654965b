/*
 * Writes one INIT record per InitRegion, carrying its density, temperature, box extent and
 * extra-species mass fractions.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.units.UnitDouble;

/**
 * Renders InitRegions
 */
public class InitRenderer extends AFDS6Renderer {
    private final ExSpecRenderer d_specRenderer;
    private final PinConnectionRenderer d_pinConns;

    public InitRenderer(ExSpecRenderer specRenderer, PinConnectionRenderer pinConns) {
        d_specRenderer = specRenderer;
        d_pinConns = pinConns;
    }

    public void getPyroTypes(Set<Class<? extends IPyroObject>> set) {
        set.add(InitRegion.class);
    }

    @Override
    protected boolean render(IFDSRecordRenderer recordRenderer, IPyroObject item) {
        InitRegion region = (InitRegion)item;

        FDSRenderRecord initRecord = FDS6Const.newRenderRecord("INIT");
        initRecord.setValue("ID", region.getName());
        initRecord.setComment(region.getDesc());
        initRecord.setValue("DENSITY", region.getDensity());
        initRecord.setValue("TEMPERATURE", region.getTemperature());

        Map<ExSpec, UnitDouble> exSpecMasses = region.getExtraSpecies();
        List<UnitDouble> massFractionVal = new ArrayList<UnitDouble>();
        List<String> exSpecs = new ArrayList<String>();
        // MASS_FRACTION and SPEC_ID are filled in one pass over the same entries, so element k of
        // each list refers to the same species. Their order follows the map's iteration order.
        for (Map.Entry<ExSpec, UnitDouble> e : exSpecMasses.entrySet()) {
            massFractionVal.add(e.getValue());
            exSpecs.add(e.getKey().getName());
        }

        initRecord.setValue("MASS_FRACTION", massFractionVal);
        initRecord.setValue("SPEC_ID", exSpecs);

        AABoxGeom geom = region.getBoxGeom();
        // XB is taken from the corners of the region's axis-aligned box.
        renderXB(initRecord, "XB", geom.min, geom.max);

        renderCustomFDSProps(initRecord, region);

        recordRenderer.render(initRecord, item);
        return true;
    }
}
