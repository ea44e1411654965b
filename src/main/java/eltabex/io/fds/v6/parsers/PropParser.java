/*
 * Turns each PROP record into device models for sprays, sprinkler links, heat links and smoke
 * links, and registers every record with an ID so other parsers can look it up. process rejects
 * records with a blank ID and ignores duplicate IDs, then processProp chooses the model kinds from
 * PART_ID and QUANTITY. Every model built goes through addModel, which puts it in the container,
 * in its per-kind map and in the shared name map that isModel checks. Smoke link models are built
 * without a smoke species and queued, and postProcess fills in the species from SPEC_ID, so it
 * must run after species definitions have been parsed.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.TimeFunction;
import eltabex.domain.devices.IDeviceModel;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * Parses PROP records and associated records (if any).  This class also records default PROPs.
 */
public class PropParser extends AFDS6Parser {

    /**
     * One default PROP record shared by every parser instance; getDefaultProp hands it out and
     * isDefaultProp tests other records against it with equals.
     */
    private static final FDSParseRecord s_defPropRec = new FDSParseRecord((FDSRecordSpec) FDS6Const.getRecordSpecs().get("PROP"), true);

    /**
     * Maps the ID of each accepted PROP record to that record, including records that produce no
     * model; when IDs repeat, the first record is kept.
     */
    private final Map<String, FDSParseRecord> d_propMap = new HashMap<>();

    /**
     * The per-kind maps are keyed by PROP ID, and each parse method checks its own map first, so a
     * second call for the same ID returns the model already built instead of adding another.
     */
    private final Map<String, HeatLinkModel> d_heatLinkModels = new HashMap<>();
    private final Map<String, SmokeLinkModel> d_smokeLinkModels = new HashMap<>();
    private final Map<String, SprayModel> d_sprayModels = new HashMap<>();
    private final Map<String, SprinklerLinkModel> d_sprkLinkModels = new HashMap<>();

    /**
     * Holds models of every kind keyed by model name; if two kinds share a name, the later put
     * replaces the earlier entry here, but both stay in their per-kind maps.
     */
    private final Map<String, IDeviceModel> d_models = new HashMap<>();

    /**
     * Smoke Link models result in incomplete models until after the entire input file has been parsed and species
     * definitions have the opportunity to be determined.  Each recordd that results in an incomplete smoke link model
     * will get added to this list, that way the smoke link models and all their subclasses can be completed during the
     * post processing phase.
     */
    private Map<FDSParseRecord, IDeviceModel> d_incompleteRecords = new LinkedHashMap<>();

    /**
     * PropParser Constructor.
     *
     * @param parsingInfo
     *            Global parsing information class.
     */
    public PropParser(final FDS6ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(final Set<String> recordTypesOut) {
        // Registering PROP routes PROP records to this parser.
        recordTypesOut.add("PROP");
    }

    @Override
    public void getUnsupportedFields(final String recordType, final Map<String, String> fieldsOut) {
        // The recordType argument is not checked, so this same set of names is reported whatever
        // record type is asked about.
        fieldsOut.put("BEAD_HEAT_TRANSFER_COEFFICIENT", "UNSUPPORTED");
        fieldsOut.put("MASS_FLOW_RATE", "UNSUPPORTED");
        fieldsOut.put("P0", "UNSUPPORTED");
        fieldsOut.put("PX", "UNSUPPORTED");
        fieldsOut.put("PXX", "UNSUPPORTED");
        fieldsOut.put("PDPA_END", "UNSUPPORTED");
        fieldsOut.put("PDPA_HISTOGRAM", "UNSUPPORTED");
        fieldsOut.put("PDPA_HISTOGRAM_CUMULATIVE", "UNSUPPORTED");
        fieldsOut.put("PDPA_HISTOGRAM_LIMITS", "UNSUPPORTED");
        fieldsOut.put("PDPA_HISTOGRAM_NMINS", "UNSUPPORTED");
        fieldsOut.put("PDPA_INTEGRATE", "UNSUPPORTED");
        fieldsOut.put("PDPA_M", "UNSUPPORTED");
        fieldsOut.put("PDPA_N", "UNSUPPORTED");
        fieldsOut.put("PDPA_NORMALIZE", "UNSUPPORTED");
        fieldsOut.put("PDPA_RADIUS", "UNSUPPORTED");
        fieldsOut.put("PDPA_START", "UNSUPPORTED");
        fieldsOut.put("SMOKEVIEW_PARAMETERS", "UNSUPPORTED");
        fieldsOut.put("SPRAY_PATTERN_BETA", "UNSUPPORTED");
        fieldsOut.put("SPRAY_PATTERN_MU", "UNSUPPORTED");
        fieldsOut.put("SPRAY_PATTERN_SHAPE", "UNSUPPORTED");
        fieldsOut.put("VELOCITY_COMPONENT", "UNSUPPORTED");
    }

    @Override
    protected void done() throws FDSRecordFormatException {
        super.done();
    }

    @Override
    protected boolean process(final FDSParseRecord rec) throws FDSRecordFormatException {
        final String id = (String) rec.get("ID");

        // A null, empty or whitespace-only ID gets a warning and returns false, and the record is
        // never put in d_propMap, so getProp cannot find it.
        if (id == null || id.trim().equals("")) {
            addWarning(rec, String.format(Intl.intl("%s has no ID."), "PROP"),
                    String.format(Intl.intl("Adding %s to additional records section."), "PROP"));
            return false;
        }

        // A duplicate returns true, so it counts as handled and is dropped; only the first record
        // with that ID builds models.
        if (d_propMap.containsKey(id)) {
            addWarning(rec, String.format(Intl.intl("Duplicate %1$s ID found: %2$s"), "PROP", id),
                    String.format(Intl.intl("Ignoring %s."), "PROP"));
            return true;
        } else {
            d_propMap.put(id, rec);
        }

        // The result tells the caller whether any model was built from the record.
        return processProp(id, rec);
    }

    /**
     * Checks the record for two things independently, so one PROP can yield both a spray model
     * (PART_ID present) and one link model (from QUANTITY). used stays false only when neither
     * applies.
     */
    protected boolean processProp(final String id, final FDSParseRecord rec) throws FDSRecordFormatException {
        boolean used = false;

        if (rec.contains("PART_ID")) {
            parseSprayModel(rec);
            used = true;
        }

        String quantity = (String) rec.get("QUANTITY", false);

        if (quantity != null) {
            // QUANTITY is compared exactly and case-sensitively. Both "spot obscuration" and
            // "CHAMBER OBSCURATION" lead to a smoke link model, while any other value builds no
            // link model.
            if (quantity.equals("SPRINKLER LINK TEMPERATURE")) {
                parseSprinklerLinkModel(rec);
                used = true;
            } else if (quantity.equals("LINK TEMPERATURE")) {
                parseHeatLinkModel(rec);
                used = true;
            } else if (quantity.equals("spot obscuration") || quantity.equals("CHAMBER OBSCURATION")) {
                parseSmokeLinkModel(rec);
                used = true;
            }
        }

        return used;
    }

    /**
     * @param id
     *            The ID of the PROP to find.
     * @return The PROP record for the given id, null if no prop found.
     */
    public FDSParseRecord getProp(final String id) {
        // Returns null for an unknown ID and for a record that was rejected for having no ID.
        return d_propMap.get(id);
    }

    /**
     * @return The default prop record spec.
     */
    public static FDSParseRecord getDefaultProp() {
        return s_defPropRec;
    }

    /**
     * @param record
     *            Prop record to query.
     * @return Returns true if the provided prop is a default record.
     */
    public static boolean isDefaultProp(final FDSParseRecord record) {
        return s_defPropRec.equals(record);
    }

    /**
     * Determines if the given model ID is a device model that has been defined by EltaBex, false otherwise.
     * 
     * @param id
     *            The ID to test.
     * @return True if the given id corresponds to a device model, false otherwise.
     */
    public boolean isModel(final String id) {
        return d_models.containsKey(id);
    }

    /**
     * Adds the model to the container list and flags it as added, then indexes it by name in both
     * the per-kind map and d_models.
     */
    private <T extends IDeviceModel> void addModel(final Composite<T> list, final Map<String, T> map, final T model) {
        list.add(model);
        flagObjectAdded(model);

        map.put(model.getName(), model);
        d_models.put(model.getName(), model);
    }

    /**
     * Parses heat detector HeatLink models that are represented by PROP records.
     * 
     * @param rec
     *            The PROP record.
     * @return The HeatLinkModel parsed from the given record.
     */
    protected HeatLinkModel parseHeatLinkModel(final FDSParseRecord rec) {
        final String id = (String) rec.get("ID");
        // Because of this cache check, repeated direct calls for one ID add only one model to the
        // container.
        final HeatLinkModel model = d_heatLinkModels.get(id);
        if (model != null) {
            return model;
        }

        UnitDouble initTemp = (UnitDouble) rec.get("INITIAL_TEMPERATURE", true);
        UnitDouble activationTemp = (UnitDouble) rec.get("ACTIVATION_TEMPERATURE", true);
        UnitDouble rti = (UnitDouble) rec.get("RTI", true);

        HeatLinkModel heatLinkModel = new HeatLinkModel(id, rti, initTemp, activationTemp);

        parseCustomFDSProps(heatLinkModel, rec);

        this.addModel(this.getContainer().getHeatLinkModels(), d_heatLinkModels, heatLinkModel);

        return heatLinkModel;
    }

    /**
     * Parses smoke detector SmokeLink models that are represented by PROP records.
     * 
     * @param rec
     *            The PROP record.
     * @return The SmokeLinkModel parsed from the given record.
     */
    protected SmokeLinkModel parseSmokeLinkModel(final FDSParseRecord rec) {
        final String id = (String) rec.get("ID");
        final SmokeLinkModel model = d_smokeLinkModels.get(id);
        if (model != null) {
            return model;
        }

        // ACTIVATION_OBSCURATION is read for both smoke link specs.
        UnitDouble activObscur = (UnitDouble) rec.get("ACTIVATION_OBSCURATION", true);

        SmokeLinkModel.ISpec spec;
        // Any one of the four Cleary fields is enough to pick the Cleary spec. For example, a
        // record with only ALPHA_C still takes this branch, and the other three are read with the
        // same flag. With none of the four fields, the Heskestad spec is used, built from LENGTH.
        if (rec.contains("ALPHA_C") || rec.contains("ALPHA_E") || rec.contains("BETA_C") || rec.contains("BETA_E")) {
            double alphaC = rec.getDouble("ALPHA_C", true);
            double betaC = rec.getDouble("BETA_C", true);
            double alphaE = rec.getDouble("ALPHA_E", true);
            double betaE = rec.getDouble("BETA_E", true);

            spec = new SmokeLinkModel.Cleary(alphaC, betaC, alphaE, betaE);
        } else {
            UnitDouble length = (UnitDouble) rec.get("LENGTH", true);

            spec = new SmokeLinkModel.Heskestad(length);
        }

        // The smoke species starts as null; postProcess fills it in once species are known.
        SmokeLinkModel smokeModel = new SmokeLinkModel(id, activObscur, null, spec);

        parseCustomFDSProps(smokeModel, rec);

        this.addModel(this.getContainer().getSmokeLinkModels(), d_smokeLinkModels, smokeModel);

        // The model is queued under its record so postProcess can read SPEC_ID later. Insertion
        // order is kept, so species warnings come out in input order.
        d_incompleteRecords.put(rec, smokeModel);

        return smokeModel;
    }

    /**
     * Parses sprinkler SprinklerLink models that are represented by PROP records.
     * 
     * @param rec
     *            The PROP record.
     * @return The SprinklerLinkModel parsed from the given record.
     */
    protected SprinklerLinkModel parseSprinklerLinkModel(final FDSParseRecord rec) {
        final String id = (String) rec.get("ID");
        final SprinklerLinkModel model = d_sprkLinkModels.get(id);
        if (model != null) {
            return model;
        }

        UnitDouble initTemp = (UnitDouble) rec.get("INITIAL_TEMPERATURE", true);
        UnitDouble activationTemp = (UnitDouble) rec.get("ACTIVATION_TEMPERATURE", true);
        UnitDouble rti = (UnitDouble) rec.get("RTI", true);
        // The sprinkler link reads the same three fields as the heat link, plus C_FACTOR.
        final UnitDouble cFactor = (UnitDouble) rec.get("C_FACTOR", true);

        SprinklerLinkModel sprkModel = new SprinklerLinkModel(id, rti, initTemp, activationTemp, cFactor);

        this.parseCustomFDSProps(sprkModel, rec);

        this.addModel(this.getContainer().getSprinklerLinkModels(), d_sprkLinkModels, sprkModel);

        return sprkModel;
    }

    /**
     * Parses spray models that are represented by PROP records.
     * 
     * @param rec
     *            The PROP record.
     * @return The SprayModel parsed from the given record.
     * @throws FDSRecordFormatException
     *             if there was an error parsing the field.
     */
    protected SprayModel parseSprayModel(final FDSParseRecord rec) throws FDSRecordFormatException {
        final String id = (String) rec.get("ID");
        final SprayModel model = d_sprayModels.get(id);
        if (model != null) {
            return model;
        }

        final UnitDouble offset = (UnitDouble) rec.get("OFFSET", true);

        final String partId = (String) rec.get("PART_ID", false);
        // The spray model needs PART_ID. A missing value throws rather than producing a spray with
        // no particle.
        if (partId == null) {
            throw new FDSRecordFormatException(rec,
                    String.format(Intl.intl("%s was not specified."), "PART_ID"));
        }

        // The particle must already be known to the parsing info when this PROP is processed; if
        // the lookup returns null, the record is rejected.
        final Particle particle = this.getParsingInfo().findObject(Particle.class, partId);
        if (particle == null) {
            throw new FDSRecordFormatException(rec,
                    String.format(Intl.intl("Particle %s could not be found."), partId));
        }

        // The jets come from either a spray pattern table or SPRAY_ANGLE, and the flow rate comes
        // from one of three field combinations chosen in parseFlowRate.
        List<SprayModel.Jet> jets = parseJets(rec, id);
        final int ppSec = rec.getInteger("PARTICLES_PER_SECOND", true);

        final SprayModel.FlowRate flow = parseFlowRate(rec);

        SprayModel sprayModel = new SprayModel(id, particle, offset, flow, ppSec, jets);

        this.parseCustomFDSProps(sprayModel, rec);

        this.addModel(this.getContainer().getSprayModels(), d_sprayModels, sprayModel);

        return sprayModel;
    }

    /**
     * Counts the arguments that are not null; for example, (kFactor, null, flowRate) gives 2.
     */
    private static <T> int countNonNull(final T... objs) {
        int out = 0;
        for (T obj : objs) {
            if (obj != null) out++;
        }
        return out;
    }

    private SprayModel.FlowRate parseFlowRate(final FDSParseRecord rec) throws FDSRecordFormatException {
        // The time function from FLOW_TAU and FLOW_RAMP is shared by all three flow-rate kinds
        // built below.
        final TimeFunction time = parseTimeFunction(rec, "FLOW_TAU", "FLOW_RAMP");

        SprayModel.FlowRate out = null;
        // PRESSURE_RAMP takes precedence: if it is present, a varying flow rate is built even when
        // FLOW_RATE is also given. Otherwise FLOW_RATE gives an explicit rate, and without either
        // field the rate comes from K_FACTOR and OPERATING_PRESSURE.
        if (rec.contains("PRESSURE_RAMP")) {
            final String rampId = rec.getString("PRESSURE_RAMP");
            final Ramp ramp = this.getParsingInfo().getRamp(rampId, SprayModel.VaryingFlowRate.DEF_RAMP_INPUT, 12, true);

            // A ramp ID that the lookup cannot resolve rejects the record.
            if (ramp == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl(
                        "The RAMP, \"%s\", does not exist."), rampId));
            }

            final UnitDouble kfactor = (UnitDouble) rec.get("K_FACTOR", false);
            final UnitDouble opPressure = (UnitDouble) rec.get("OPERATING_PRESSURE", false);
            final UnitDouble flowRate = (UnitDouble) rec.get("FLOW_RATE", false);

            // At least two of the three values must be present. For example, K_FACTOR and
            // FLOW_RATE gives a count of 2 and is accepted, with opPressure passed on as null;
            // FLOW_RATE alone gives 1 and throws.
            if (countNonNull(kfactor, opPressure, flowRate) < 2) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl(
                        "Sprinklers and nozzles with varying pipe pressure must specify at least two of\n" +
                                "these properties: %1$s, %2$s, and %3$s."), "K_FACTOR", "OPERATING_PRESSURE",
                        "FLOW_RATE"));
            }

            out = new SprayModel.VaryingFlowRate(ramp, opPressure, kfactor, flowRate, time);
        } else if (rec.contains("FLOW_RATE")) {
            // Explicit flow rate.
            final UnitDouble flowRate = (UnitDouble) rec.get("FLOW_RATE", false);

            out = new SprayModel.ExplicitFlowRate(flowRate, time);
        } else {
            // Flow rate derived from K_FACTOR and OPERATING_PRESSURE.
            final UnitDouble kfactor = (UnitDouble) rec.get("K_FACTOR", true);
            final UnitDouble opPressure = (UnitDouble) rec.get("OPERATING_PRESSURE", true);

            out = new SprayModel.PressurizedFlowRate(opPressure, kfactor, time);
        }

        return out;
    }

    @SuppressWarnings("unchecked")
    private List<SprayModel.Jet> parseJets(final FDSParseRecord rec, final String id) throws FDSRecordFormatException {
        List<SprayModel.Jet> out = null;

        // PROP has a special parsing format for spray jet definition tables
        if (rec.contains("SPRAY_PATTERN_TABLE")) {
            final String tableName = (String) rec.get("SPRAY_PATTERN_TABLE");

            // The table is looked up by name in the parsing info, and a name with no table rejects
            // the record.
            List<List<Double>> table = this.getParsingInfo().getTable(tableName);

            if (table == null) {
                throw new FDSRecordFormatException(rec, String.format(Intl.intl(
                        "Table %s could not be found."), tableName));
            }

            out = new ArrayList<>(table.size());
            double totalFlowFraction = 0.0;

            for (List<Double> row : table) {
                // Each row needs at least six columns, and any columns after the sixth are
                // ignored. By variable name, columns 0 and 1 are the latitude bounds, 2 and 3 the
                // longitude bounds, 4 the particle velocity and 5 the flow fraction.
                if (row.size() < 6) {
                    throw new FDSRecordFormatException(rec, String.format(Intl.intl(
                            "%s must have 6 columns."), "SPRAY_PATTERN_TABLE"));
                }

                double flowFraction = row.get(5);
                // Each fraction must lie in [0, 1] on its own, and the sum is checked after the
                // loop.
                if (flowFraction < 0.0 || flowFraction > 1.0) {
                    throw new FDSRecordFormatException(rec, Intl.intl(
                            "Flow fraction must be between 0 and 1 inclusive."));
                }

                UnitDouble partVel = SIUS.newud(((Double) row.get(4)).doubleValue(), 8);
                UnitDouble lon1 = SIUS.newud(((Double) row.get(2)).doubleValue(), 29);
                UnitDouble lon2 = SIUS.newud(((Double) row.get(3)).doubleValue(), 29);
                UnitDouble lat1 = SIUS.newud(((Double) row.get(0)).doubleValue(), 29);
                UnitDouble lat2 = SIUS.newud(((Double) row.get(1)).doubleValue(), 29);

                // Table jets carry no orifice diameter; only the velocity from column 4 is used.
                out.add(new SprayModel.Jet(partVel, null, flowFraction, lon1, lon2, lat1, lat2));

                totalFlowFraction += flowFraction;
            }

            // The small allowance above 1 absorbs rounding. For example, 0.33333 + 0.33333 +
            // 0.33334 sums to about 1.0 and passes, while 0.6 + 0.5 = 1.1 throws. An empty table
            // gives an empty jet list and a total of 0, which passes.
            if (totalFlowFraction > 1.00001) {
                throw new FDSRecordFormatException(rec,
                        Intl.intl("Total flow fraction must be less than or equal to 1."));
            }
        } else {
            // partVel is read through the true form first, and rec.contains below tells whether
            // PARTICLE_VELOCITY was actually written in the record.
            UnitDouble partVel = (UnitDouble) rec.get("PARTICLE_VELOCITY", true);
            UnitDouble odiam = rec.getUnitDouble("ORIFICE_DIAMETER", false);

            // When both fields are written, the diameter is dropped with a warning. When only
            // ORIFICE_DIAMETER is written, partVel is cleared so that the jet is defined by the
            // diameter alone.
            if (odiam != null && rec.contains("PARTICLE_VELOCITY")) {
                // PARTICLE_VELOCITY takes precedence over ORIFICE_DIAMETER.
                this.addWarning(rec, String.format(Intl.intl("PROP %1$s specifies both %2$s and %3$s."), id,
                        "ORIFICE_DIAMETER", "PARTICLE_VELOCITY"), String.format(Intl.intl("Ignoring %s."),
                        "ORIFICE_DIAMETER"));

                odiam = null;
            } else if (odiam != null) {
                partVel = null;
            }

            FDSArray arr = rec.getArray("SPRAY_ANGLE", true);

            SprayModel.Jet jet = null;
            // Two angle values make one jet that uses them in order. Four values are read as a 2x2
            // array: column 1 goes into the two positions that the table branch fills with
            // longitude, and column 0 into the latitude positions.
            if (arr.getTotalLength() == 2) {
                jet = new SprayModel.Jet(partVel, odiam, 1.0, (UnitDouble) arr.get(0, 0), (UnitDouble) arr.get(0, 1));
            } else if (arr.getTotalLength() == 4) {
                jet = new SprayModel.Jet(partVel, odiam, 1.0, (UnitDouble) arr.get(0, 1), (UnitDouble) arr.get(1, 1),
                        (UnitDouble) arr.get(0, 0), (UnitDouble) arr.get(1, 0));
            }

            // Arrays.asList gives a fixed-size list holding the single jet.
            out = Arrays.asList(jet);
        }

        return out;
    }

    @Override
    public void postProcess() throws FDSRecordFormatException {
        // Goes through the smoke models queued during parsing, in the order their records were
        // read.
        for (Map.Entry<FDSParseRecord, IDeviceModel> entry : d_incompleteRecords.entrySet()) {
            if (entry.getValue() instanceof SmokeLinkModel) {
                final SmokeLinkModel model = (SmokeLinkModel) entry.getValue();
                // SPEC_ID is optional; the false flag lets a missing value come back as null.
                final String smokeSpeciesName = entry.getKey().getString("SPEC_ID", false);

                final ExSpec smokeSpeciesModel = this.getContainer().getExSpecList().get(smokeSpeciesName);

                // A SPEC_ID that names no known species gets a warning and is skipped, so that
                // model keeps a null species. When SPEC_ID is absent, no warning is given and the
                // lookup result is set directly.
                if (smokeSpeciesModel == null && smokeSpeciesName != null) {
                    this.addWarning(entry.getKey(), String.format(Intl.intl(
                            "Could not find custom smoke species, \"%s.\""), smokeSpeciesName), String.format(Intl
                            .intl("Tracking default smoke.")));
                    continue;
                }

                model.setSmokeSpecies(smokeSpeciesModel);
            }
        }

        // The base post-processing runs only after every smoke species has been resolved.
        super.postProcess();
    }

}
