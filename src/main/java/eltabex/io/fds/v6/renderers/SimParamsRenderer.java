/*
 * Copies the one SimParams object's job title and its time, environment, particle, calculation,
 * radiation, output and misc settings into the shared HEAD, TIME, DUMP, MISC and RADI singleton
 * records, then appends the user's custom properties. QuantityMap turns the smoke quantity into
 * FDS property values, and FDSNameMap supplies unique IDs for gravity ramps. A gravity component
 * given as a ramp is written as a RAMP_GX/GY/GZ reference, and its Ramp is kept in a map that is
 * only written out in doneRendering. fillSingletonRecords must therefore run before doneRendering
 * for those ramps to reach the output.
 */
package eltabex.io.fds.v6.renderers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.QuantityMap;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Renders a SimParams container to FDS input file record form.
 */
public class SimParamsRenderer extends AFDS6Renderer {

    /**
     * Renders the SMOKE3D quantity and species into the DUMP record.
     */
    private final QuantityMap d_msrMap;
    /**
     * Gravity ramps keyed by their generated ID; filled by renderGravityRamp and emitted once in
     * doneRendering.
     */
    private Map<String, Ramp> d_rampsUsed;
    /**
     * Shared name map, so ramp IDs created here do not collide with IDs from other renderers.
     */
    private FDSNameMap d_uniqueNameMap;

    public SimParamsRenderer(QuantityMap msrMap, FDSNameMap uniqueNameMap) {
        d_msrMap = msrMap;
        d_rampsUsed = new HashMap<String, Ramp>();
        d_uniqueNameMap = uniqueNameMap;
    }

    @Override
    public void getPyroTypes(Set<Class<? extends IPyroObject>> pyroTypes) {
        pyroTypes.add(SimParams.class);
    }

    @Override
    public void fillSingletonRecords(SingletonRecords recs, IPyroObject obj) {
        SimParams sp = (SimParams) obj;

        recs.headRec.setValue("TITLE", sp.getJobTitle(), false);

        SimParams.Time time = sp.getTime();
        recs.timeRec.setValue("T_BEGIN", time.getStartTime(), false);
        recs.timeRec.setValue("T_END", time.getStopTime(), false);
        recs.timeRec.setValue("DT", time.getInitTimeStep(), false);
        recs.timeRec.setValue("LOCK_TIME_STEP", time.lockTimeSteps(), false);
        recs.timeRec.setValue("RESTRICT_TIME_STEP", time.restrictTimeSteps(), false);
        recs.timeRec.setValue("WALL_INCREMENT", time.getWallIncrement(), false);

        recs.miscRec.setValue("DT_HVAC", time.getHvacTimeStep(), false);

        // MISC
        SimParams.Environment env = sp.getEnvironment();
        renderGravity(recs.miscRec, "GVEC", env.getGravityX(), env.getGravityY(), env.getGravityZ());
        recs.miscRec.setValue("GROUND_LEVEL", env.getGroundLevel(), false);
        recs.miscRec.setValue("HUMIDITY", env.getRelHumidity(), false);
        recs.miscRec.setValue("LAPSE_RATE", env.getAtmLapseRate(), false);
        recs.miscRec.setValue("P_INF", env.getAmbPressure(), false);
        recs.miscRec.setValue("TMPA", env.getAmbTemp(), false);
        recs.miscRec.setValue("Y_CO2_INFTY", env.getAmbMFCO2(), false);
        recs.miscRec.setValue("Y_O2_INFTY", env.getAmbMFO2(), false);
        recs.miscRec.setValue("MAXIMUM_VISIBILITY", env.getMaxVisibility(), false);
        recs.miscRec.setValue("VISIBILITY_FACTOR", env.getVisibilityFactor(), false);
        recs.miscRec.setValue("U0", env.getAmbVel().xu(), false);
        recs.miscRec.setValue("V0", env.getAmbVel().yu(), false);
        recs.miscRec.setValue("W0", env.getAmbVel().zu(), false);

        SimParams.Particles part = sp.getParticles();
        recs.miscRec.setValue("POROUS_FLOOR", part.isPourousFloor(), false);
        recs.miscRec.setValue("ALLOW_UNDERSIDE_PARTICLES", part.getAllowUndersideDroplets(), false);
        recs.dumpRec.setValue("MAXIMUM_PARTICLES", part.getMaxParticlesPerMesh(), false);

        SimParams.Calculations calc = sp.getCalculations();
        // The CFL range is read as a two-element array: index 0 is the minimum and index 1 the
        // maximum, as with the VN range below.
        recs.miscRec.setValue("CFL_MIN", calc.getCflRange()[0], false);
        recs.miscRec.setValue("CFL_MAX", calc.getCflRange()[1], false);
        recs.miscRec.setValue("C_SMAGORINSKY", calc.getCsmag(), false);
        recs.miscRec.setValue("DNS", calc.calcDNS(), false);
        // BAROCLINIC, PR, SC and INITIAL_UNMIXED_FRACTION are written only when DNS is off.
        if (!sp.getCalculations().calcDNS()) {
            recs.miscRec.setValue("BAROCLINIC", calc.isCorrectBaroclinicTorque(), false);
            recs.miscRec.setValue("PR", calc.getPrandtlNum(), false);
            recs.miscRec.setValue("SC", calc.getSchmidtNum(), false);
            recs.miscRec.setValue("INITIAL_UNMIXED_FRACTION", calc.getInitUnmixedFraction(), false);
        }
        recs.miscRec.setValue("VN_MIN", calc.getVnRange()[0], false);
        recs.miscRec.setValue("VN_MAX", calc.getVnRange()[1], false);

        SimParams.RadiationTransport rad = sp.getRadiTransport();
        // With radiation on, only the tuning parameters are written and RADIATION itself is not.
        // With it off, only RADIATION is written, and its value is then always false.
        if (rad.isRadiationOn()) {
            recs.radiRec.setValue("ANGLE_INCREMENT", rad.getAngleIncrement(), false);
            recs.radiRec.setValue("KAPPA0", rad.getConstAbsorptionCoef(), false);
            recs.radiRec.setValue("NMIEANG", rad.getNumPolarAngles(), false);
            recs.radiRec.setValue("NUMBER_RADIATION_ANGLES", rad.getNumSolidAngles(), false);
            recs.radiRec.setValue("PATH_LENGTH", rad.getRadCalcPathLen(), false);
            recs.radiRec.setValue("RADTMP", rad.getAssumedRadSourceTemp(), false);
            recs.radiRec.setValue("TIME_STEP_INCREMENT", rad.getTimeStepInc(), false);
            recs.radiRec.setValue("WIDE_BAND_MODEL", rad.isNonGrayGasAssumption(), false);
        } else {
            recs.radiRec.setValue("RADIATION", rad.isRadiationOn(), false);
        }

        SimParams.FileOutput fo = sp.getFileOutput();
        recs.dumpRec.setValue("COLUMN_DUMP_LIMIT", fo.isLimitCSVColumns(), false);
        recs.dumpRec.setValue("DT_BNDF", fo.getDtBoundaryFile(), false);
        recs.dumpRec.setValue("DT_DEVC", fo.getDtDeviceFiles(), false);
        recs.dumpRec.setValue("DT_HRR", fo.getDtHeatReleaseRateFiles(), false);
        recs.dumpRec.setValue("DT_ISOF", fo.getDtIsofFiles(), false);
        recs.dumpRec.setValue("DT_MASS", fo.getDtMassFiles(), false);
        recs.dumpRec.setValue("DT_PART", fo.getDtParticleFiles(), false);
        recs.dumpRec.setValue("DT_PL3D", fo.getDtPlot3dFile(), false);
        recs.dumpRec.setValue("DT_PROF", fo.getDtProfileDumpInterval(), false);
        recs.dumpRec.setValue("DT_RESTART", fo.getDtRestartFile(), false);
        recs.dumpRec.setValue("DT_SLCF", fo.getDtSliceFiles(), false);
        recs.dumpRec.setValue("NFRAMES", fo.getNumOutputFrames(), false);
        recs.dumpRec.setValue("MASS_FILE", fo.isWriteSpeciesMassFile(), false);
        // WRITE_XYZ is derived rather than stored: it is true exactly when a Plot3D output
        // interval is set.
        recs.dumpRec.setValue("WRITE_XYZ", fo.getDtPlot3dFile() != null, false);
        recs.dumpRec.setValue("SMOKE3D", fo.isVisualize3dSmoke(), false);
        recs.dumpRec.setValue("SUPPRESS_DIAGNOSTICS", Boolean.valueOf(fo.isSuppressDiagnostics()), false);
        if (fo.getSmokeQuantity() != null) {
            // Only the quantity and species property names are supplied; the other name slots are
            // passed as null.
            d_msrMap.renderQuantity(recs.dumpRec, "SMOKE3D_QUANTITY", null, "SMOKE3D_SPEC_ID", null, null, null, fo.getSmokeQuantity());
        }
        SimParams.Misc misc = sp.getMisc();
        setUP3DValue(recs.miscRec, "TEXTURE_ORIGIN", misc.getTextureOrigin());
        // Reads the resume flag through getAndClearResume while filling MISC.
        recs.miscRec.setValue("RESTART", misc.getAndClearResume(), false);

        // pull the custom props into the appropriate records one-by-one
        renderCustomFDSProps(recs.timeRec, sp);
        // Custom properties go to the TIME, DUMP, MISC, RADI and PRES records; HEAD, INIT and PERS
        // receive none from this renderer.
        renderCustomFDSProps(recs.dumpRec, sp);
        renderCustomFDSProps(recs.miscRec, sp);
        renderCustomFDSProps(recs.radiRec, sp);
        renderCustomFDSProps(recs.presRec, sp);
    }

    private static void setUP3DValue(FDSRenderRecord rec, String propName, UnitPoint3D val) {
        // Writes the point as a three-value FDS array of its x, y and z unit components.
        rec.setValue(propName, new FDSArray(val.xu(), val.yu(), val.zu()), false);
    }

    private void renderGravity(FDSRenderRecord rec, String propName, Variant gx, Variant gy, Variant gz) {
        // If all three components are default, no GVEC is written at all.
        if (gx.isDefault() && gy.isDefault() && gz.isDefault()) {
            return;
        }
        // Components built here for defaulted or ramped components carry units of m/s².
        Unit unit = SI.METER.divide(SI.SECOND.multiply(SI.SECOND));
        // A non-default vector fills default x and y components with 0 and a default z with
        // -9.81; e.g. only gz = -9.81 constant gives GVEC (0, 0, -9.81).
        UnitDouble vgx = renderGravityComp(rec, gx, unit, "RAMP_GX", 0.0);
        UnitDouble vgy = renderGravityComp(rec, gy, unit, "RAMP_GY", 0.0);
        UnitDouble vgz = renderGravityComp(rec, gz, unit, "RAMP_GZ", -9.81);
        setUP3DValue(rec, propName, new UnitPoint3D(vgx, vgy, vgz));
    }

    private UnitDouble renderGravityComp(FDSRenderRecord rec, Variant gc, Unit unit, String compName, double defVal) {
        // A constant component is passed through as its stored UnitDouble.
        if (gc.isConstant()) {
            return (UnitDouble) gc.val;
        } else if (gc.isRamp()) {
            // magnitude component set to 1, scaling will be done using the ramp
            UnitDouble out = new UnitDouble(1.0, unit);
            renderGravityRamp(rec, gc, compName);
            return out;
        } else {
            // Neither constant nor ramp, for example a single default component next to a
            // non-default one, falls back to the supplied default value.
            return new UnitDouble(defVal, unit);
        }
    }

    private void renderGravityRamp(FDSRenderRecord rec, Variant gc, String compName) {
        Ramp ramp = (Ramp) gc.val;
        // Builds the ID from the "GRAV" prefix and the component name through the shared name map,
        // so each ramped component gets its own ramp.
        String rampID = RampRenderer.createID(d_uniqueNameMap, "GRAV", compName);
        d_rampsUsed.put(rampID, ramp);
        // The ramp property (for example RAMP_GZ) on MISC names the ramp ID, and the ramp then
        // scales the unit magnitude set in renderGravityComp.
        rec.setValue(compName, rampID, false);
    }

    @Override
    public void doneRendering(IFDSRecordRenderer renderer) {
        // The base class finishes first; then every gravity ramp collected during
        // fillSingletonRecords is rendered as its own record.
        super.doneRendering(renderer);

        // any ramps used by the gravity vector or whatnot
        RampRenderer.render(renderer, d_rampsUsed, null);
    }
}
