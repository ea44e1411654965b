/*
 * Turns FDS HVAC namelist records into HVAC model objects in three phases. process dispatches each
 * record on TYPE_ID to a per-kind parser. That parser fills an aircoil, duct, fan, filter or node,
 * which is then filed either in the obstruction tree's HVAC group or in the container's HVAC list,
 * and also kept in a map keyed by its source record. done resolves the ID strings that ducts and
 * nodes hold into the mapped objects and builds loss bridges between duct pairs at a node; ducts
 * go first because the node checks read the nodes each duct was given. postProcess attaches vents
 * from the vent parser to vent nodes, replaces filter species IDs with species objects and pads
 * the per-species filter lists.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuctLoss;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class HvacParser extends AFDS6Parser {
    /**
     * Each map is keyed by the record a component came from and, being linked, keeps input order,
     * so findById returns the earliest record with a matching ID and done walks ducts and nodes in
     * file order.
     */
    private Map<FDSParseRecord, HvacAircoil> d_aircoilMap;
    private Map<FDSParseRecord, HvacDuct> d_ductMap;
    private Map<FDSParseRecord, HvacFan> d_fanMap;
    private Map<FDSParseRecord, HvacFilter> d_filterMap;
    private Map<FDSParseRecord, HvacNode> d_nodeMap;
    /**
     * Holds only nodes that have a VENT_ID and no AMBIENT; their vent is looked up in postProcess
     * through the vent parser's map.
     */
    private Map<FDSParseRecord, HvacNode> d_nodesWithVents;

    /**
     * Passed to markSingleInputForRetrieval together with a duct's DEVC_ID or CTRL_ID input.
     */
    private PinConnParser d_pinConns;
    private VentParser d_ventParser;

    public HvacParser(FDS6ParsingInfo info, PinConnParser p, VentParser v) {
        super(info);

        d_aircoilMap = new LinkedHashMap<>();
        d_ductMap = new LinkedHashMap<>();
        d_fanMap = new LinkedHashMap<>();
        d_filterMap = new LinkedHashMap<>();
        d_nodeMap = new LinkedHashMap<>();
        d_nodesWithVents = new LinkedHashMap<>();
        d_pinConns = p;
        d_ventParser = v;
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("HVAC");
    }

    @Override
    public void getUnsupportedFields(String recordType,
            Map<String, String> fields) {
        // Marks these three fields unsupported whatever recordType is, since this parser registers
        // only the HVAC record type.
        fields.put("LEAK_ENTHALPY", "UNSUPPORTED");
        fields.put("MASS_FLOW", "UNSUPPORTED");
        fields.put("VENT2_ID", "UNSUPPORTED");
    }

    @Override
    protected boolean process(FDSParseRecord record)
            throws FDSRecordFormatException {
        // A record with no TYPE_ID can't be dispatched, so it is dropped with a warning and
        // nothing is created.
        if (!record.contains("TYPE_ID")) {
            addWarning(record, Intl.intl("Unable to process HVAC record: Type ID missing"), Intl.intl("HVAC Record Ignored"));
            return false;
        }

        HvacComponent obj;
        String type = record.getString("TYPE_ID");
        if (type.equals("AIRCOIL")) {
            // Each branch puts the new object in its map before parsing it, so the entry stays
            // even when the parser returns false and the object never reaches the model; later ID
            // lookups can still find it.
            String id = parseName(record, "ID", HvacAircoil.class, 1);
            HvacAircoil aircoil = new HvacAircoil(id);
            d_aircoilMap.put(record, aircoil);

            if (!parseAircoil(record, aircoil))
                return false;

            obj = aircoil;
        } else if (type.equals("DUCT")) {
            String id = parseName(record, "ID", HvacDuct.class, 0);
            HvacDuct duct = new HvacDuct(id);
            d_ductMap.put(record, duct);

            if (!parseDuct(record, duct))
                return false;

            obj = duct;
        } else if (type.equals("FAN")) {
            String id = parseName(record, "ID", HvacFan.class, 1);
            HvacFan fan = new HvacFan(id);
            d_fanMap.put(record, fan);

            if (!parseFan(record, fan))
                return false;

            obj = fan;
        } else if (type.equals("FILTER")) {
            String id = parseName(record, "ID", HvacFilter.class, 1);
            HvacFilter filter = new HvacFilter(id);
            d_filterMap.put(record, filter);

            if (!parseFilter(record, filter))
                return false;

            obj = filter;
        } else if (type.equals("NODE")) {
            String id = parseName(record, "ID", HvacNode.class, 1);
            HvacNode node = new HvacNode(id);
            d_nodeMap.put(record, node);

            if (!parseNode(record, node))
                return false;

            obj = node;
        } else {
            addWarning(record, Intl.intl("Unable to process HVAC record: Invalid type"),
                        Intl.intl("HVAC Record Ignored"));
            return false;
        }

        // Components that are model objects go into one shared group named HVAC under the
        // obstructions, made on first use and found again by name for later records; all others go
        // in the container's flat HVAC list.
        if (obj instanceof IModelObj) {
            ModelComposite obstructions = getContainer().getObstructions();
            Composite hvac = obstructions.find(Intl.intl("HVAC"), Composite.class, false);
            if (hvac == null) {
                hvac = obstructions.newGroup(Intl.intl("HVAC"));
                obstructions.add(hvac);
                
                // The new group is flagged as added on its own, apart from the component flagged
                // below.
                flagObjectAdded(hvac);
            }
            
            hvac.add(obj);
        } else {
            assert(obj instanceof IHvacObject);
            
            getContainer().getHvacList().add(obj);
        }
        
        flagObjectAdded(obj);
        
        return true;
    }

    private boolean parseAircoil(FDSParseRecord record, HvacAircoil aircoil) {
        // Counts how many of the four coolant inputs are present: specific heat, coolant mass
        // flow, coolant temperature and efficiency. Only a count of 0 or 4 passes the checks
        // below.
        int coolantFields = 0;
        if (record.contains("COOLANT_SPECIFIC_HEAT")) {
            aircoil.setProp("COOLANT_SPECIFIC_HEAT",
                            record.getUnitDouble("COOLANT_SPECIFIC_HEAT"));
            ++coolantFields;
        }
        if (record.contains("COOLANT_MASS_FLOW")) {
            aircoil.setProp("COOLANT_MASS_FLOW",
                                record.getUnitDouble("COOLANT_MASS_FLOW"));
            ++coolantFields;
        }
        if (record.contains("COOLANT_TEMPERATURE")) {
            aircoil.setProp("COOLANT_TEMPERATURE",
                                record.getUnitDouble("COOLANT_TEMPERATURE"));
            ++coolantFields;
        }
        if (record.contains("EFFICIENCY")) {
            // Only the first EFFICIENCY entry is used, stored as a dimensionless value; an empty
            // list or a null first entry leaves it out of the count.
            List efficiency = record.getList("EFFICIENCY", false);
            if (efficiency.size() > 0 && efficiency.get(0) != null) {
                aircoil.setProp("EFFICIENCY", new UnitDouble(((Number) efficiency.get(0)).doubleValue(), Unit.ONE));
                ++coolantFields;
            }
        }

        // All four coolant fields must be given together
        if (coolantFields > 0 && coolantFields < 4) {
            // For example, three coolant fields without EFFICIENCY give a count of 3, so the
            // record is rejected after those three props were already set on the aircoil.
            addWarning(record, Intl.intl("Unable to process HVAC record: COOLANT_CP, COOLANT_MDOT, COOLANT_TEMPERATURE, and EFFICIENTY must be defined."),
                    Intl.intl("HVAC Record Ignored"));
            return false;
        }
        // The coolant model and FIXED_Q exclude each other; four coolant fields plus FIXED_Q also
        // reject the record.
        if (coolantFields > 0 && record.contains("FIXED_Q")) {
            addWarning(record, Intl.intl("Unable to process HVAC record: Only one of FIXED_Q and COOLANT properies may be defined."),
                    Intl.intl("HVAC Record Ignored"));
            return false;
        }

        // With neither coolant fields nor FIXED_Q, no model option is set and the aircoil keeps
        // its defaults.
        if (coolantFields == 4) {
            aircoil.setProp("opt_aircoil_model", HvacAircoil.Model.COOLANT);
            
            return true;
        } else if (record.contains("FIXED_Q")) {
            aircoil.setProp("opt_aircoil_model", HvacAircoil.Model.FIXEDQ);
            
            UnitDouble fixedQ = record.getUnitDouble("FIXED_Q");
            // FIXED_Q becomes a time-based value whose time function is built from TAU_AC or
            // RAMP_ID.
            TimeFunction tf = parseTimeFunction(record, "TAU_AC", "RAMP_ID");
            
            aircoil.setFixedQ(new TimeBasedValue<>(fixedQ, tf));
        }

        // Aircoils take no control input, so CTRL_ID and DEVC_ID only raise warnings and are not
        // stored; these checks are reached only when the coolant branch above did not return
        // early.
        if (record.contains("CTRL_ID")) {
            addWarning(record, Intl.intl("CTRL_ID invalid for HVAC Aircoil components"),
                        String.format(Intl.intl("CTRL_ID dropped from aircoil %s."), aircoil.getName()));
        }
        if( record.contains("DEVC_ID")) {
            addWarning(record, Intl.intl("DEVC_ID invalid for HVAC Aircoil components"),
                        String.format(Intl.intl("DEVC_ID dropped from aircoil %s."), aircoil.getName()));
        }

        return true;
    }

    private boolean parseDuct(FDSParseRecord record, HvacDuct duct) {
        // Shape and airflow source are checked first, so a duct failing either is rejected before
        // any other field is read.
        if (!parseDuctShape(record, duct))
            return false;

        if (!parseDuctAirflowObj(record, duct))
            return false;

        duct.setProp("LENGTH", record.getUnitDouble("LENGTH", true));
        if (record.contains("LOSS")) {
            FDSArray loss = (FDSArray ) record.get("LOSS");
            // LOSS is read as a two-entry array. Given only the first entry, its value is copied
            // into a new second entry with the same unit; given neither, no LOSS prop is set and
            // the duct keeps its default.
            UnitDouble k1 = (UnitDouble) loss.get(0, 0);
            UnitDouble k2 = (UnitDouble) loss.get(1, 0);
            if (k1 != null && k2 != null) {
                duct.setProp("LOSS", Arrays.asList(k1, k2));
            } else if (k1 != null && k2 == null) {
                addWarning(record, Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."),
                            Intl.intl("Using first entry for both values."));
                duct.setProp("LOSS", Arrays.asList(k1,
                                new UnitDouble(k1.getValueNoUnit(), k1.getUnit())));
            } else {
                addWarning(record, Intl.intl("Invalid HVAC entry: DUCT LOSS is a pair of real numbers."),
                            Intl.intl("Using default values."));
            }
        }

        if (record.contains("NODE_ID")) {
            List nodeIDs = record.getList("NODE_ID", false);
            // Node IDs stay as strings in d_n1 and d_n2 until finalizeDuct swaps them for HvacNode
            // objects, since a node may appear later in the input than the duct naming it.
            duct.d_n1 = (String) nodeIDs.get(0);
            duct.d_n2 = (String) nodeIDs.get(1);
        }

        if (record.contains("REVERSE")) {
            duct.setProp("REVERSE", record.getBoolean("REVERSE"));
        }
        
        if (record.contains("ROUGHNESS")) {
            duct.setProp("ROUGHNESS", record.getUnitDouble("ROUGHNESS"));
        }

        // A DEVC_ID or CTRL_ID is not resolved here but handed, with the pin connection parser, to
        // markSingleInputForRetrieval.
        markSingleInputForRetrieval(record, duct, d_pinConns, "DEVC_ID", "CTRL_ID");
        
        return true;
    }

    private boolean parseDuctShape(FDSParseRecord record, HvacDuct duct) {
        // DIAMETER alone gives a circular duct; AREA with PERIMETER a non-circular one; AREA alone
        // is turned into an equivalent diameter. DIAMETER with PERIMETER, PERIMETER alone, or none
        // of the three rejects the record.
        UnitDouble diameter = record.getUnitDouble("DIAMETER");
        UnitDouble area = record.getUnitDouble("AREA");
        UnitDouble perimeter = record.getUnitDouble("PERIMETER");

        if (diameter == null && area == null && perimeter == null) {
            addWarning(record, String.format(
                            Intl.intl("Unable to process HVAC duct: %1$s or %2$s must be specified, and %3$s can optionally be specified."),
                            "DIAMETER", "AREA", "PERIMETER"),
                        Intl.intl("HVAC Record Ignored"));
            return false;
        }
        
        if (diameter != null) {
            if (perimeter != null) {
                addWarning(record, String.format(
                            Intl.intl("Unable to process HVAC duct: %1$s and %2$s cannot both be specified."),
                            "DIAMETER", "PERIMETER"),
                        Intl.intl("HVAC Record Ignored"));
                return false;
            }
            
            // DIAMETER wins over AREA: when both are given, AREA is not stored.
            duct.setProp("opt_shape", HvacDuct.Shape.CIRCULAR);
            duct.setProp("DIAMETER", diameter);
            return true;
        }

        if (area != null) {
            if (perimeter != null) {
                duct.setProp("opt_shape", HvacDuct.Shape.NON_CIRCULAR);
                duct.setProp("AREA", area);
                duct.setProp("PERIMETER", perimeter);
            } else {
                duct.setProp("opt_shape", HvacDuct.Shape.CIRCULAR);

                // Diameter of a circle with the given area
                double areaVal = area.getValue(SI.METER.pow(2));
                areaVal = 2. * Math.sqrt(areaVal / Math.PI);
                duct.setProp("DIAMETER", new UnitDouble(areaVal, SI.METER));
            }
            return true;
        }
        
        // Reaching here means diameter and area are null, and the first check ruled out all three
        // being null, so perimeter was given alone.
        assert (perimeter != null);

        addWarning(record, String.format(
                        Intl.intl("Unable to process HVAC duct: Cannot specify %1$s without %2$s."),
                        "PERIMETER", "AREA"),
                    Intl.intl("HVAC Record Ignored"));
        return false;
    }

    private boolean parseDuctAirflowObj(FDSParseRecord record, HvacDuct duct) {
        // The duct's airflow source stays NONE when no flow field is given.
        HvacDuct.AirflowObj obj = HvacDuct.AirflowObj.NONE;

        if (record.contains("DAMPER") && record.contains("FAN_ID") && record.contains("AIRCOIL_ID") &&
                record.contains("VOLUME_FLOW")) {
            addWarning(record, String.format(Intl.intl("Unable to process HVAC record: Only one of %1$s, %2$s, %3$s, or %4$s, may be specified."),
                        "DAMPER", "FAN_ID", "AIRCOIL_ID", "VOLUME_FLOW"),
                        Intl.intl("HVAC Record Ignored"));
            return false;
        }

        // Fields are tested in a fixed order, so the first present of DAMPER, FAN_ID, AIRCOIL_ID
        // and VOLUME_FLOW picks the source and later ones are not read. Fan and aircoil IDs are
        // kept as strings and resolved in finalizeDuct.
        if (record.contains("DAMPER")) {
            obj = HvacDuct.AirflowObj.DAMPER;
        } else if (record.contains("FAN_ID")) {
            obj = HvacDuct.AirflowObj.FAN;
            duct.setProp("FAN_ID", record.getString("FAN_ID"));
        } else if (record.contains("AIRCOIL_ID")) {
            obj = HvacDuct.AirflowObj.AIRCOIL;
            duct.setProp("AIRCOIL_ID", record.getString("AIRCOIL_ID"));
        } else if (record.contains("VOLUME_FLOW")) {
            obj = HvacDuct.AirflowObj.VOLFLOW;
            UnitDouble vf = record.getUnitDouble("VOLUME_FLOW");
            // A prescribed volume flow is paired with a time function built from TAU_VF or
            // RAMP_ID.
            TimeFunction tf = parseTimeFunction(record, "TAU_VF", "RAMP_ID");
            duct.setVolflow(new TimeBasedValue<>(vf, tf));
        }

        duct.setProp("opt_none_damper_fan", obj);
        
        return true;
    }

    private boolean parseFan(FDSParseRecord record, HvacFan fan) {
        // TAU_FAN is kept both as a plain value and as a time curve built from the same field.
        if (record.contains("TAU_FAN")) {
            fan.setProp("TAU_FAN",
                        record.getUnitDouble("TAU_FAN"));
            fan.setTauFunc(AFDS6Parser.parseTCurve(record, "TAU_FAN"));
        }

        if (record.contains("LOSS")) {
            FDSArray loss = (FDSArray) record.get("LOSS");
            // Only the first LOSS entry is used; a null first entry warns and leaves the default
            // loss.
            UnitDouble k = (UnitDouble) loss.get(0, 0);
            if (k != null) {
                fan.setProp("LOSS", Arrays.asList(k));
            } else {
                addWarning(record, Intl.intl("Invalid HVAC entry: FAN LOSS"), 
                            Intl.intl("Using default."));
            }
        }

        // Counts the fan models given: VOLUME_FLOW, MAX_FLOW with MAX_PRESSURE, or a pressure
        // RAMP_ID. Each model found overwrites opt_fan_model, so the count, not the option, tells
        // whether more than one was set.
        int nfields = 0;
        if (record.contains("VOLUME_FLOW")) {
            fan.setProp("VOLUME_FLOW", record.getUnitDouble("VOLUME_FLOW"));
            fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_VOLFLOW);
            ++nfields;
        }
        // MAX_FLOW or MAX_PRESSURE alone counts as no model and neither is stored.
        if (record.contains("MAX_FLOW") && record.contains("MAX_PRESSURE")) {
            fan.setProp("MAX_FLOW", record.getUnitDouble("MAX_FLOW"));
            fan.setProp("MAX_PRESSURE", record.getUnitDouble("MAX_PRESSURE"));
            fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_QUADRATIC);
            ++nfields;
        }
        if (record.contains("RAMP_ID")) {
            // The ramp is fetched as a pressure ramp and wrapped as a variant, and its ID is
            // stored as well.
            fan.setPressureFlow(Variant.ramp(getParsingInfo().getRamp(record.getString("RAMP_ID"),
                    RampInputs.PRESSURE, 24, true)));

            fan.setProp("RAMP_ID", record.getString("RAMP_ID"));
            fan.setProp("opt_fan_model", HvacFan.FAN_MODEL_PRESDROP);
            ++nfields;
        }

        // For example VOLUME_FLOW plus RAMP_ID gives a count of 2 and rejects the record, although
        // both sets of props were already written.
        if (nfields > 1) {
            addWarning(record, Intl.intl("Unable to process HVAC FAN record: Only one of VOLUME_FLOW, MAX_FLOW + MAX_PRESSURE, and RAMP_ID can be defined"),
                        Intl.intl("HVAC Record ignored."));
            return false;
        }

        if (record.contains("CTRL_ID")) {
            addWarning(record, Intl.intl("CTRL_ID invalid for HVAC Fan components"),
                        String.format(Intl.intl("CTRL_ID dropped from fan %s."), fan.getName()));
        }
        if (record.contains("DEVC_ID")) {
            addWarning(record, Intl.intl("DEVC_ID invalid for HVAC Fan components"),
                        String.format(Intl.intl("DEVC_ID dropped from fan %s."), fan.getName()));
        }

        return true;
    }

    private boolean parseFilter(FDSParseRecord record, HvacFilter filter) {
        // The per-species lists are stored raw here; postProcess maps SPEC_ID to species objects
        // and converts or pads LOADING, EFFICIENCY and LOADING_MULTIPLIER.
        if (record.contains("CLEAN_LOSS")) {
            filter.setProp("CLEAN_LOSS",
                            record.getUnitDouble("CLEAN_LOSS"));
        }

        if (record.contains("EFFICIENCY")) {
            filter.setProp("EFFICIENCY",
                            record.getList("EFFICIENCY", false));
        }

        if (record.contains("LOADING")) {
            filter.setProp("LOADING",
                            record.getList("LOADING", false));
        }

        if (record.contains("LOADING_MULTIPLIER")) {
            filter.setProp("LOADING_MULTIPLIER",
                            record.getList("LOADING_MULTIPLIER", false));
        }

        if (record.contains("SPEC_ID")) {
            filter.setProp("SPEC_ID",
                            record.getList("SPEC_ID", false));
        }

        // LOSS selects a linear loss model using its first entry, RAMP_ID a custom one read as a
        // mass ramp; both together reject the record, and neither sets no loss model.
        if (record.contains("LOSS") && record.contains("RAMP_ID")) {
            addWarning(record, Intl.intl("Unable to process HVAC record: Only one of LOSS and RAMP_ID may be specified"),
                        Intl.intl("HVAC Record Ignored"));
            return false;
        }

        if (record.contains("LOSS")) {
            filter.setProp("opt_loss_ramp", HvacFilter.LossModel.LINEAR);
            FDSArray loss = (FDSArray) record.get("LOSS");
            UnitDouble loss0 = (UnitDouble) loss.get(0, 0);
            if (loss0 != null) {
                filter.setProp("LOSS", Arrays.asList(loss0));
            } else {
                addWarning(record, Intl.intl("Invalid HVAC entry: FILTER LOSS"), Intl.intl("Using default."));
            }
        } else if (record.contains("RAMP_ID")) {
            filter.setProp("opt_loss_ramp", HvacFilter.LossModel.CUSTOM);
            filter.setCustomLoss(Variant.ramp(getParsingInfo().getRamp(record.getString("RAMP_ID"),
                    RampInputs.MASS, 28, true)));
        }

        return true;
    }

    private boolean parseNode(FDSParseRecord record, HvacNode node) throws FDSRecordFormatException {
        // AMBIENT set gives an ambient node and no VENT_ID an internal one. A VENT_ID leaves the
        // type unset for postProcess, which attaches the vent or falls back to ambient. AMBIENT
        // together with a VENT_ID is rejected.
        boolean isAmbient = record.getBoolean("AMBIENT", true);
        String ventID = record.getString("VENT_ID");

        if (isAmbient && ventID != null) {
            addWarning(record, String.format(Intl.intl("Invalid HVAC NODE: Only one of %1$s and %2$s may be specified."),
                        "AMBIENT", "VENT_ID"),
                        Intl.intl("HVAC Record Ignored."));
            return false;
        } else if (isAmbient) {
            node.setNodeType(HvacNode.NodeType.AMBIENT);
        } else if (ventID == null) {
            node.setNodeType(HvacNode.NodeType.INTERNAL);
        } else {
            // Vent is resolved in postProcess
            d_nodesWithVents.put(record, node);
        }

        // The last argument tells parseLoc whether the node has no vent, so location parsing
        // differs for vent nodes; XYZ is stored only when a point comes back.
        UnitPoint3D xyz = parseLoc(record, "HVAC", "XYZ",
                                    true, ventID == null);
        if (xyz != null)
            node.setProp("XYZ", xyz);

        return true;
    }

    /**
     * Linear scan over the record keys: records without an ID never match and a null id matches
     * nothing, both giving null. With duplicate IDs the first record in input order wins.
     */
    private static final <T> T findById(Map<FDSParseRecord, T> nmlMap, String id) {
        for (FDSParseRecord record : nmlMap.keySet()) {
            if (record.contains("ID") && record.getString("ID").equals(id)) {
                return nmlMap.get(record);
            }
        }

        return null;
    }

    @Override
    public void done() {
        // Ducts are finalized before nodes because finalizeNode checks each duct's node list,
        // which finalizeDuct builds from the NODE_ID strings.
        for (FDSParseRecord record : d_ductMap.keySet()) {
            finalizeDuct(record, d_ductMap.get(record));
        }

        for (FDSParseRecord record : d_nodeMap.keySet()) {
            finalizeNode(record, d_nodeMap.get(record));
        }
    }

    private void finalizeDuct(FDSParseRecord record, HvacDuct duct) {
        String[] nodes = new String[] { duct.d_n1, duct.d_n2 };
        if (nodes != null) {
            // An unresolved node ID leaves a null in the stored NODE_ID pair and a warning; the
            // duct itself is kept.
            HvacNode n1 = findById(d_nodeMap, nodes[0]);
            HvacNode n2 = findById(d_nodeMap, nodes[1]);
            if (n1 == null) {
                addWarning(record, String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."), nodes[0]),
                            Intl.intl("Creating invalid HVAC DUCT"));
            }
            if (n2 == null) {
                addWarning(record, String.format(Intl.intl("Unable to find NODE for DUCT (NODE_ID=%s)."), nodes[1]),
                            Intl.intl("Creating invalid HVAC DUCT."));
            }
            duct.setProp("NODE_ID", Arrays.asList(n1, n2));
        }

        // Resolves the FAN_ID string to the fan object. If none matches, airflow is turned off and
        // FAN_ID becomes null, so the prop never keeps the raw string.
        String fanID = (String) duct.getProp("FAN_ID");
        if (fanID != null) {
            HvacFan fan = findById(d_fanMap, fanID);
            if (fan == null) {
                addWarning(record, String.format(Intl.intl("Unable to find FAN for DUCT (FAN_ID=%s)."), fanID),
                            Intl.intl("Turned off airflow for duct."));
                duct.setProp("opt_none_damper_fan", HvacDuct.AirflowObj.NONE);
            }
            duct.setProp("FAN_ID", fan);
        }
        
        // Same resolution for AIRCOIL_ID, with the same fallback to no airflow.
        String coilID = (String) duct.getProp("AIRCOIL_ID");
        if (coilID != null) {
            HvacAircoil coil = findById(d_aircoilMap, coilID);
            if (coil == null) {
                addWarning(record, String.format(Intl.intl("Unable to find AIRCOIL for DUCT (AIRCOIL_ID=%s)."), coilID),
                            Intl.intl("Turned off airflow for duct."));
                duct.setProp("opt_none_damper_fan", HvacDuct.AirflowObj.NONE);
            }
            duct.setProp("AIRCOIL_ID", coil);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void finalizeNode(FDSParseRecord record, HvacNode node) {
        // Stays the immutable empty list when DUCT_ID is absent; it is then only read, so
        // ducts.size() is 0 for the loss and filter checks below.
        List<HvacDuct> ducts = Collections.EMPTY_LIST;
        if (record.contains("DUCT_ID")) {
            List<String> ductIDs = (List<String>) record.get("DUCT_ID");
            
            if (ductIDs.size() >= 10) {
                addWarning(record, Intl.intl("List exceeds limit: DUCT_ID"), Intl.intl("Ignoring tailing entries"));
                ductIDs = ductIDs.subList(0, 9);
            }

            ducts = new ArrayList<>(ductIDs.size());

            // Every ID keeps its slot even when unresolved or inconsistent, because a null is
            // added, so list positions line up with the rows and columns of the LOSS matrix. A
            // duct is accepted only if its own resolved NODE_ID pair contains this node.
            for (String id : ductIDs) {
                HvacDuct duct = findById(d_ductMap, id);
                
                if (duct == null) {
                    addWarning(record, String.format(Intl.intl("Unable to find DUCT for NODE (DUCT_ID=%s)."), id),
                            Intl.intl("Missing DUCT record will be ignored."));
                } else if (!duct.getNodes().contains(node)) {
                    addWarning(record, String.format(Intl.intl("Inconsistent connection: DUCT, \"%1$s,\" does not specify connection to NODE, \"%2$s.\""), id, node.getName()),
                            Intl.intl("Ignoring connection."));
                    duct = null;
                }

                ducts.add(duct);
            }
        }

        if (record.contains("LOSS")) {
            FDSArray loss = (FDSArray) record.get("LOSS");

            if (loss == null) {
                addWarning(record, Intl.intl("Invalid HVAC entry: NODE LOSS"),
                            Intl.intl("Using default."));
            } else {
                String ventID = record.getString("VENT_ID");
                // Vent nodes have no type yet because parseNode sets none for them, so the
                // presence of VENT_ID alone selects the VENT type here.
                HvacNode.NodeType type = ventID != null ? HvacNode.NodeType.VENT : node.getNodeType();
                
                // Terminal nodes take two loss values, each defaulting to a dimensionless 0 when
                // missing.
                if (type.terminal) {
                    UnitDouble k1 = (UnitDouble) loss.get(0, 0);
                    UnitDouble k2 = (UnitDouble) loss.get(1, 0);
                    node.setTerminalLoss(k1 == null ? new UnitDouble(0., Unit.ONE) : k1,
                                            k2 == null ? new UnitDouble(0., Unit.ONE) : k2);
                } else {
                    // Loss matrix entries for each pair of connected ducts
                    for (int i = 0; i < ducts.size(); ++i) {
                        HvacDuct d1 = ducts.get(i);
                        if (d1 == null)
                            continue;
                        
                        // Visits each unordered pair once with i < j and reads both entries (j, i)
                        // and (i, j); for ducts A, B, C the pairs are (A,B), (A,C) and (B,C). Null
                        // slots from rejected ducts are skipped.
                        for (int j = i + 1; j < ducts.size(); ++j) {
                            HvacDuct d2 = ducts.get(j);
                            
                            if (d2 == null)
                                continue;
                            
                            UnitDouble f21 = (UnitDouble) loss.get(j, i);
                            UnitDouble f12 = (UnitDouble) loss.get(i, j);
                            
                            // A bridge is made only when at least one direction has a nonzero
                            // loss; the missing direction becomes a dimensionless 0. d2 is passed
                            // before d1, with f21 before f12.
                            if (isLoss(f21) || isLoss(f12)) {
                                HvacDuctLoss l = new HvacDuctLoss(node, d2, d1,
                                                                    finalizeLoss(f21), finalizeLoss(f12));
                                getContainer().getBridges().add(l);
                                
                                flagObjectAdded(l);
                            }
                        }
                    }
                }
            }
        }

        // The node keeps FILTER_ID even when it resolves to null.
        String filterID = record.getString("FILTER_ID", true);
        if (filterID != null) {
            HvacFilter filter = findById(d_filterMap, filterID);
            node.setProp("FILTER_ID", filter);
            
            // A missing filter only warns. A found filter on a node with more than two entries in
            // ducts warns but is kept; that count includes null slots for unresolved or
            // inconsistent ducts.
            if (filter == null) {
                addWarning(record, String.format(Intl.intl("Unable to find FILTER for NODE (FILTER_ID=%s)."), filterID),
                        Intl.intl("Ignoring filter."));
            } else if (ducts.size() > 2) {
                addWarning(record, String.format(Intl.intl("Filtered node connected to %d ducts. Maximum allowed with filters=2."), ducts.size()),
                        Intl.intl("Node will be invalid until fixed."));
            }
        }
    }

    /**
     * Zero counts as no loss, so zero entries alone never create a bridge.
     */
    private static boolean isLoss(UnitDouble d) {
        return d != null && d.getValueNoUnit() != 0.;
    }

    private static UnitDouble finalizeLoss(UnitDouble d) {
        return d == null ? new UnitDouble(0., Unit.ONE) : d;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void postProcess() {
        // Finalize nodes with vents
        Map ventMap = d_ventParser.getVentMap();
        // The vent map is read raw and searched with findById, so a vent is matched by the ID in
        // its source record.
        for (Map.Entry<FDSParseRecord, HvacNode> entry : d_nodesWithVents.entrySet()) {

            FDSParseRecord record = entry.getKey();
            // Entries were stored only with a non-null VENT_ID, so these guards skip nothing for
            // records filed by parseNode.
            if (! record.contains("VENT_ID"))
                continue;
            
            String ventID = record.getString("VENT_ID");
            if (ventID == null)
                continue;

            HvacNode node = entry.getValue();
            Vent vent = (Vent) findById(ventMap, ventID);

            // A missing vent, or one whose surface is not the predefined HVAC surface, is raised
            // as an exception so both share one fallback: the node becomes ambient and the
            // exception's message becomes the warning.
            try {
                if (vent == null) {
                    throw new Exception(String.format( Intl.intl("VENT id=%s not found."), ventID));
                }

                if (!vent.getSurface().isPredefined(PredefSurf.HVAC)) {
                    throw new Exception(String.format(
                                    Intl.intl("VENT referenced by HVAC NODE uses SURF, \"%s\", but must use SURF, \"HVAC\", instead."),
                                    vent.getSurface().getName()));
                }
                
                node.setVent(vent);
            } catch (Exception e) {
                //If anything goes wrong, we just set this node to be an ambient node;
                node.setNodeType(HvacNode.NodeType.AMBIENT);
                addWarning(record, e.getLocalizedMessage(), 
                            Intl.intl("Set node type to AMBIENT."));
            }
        }

        // Map filter species
        ExSpecList exSpecList = getContainer().getExSpecList();
        for (Map.Entry<FDSParseRecord, HvacFilter> entry : d_filterMap.entrySet()) {
            if (!entry.getKey().contains("SPEC_ID"))
                continue;
            
            // Species IDs are replaced by whatever exSpecList.get returns for each, keeping the
            // order of SPEC_ID.
            List<String> specIDs = (List<String>) entry.getValue().getProp("SPEC_ID");
            List<Object> mappedSpecs = new ArrayList<>();
            
            for (String id : specIDs) {
                mappedSpecs.add(exSpecList.get(id));
            }
            
            entry.getValue().setProp("SPEC_ID", mappedSpecs);
            
            // Default loading data
            if (!entry.getKey().contains("LOADING")) {
                // With no LOADING given, one 0 kg entry is made per species.
                List<Object> loading = new ArrayList<>();
                for (int i = 0; i < specIDs.size(); ++i) {
                    loading.add(new UnitDouble(0., SI.KILOGRAM));
                }
                entry.getValue().setProp("LOADING", loading);
            } else if (entry.getKey().getList("LOADING", false).size() < specIDs.size()) {
                List<Object> loading = entry.getKey().getList("LOADING", false);
                for (int i = loading.size(); i < specIDs.size(); ++i) {
                    loading.add(new UnitDouble(0., SI.KILOGRAM));
                }
                entry.getValue().setProp("LOADING", loading);
            }

            // Efficiency and loading multiplier are unitless, one per species like LOADING; FDS
            // takes 1 for those not given
            for (String field : new String[] { "EFFICIENCY", "LOADING_MULTIPLIER" }) {
                // Each entry becomes a dimensionless UnitDouble and a null entry becomes 1, so
                // entries 0.9 and null give 0.9 and 1; the result replaces the raw list
                // parseFilter stored.
                List<Object> values = entry.getKey().getList(field, specIDs.size(), false);
                for (int i = 0; i < values.size(); ++i) {
                    values.set(i, new UnitDouble(values.get(i) == null ? 1. : ((Number) values.get(i)).doubleValue(), Unit.ONE));
                }
                entry.getValue().setProp(field, values);
            }
        }
    }
}
