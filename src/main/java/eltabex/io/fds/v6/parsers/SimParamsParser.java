/*
 * Turns the simulation-wide FDS 6 records HEAD, MISC, TIME, DUMP and RADI into the container's
 * shared SimParams, one section at a time. process sends each record type to its own private
 * handler. Every handler except HEAD first passes the record to parseCustomFDSProps, then copies
 * named fields into the matching SimParams section, and ends with flagObjectAdded on the
 * SimParams. PRES is registered but falls through to the default branch, so it is accepted without
 * changing anything. MISC also rewrites the obstruction-defaults bit field kept in this parser, so
 * getObstDefaults reflects MISC only after that record has been processed.
 */
package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class SimParamsParser extends AFDS6Parser {

    /** Bit field of defaults for all obstructions */
    private int d_obstDefaults = 16; // 16 == BNDF_OBST initialized TRUE


    public SimParamsParser(FDS6ParsingInfo info) {
        super(info);
    }

    /**
     * Returns the raw bit field; callers test it with the 16 and 1 masks that processMisc
     * maintains.
     */
    public int getObstDefaults() {
        return d_obstDefaults;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        // Adds each handled record type to the caller's set, including PRES, which process accepts
        // without reading.
        types.add("HEAD");
        types.add("MISC");
        types.add("TIME");
        types.add("DUMP");
        types.add("RADI");
        types.add("PRES");
    }

    @Override
    public void getUnsupportedFields(String type, Map<String, String> fields) {
        if (type.equals("MISC")) {
            fields.put("ASSUMED_GAS_TEMPERATURE", "UNSUPPORTED");
            fields.put("NOISE", "UNSUPPORTED");
            fields.put("SOLID_PHASE_ONLY", "UNSUPPORTED");
            fields.put("ALLOW_SURFACE_PARTICLES", "UNSUPPORTED");
            fields.put("ASSUMED_GAS_TEMPERATURE_RAMP", "UNSUPPORTED");
            fields.put("CNF_CUTOFF", "UNSUPPORTED");
            fields.put("CONSTANT_SPECIFIC_HEAT_RATIO", "UNSUPPORTED");
            fields.put("CFL_VELOCITY_NORM", "UNSUPPORTED");
            fields.put("CHECK_HT", "UNSUPPORTED");
            fields.put("CHECK_VN", "UNSUPPORTED");
            fields.put("CLIP_MASS_FRACTION", "UNSUPPORTED");
            fields.put("C_DEARDORFF", "UNSUPPORTED");
            fields.put("C_VREMAN", "UNSUPPORTED");
            fields.put("DRIFT_FLUX", "UNSUPPORTED");
            fields.put("DT_MEAN_FORCING", "UNSUPPORTED");
            fields.put("FLUX_LIMITER", "UNSUPPORTED");
            fields.put("FORCE_VECTOR", "UNSUPPORTED");
            fields.put("GAMMA", "UNSUPPORTED");
            fields.put("GRAVITATIONAL_DEPOSITION", "UNSUPPORTED");
            fields.put("GRAVITATIONAL_SETTLING", "UNSUPPORTED");
            fields.put("LES_FILTER_WIDTH", "UNSUPPORTED");
            fields.put("MAX_LEAK_PATHS", "UNSUPPORTED");
            fields.put("MEAN_FORCING", "UNSUPPORTED");
            fields.put("MPI_TIMEOUT", "UNSUPPORTED");
            fields.put("NOISE_VELOCITY", "UNSUPPORTED");
            fields.put("OVERWRITE", "UNSUPPORTED");
            fields.put("PARTICLE_CFL", "UNSUPPORTED");
            fields.put("PARTICLE_CFL_MAX", "UNSUPPORTED");
            fields.put("PROJECTION", "UNSUPPORTED");
            fields.put("RICHARDSON_ERROR_TOLERANCE", "UNSUPPORTED");
            fields.put("RUN_AVG_FAC", "UNSUPPORTED");
            fields.put("SECOND_ORDER_INTERPOLATED_BOUNDARY", "UNSUPPORTED");
            fields.put("SHARED_FILE_SYSTEM", "UNSUPPORTED");
            fields.put("SMOKE_ALBEDO", "UNSUPPORTED");
            fields.put("STRATIFICATION", "UNSUPPORTED");
            fields.put("SUPPRESSION", "UNSUPPORTED");
            fields.put("THERMOPHORETIC_DEPOSITION", "UNSUPPORTED");

            fields.put("NO_EVACUATION", "UNSUPPORTED");
            fields.put("MAX_CHEMISTRY_ITERATIONS", "UNSUPPORTED");
            fields.put("TURBULENCE_MODEL", "UNSUPPORTED");
            fields.put("TURBULENT_DEPOSITION", "UNSUPPORTED");

            fields.put("EVACUATION_DRILL", "UNSUPPORTED");
            fields.put("EVACUATION_MC_MODE", "UNSUPPORTED");
            fields.put("EVAC_PRESSURE_ITERATIONS", "UNSUPPORTED");
            fields.put("EVAC_SURF_DEFAULT", "UNSUPPORTED");
            fields.put("EVAC_TIME_ITERATIONS", "UNSUPPORTED");
        } else if (type.equals("DUMP")) {
            fields.put("FLUSH_FILE_BUFFERS", "UNSUPPORTED");
            fields.put("CLIP_RESTART_FILES", "UNSUPPORTED");
            fields.put("CTRL_COLUMN_LIMIT", "UNSUPPORTED");
            fields.put("DEBUG", "UNSUPPORTED");
            fields.put("DEVC_COLUMN_LIMIT", "UNSUPPORTED");
            fields.put("DT_CTRL", "UNSUPPORTED");
            fields.put("DT_DEVC_LINE", "UNSUPPORTED");
            fields.put("DT_FLUSH", "UNSUPPORTED");
            fields.put("DT_SL3D", "UNSUPPORTED");
            fields.put("EB_PART_FILE", "UNSUPPORTED");
            fields.put("SIG_FIGS", "UNSUPPORTED");
            fields.put("SIG_FIGS_EXP", "UNSUPPORTED");
            fields.put("STATUS_FILES", "UNSUPPORTED");
            fields.put("TIMING", "UNSUPPORTED");
            fields.put("UVW_TIMER", "UNSUPPORTED");
            fields.put("VELOCITY_ERROR_FILE", "UNSUPPORTED");
        } else if (type.equals("TIME")) {
            fields.put("SHRINK_FACTOR", "UNSUPPORTED");
            fields.put("SYNCHRONIZE", "FDS Version 6.3");
        } else if (type.equals("RADI")) {
            fields.put("BAND_LIMITS", "UNSUPPORTED");
            fields.put("MIE_MAXIMUM_DIAMETER", "UNSUPPORTED");
            fields.put("MIE_MINIMUM_DIAMETER", "UNSUPPORTED");
            fields.put("MIE_NDG", "UNSUPPORTED");
            fields.put("RADIATIVE_FRACTION", "FDS Version 6.3");
        } else if (type.equals("PRES")) {
            fields.put("CHECK_POISSON", "UNSUPPORTED");
            fields.put("FISHPAK_BC", "UNSUPPORTED");
            fields.put("MAX_PRESSURE_ITERATIONS", "UNSUPPORTED");
            fields.put("PRESSURE_RELAX_TIME", "UNSUPPORTED");
            fields.put("RELAXATION_FACTOR", "UNSUPPORTED");
            fields.put("VELOCITY_TOLERANCE", "UNSUPPORTED");
        }
    }

    @Override
    public boolean process(FDSParseRecord record) throws FDSRecordFormatException {
        // Every branch returns true, so from this parser a record is never rejected by returning
        // false; failures surface as FDSRecordFormatException from the handlers.
        if (record.getType().equals("HEAD")) {
            return processHead(record);
        } else if (record.getType().equals("MISC")) {
            return processMisc(record);
        } else if (record.getType().equals("TIME")) {
            return processTime(record);
        } else if (record.getType().equals("DUMP")) {
            return processDump(record);
        } else if (record.getType().equals("RADI")) {
            return processRadi(record);
        } else {
            return true;
        }
    }

    //------------------------------------------------------------------------------------

    /**
     * Parses a HEAD record
     */
    private boolean processHead(FDSParseRecord r) throws FDSRecordFormatException {
        // TITLE is optional: without it the existing job title is kept, but the SimParams is still
        // flagged as added.
        SimParams sp = getContainer().getSimParams();
        String title = r.getString("TITLE");
        if (title != null) {
            sp.setJobTitle(title);
        }

        flagObjectAdded(sp);
        return true;
    }

    /**
     * Parses a TIME record
     */
    private boolean processTime(FDSParseRecord r) throws FDSRecordFormatException {

        // Custom properties are handed off before the known fields are copied, for every non-HEAD
        // record.
        parseCustomFDSProps(getContainer().getSimParams(), r);

        SimParams.Time t = getContainer().getSimParams().getTime();

        // Both lock flags are set in one call, so each setting is always updated together with the
        // other.
        t.setTimeStepLocks(r.getBoolean("LOCK_TIME_STEP", true), r.getBoolean("RESTRICT_TIME_STEP", true));

        t.setInitTimeStep(r.getUnitDouble("DT", true));
        t.setStartTime(r.getUnitDouble("T_BEGIN", true));
        t.setStopTime(r.getUnitDouble("T_END", true));
        t.setWallIncrement(r.getInteger("WALL_INCREMENT", true));

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    /**
     * Parse a MISC record
     */
    private boolean processMisc(FDSParseRecord r) throws FDSRecordFormatException {

        parseCustomFDSProps(getContainer().getSimParams(), r);

        // DT_HVAC is read from MISC but stored in the Time section, not in Calculations or Misc.
        getContainer().getSimParams().getTime().setHvacTimeStep(r.getUnitDouble("DT_HVAC", true));

        //Calculations
        SimParams.Calculations c = getContainer().getSimParams().getCalculations();
        c.setCorrectBaroclinicTorque(r.getBoolean("BAROCLINIC", true));
        // The minimum and maximum are read separately and passed together so the section receives
        // the range as a pair; the same holds for the VN range below.
        c.setCflRange(r.getDouble("CFL_MIN", true), r.getDouble("CFL_MAX", true));
        c.setCsmag(r.getDouble("C_SMAGORINSKY", true));
        c.setCalcDNS(r.getBoolean("DNS", true));
        c.setPrandtlNum(r.getDouble("PR", true));
        c.setSchmidtNum(r.getDouble("SC", true));
        c.setInitUnmixedFraction(r.getDouble("INITIAL_UNMIXED_FRACTION", true));
        c.setVnRange(r.getDouble("VN_MIN", true), r.getDouble("VN_MAX", true));

        //Environment
        SimParams.Environment e = getContainer().getSimParams().getEnvironment();

        // Gravity is resolved first, so a failed gravity ramp only adds warnings and the
        // environment fields below are still read.
        readGravity(e, r);

        e.setGroundLevel(r.getUnitDouble("GROUND_LEVEL", true));
        e.setRelHumidity(r.getUnitDouble("HUMIDITY", true));
        e.setAtmLapseRate(r.getUnitDouble("LAPSE_RATE", true));
        e.setAmbPressure(r.getUnitDouble("P_INF", true));
        e.setAmbTemp(r.getUnitDouble("TMPA", true));
        e.setAmbMFO2(r.getUnitDouble("Y_O2_INFTY", true));
        e.setAmbMFCO2(r.getUnitDouble("Y_CO2_INFTY", true));
        e.setMaxVisibility(r.getUnitDouble("MAXIMUM_VISIBILITY", true));
        e.setVisibilityFactor(r.getDouble("VISIBILITY_FACTOR", true));

        UnitDouble uVel = r.getUnitDouble("U0", true);
        UnitDouble vVel = r.getUnitDouble("V0", true);
        UnitDouble wVel = r.getUnitDouble("W0", true);
        // All three components are required. By this point the calculation and other environment
        // setters have already run, so a thrown exception leaves those MISC values applied to
        // SimParams.
        if (uVel == null || vVel == null || wVel == null) {
            throw new FDSRecordFormatException(r, Intl.intl("Prevailing velocity must have three values."));
        } else {
            e.setAmbVel(new UnitPoint3D(uVel, vVel, wVel));
        }

        //Particles
        SimParams.Particles p = getContainer().getSimParams().getParticles();
        p.setPourousFloor(r.getBoolean("POROUS_FLOOR", true));
        p.setAllowUndersideDroplets(r.getBoolean("ALLOW_UNDERSIDE_PARTICLES", true));

        //misc
        SimParams.Misc m = getContainer().getSimParams().getMisc();

        // default evac surface
        String surfName = r.getString("EVAC_SURF_DEFAULT", true);
        if (surfName != null) {
            // The default surface must be found by ID through the parsing info. If it is not
            // found, the exception skips the texture origin and obstruction-flag updates below.
            Surface surf = getParsingInfo().findObject(Surface.class, surfName);
            if (surf == null) {
                throw new FDSRecordFormatException(r,
                        "The specified default surface, \"" + surfName + ",\" does not exist.");
            }
            m.setEvacProp("EVAC_SURF_DEFAULT", surf);
        }

        // texture origin
        FDSArray arr = r.getArray("TEXTURE_ORIGIN", true);
        if (arr != null) {
            // TEXTURE_ORIGIN is flattened into a three-element UnitDouble array to build the
            // point; when it is absent the current origin stays.
            m.setTextureOrigin(new UnitPoint3D(arr.toFlatArray(new UnitDouble[3])));
        }

        boolean bndf_default =  r.getBoolean("BNDF_DEFAULT", true);
        boolean thicken_obst = r.getBoolean("THICKEN_OBSTRUCTIONS", true);
        // Example: starting from 16 with BNDF_DEFAULT false and THICKEN_OBSTRUCTIONS true gives 16
        // & ~16 = 0, then 0 | 1 = 1. With both true the result is 17.
        if (bndf_default) {
            d_obstDefaults |= 16;
        } else {
            d_obstDefaults &= ~16;
        }
        if (thicken_obst) {
            d_obstDefaults |= 1;
        } else {
            d_obstDefaults &= ~1;
        }

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    /**
     * Reads gravity acceleration components.
     *
     * @param e parent environment
     * @param r parse record
     */
    private void readGravity(SimParams.Environment e, FDSParseRecord r) {
        FDSArray arr = r.getArray("GVEC", true);

        // GVEC supplies the constant value for any axis that has no ramp of its own.
        UnitPoint3D defGvec = new UnitPoint3D(arr.toFlatArray(new UnitDouble[3]));
        Variant posX = null;
        Variant posY = null;
        Variant posZ = null;

        // Each axis is decided on its own. For example, a record with only RAMP_GZ gets x and y as
        // constants from GVEC and z as a ramp.
        if (r.contains("RAMP_GX")) {
            posX = readGravityRamp("RAMP_GX", r);
        } else {
            posX = Variant.constant(defGvec.xu());
        }
        if (r.contains("RAMP_GY")) {
            posY = readGravityRamp("RAMP_GY", r);
        } else {
            posY = Variant.constant(defGvec.yu());
        }
        if (r.contains("RAMP_GZ")) {
            posZ = readGravityRamp("RAMP_GZ", r);
        } else {
            posZ = Variant.constant(defGvec.zu());
        }

        // A null here only comes from a ramp that failed to load. The warning is added, but the
        // nulls are still passed on to setGravityAccel.
        if (posX == null || posY == null || posZ == null) {
            addWarning(r, Intl.intl("Unable to read gravity RAMP."), Intl.intl("Gravity will be set to default."));
        }

        e.setGravityAccel(posX, posY, posZ);
    }

    /**
     * Looks up the RAMP named by the given field and wraps it in a Variant. Ramps whose record has
     * T are requested as time-driven; otherwise ramps whose record has X are requested as
     * position-driven, with the 6 and false arguments passed as shown. With no ramp info, or
     * neither field present, it adds a warning and returns null.
     */
    private Variant readGravityRamp(String component, FDSParseRecord r) {
        String rampID = r.getString(component);
        FDS6ParsingInfo.RampInfo info = getParsingInfo().getRampInfo(rampID);

        Ramp ramp = null;
        if (info != null) {
            // T is tested before X, so a ramp record containing both fields becomes time-driven.
            if (info.rec.contains("T")) {
                ramp = getParsingInfo().getRamp(rampID, RampInputs.TIME, 6, false);
            } else if (info.rec.contains("X")) {
                ramp = getParsingInfo().getRamp(rampID, RampInputs.XPOS, 6, false);
            }
        }

        if (info != null && ramp != null) {
            return Variant.ramp(ramp);
        } else {
            addWarning(r, String.format(Intl.intl("Unable to read RAMP record \"%s\"."), rampID),
                    Intl.intl("Ramp Ignored"));
            return null;
        }
    }

    /**
     * Parses a RADI record
     */
    private boolean processRadi(FDSParseRecord r) throws FDSRecordFormatException {

        parseCustomFDSProps(getContainer().getSimParams(), r);

        // Each RADI field is copied straight to the radiation transport section; integers and unit
        // values are read with their own getters.
        SimParams.RadiationTransport rt = getContainer().getSimParams().getRadiTransport();
        rt.setRadiationOn(r.getBoolean("RADIATION", true));
        rt.setAngleIncrement(r.getInteger("ANGLE_INCREMENT", true));
        rt.setConstAbsorptionCoef(r.getUnitDouble("KAPPA0", true));
        rt.setNumPolarAngles(r.getInteger("NMIEANG", true));
        rt.setNumSolidAngles(r.getInteger("NUMBER_RADIATION_ANGLES", true));
        rt.setRadCalcPathLen(r.getUnitDouble("PATH_LENGTH", true));
        rt.setAssumedRadSourceTemp(r.getUnitDouble("RADTMP", true));
        rt.setTimeStepInc(r.getInteger("TIME_STEP_INCREMENT", true));
        rt.setNonGrayGasAssumption(r.getBoolean("WIDE_BAND_MODEL", true));

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }

    /**
     * Parses a DUMP record
     */
    private boolean processDump(FDSParseRecord r) throws FDSRecordFormatException {

        parseCustomFDSProps(getContainer().getSimParams(), r);

        // DUMP fields map one-to-one onto the FileOutput section setters.
        SimParams.FileOutput fo = getContainer().getSimParams().getFileOutput();
        fo.setSuppressDiagnostics(r.getBoolean("SUPPRESS_DIAGNOSTICS", true));
        fo.setLimitCSVColumns(r.getBoolean("COLUMN_DUMP_LIMIT", true));
        fo.setDtBoundaryFile(r.getUnitDouble("DT_BNDF", true));
        fo.setDtDeviceFiles(r.getUnitDouble("DT_DEVC", true));
        fo.setDtHeatReleaseRateFiles(r.getUnitDouble("DT_HRR", true));
        fo.setDtIsofFiles(r.getUnitDouble("DT_ISOF", true));
        fo.setDtMassFiles(r.getUnitDouble("DT_MASS", true));
        fo.setDtParticleFiles(r.getUnitDouble("DT_PART", true));
        fo.setDtPlot3dFile(r.getUnitDouble("DT_PL3D", true));
        fo.setDtProfileDumpInterval(r.getUnitDouble("DT_PROF", true));
        fo.setDtRestartFile(r.getUnitDouble("DT_RESTART", true));
        fo.setDtSliceFiles(r.getUnitDouble("DT_SLCF", true));
        fo.setNumOutputFrames(r.getInteger("NFRAMES", true));
        fo.setVisualize3dSmoke(r.getBoolean("SMOKE3D", true));
        fo.setWriteSpeciesMassFile(r.getBoolean("MASS_FILE", true));

        // Resolves a custom smoke quantity from SMOKE3D_QUANTITY and SMOKE3D_SPEC_ID. A null
        // result leaves the current smoke quantity unchanged.
        IQuantity q = parseQuantity(r,
                "SMOKE3D_QUANTITY", null,
                "SMOKE3D_SPEC_ID", null,
                null, null, 0,
                Intl.intl("Ignoring custom smoke."),
                false, false);

        if (q != null) {
            // A quantity that resolves but is not allowed for Smoke3D is warned about using the
            // raw SMOKE3D_QUANTITY text, and the setter is skipped.
            if (!SimParams.FileOutput.isValidSmokeQuantity(q.get())) {
                addWarning(r,
                        String.format(Intl.intl("%s is not a valid Smoke3D quantity."),
                            r.getString("SMOKE3D_QUANTITY")),
                        Intl.intl("Ignoring custom smoke."));
            } else {
                fo.setSmokeQuantity(q);
            }
        }
        // MAXIMUM_PARTICLES is read from DUMP but stored in the Particles section.
        getContainer().getSimParams().getParticles().setMaxParticlesPerMesh(r.getInteger("MAXIMUM_PARTICLES", true));

        flagObjectAdded(getContainer().getSimParams());
        return true;
    }
}
